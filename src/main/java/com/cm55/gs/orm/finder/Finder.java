/*
 * Reads records chosen by SQL, plus the records they reference, through a FinderChain. The root
 * Builder is created here for recordClass; load reloads the chain, the row count comes from the
 * chain and the records from the builder. chain stays null until a subclass assigns it, so load
 * and getRowCount throw NullPointerException before that.
 */
package com.cm55.gs.orm.finder;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.IdTable;

/**
 * SQLで指定したレコードと、その参照先を読む。元の表builderはここで作られ、サブクラスがchainを組み立てる。
 */
public class Finder<T extends Record> implements com.cm55.gs.orm.table.TableSource {

  protected final Session session;

  protected final Builder<T> builder;

  protected FinderChain chain;

  public Finder(Session session, Class<T> recordClass) {
    this.session = session;
    this.builder = new Builder<T>(recordClass);
  }

  /** 読み直す */
  public void load() {
    chain.load();
  }

  public int getRowCount() {
    return chain.getRowCount();
  }

  public T getRecord(int row) {
    return builder.getRecord(row);
  }

  /** SQLで指定されたレコードを行とする元の表 */
  public static class Builder<T extends Record> extends IdTable<T> implements SqlNode, FinderNode {
    public Builder(Class<T> recordClass) {
      super(recordClass);
    }
  }

  public com.cm55.gs.orm.table.DataSet getDataSet() {
    return chain;
  }
}
