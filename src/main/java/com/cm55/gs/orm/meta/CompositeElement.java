/*
 * MetaGroup subclass that only forwards the session and elements.
 */
package com.cm55.gs.orm.meta;

import com.cm55.gs.orm.Session;

/**
 * 複数の要素からなる要素の並び。
 */
public class CompositeElement extends MetaGroup {
  public CompositeElement(Session session, MetaElement[] elements) {
    super(session, elements);
  }
}
