package com.cm55.gs.db.label;

/**
 * ラベルデザインのcontrolセクションから処理系が構築する、印刷制御の設定。
 * 具象クラスはラベル種別ごとに異なる（SwtLabelControl、SbplLabelControl）。
 */
public interface LabelControl {
}
