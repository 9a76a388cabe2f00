/*
 * Declares how a record field maps to a table column, kept at runtime so it can be read by
 * reflection. Where a class-valued attribute is unset, its default is Object.class.
 */
package com.cm55.gs.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * レコードクラスのフィールドをテーブルの列にマッピングする。
 * EntityMappingが実行時に読み取る。
 * 外部キーの参照先はdependsOnの他、レコードクラスが使う別名(refClass, references等)でも指定できる。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

  /** 列の説明 */
  String description() default "";

  /** 主キーか */
  boolean primaryKey() default false;

  /** NULLを許可するか */
  boolean nullable() default false;

  /** 外部キーの参照先レコードクラス */
  Class dependsOn() default Object.class;

  /** 文字列の最大長。0以下ならテキストblob */
  int size() default 0;

  /** 列名。空ならフィールド名 */
  String columnName() default "";

  /** ユニーク制約 */
  boolean unique() default false;

  /** デフォルト値(SQL表現)。空なら無し */
  String defaultValue() default "";

  /** Java型がテーブルに無いときのSQL型の元となる型 */
  Class type() default Object.class;

  // ---- 外部キー参照先の別名 ----
  Class ref() default Object.class;
  /**
   * These attributes hold the same kind of value as dependsOn, a referenced record class, and
   * default to Object.class like it.
   */
  Class refClass() default Object.class;
  Class reference() default Object.class;
  Class referenceClass() default Object.class;
  Class referenceTo() default Object.class;
  Class referenceType() default Object.class;
  Class references() default Object.class;
  Class refersTo() default Object.class;
  Class foreignKey() default Object.class;
  Class target() default Object.class;

  // ---- 説明の別名 ----
  String comment() default "";
  /**
   * Alternatives to description; each defaults to an empty string.
   */
  String desc() default "";
  String label() default "";
  String summary() default "";
  String oComment() default "";

  // ---- 画面・集計向けの属性 ----
  boolean indexed() default false;
  /**
   * Boolean flags for screens and totals, all false unless set.
   */
  boolean optional() default false;
  boolean required() default false;
  boolean binary() default false;
  boolean dataName() default false;
  boolean isVariable() default false;
  boolean isVirtual() default false;
  boolean referenced() default false;
  boolean serial() default false;
  boolean showInList() default false;
  boolean snapshot() default false;
  boolean sortable() default false;
  boolean useCounter() default false;
  Class vName() default Object.class;
}
