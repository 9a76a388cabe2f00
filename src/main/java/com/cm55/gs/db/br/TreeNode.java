package com.cm55.gs.db.br;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * TreeNodeはツリーを構成する。
 * <p>
 * ツリーのノードであるTreeNodeは、ツリー内にただ一つだけ存在する。
 * この状態を破棄するようなミューテータを提供してはならない。
 * 
 * @param <T> T extends TreeNode<T>
 */
@com.cm55.util.Bean
public abstract class TreeNode<T extends TreeNode<T>> implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;
  
  /**
   * The parent of this node.
   */
  protected T parent;

  /**
   * The children of this node. 
   */
  protected ArrayList<T> children = new ArrayList<T>();
   
  public Object getObject() { return this; }
  
  /**
   * Walks parent links up to the node whose parent is null.
   */
  public T getRootNode() {
    T node = (T)this;
    while (node.parent != null) node = node.parent;
    return node;
  }
  
  public boolean isRoot() {
    T parent = getParent();
    if (parent == null) return true;
    return false;
  }
  
  /**
   * Recursive, so the cost grows with depth.
   */
  public int getLevel() {
    if (isRoot()) return 0;
    return getParent().getLevel()+1;
  }
  
  public Iterable<T>children() {
    return new Iterable<T>() {

      @Override
      public Iterator<T> iterator() {
        return new Iterator<T>() {

          int index = 0;
          @Override
          public boolean hasNext() {
            if (index < children.size()) return true;
            else return false;
          }

          @Override
          public T next() {
            return children.get(index++);
          }

          @Override
          public void remove() {
            // remove is unsupported; with assertions off it silently does nothing.
            assert false;
          }};
      }};
  }
  
  /** Sort the children of this node. */
  public void sortChildren(Comparator<T> comp) {
    Collections.sort(children, comp);
    invalidateRowNumbers();
  }
  
  // ************************************************************************************
  // 子供アクセス
  
  /** Return the nth child from the node. */
  public T getChild(int index) { return children.get(index); }

  /** Return the child count of this node. */
  public int getChildCount() { return children.size(); }

  /** Return the parent of this node. */
  public T getParent() { return parent; }

  /** 
   * Insert a child at a particular index. 
   * @param index in this node's children at which to insert the child
   */
  public void insertChild(int index, T child) {
    // index may equal the size, which appends; a negative index also appends.
    if (children.size() < index) throw new IllegalArgumentException();
    // A node may have only one parent, so it must be detached before being inserted.
    if (child.getParent() != null) throw new InternalError("operation error");
    if (index < 0) {
      children.add(child);
    } else {
      children.add(index, child);
    }
    child.parent = (T)this;
    
    invalidateRowNumbers();
  }

  /** 
   * Append the given child to the end of this node's list of children. 
   */
  public void addChild(T child) { insertChild(-1, child); }

  /** Remove this node from its parent. */
  public void removeFromParent() {
    T parent = getParent();
    
    // Throws NullPointerException when called on a root node.
    parent.removeChild((T)this);
  }

  /**
   * Remove the given child from this node. 
   * @return true if the child was removed
   */
  public boolean removeChild(T child) {
    // Identity comparison; a node that is not our child is left untouched and false is returned.
    if (child.getParent() != (T)this) return false;
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) == child) {
        children.remove(i);
        child.parent = null;
        
        invalidateRowNumbers();
        
        return true;
      }
    }
    return false;
  }

  /**
   * Returns an array containing references to this node's children.
   * @return array of this node's children
   */
  public T[] toArray(T[] array) { return children.toArray(array); }
  
  public abstract T[] createArray();

  /** 
   * setChildren
   * @param children
   *   the new children; this node is set as the parent of every child in the array
   */
  public void setChildren(T[] children) {
    // Previous children keep their parent link to this node, and entries are not checked for an
    // existing parent.
    this.children = new ArrayList<T>(children.length);
    for (int i = 0; i < children.length; i++) {
      this.children.add(children[i]);
      children[i].parent = (T)this;
    }
    invalidateRowNumbers();
  }

  /**
   * Returns the index of the given node in this node's children.
   * If the given node is not a child of this node, returns -1.
   * @return the index of the given node
   */
  public int indexOfChild(T child) {
    // Identity search, not equals; -1 if absent.
    for (int i = children.size() -1; i >= 0; i--) {
      if (children.get(i) == child) return i;
    }
    return -1;
  }

  /*
   * コピー
   */
  
  /** Clones this node and copies it into a new node. */
  @Override
  public Object clone() {
    try {
      // Shallow copy: the clone shares the children list and parent with the original until
      // deepCopy replaces them.
      return super.clone();
    } catch (CloneNotSupportedException cnse) {
      throw new InternalError();
    }
  }
  
  public T deepCopy() { 
    // The copy keeps this node's parent reference, but the parent's list does not contain the
    // copy.
    T nodeCopy = (T)clone();  // the copy to return
    
    // create a list of this node's children copies
    int childrenSize = getChildCount();
    ArrayList<T> childrenList = new ArrayList<T>(childrenSize);
    
    for (int i = 0; i < childrenSize; i++) {
      T child = getChild(i).deepCopy();
      child.parent = nodeCopy;
      childrenList.add(child);
    }
    nodeCopy.children = childrenList;
    
    return nodeCopy;
  }
  
  /**
   * Checks recursively that every parent link and child list agree; pass null as parent for a
   * root.
   */
  public static <T extends TreeNode<T>> void checkConsistency(T parent, T node) {
    if (node.parent != parent) {
      throw new InternalError("TreeNode insane");
    }
    if (parent != null) {
      if (parent.indexOfChild(node) < 0) {
        throw new InternalError("TreeNode insane");
      }
    }
    
    for (int i = node.children.size()-1; i >= 0; i--) {
      checkConsistency(node, node.children.get(i));
    }
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // rowNumber is transient, so it is reset to "unassigned" after deserialization.
    this.rowNumber = -1;
  }

  //******************************************************************************************
  // 行番号

  protected transient int rowNumber = -1;
  
  /**
   * Lazily numbers the whole tree in pre-order from the root (root is 0); later calls reuse the
   * cache until a structural change clears it.
   */
  public int getRowNumber() {
    if (rowNumber >= 0) return rowNumber;
    class Helper {
      int ctr = 0;
      void assignRowNumbers(T node) {
        node.rowNumber = ctr++;
        for (T child: node.children()) assignRowNumbers(child);
      }
    }
    new Helper().assignRowNumbers(getRootNode());
    return this.rowNumber;
  }
  
  protected void invalidateRowNumbers() {
    // If this node has no number, the tree is assumed to be unnumbered, since numbering always
    // covers every node.
    if (rowNumber < 0) return;
    class Helper {
      void clearRowNumbers(T node) {
        node.rowNumber = -1;
        for (T child: node.children()) clearRowNumbers(child);
      }
    }
    new Helper().clearRowNumbers(getRootNode());
  }

  public String getPathString(String intermediate) {
    // Includes the root's text, unlike getPathNames.
    if (parent == null) return toString();
    else return parent.getPathString(intermediate) + intermediate + toString();
  }
  
  public String getPathNames(String intermediatorString) {
    class Helper {
      StringBuilder builder = new StringBuilder();
      void collectNames(TreeNode<T> n) {
        if (n == null) return;
        // The root is skipped, so a root node yields "".
        if (n.getParent() == null) return;
        collectNames(n.getParent());
        if (builder.length() > 0) builder.append(intermediatorString);
        builder.append(n.toString());
      }
    }
    Helper h = new Helper();
    h.collectNames(this);
    return h.builder.toString();
  }
  
  public String toIndentedString(String indenter) {
    int level = getLevel();
    String toS = toString();
    StringBuilder buf = new StringBuilder(indenter.length()*level+toS.length());
    for (int ln = 0; ln < level; ln++) buf.append(indenter);
    buf.append(toS);
    return buf.toString();
  }
  
  public boolean isDescendantOf(T target) {
    T parent = getParent();
    while (parent != null) {
      if (parent == target) return true;
      parent = parent.getParent();
    }
    return false;
  }
  
}
