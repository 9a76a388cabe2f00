/*
 * Adds nothing to Binder; it is only a separately named type.
 */
package com.cm55.gs.swt;

import com.cm55.ui.Binder;

public class FormBuilder extends Binder {
  
}
