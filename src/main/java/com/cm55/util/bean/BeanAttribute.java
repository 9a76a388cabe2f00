/*
 * Marks a public setter as exposed under an external attribute name; an empty attributeName keeps
 * the name derived from the setter.
 */
package com.cm55.util.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Beanとしての外部属性を記述する。
 * <p>
 * 外部属性は、内部のsetXXX()メソッドによって実現される。
 * このアノテーションのついたメソッドは、@TypeMarkerのついたクラスで定義されなければならない。
 * BeanAttributesクラスを使い、setXXX()との対応を得て外部属性を獲得する。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BeanAttribute {
  String attributeName() default "";
}
