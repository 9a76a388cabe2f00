/*
 * Opens a ServerLookup for a block given its category and id.
 */
package com.cm55.gs.service;

public interface StorageFactory {

  ServerLookup openBlock(String category, int blockId);
  
}
