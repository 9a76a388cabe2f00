/*
 * Stores strings in a character trie and shrinks the set by cutting out, at each branch, any
 * shared run of at least four characters as a piece of its own; the tails below the branch restart
 * from empty. The inner Node class writes into its trie's subStrings, subsByWhole and needsSplit
 * while collecting. reduce repeats this once on the resulting pieces, and getSubStrings returns
 * the deepest level that was kept.
 */
package com.cm55.util.japanese;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * 文字列の集合に対して prefix tree を構築し、共通部分を集約した文字列集合に減らすことができるようなデータ構造
 */
public class PrefixTrie {
  protected boolean needsSplit;
  /**
   * Maps each added string to the pieces it was cut into; a string that was never cut keeps an
   * empty list.
   */
  protected Map<String, ArrayList<String>> subsByWhole = new HashMap<>();
  protected Node root;
  protected PrefixTrie nextLevel;

  public PrefixTrie() {
    this.root = new Node((char) 0);
  }

  public void addString(String string) {
    subsByWhole.put(string, new ArrayList<>());
    root.insert(string);
  }

  protected Set<String> subStrings = new HashSet<>();

  /** 文字列集合を縮減可能ならば縮減する */
  public boolean reduce() {
    // The root's placeholder character is never collected; collection starts at each first
    // character with empty prefixes.
    for (Node child : root.getChildren()) {
      child.collect("", "");
    }
    if (!needsSplit) {
      return false;
    }

    /* 分割が必要なのでnextLevelを作成し、このレベルは不要になる */
    root = null;

    /* nextLevelにsubStringsを加え、さらにそれを減らす */
    if (needsSplit) {
      // After a split, root is null, so addString and reduce must not be called again on this
      // instance.
      nextLevel = new PrefixTrie();
      for (String s : subStrings) {
        nextLevel.addString(s);
      }
      /* さらに分割可能か調べる */
      if (!nextLevel.reduce()) {
        /* ３段目は不要 */
        nextLevel = null;
      }
    }

    return true;
  }

  /**  Stringの集合を得る */
  public Set<String> getSubStrings() {
    if (nextLevel != null) {
      return nextLevel.getSubStrings();
    } else {
      return subStrings;
    }
  }

  public class Node {

    /** このノードの文字 */
    protected char ch;
    protected Map<Character, Node> children;
    /** このノードで追加された文字列が終わる */
    protected boolean isEnd;

    public Node(char c) {
      children = new HashMap<>();
      this.ch = c;
    }

    public Node[] getChildren() {
      return children.values().toArray(new Node[0]);
    }

    /*
     * 文字列を子に挿入するfunction
     */
    public void insert(String child) {
      if (child.length() == 0) {
        return;
      }
      char c = child.charAt(0);
      Node node = children.get(c);
      if (node == null) {
        node = new Node(c);
        children.put(c, node);
      }
      if (child.length() == 1) {
        node.isEnd = true;
      }
      node.insert(child.substring(1));
    }

    /*
     * 
     * function to collect all strings.
     * this will map substrings to joined strings.
     * this will notify for each level if it can be split to a deeper level.
     * if so, it will set the collected substrings and notify it upward the tree.
     */
    public ArrayList<String> collect(String wholeString, String subString) {
      ArrayList<String> wholeList = new ArrayList<>();
      wholeString += ch;
      subString += ch;
      Node[] children = getChildren();
      // With abcdx and abcdy, the branch at d carries the run abcd of length 4, so x and y restart
      // as pieces, abcd is added, and both whole strings list it; shorter shared runs, as in abx
      // and aby, stay whole.
      switch (children.length) {
        case 0: {
          subStrings.add(subString);
          wholeList.add(wholeString);
          if (!subString.equals(wholeString)) {
            subsByWhole.get(wholeString).add(subString);
          }
          break;
        } case 1: {
          wholeList.addAll(children[0]
              .collect(wholeString, subString));
          break;
        } default: {
          if (subString.length() < 4) {
            for (Node child : children) {
              wholeList.addAll(child.collect(wholeString, subString));
            }
            break;
          }
          for (Node child : children) {
            wholeList.addAll(child.collect(wholeString, ""));
          }
          subStrings.add(subString);
          for (String whole : wholeList) {
            subsByWhole.get(whole).add(subString);
          }
          needsSplit = true;
        }
      }
      // A string that ends at an inner node, such as ab beside abc, is emitted here because the
      // leaf case never reaches it.
      if (isEnd && children.length > 0) {
        subStrings.add(subString);
        wholeList.add(wholeString);
        if (!subString.equals(wholeString)) {
          subsByWhole.get(wholeString).add(subString);
        }
      }
      return wholeList;
    }

  }
}
