package com.cm55.third.tree;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Elementの派生クラスが表すタグ
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Tag {

  /** タグ名 */
  String tagName();

  /** 子にできるクラス */
  Class<? extends Element>[] childTypes() default {};
}
