/*
 * Base for tree elements whose allowed child classes come from the @Tag on their runtime class.
 * addChild checks a child against that list, links the child back to this parent and appends it.
 * Subclasses call initChildren to accept children and may override check.
 */
package com.cm55.third.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * タグ（@Tag）を持つ木の要素。子を持つ要素はinitChildren()で子のリストを用意する。
 */
public abstract class Element implements Node {

  /** 親。根ならnull */
  protected Element parent;

  /** 子。子を持たない要素ではnull */
  protected List<Node> children;

  /** 子のリストを用意する */
  protected void initChildren() {
    children = new ArrayList<Node>();
  }

  /**
   * 子を加える。子のクラスは@TagのchildTypesのいずれかでなければならない
   */
  public void addChild(Element child) {
    // A null list means initChildren was never called, so this element takes no children.
    if (children == null) throw new IllegalStateException(getTagName() + " has no children");
    Tag tag = getClass().getAnnotation(Tag.class);
    boolean allowed = false;
    // isInstance also accepts subclasses of a listed type, and an empty childTypes rejects every
    // child.
    for (Class<? extends Element> type : tag.childTypes()) allowed |= type.isInstance(child);
    if (!allowed) throw new IllegalArgumentException(child.getTagName() + " can't be a child of " + getTagName());
    child.parent = this;
    children.add(child);
  }

  /** @Tagのタグ名 */
  public String getTagName() {
    Tag tag = getClass().getAnnotation(Tag.class);
    if (tag == null) throw new IllegalStateException("No @Tag for " + getClass().getName());
    return tag.tagName();
  }

  /** 内容を検査する。誤りがあれば例外 */
  public void check() {
  }
}
