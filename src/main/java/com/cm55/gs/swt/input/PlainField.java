/*
 * Text input that sets the inherited fieldFlags to 0 and adds nothing else.
 */
package com.cm55.gs.swt.input;

import com.cm55.ui.TextInput;

public class PlainField extends TextInput {
  public PlainField() {
    fieldFlags = 0;
  }
}
