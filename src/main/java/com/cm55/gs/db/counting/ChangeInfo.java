/*
 * Empty change record; subclasses override merge to combine the keys that changed.
 */
package com.cm55.gs.db.counting;

/**
 * 変更情報。ある日、ある顧客、ある特売などに変化があったかどうかを表す。
 */
class ChangeInfo<T extends ChangeInfo<T>> extends SumInfo<T>
{
  @Override
  protected void merge(T x) {}
}
