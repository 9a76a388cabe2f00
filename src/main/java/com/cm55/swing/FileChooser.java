/*
 * Directory picker built on JFileChooser. The chooser is created once in the constructor and
 * limited to directories. setFilter only changes the dialog title, and getFile opens a modal open
 * dialog with no owner window, returning null on cancel and the selected directory otherwise.
 */
package com.cm55.swing;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.File;

import javax.swing.JFileChooser;

public class FileChooser extends BaseControl<JFileChooser> implements com.cm55.ui2.FileChooser {

  private static final Logger log = LogFactory2.getLogger(FileChooser.class);

  public FileChooser() {
    component = new JFileChooser();
    component.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

  }

  @Override
  public com.cm55.ui2.FileChooser setFilter(String s) {
    component.setDialogTitle(s);
    return this;
  }

  @Override
  public File getFile() {
    final int ret = component.showOpenDialog(null);
    if (ret == JFileChooser.CANCEL_OPTION) return null;
    return component.getSelectedFile();
  }

  @Override
  public JFileChooser getWidget() {
    return component;
  }

}
