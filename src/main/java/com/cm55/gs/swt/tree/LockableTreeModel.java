/*
 * Adds a locked flag and a lock hook to TreeModelBase. The lock method here always throws, so
 * subclasses provide the real locking, and this class never sets the flag itself.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.TreeNode;

import java.sql.SQLException;

/**
 * ロック機能付きツリー。
 */
public class LockableTreeModel<T extends TreeNode<T>> extends TreeModelBase<T> {
  
  protected boolean locked;
  
  protected LockableTreeModel() {}
  
  public LockableTreeModel(T root) {
    super(root);
  }
  
  /**
   * ロックを獲得する。サブクラスでオーバーライドする。
   * @throws SQLException ロックを獲得できない場合
   */
  public void lock() throws SQLException {
    throw new InternalError("subclass responsibility");
  }
  
  /** ロックされているかどうかを返す */
  public boolean isLocked() { return locked; }
}
