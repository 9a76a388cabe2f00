/*
 * Groups characters and labeled items by gojūon row. rowIndexOf places a character in one of
 * eleven rows by comparing code points with the row-start characters. buildTree passes labeled
 * items to a YomiTreeBuilder that reads each label as the reading and builds ObjectTreeNode
 * children, and yomiComparator orders NamedRecords by reading, then by name.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.db.NamedRecord;
import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Comparator;

/**
 五十音に関するもの。
 */
public class Gojuon {

  private static final Logger log = LogFactory2.getLogger(Gojuon.class);

  /** １０段の先頭となる文字 */
  public static final char[] rowStarts = new char[] {
    'あ', 'か', 'さ', 'た', 'な', 'は', 'ま', 'や', 'ら', 'わ', '他'
  };

  /** １０段の個数＋１ */
  public static final int rowCount = rowStarts.length;

  private char character;

  private Gojuon(char ch) {
    this.character = ch;
  }

  @Override
  public String toString() {
    return ""+character;
  }

  /**  指定された文字が属する段の番号を返す。  */
  public static int rowIndexOf(char ch) {
    // Row i covers code points from rowStarts[i] up to, but not including, rowStarts[i + 1]; for
    // example 'き' lies in ['か', 'さ') and gives 1. Anything before 'あ', or from '他' onward, leaves
    // the loop and gets rowCount - 1, which is 10.
    for (int i=0; i<rowCount - 1; i++) {
      if (rowStarts[i] <= ch && ch < rowStarts[i + 1]) return i;
    }
    return rowCount - 1;
  }

  /**
   * The anonymous YomiTreeBuilder uses each item's label as its reading and a node named rootName
   * as the root, and appends each item as an ObjectTreeNode child of the node the builder hands
   * in.
   */
  public static ObjectTreeNode buildTree(Labeled[] objects, final String rootName) {
    ObjectTreeNode root = new YomiTreeBuilder<Labeled, ObjectTreeNode>() {
      @Override
      protected String getYomi(Labeled item) {
        return item.getLabel();
      }

      @Override
      protected ObjectTreeNode getRoot() {
        return new ObjectTreeNode(rootName);
      }

      @Override
      protected ObjectTreeNode getOrCreateKanaNode(ObjectTreeNode parent, char ch) {
        // Each call makes a new node wrapping a Gojuon for ch and appends it to parent; this
        // override never looks up an existing child.
        ObjectTreeNode child = new ObjectTreeNode(new Gojuon(ch));
        parent.addChild(child);
        return child;
      }

      @Override
      protected ObjectTreeNode addItem(ObjectTreeNode parent, Labeled child) {
        ObjectTreeNode childNode = new ObjectTreeNode(child);
        parent.addChild(childNode);
        return childNode;
      }
    }.buildTree(objects);
    return root;

  }

  public static final Comparator<NamedRecord> yomiComparator = new Comparator<NamedRecord>() {
    public int compare(NamedRecord first, NamedRecord second) {
      // Records with equal name_yomi are ordered by name, so records with different names never
      // compare as equal.
      int result = first.name_yomi.compareTo(second.name_yomi);
      if (result != 0) return result;
      return first.name.compareTo(second.name);
    }
  };

}
