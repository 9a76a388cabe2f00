/*
 * Ends a unit of database work by committing or rolling back.
 */
package com.cm55.gs.orm;

public interface Transaction {

  /**
   * トランザクションを終了します。
   */
  public void commit();
  
  public void rollback();

}
