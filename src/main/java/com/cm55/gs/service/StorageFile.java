/*
 * Random-access file: open, close, length, reads and writes at positions, delete.
 */
package com.cm55.gs.service;

public interface StorageFile {

  boolean exists();
  
  void open();
  
  void close();
  
  long length();
  
  byte[] readBytes(long position, int length);
  
  void writeBytes(long position, byte[] data);
  
  void delete();
}
