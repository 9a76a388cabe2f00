/*
 * Modal dialog that shows a message and a single text field with OK and Cancel, and returns the
 * edited text through showInput. The constructor is private, so showInput is the only way to make
 * one; it builds and binds the form, opens it and then reads result.
 */
package com.cm55.gs.swt;

import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Binder;
import com.cm55.ui.Bind;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SizedBase;
import com.cm55.ui.Spacing;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * テキスト入力ダイアログ
 */
public class TextInputDialog extends DialogBase {

  /** 入力欄に渡す値 */
  private int baseValue = 42;

  /**
   * A single entry field whose IME input mode comes from baseValue (42: hiragana).
   */
  public class InputForm extends SizedBase {

    public InputForm() {
      // As an inner class, the form reads baseValue from its own dialog; field initializers run
      // before the dialog's constructor body, so a form bound there sees the value.
      fieldFlags = TextInputDialog.this.baseValue;
    }

  }

  
  /** メッセージ表示 */
  @FieldMarker
  public Label msgLabel;

  
  /** 入力欄 */
  @FieldMarker
  public SizedBase textEdit;
  
  /** 結果。キャンセルされた場合や変更されなかった場合はnull */
  private String result;

  /** コンストラクタ */
  private TextInputDialog(Control owner, String title, String msg, String values) {

    super(owner, title, DialogShell.ModalType.APPLICATION_MODAL, true);

    setClosable(true);

    Binder bb = new Binder();

    BorderAttachments ba = new BorderAttachments(Spacing.DEFAULT_SPACING,
        
        // 1.メッセージラベル
        new LabelItem("msgLabel", ""),
        null,
        
        // 2.テキスト入力欄
        new Bind("textEdit", InputForm.class),
        null,
        
        new AlignedItem(
            null, 
            new ItemGroup(new Item2[] {
                new UDButton(null, "ＯＫ", "ok"),
                new UDButton(null, "キャンセル", "cancel")
            })
          )
    );
    
    bb.bind(getShell(), this, ba);
    
    // テキストフィールドの初期値を設定
    if (values != null) textEdit.setText(values);
    
    msgLabel.setText(msg);
    
    
    
    
    getShell().setSize(400, 300);
  }

  public void ok(SelectionEvent se) {
    // If OK is pressed without editing, result stays null just as it does on cancel, so callers
    // cannot tell the two apart.
    if (textEdit.isModified()) result = textEdit.getText();
    close();
  }

  public void cancel(SelectionEvent se) {
    close();
  }
  
  /** ダイアログを表示し、入力結果を返す */
  public static String showInput(Control owner, String title, String msg, String values) {
    TextInputDialog box = new TextInputDialog(owner, title, msg, values);
    box.open();
    return box.result;
  }

}
