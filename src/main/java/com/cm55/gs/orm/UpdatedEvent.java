/*
 * An id event for records updated in a store; its text adds "UPDATED:" in front of the parent's.
 */
package com.cm55.gs.orm;

import java.util.Set;

public class UpdatedEvent<T extends Record> extends IdEvent<T> {
  public UpdatedEvent(Object sender, RecordStore<T> store, Set<Long> ids) {
    super(sender, store, ids);
  }
  @Override
  public String toString() { return "UPDATED: "+super.toString(); }
}
