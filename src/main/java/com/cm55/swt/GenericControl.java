package com.cm55.swt;

import org.eclipse.swt.widgets.Control;

/**
 * Adds nothing to ControlWrapper; it only supplies a shared supertype.
 */
public abstract class GenericControl<T extends Control> extends ControlWrapper<T> {
  
}
