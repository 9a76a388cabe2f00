/*
 * Dialog window whose setters each return the dialog, so title, styles, modality, escape and
 * dispose-on-close behaviour and icon can be chained with open and close. ShellStyle and ModalType
 * list the accepted options.
 */
package com.cm55.ui2;

import java.util.EnumSet;

/**
 * A dialog.
 *
 */
public interface DialogShell extends Window2<DialogShell> {

  DialogShell setTitle(String title);
    
  DialogShell setStyles(EnumSet<ShellStyle> styles);
    
  DialogShell setModality(ModalType val);
  
  DialogShell setCloseOnEscape(boolean closeOnEscape);
  
  DialogShell setDisposeOnClose(boolean disposeOnClose);
  
  DialogShell setIcon(Image2 icon);
  
  DialogShell open();

  DialogShell close();
  
  static public enum ShellStyle {
    HAS_BORDER,
    CLOSE_BUTTON,
    HAS_TITLE,
    RESIZABLE,
    MIN_BUTTON,
    MAX_BUTTON
  }
  
  static public enum ModalType {
    APPLICATION_MODAL,
    PRIMARY_MODAL,
    SYSTEM_MODAL
  }
  
  
}
