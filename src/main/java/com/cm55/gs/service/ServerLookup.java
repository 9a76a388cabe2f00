/*
 * Counts server contexts and finds one by its server root.
 */
package com.cm55.gs.service;

public interface ServerLookup {
  int getCount();
  ServerContext findContext(String serverRoot);
}
