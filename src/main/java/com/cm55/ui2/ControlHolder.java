/*
 * Holds one Control2 in a public final field set at construction.
 */
package com.cm55.ui2;

/**
 * NControls
 *
 */
public class ControlHolder {
  public final Control2 control;
  public ControlHolder(Control2 control) {this.control = control;}

}
