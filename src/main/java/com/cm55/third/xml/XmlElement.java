package com.cm55.third.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * XmlNodeの実装クラスが表すXML要素。XmlRuleBuilderが読む。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XmlElement {

  /** 要素のタグ名 */
  String tagName();

  /** 子要素になれるクラス */
  Class<? extends XmlNode>[] children() default {};
}
