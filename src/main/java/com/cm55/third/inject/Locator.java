/*
 * Supplies an object for a requested class.
 */
package com.cm55.third.inject;

/**
 * クラスを指定してオブジェクトを提供する<br>
 * 
 * 
 */
public interface Locator {

  public <T> T get(Class<T>clazz);

}
