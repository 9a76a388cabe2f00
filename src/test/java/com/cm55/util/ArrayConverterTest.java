package com.cm55.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * ArrayConverterの変換。
 */
public class ArrayConverterTest {

  /** An empty array gives an empty set, also when no element class is given */
  @Test
  public void emptyArrayToSetWithoutElementClass() {
    ArrayConverter<String, String> trim = new ArrayConverter<String, String>(null) {
      @Override
      protected String convert(String source) {
        return source.trim();
      }
    };
    assertTrue(trim.convertToSet(new String[0]).isEmpty());
  }
}
