/*
 * A static slot holding one source object and its data, set and cleared together. Readers cast to
 * whatever type they expect.
 */
package com.cm55.gs.swt.transfer;

/**
 * ソースとデータを保持する。
 *
 */
public class SourceDataHolder {

  private static Object sourceObj;
  
  private static Object dataObj;
  
  @SuppressWarnings("unchecked")
  public static <T> T source() {
    return (T)sourceObj;
  }
  
  @SuppressWarnings("unchecked")
  public static <T> T getData() {
    return (T)dataObj;
  }
  
  public static void setSourceAndData(Object source, Object data) {
    sourceObj = source;
    dataObj = data;
  }
  
  public static void clear() {
    sourceObj = null;
    dataObj = null;
  }
}
