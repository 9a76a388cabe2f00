package com.cm55.gs.db;

/**
 * Holds a fixed root node. Subclasses supply the filtering and labelling of node objects.
 */
abstract public class RootNodeHolder implements ObjectTreeNode.NodeFilter, ObjectTreeNode.NodeLabeler {

  public final ObjectTreeNode root;

  public RootNodeHolder(ObjectTreeNode root) {
    this.root = root;
  }

  public ObjectTreeNode getRoot() {
    return root;
  }
}
