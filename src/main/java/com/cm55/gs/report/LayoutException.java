/*
 * Unchecked exception raised when a report's layout description is invalid.
 */
package com.cm55.gs.report;

@SuppressWarnings("serial")
public class LayoutException extends RuntimeException {
  public LayoutException(String s) {
    super(s);
  }
}
