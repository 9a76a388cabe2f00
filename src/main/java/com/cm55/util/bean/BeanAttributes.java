/*
 * Builds by reflection the table from external attribute names to internal property names, and
 * uses such a table to rename the keys of a value map.
 */
package com.cm55.util.bean;

import com.cm55.util.TypeMarker;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 外部属性名とBeanプロパティの対応を構築する。
 */
public class BeanAttributes {

  /**
   * このクラスやスーパークラス上の@BeanAttribute付きのsetXXX()からプロパティマップを作る
   * @param klass クラス
   * @return 属性名を元にした内部set名のマップ
   */
  public static Map<String, String> buildAttributeMap(Class<?> klass) {
    Map<String, String> extIntMap = new HashMap<String, String>();

    // getMethods also returns inherited public methods, so annotated setters from superclasses are
    // included.
    for (Method method: klass.getMethods()) {
        
      // 外部に見せる属性名を得る。@BeanAttributeが無ければ無い。
      BeanAttribute anno = method.getAnnotation(BeanAttribute.class);
      if (anno == null) continue;

      // setXXXメソッドが所属するクラス
      Class<?> declaringClass = method.getDeclaringClass();
      // Each annotated method's declaring class must be public and carry TypeMarker; otherwise the
      // whole build fails with an exception.
      if ((declaringClass.getModifiers() & Modifier.PUBLIC) == 0) 
        throw new RuntimeException("" + declaringClass.getName() + " must be public");
      
      // @Bean()が付いているかをチェック
      TypeMarker bean = declaringClass.getAnnotation(TypeMarker.class);
      if (bean == null) throw new InternalError("class " + declaringClass + " is not a @Bean");
      
      // メソッド名からプロパティ名を得る
      String methodName = method.getName();
      if (methodName.length() <= 3 || !methodName.startsWith("set") || method.getParameterTypes().length != 1)
        throw new RuntimeException("Invalid method " + methodName);
      
      // Drops the leading set and lower-cases the next letter, so setUserName gives userName,
      // which is also the external name when attributeName is empty.
      String intName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
      String extName = anno.attributeName();
      if (extName.equals("")) extName = intName;
      
      // Two setters that claim the same external name make the build throw, so neither entry
      // silently replaces the other.
      if (extIntMap.containsKey(extName)) 
        throw new RuntimeException("Duplicate definition of attribute " + extName);
      
      extIntMap.put(extName, intName);
    }
    return extIntMap;
  }

  /**
   * マップのキーを対応表に従い変換する。外部属性名から内部属性名に変換する、など。
   * @param valueMap 変換対象マップ
   * @param extIntMap 外部属性名と内部属性名の対
   * @return 変換後のマップ
   */
  public static <T> Map<String, T> renameKeys(Map<String, T> valueMap, Map<String, String> extIntMap) {
    Map<String, T> result = new HashMap<String, T>(valueMap.size());
    for (Map.Entry<String, T> e: valueMap.entrySet()) {
      // Each key must appear in the table: with {user=userName}, input {user=5} gives
      // {userName=5}, and an unknown key throws.
      String converted = extIntMap.get(e.getKey());
      if (converted == null) throw new RuntimeException("" + e.getKey() + " not found");
      result.put(converted, e.getValue());
    }
    return result;
  }

}
