/*
 * Performs a one-time start step: the first initialize call prints an empty line, and later calls
 * return at once.
 */
package com.cm55.util;

import java.io.PrintStream;

public class Bootstrap {

  private static boolean initialized;

  private static PrintStream outStream;

  private static PrintStream errStream;

  public static synchronized void initialize() {
    if (initialized)
      return;
    initialized = true;
    
    System.out.println("");
  }

}
