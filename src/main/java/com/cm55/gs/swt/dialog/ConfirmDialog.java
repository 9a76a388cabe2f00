/*
 * A modal yes/no dialog with a message label, an optional help button on the left and the yes and
 * no buttons on the right. confirm builds it, blocks in showAndWait until it closes, and then
 * reads the yes flag that the button handlers set before closing.
 */
package com.cm55.gs.swt.dialog;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

import com.cm55.gs.help.HelpPage;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.MethodAnnotation;

/**
 * はい・いいえを問うモーダルダイアログ。ヘルプページがあればヘルプボタンを置く。
 */
public class ConfirmDialog extends DialogBase {

  protected final HelpPage help;

  /**
   * Stays false unless the yes button is pressed, so closing the window any other way counts as
   * no.
   */
  protected boolean yes;

  protected ConfirmDialog(Control parent, String title, String message, HelpPage help) {
    super(parent, title, ModalType.APPLICATION_MODAL, false);
    this.help = help;
    new Binder().bind(getShell(), this, new MarginItem(new BorderAttachments.VerticalAttachments(null,
      new LabelItem(null, message),
      new BorderAttachments.HorizontalAttachments(
        help == null? null:new UDButton(null, "ヘルプ", "help"),
        null,
        new AlignedItem(null, new ItemGroup(new Item2[] {
          new UDButton(null, "はい", "yes"), new UDButton(null, "いいえ", "no")
        }))))));
    packAtLeast(300);
  }

  /** 問うて、はいならtrue。閉じた時はfalse */
  public static boolean confirm(Control parent, String title, String message, HelpPage help) {
    ConfirmDialog dialog = new ConfirmDialog(parent, title, message, help);
    dialog.showAndWait();
    // Read after showAndWait returns, when the dialog has closed and the handler has run.
    return dialog.yes;
  }

  @MethodAnnotation
  public void yes(SelectionEvent e) {
    yes = true;
    close();
  }

  @MethodAnnotation
  public void no(SelectionEvent e) {
    yes = false;
    close();
  }

  @MethodAnnotation
  public void help(SelectionEvent e) {
    if (help != null) help.show();
  }
}
