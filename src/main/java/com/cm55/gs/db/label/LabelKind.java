/*
 * Lists the label kinds with their text names, looked up by fromDesc and exposed in declaration
 * order through descriptions.
 */
package com.cm55.gs.db.label;

import com.cm55.util.ArrayConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * 一般の印刷系か、あるいはSBPL系か
 */
public enum LabelKind {
  
  GENERAL("general"),
  SBPL("sbpl"),
  ;
  
  private LabelKind(String desc) {
    this.desc = desc;
  }
  
  public final String desc;
  
  private static final Map<String, LabelKind> map = new HashMap<String, LabelKind>();
  
  static {
    for (LabelKind kind: LabelKind.values()) {
      map.put(kind.desc, kind);
    }
  }
  
  public static LabelKind fromDesc(String desc) {
    // Returns null for a name no kind uses, e.g. a misspelt kind in a control header.
    return map.get(desc);
  }
  
  public static String[] descriptions;
  
  static {
    
    ArrayConverter<LabelKind, String> conv = new ArrayConverter<LabelKind, String>(String.class) {
      public String convert(LabelKind input) {
        return input.desc;
      }
    };
    // Gives general then sbpl, following declaration order.
    descriptions = conv.convertToArray(LabelKind.values());
  }
  
}
