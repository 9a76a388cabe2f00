/*
 * Runtime-visible annotation for types that describes the table a class maps to; tableName and
 * sequenceName must always be given, while the other elements default to Object.class, empty
 * arrays or an empty string.
 */
package com.cm55.gs.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)

@Target(ElementType.TYPE)

public @interface TableMapping
{

    public abstract String tableName();

    public abstract Class keyClass() default Object.class;

    public abstract String[] primaryKeys() default {};

    public abstract String[] indexColumns() default {};

    public abstract String description() default "";

    public abstract String sequenceName();
}
