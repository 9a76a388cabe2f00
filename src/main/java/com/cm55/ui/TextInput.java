/*
 * Wraps a single SWT Text and republishes its activity on the event bus: content changes as
 * TextChangedEvent, every key press as KeyPressedEvent, and a keypad Enter also as PreKeyEvent.
 * Subclasses hook in through verifyText, modifyText, focusGained, focusLost and onEnter. setText
 * marks its own change with settingText so the verify hook and change events skip it, then clears
 * the modified state. style, fieldFlags and traverseEnabled are read in createControl and must be
 * set before it.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import com.cm55.util.FieldMarker;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;

/**
 * 行入力のためのコントロールです。
 */
public class TextInput extends BaseControl {

  final static private Logger LOG = LogFactory2.getLogger(TextInput.class);

  /** 実装用SWTスタイル */
  protected int style = SWT.BORDER;
  /** 入力フラグ */
  protected int fieldFlags = 0;

  /**
   * このテキストが選択された時に自動選択状態とするか。
   */
  protected boolean autoSelect = true;

  /**
   * Enterキーで選択を移動させるか。
   */
  protected boolean traverseEnabled = true;

  /**
   * エコー設定
   */
  public void setEchoChar(char c) {
    textControl.setEchoChar(c);
  }

  public void setForeground(Color color) {
    textControl.setForeground(color);
  }

  public void setBackground(Color color) {
    textControl.setBackground(color);
  }

  /**
   * 本体となるコントロール
   */
  protected Text textControl;

  /**
   * コントロール生成
   */
  @Override
  public Control createControl(Composite parent) {

    textControl = createText(parent);
    textControl.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        // Modification is flagged before the settingText check, so a setText change is flagged
        // too; setText clears it again afterwards.
        notifyModified();
        if (settingText) return;
        post(new TextChangedEvent(TextInput.this));
        TextInput.this.modifyText(e);
      }
    });

    textControl.addVerifyListener(new VerifyListener() {
      @Override
      public void verifyText(VerifyEvent e) {
        // Text set by setText bypasses the subclass's input checks.
        if (settingText) return;
        TextInput.this.verifyText(e);
      }
    });

    textControl.addFocusListener(new FocusAdapter() {

      @Override
      public void focusGained(FocusEvent e) {
        // autoSelect is read on each focus gain, so changing it later takes effect.
        if (autoSelect) textControl.selectAll();
        TextInput.this.focusGained(e);
      }

      @Override
      public void focusLost(FocusEvent e) {
        TextInput.this.focusLost(e);
      }
    });

    // Enterキーで次のコントロールへ移動するトラバースリスナ
    if (traverseEnabled) {
      // The listener exists only if traverseEnabled was true at creation; later the flag can
      // switch it off but cannot add it.
      textControl.addTraverseListener(new TraverseListener() {
        @Override
        public void keyTraversed(TraverseEvent e) {
          if (e.detail == SWT.TRAVERSE_RETURN && traverseEnabled) {
            onEnter();
            // Rewriting detail to TAB_NEXT turns Enter into a move to the next control, after
            // onEnter has run.
            e.detail = SWT.TRAVERSE_TAB_NEXT;
          }
        }
      });
    }

    // キー押下をKeyPressedEventとして通知し、テンキーのEnterでは押下前のテキストも通知
    textControl.addKeyListener(new KeyListener() {
      @Override
      public void keyPressed(KeyEvent e) {
        // The text is read before any event is posted, so PreKeyEvent carries it even if a
        // KeyPressedEvent handler changes the content.
        String text = getText();
        post(new KeyPressedEvent(e));

        if (e.keyCode == SWT.KEYPAD_CR)
        post(new PreKeyEvent(text));
      }

      @Override
      public void keyReleased(KeyEvent e) {
      }
    });

    SwtUtils.bindImeInputMode(textControl, fieldFlags);

    return textControl;
  }

  /** 本体となるTextコントロールを作る */
  protected Text createText(Composite parent) {
    return new Text(parent, style);
  }

  protected void onEnter() {}

  /**
   * Turning this on after createControl has no effect unless it was true when the control was
   * created.
   */
  public void setTraverseEnabled(boolean value) {
    traverseEnabled = value;
  }

  /**
   * 本体となるTextコントロールを取得します。
   */
  public Text getTextControl() {
    return textControl;
  }

  private boolean settingText;

  /**
   * テキストを設定します。
   */
  public void setText(String s) {
    settingText = true;
    try {
      if (s == null) s = "";
      textControl.setText(s);
    } finally {
      settingText = false;
    }
    // Runs after the text is set, so the notifyModified call from the modify listener is undone
    // and the control reads as unmodified.
    clearModified();
  }

  public String getText() {
    return textControl.getText();
  }

  /**
   * コントロールの読み取り専用設定
   */
  public void setEditable(boolean value) {
    textControl.setEditable(value);
  }

  /**
   * コントロールの読み取り専用設定
   */
  public boolean getEditable() {
    return textControl.getEditable();
  }

  @Override
  public void setValue(Object o) {
    // Anything other than a String or null fails the cast with ClassCastException.
    setText((String) o);
  }

  @Override
  public Object getValue() {
    return getText();
  }

  public int getCharCount() {
    return textControl.getCharCount();
  }

  public void selectAll() {
    textControl.selectAll();
  }

  public int getSelectionCount() {
    return textControl.getSelectionCount();
  }

  public static class TextChangedEvent {
    @FieldMarker
    public TextInput customText;

    private TextChangedEvent(TextInput t) {
      customText = t;
    }
  }

  /**
   * 入力テキストを制御します。
   */
  protected void verifyText(VerifyEvent e) {

  }

  protected void modifyText(ModifyEvent e) {

  }

  protected void focusGained(FocusEvent e) {

  }

  protected void focusLost(FocusEvent e) {

  }

  /**
   * ビープを鳴らします。
   */
  protected void beep() {
    SwtUtils.beep(textControl);
  }

  /**
   * 選択
   */
  public void setSelection(int start) {
    textControl.setSelection(start);
  }

  /**
   * 選択
   */
  public void setSelection(int start, int end) {
    textControl.setSelection(start, end);
  }

  public void setSelection(Point p) {
    textControl.setSelection(p);
  }

  /**
   * テキストの現在の内容から、VerifyEventの置換範囲を取り除いたテキストを取得します。
   * verifyTextを利用しての入力チェックを行う場合に利用します。
   */
  protected String textAfter(VerifyEvent e) {
    String s = getText();
    if (e.start >= e.end) return s;
    // Example: text abcdef with start 2 and end 4 gives abef. When start is not below end, as for
    // a plain insertion, the current text is returned unchanged; e.text is never added.
    return s.substring(0, e.start) + s.substring(e.end);
  }

  public static class KeyPressedEvent {
    public KeyEvent keyEvent;

    private KeyPressedEvent(KeyEvent e) {
      keyEvent = e;
    }
  }

  public static class PreKeyEvent {
    /** キーを受け取った際の、キー処理前の内容を格納する */
    final public String text;

    private PreKeyEvent(String text) {
      this.text = text;
    }
  }

}
