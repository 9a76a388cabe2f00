/*
 * Runtime-retained field annotation whose single element holds a class object.
 */
package com.cm55.gs.gui.varcol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ColumnType {
  Class type();
}
