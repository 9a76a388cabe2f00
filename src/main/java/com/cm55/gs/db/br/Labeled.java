package com.cm55.gs.db.br;

/**
 *  ラベルを持つデータ。
 *
 */
public interface Labeled
{
    /** ラベルを取得する */
    String getLabel();
}
