/*
 * Serializable holder for two File references, both null until assigned.
 */
package com.cm55.gs.swt.pot;

import java.io.File;
import java.io.Serializable;

public class FilePair implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  public File first;
                               
  public File second;
}
