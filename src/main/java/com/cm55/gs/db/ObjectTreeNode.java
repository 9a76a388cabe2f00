/*
 * A tree node that carries any object as its payload on top of TreeNode, with children optionally
 * passed at construction. NodeFilter and NodeLabeler let callers decide which payloads are
 * selectable and how each is labelled.
 */
package com.cm55.gs.db;

import com.cm55.gs.db.br.TreeNode;

public class ObjectTreeNode extends TreeNode<ObjectTreeNode> {
  protected Object object;
  
  public ObjectTreeNode(Object object, ObjectTreeNode... children) {
    this(object);
    for (ObjectTreeNode child:children) addChild(child);
  }
  
  public ObjectTreeNode(Object object) {
    this.object = object;
  }
  
  public ObjectTreeNode() {
  }
  
  public void setObject(Object value) {
    this.object = value;
  }
  
  @Override
  public Object getObject() {
    return object;
  }
  
  @Override
  public String toString() {
    // Needs a non-null object; a node made with the no-argument constructor must get setObject
    // first.
    return object.toString();
  }
  
  static public interface NodeFilter {
    boolean accept(Object object);
  }
  
  static public interface NodeLabeler {
    String label(Object object);
  }
    
  @Override
  public ObjectTreeNode[] createArray() {
    return toArray(new ObjectTreeNode[0]);
  }

}
