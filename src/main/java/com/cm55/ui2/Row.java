/*
 * Spaced component type declaring no members; WidgetFactory.createRow returns it.
 */
package com.cm55.ui2;

public interface Row extends Spaced {}
