/*
 * Text input whose only change is setting the inherited fieldFlags to 42.
 */
package com.cm55.gs.swt.input;

import com.cm55.ui.TextInput;

public class NameTextField extends TextInput {

  public NameTextField() {
    fieldFlags = 42;

  }
}
