/*
 * A named integer value with an upper bound, max.
 */
package com.cm55.ui;

public class IntegerItem extends NamedValue {

  public int max;

  public IntegerItem(String varname) {
    super(varname);
    // The default bound when none is given.
    max = 100;
  }

  public IntegerItem(String varname, int max) {
    super(varname);
    this.max = max;
  }
}
