package com.cm55.gs.gui.varcol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TableColumnのクラス継承には、トップレベルクラス定義にVarColumnInfoを付与する必要がある
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VarColumnInfo {
  /** 名称 */
  String name();
  
  /** 説明 */
  String description();
}
