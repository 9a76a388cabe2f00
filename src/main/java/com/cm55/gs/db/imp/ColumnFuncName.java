/*
 * Annotation giving a column function class its name; runtime retention lets the name be read from
 * the class by reflection.
 */
package com.cm55.gs.db.imp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 列操作関数（{@link ColumnFunc}の継承クラス）の名前。
 * 取り込みファイルの列見出しとして表示・照合される。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ColumnFuncName {
  String name();
}
