/*
 * Runtime annotation holding a property's name, type and lazy flag. Its @Property mark makes
 * ObjectProperties collect the members that carry it.
 */
package com.cm55.gs.props;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * プロパティ定義を表わすアノテーション。
 */

@Retention(RetentionPolicy.RUNTIME)
@Property
public @interface PropertyInfo {

  String name();

  Class type();

  boolean lazy() default false;
}
