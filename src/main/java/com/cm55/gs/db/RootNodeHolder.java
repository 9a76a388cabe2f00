/*
 * Pairs a tree root with a subclass-defined leaf test and label, and exposes them as NodeFilter
 * and NodeLabeler: accept delegates to isLeaf and label to getLabel.
 */
package com.cm55.gs.db;

abstract public class RootNodeHolder implements ObjectTreeNode.NodeFilter, ObjectTreeNode.NodeLabeler {

  public final ObjectTreeNode root;

  public RootNodeHolder(ObjectTreeNode root) {
    this.root = root;
  }

  public ObjectTreeNode getRoot() {
    return root;
  }

  /** 選択できる末端のノードの値か */
  public abstract boolean isLeaf(Object object);

  /** ノードの値の表示名 */
  public abstract String getLabel(Object object);

  public boolean accept(Object object) {
    return isLeaf(object);
  }

  public String label(Object object) {
    return getLabel(object);
  }
}
