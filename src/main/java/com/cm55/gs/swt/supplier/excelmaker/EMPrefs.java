/*
 * Serializable preference bean holding a default directory path, returned as a File, or null when
 * unset.
 */
package com.cm55.gs.swt.supplier.excelmaker;

import com.cm55.util.Bean;

import java.io.File;
import java.io.Serializable;

@Bean
public class EMPrefs implements Serializable {

  private static final long serialVersionUID = 1L;
  
  public String defaultDir;
  
  public File getDefaultFile() {
    if (defaultDir != null) return new File(defaultDir);
    return null;
  }
  
}
