/*
 * Wraps an SWT single-line Text as a register input field driven by key codes. createControl
 * installs two listeners. A verify listener rejects non-digit insertions in numeric mode. A key
 * listener maps each press to a KeyCode and hands it to handleKey. handleKey checks escapeKey,
 * then mankenKey, then the configured enter and function key sets, and turns an accepted key into
 * one of three event types passed to fireEvent. The config object decides which keys count and may
 * be replaced at any time.
 */
package com.cm55.gs.swt.register;

import com.cm55.ui.BaseControl;
import com.cm55.ui.KeyCode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * レジスター画面の入力欄。
 * 入力キーを押すと、入力があればその文字列を、なければ空イベントを通知する。
 * 機能キーを押すと、入力が無いか入力キーでなければ機能イベントを通知する（入力は残る）。
 * エスケープキーは入力を消し、万券キーは入力した数値を万単位にする。
 */
public class RegisterEdit extends BaseControl {

  /** 入力を消すキー */
  public KeyCode escapeKey = KeyCode.ESC;

  /** 万券キー */
  public KeyCode mankenKey;

  /**
   * The default config is numeric, with no function or enter keys, so only escapeKey and mankenKey
   * are handled until setConfig is called.
   */
  private RegisterEditorConfig config = new RegisterEditorConfig();

  private Text text;

  @Override
  protected Control createControl(Composite parent) {
    text = new Text(parent, SWT.BORDER | SWT.SINGLE);
    text.addVerifyListener(this::verify);
    text.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        KeyCode key = KeyCode.fromKeyCode(e.keyCode);
        if (key == null) return;
        // Cancelling the key event keeps the Text from also acting on a key this field has
        // handled.
        if (handleKey(key)) e.doit = false;
      }
    });
    return text;
  }

  /** 数値のみの場合は数字以外の文字を受け付けない */
  private void verify(VerifyEvent e) {
    if (!config.numeric || e.text == null) return;
    for (char c : e.text.toCharArray()) {
      // One non-digit rejects the whole insertion, so pasting 12a inserts nothing; deletions carry
      // empty text and pass.
      if (c < '0' || c > '9') {
        e.doit = false;
        return;
      }
    }
  }

  /** キーを処理する。処理した場合はtrue */
  public boolean handleKey(KeyCode key) {
    String value = text.getText();
    if (key == escapeKey) {
      text.setText("");
      return true;
    }
    if (key == mankenKey && config.numeric) {
      // e.g. 12 becomes 120000; an empty field stays empty, and the caret is moved to the end
      // either way.
      if (value.length() > 0) text.setText(value + "0000");
      text.setSelection(text.getText().length());
      return true;
    }
    boolean input = config.enterKeys.contains(key);
    boolean function = config.functionKeys.contains(key);
    // Keys in neither set return false, letting the Text handle them normally.
    if (!input && !function) return false;
    RegisterEditEventFired event;
    // A key in both sets sends the number when there is input, and a function event when the field
    // is empty.
    if (input && value.length() > 0) {
      // 入力は通知したら消す。機能キーでは入力を残す
      event = new RegisterEditEventNumber(key, value);
      text.setText("");
    } else if (function) {
      event = new RegisterEditEventFunction(key);
    } else {
      event = new RegisterEditEventEmpty(key);
    }
    fireEvent(event);
    return true;
  }

  public void setConfig(RegisterEditorConfig config) {
    this.config = config;
  }

  public String getText() {
    return text.getText();
  }

  public void setText(String value) {
    text.setText(value == null ? "" : value);
  }

  /**
   * 入力欄の設定。
   */
  public static class RegisterEditorConfig {

    /** 数字のみを入力可能 */
    private boolean numeric = true;

    /** 機能イベントになるキー */
    private Set<KeyCode> functionKeys = new HashSet<>();

    /** 入力文字列を通知するキー（入力キー） */
    private Set<KeyCode> enterKeys = new HashSet<>();

    public RegisterEditorConfig setNumeric(boolean numeric) {
      this.numeric = numeric;
      return this;
    }

    /**
     * Each setter replaces the whole set rather than adding to it.
     */
    public RegisterEditorConfig setFunctionKeys(KeyCode... keys) {
      functionKeys = keySet(keys);
      return this;
    }

    public RegisterEditorConfig setEnterKeys(KeyCode... keys) {
      enterKeys = keySet(keys);
      return this;
    }

    /** 割り当ての無いキー(null)は除く */
    private static Set<KeyCode> keySet(KeyCode[] keys) {
      Set<KeyCode> set = new HashSet<>(Arrays.asList(keys));
      set.remove(null);
      return set;
    }
  }

  /** 入力欄からの通知 */
  public static abstract class RegisterEditEventFired {
    /** 押されたキー */
    public final KeyCode key;
    protected RegisterEditEventFired(KeyCode key) {
      this.key = key;
    }
  }

  /** 入力無しで入力キーが押された */
  public static class RegisterEditEventEmpty extends RegisterEditEventFired {
    public RegisterEditEventEmpty(KeyCode key) {
      super(key);
    }
    @Override public String toString() { return "empty " + key; }
  }

  /** 機能キーが押された */
  public static class RegisterEditEventFunction extends RegisterEditEventFired {
    public RegisterEditEventFunction(KeyCode key) {
      super(key);
    }
    @Override public String toString() { return "function " + key; }
  }

  /** 入力があり、入力キーが押された */
  public static class RegisterEditEventNumber extends RegisterEditEventFired {
    public final String text;
    public RegisterEditEventNumber(KeyCode key, String text) {
      super(key);
      this.text = text;
    }
    @Override public String toString() { return "input " + key + " " + text; }
  }
}
