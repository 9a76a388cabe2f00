package com.cm55.ui2;

import com.cm55.util.EventBus;

/**
 * Base component type: an event bus that knows its parent and window.
 */
public interface Component2 extends EventBus {
  
  Component2 getParent();
  
  Window2 getWindow();
}
