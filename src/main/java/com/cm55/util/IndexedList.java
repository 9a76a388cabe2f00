/*
 * Declares a position-indexed list whose operations may all fail with IOException, with listeners
 * told of insertions, removals and replacements by object, starting index and count.
 */
package com.cm55.util;

import java.io.IOException;
import java.util.EventListener;

public interface IndexedList {

  int size() throws IOException;

  void add(Object item) throws IOException;

  void add(int index, Object item) throws IOException;

  Object remove(int index) throws IOException;

  Object get(int i) throws IOException;

  Object set(int index, Object object) throws IOException;

  void addListener(ChangeListener listener);

  void removeListener(ChangeListener listener);

  interface ChangeListener extends EventListener {

    public void onInserted(Object object, int index, int count);

    public void onRemoved(Object object, int index, int count);

    public void onReplaced(Object object, int index, int count);
  }
}
