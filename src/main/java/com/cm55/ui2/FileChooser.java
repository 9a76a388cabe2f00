/*
 * Chooser that takes a filter name and returns a File.
 */
package com.cm55.ui2;

import java.io.File;

public interface FileChooser {
  
  FileChooser setFilter(String name);
  
  File getFile();
}
