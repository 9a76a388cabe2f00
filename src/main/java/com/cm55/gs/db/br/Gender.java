/*
 * Enum of gender values, each carrying a Japanese display label; descriptions holds those labels
 * in declaration order, with NONE first.
 */
package com.cm55.gs.db.br;

import com.cm55.util.ArrayConverter;

public enum Gender {
  NONE("未設定"),
  MALE("男性"),
  FEMALE("女性");
  
  public final String desc;
  Gender(String desc) {
    this.desc = desc;
  }
  
  public static final String[] descriptions = 
    new ArrayConverter<Gender,String>(String.class) {
    @Override
    public String convert(Gender g) { return g.desc; }
  }.convertToArray(Gender.values());
  
}
