/*
 * Group of DataFormers on the cache package's DataList, handed to it as an Object array.
 */
package com.cm55.gs.orm.model;

import com.cm55.gs.orm.Session;

/**
 * データを作る表の並び。
 */
public class DataList extends com.cm55.gs.orm.cache.DataList {
  public DataList(Session session, DataFormer[] formers) {
    super(session, (Object[]) formers);
  }
}
