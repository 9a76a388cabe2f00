package com.cm55.gs.db.counting;

import com.cm55.gs.orm.Record;

/**
 * 集計レコードの基底クラス。日・月・年ごとの集計値を持ち、{@link SumMaker}が作成する。
 */
public abstract class SumRecord extends Record {
}
