/*
 * A modal text prompt built from an item tree by Binder: a message label, an editor bound to
 * textEdit, and OK and Cancel buttons tied to ok and cancel by name. Each static prompt method
 * builds a dialog, blocks in showAndWait, then returns result, which stays null unless OK was
 * pressed.
 */
package com.cm55.ui;

import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.ui2.DialogShell.ModalType;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class InputDialog extends DialogBase {

  @FieldMarker
  public Label   msgLabel;
  @FieldMarker
  public TextInput  textEdit;
  /**
   * Set from the editor by ok and cleared by cancel; it is read only after showAndWait returns.
   */
  private Object result;

  /**
   * The editor used when no editor class is given. Its initializer copies the enclosing dialog's
   * imeMode into fieldFlags and turns off autoSelect.
   */
  public class DefaultTextEditor extends TextInput {
    {
      autoSelect = false;
      fieldFlags = InputDialog.this.imeMode;
    }
  }
  
  private int imeMode;
  
  private InputDialog(Control owner, String title, String message, Class customTextEditor, Object defaultValue, int imeMode) {
    super(owner, title, ModalType.APPLICATION_MODAL, true);

    if (customTextEditor == null) customTextEditor = DefaultTextEditor.class;
    // imeMode is set before bind, so an editor created during binding reads the caller's value.
    this.imeMode = imeMode;
    setResizable(true);

    Item2 item = new MarginItem(new ItemList(new Item2[] {
        new LabelItem ("msgLabel", ""),
        new Bind ("textEdit", customTextEditor),
        new AlignedItem(null, new ItemGroup(new Item2[] {
            new UDButton(null, "ＯＫ","ok"),
            new UDButton(null, "キャンセル","cancel")
        }))
    }));

    new Binder().bind(getShell(), this, item);

    if (defaultValue != null) {
      textEdit.setValue(defaultValue);
      // ★文字列で長さだけしかしていないのはじゃぁ他のクラスの場合どうするんだって話だが。
      if (defaultValue instanceof String) {
        String defText = (String)defaultValue;
        // For string defaults the caret goes to the end of the text, with nothing selected.
        textEdit.setSelection(defText.length(), defText.length());
      }
    }
    msgLabel.setText(message);

    // pack runs after the message text is set, so the shell is sized to include that message.
    getShell().pack();

  }

  @MethodAnnotation
  public void ok(SelectionEvent e) {
    result = textEdit.getValue();
    close();
  }

  @MethodAnnotation
  public void cancel(SelectionEvent e) {
    result = null;
    close();
  }

  public static String promptText(Control owner, String title, String message, String defaultText, int imeMode) {
    InputDialog box = new InputDialog(owner, title, message, null, defaultText, imeMode);
    box.showAndWait();
    return (String)box.result;
  }

  public static String promptTextWithDefaultIme(Control owner, String title, String message, String defaultText) {
    return promptText(owner, title, message, defaultText, 42);
  }

  public static String promptTextWithoutIme(Control owner, String title, String message, String defaultText) {
    return promptText(owner, title, message, defaultText, 0);
  }
  
  
  public static Object promptCustom(Control owner, String title, String message, Class customTextEditor, Object defaultValue) {
    InputDialog box = new InputDialog(owner, title, message, customTextEditor, defaultValue, 0);
    box.showAndWait();
    return box.result;
  }
  
  public static String promptPassword(Control owner, String title, String message) {
    InputDialog box = new InputDialog(owner, title, message, null, null, 0);
    // The echo character is set before showAndWait, because that call blocks until the dialog
    // closes.
    box.textEdit.setEchoChar('*');
    box.showAndWait();
    return (String)box.result;
  }

}
