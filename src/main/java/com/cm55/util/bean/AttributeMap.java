/*
 * For one class, holds the table from external attribute names to internal property names built by
 * BeanAttributes, and exposes it as two parallel name arrays or as a key-renaming step for value
 * maps.
 */
package com.cm55.util.bean;

import com.cm55.util.Pair;

import java.util.Map;

public class AttributeMap {

  private Class<?> clazz;
  private Map<String, String> attributeMap;
  
  public AttributeMap(Class<?> clazz) {
    this.clazz = clazz;
    this.attributeMap = BeanAttributes.buildAttributeMap(clazz);
  }
  
  /** 
   * クラスに定義された外部属性の名前ペアを得る。
   * <p>
   * これは外部属性名と内部属性名に分割されたリストである。
   * @return 外部属性名と内部属性名のStringの配列ペア。
   */
  public Pair<String [ ], String [ ]> getNamePairs() {
    String [ ] extNames = new String[attributeMap.size()];
    String [ ] intNames = new String[attributeMap.size()];
    
    int index = 0;
    // Both arrays fill in one pass, so index i in each belongs to the same entry; the order
    // follows hash-map iteration, not declaration order.
    for (Map.Entry<String, String> e: attributeMap.entrySet()) {
      extNames[index] = e.getKey();
      intNames[index] = e.getValue();
      index++;
    }
    return new Pair<String[], String[]>(extNames, intNames);
  }
  
  /**
   * マップのキーを対応表に従い変換する。外部属性名から内部属性名に変換する、など。
   * @param valueMap 変換対象マップ
   * @return 変換後のマップ
   */
  public <T> Map<String, T> convertKeys(Map<String, T> valueMap) {
    return BeanAttributes.renameKeys(valueMap, attributeMap);
  }
  
}
