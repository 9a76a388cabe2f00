/*
 * Edits a trade's recovery info in a dialog. setInfo clones the given info and shows it, the
 * method and date buttons write picks straight into that clone, and getInfo copies the remarks
 * text into it and returns it. The dialog class uses these as its input and output, so editing
 * does not touch the caller's own object. refresh is the one place that fills all widgets from the
 * clone.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.Bind;
import com.cm55.ui.TextInput;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 掛売取引の回収予定（回収方法・回収日・備考）を編集する。
 * <p>
 * 編集は与えられた{@link CustomerTrade.RecoveryInfo}の複製に対して行い、ＯＫでその複製を返す（取引への書込みは
 * 呼出側が行う）。キャンセルならnull。
 */
public class RecoveryEditPanel extends BasePanel {

  @FieldMarker public Button methodButton;
  @FieldMarker public Button dateButton;
  @FieldMarker public Button clearDateButton;
  @FieldMarker public TextInput remarksEdit;

  protected CustomerTrade.RecoveryInfo info;
  /**
   * Created on the first method pick and reused for later picks.
   */
  protected RecordSelectionDialog methodSelector;

  public RecoveryEditPanel() {
    panelItem = new ControllerItem<RecoveryEditPanel>(this, new PairedGroup(new Item2[] {
      new LabelItem(null, "回収方法"), new UDButton("methodButton", "（未指定）", "selectMethod"),
      new LabelItem(null, "回収日"), new ItemGroup(
          new UDButton("dateButton", "（未指定）", "selectDate"),
          new UDButton("clearDateButton", "クリア", "clearDate")),
      new LabelItem(null, "備考"), new Bind("remarksEdit", TextInput.class),
    }));
  }

  /** 編集対象を与える。複製を編集する */
  public void setInfo(CustomerTrade.RecoveryInfo value) {
    // The value must be non-null because clone is called on it. The panel then edits only its own
    // copy.
    info = (CustomerTrade.RecoveryInfo)value.clone();
    refresh();
  }

  /** 編集結果。備考は入力欄から取り込む */
  public CustomerTrade.RecoveryInfo getInfo() {
    // Remarks are read from the field only here, while method and date were stored as they were
    // picked, so the returned info holds all three.
    info.setRemarks(remarksEdit.getText());
    return info;
  }

  protected void refresh() {
    // Skips filling when there is no info yet or the widgets are not built, so calling setInfo
    // before the panel is bound does not fail.
    if (info == null || methodButton == null) return;
    // The method record is looked up only when an ID is set. With no ID, the button shows the
    // unspecified label.
    RecoveryMethod method = info.getMethodId() == null ? null : info.getRecoveryMethod();
    methodButton.setText(method == null ? "（未指定）" : method.rmd_name);
    dateButton.setText(info.getDate() == null ? "（未指定）" : info.getDate().toString());
    remarksEdit.setText(info.getRemarks() == null ? "" : info.getRemarks());
  }

  @MethodAnnotation
  public void selectMethod(SelectionEvent e) {
    if (methodSelector == null) methodSelector = new RecordSelectionDialog(getShell(), session);
    methodSelector.show(methodButton, SWT.BOTTOM, new PopupSelector.IndexCallback<RecoveryMethod>() {
      @Override
      public void onSelect(RecoveryMethod method) {
        // A null pick leaves the current method unchanged.
        if (method == null) return;
        info.setMethodId(method.f_id);
        methodButton.setText(method.rmd_name);
      }
    });
  }

  @MethodAnnotation
  public void selectDate(SelectionEvent e) {
    EDate date = DatePicker.pick(dateButton, DatePicker.Mode.DONTCARE, info.getDate());
    // A null from the picker keeps the old date.
    if (date == null) return;
    info.setDate(date);
    dateButton.setText(date.toString());
  }

  @MethodAnnotation
  public void clearDate(SelectionEvent e) {
    // Unlike the picker, this sets the date back to unspecified.
    info.setDate(null);
    dateButton.setText("（未指定）");
  }

  /** 回収予定編集ダイアログ。showDialog(session, info)は編集した複製、キャンセルならnullを返す */
  public static class RecoveryEditDialog extends BasePanel.BaseDialog<RecoveryEditPanel, CustomerTrade.RecoveryInfo> {
    public RecoveryEditDialog(Control parent) {
      super(parent, "回収予定", new RecoveryEditPanel());
    }

    @Override
    protected void setInput(CustomerTrade.RecoveryInfo input) {
      panel.setInfo(input);
    }

    @Override
    protected CustomerTrade.RecoveryInfo getOutput() {
      return panel.getInfo();
    }
  }
}
