/*
 * A plain Swing JComponent subclass whose only addition is a class logger.
 */
package com.cm55.swing;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import javax.swing.JComponent;

public class LoggedComponent extends JComponent {

  private static final Logger log = LogFactory2.getLogger(LoggedComponent.class);
}
