/*
 * Offers a directory picker through the FileChooser interface, using an SWT DirectoryDialog
 * parented on the wrapper's shell. The dialog is built in the constructor, so the wrapper must
 * already be able to supply a shell.
 */
package com.cm55.swt;

import java.io.File;

import com.cm55.ui2.FileChooser;

import org.eclipse.swt.widgets.DirectoryDialog;

public class DirectoryChooser implements FileChooser {

  DirectoryDialog dlg;
  ControlWrapper wrapper;
  
  public DirectoryChooser(ControlWrapper wrapper) {
    this.wrapper = wrapper;
    dlg = new DirectoryDialog(wrapper.getShell());
    
  }
  public File getFile() {
    String dir = dlg.open();
    // DirectoryDialog.open returns null when the user cancels, and that is passed on as a null
    // File.
    if (dir == null) return null;
    return new File(dir);
  }

  public FileChooser setFilter(String filter) {
    // The filter string is shown as the dialog's message text.
    dlg.setMessage(filter);
    return this;
  }

}
