/*
 * Shows a modal dialog that asks for one number and returns it typed as the given GsValue
 * subclass. The constructor lays out the message label, the numeric field and the OK and Cancel
 * buttons through a Binder, which fills the @FieldMarker fields, so the setters can only be used
 * after construction. Callers chain the setters, then call showDialog, which clears result, blocks
 * in showAndWait and returns whatever the ok or cancel handler left in result.
 */
package com.cm55.gs.swt.dialog;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.swt.NumericTextField;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * 数値を一つ入力させるダイアログ。ＯＫで入力値を、キャンセルや閉じた時はnullを返す。
 * 空欄のＯＫは、{@link #allowNull(boolean)}ならnull、そうでなければ0。
 */
public class ValueInputDialog<T extends GsValue> extends DialogBase {

  /** 入力欄 */
  @SuppressWarnings("rawtypes")
  public static class ValueField extends NumericTextField {
  }

  @FieldMarker
  public Label msgLabel;

  @FieldMarker
  public ValueField valueText;

  protected final Class<T> valueClass;
  protected boolean nullAllowed;
  protected T result;

  /**
   * valueClass is later handed to parseValue to choose the type of the result; message goes both
   * to the dialog base and to the label once layout has run.
   */
  public ValueInputDialog(Control owner, String message, Class<T> valueClass) {
    super(owner, message, ModalType.APPLICATION_MODAL, false);
    this.valueClass = valueClass;
    Item2 item = new MarginItem(new ItemList(new Item2[] {
      new LabelItem("msgLabel", ""),
      new Bind("valueText", ValueField.class),
      new AlignedItem(null, new ItemGroup(new Item2[] {
        new UDButton(null, "ＯＫ", "ok"),
        new UDButton(null, "キャンセル", "cancel")
      }))
    }));
    // Binding assigns msgLabel and valueText by name, so neither may be touched before this call.
    new Binder().layout(getShell(), this, (MarginItem)item);
    msgLabel.setText(message);
    packAtLeast(250);
  }

  /** 小数を入力できるか */
  public ValueInputDialog<T> setAllowFraction(boolean value) {
    valueText.setDecimal(value);
    return this;
  }

  /** 負数を入力できるか */
  public ValueInputDialog<T> setAllowNegative(boolean value) {
    valueText.setAllowNegative(value);
    return this;
  }

  /** 空欄をnullとして返すか */
  public ValueInputDialog<T> allowNull(boolean value) {
    nullAllowed = value;
    return this;
  }

  @SuppressWarnings("unchecked")
  public ValueInputDialog<T> setValue(T value) {
    // A null value leaves the field as it is, so the field stays empty unless a value was given.
    if (value != null) valueText.setValue(value);
    return this;
  }

  /** 開いて閉じるまで待ち、入力値を返す */
  public T showDialog() {
    // Reset first so that closing the window other than through the OK or Cancel buttons yields
    // null.
    result = null;
    valueText.setFocus();
    showAndWait();
    return result;
  }

  public T showAndGet() {
    return showDialog();
  }

  @SuppressWarnings("unchecked")
  @MethodAnnotation
  public void ok(SelectionEvent e) {
    String text = valueText.getText().trim();
    // Blank input returns null only when nulls are allowed; otherwise it falls through to
    // parseValue.
    if (text.length() == 0 && nullAllowed) {
      result = null;
      close();
      return;
    }
    try {
      result = (T)valueText.parseValue(valueClass);
    } catch (NumberFormatException ex) {
      // On a parse failure the dialog stays open with result unchanged, so the user can correct
      // the entry.
      SwtUtils.showNotice(getShell(), "数値を入力してください");
      return;
    }
    close();
  }

  @MethodAnnotation
  public void cancel(SelectionEvent e) {
    result = null;
    close();
  }
}
