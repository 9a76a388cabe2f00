/*
 * Dialogs for building a pay table for one payee. Creator opens a CreateDialog, whose setInput
 * calls setMethod. setMethod creates a PayTableEditor for the method with today's date. The
 * handlers change the editor's customer, date, fee, fee bearer, bank or row selection, and then
 * call refresh to show the new state. On OK, save shows any validation message, and when there is
 * none it calls editor.save.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.bl.billing.PayTableEditor;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.pay.PayTo;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.CustomerSearch;
import com.cm55.gs.swt.dialog.ListSelectDialog;
import com.cm55.gs.swt.dialog.PriceInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 単一支払先の支払表を作る。
 * <p>
 * 一人の顧客（支払先）を選ぶと、その顧客の未割当の支払予定が並ぶ（全て選択状態）。支払日・手数料・負担者・
 * 支払元銀行を決めてＯＫすると、{@link PayTableEditor}が支払表と支払スロットを保存し、選んだ予定をそこへ割り当てる。
 */
public class SingleTableDialogs {

  /** 作成ダイアログを開く入口 */
  public static class Creator {
    /**
     * Kept so that each create call can build a new dialog on the same parent.
     */
    protected final Control parent;

    public Creator(Control parent) {
      this.parent = parent;
    }

    /** 支払方法を与えて開く。保存した支払表を返す。キャンセルならnull */
    public PayTable create(Session session, PayMethod method) {
      // A new dialog per call starts from an empty editor.
      return new CreateDialog(parent).showDialog(session, method);
    }
  }

  /** 作成ダイアログ */
  public static class CreateDialog extends BasePanel.InputResultDialog<SingleTablePanel, PayMethod, PayTable> {
    public CreateDialog(Control parent) {
      super(parent, "支払表作成（単一支払先）", new SingleTablePanel());
    }

    /**
     * Passing the method replaces any previous editor, so no customer or schedules carry over.
     */
    @Override
    protected void setInput(PayMethod method) {
      panel.setMethod(method);
    }

    @Override
    protected PayTable getOutput() {
      // Passes on save's result, which is null when validation reports a problem.
      return panel.save();
    }
  }

  /** 単一支払先の支払表の入力パネル */
  public static class SingleTablePanel extends BasePanel {

    @FieldMarker public Button customerButton;
    @FieldMarker public Button dateButton;
    @FieldMarker public Button feeButton;
    @FieldMarker public Button incurCheck;
    @FieldMarker public Button bankButton;
    @FieldMarker public Label totalLabel;
    @FieldMarker public GridControl2 scheduleGrid;

    /**
     * Holds all of the table's settings and its schedule rows. It is null until setMethod, which
     * is why refresh checks it.
     */
    protected PayTableEditor editor;

    public SingleTablePanel() {
      Item2 params = new PairedGroup(new Item2[] {
        new LabelItem(null, "支払先"), new UDButton("customerButton", "（未選択）", "selectCustomer"),
        new LabelItem(null, "支払日"), new UDButton("dateButton", "", "selectDate"),
        new LabelItem(null, "振込手数料"), new ItemGroup(
            new UDButton("feeButton", "", "changeFee"),
            new UDButton("incurCheck", "自社負担", "changeIncur")),
        new LabelItem(null, "支払元銀行"), new UDButton("bankButton", "（なし）", "selectBank"),
      });
      panelItem = new ControllerItem<SingleTablePanel>(this, new BorderAttachments.Vertical(
        params,
        new Bind("scheduleGrid", GridControl2.class),
        new LabelItem("totalLabel", "")));
    }

    @Override
    protected void initialize() {
      // Every cell reads the editor's slot for its row, and refresh sets the row count from
      // getSlotCount.
      scheduleGrid.setColumns(new Column[] {
        new Column("選択", "選択*") {
          @Override protected String getCellText(int row) {
            // A ○ marks a schedule that will be assigned to the table.
            return editor.getSlot(row).getSelection() ? "○" : "";
          }
        },
        new Column("予定日", "1111/11/11*") {
          @Override protected String getCellText(int row) {
            return editor.getSlot(row).getSchedule().psc_scheduled_date.toString();
          }
        },
        new Column("要因", null) {
          @Override protected String getCellText(int row) {
            return editor.getSlot(row).getSchedule().getCause().pyc_name;
          }
        },
        new RightAlignedColumn("金額", "01234567890") {
          @Override protected String getCellText(int row) {
            return editor.getSlot(row).getSchedule().psc_pay_amount.toString();
          }
        },
      });
      // 行をダブルクリック（入力）すると選択を反転する
      scheduleGrid.addListener(GridEvents.InputEvent.class, this, "toggleRow");
    }

    /** 支払方法を与える。編集は新しい支払表から始まる */
    public void setMethod(PayMethod method) {
      editor = new PayTableEditor(method);
      // Today's date is the default pay date until the user picks another.
      editor.setDate(new EDate());
      refresh();
    }

    @MethodAnnotation
    public void selectCustomer(SelectionEvent e) {
      Customer customer = new CustomerSearch.CustomerSearchTab(getShell()).select(session);
      if (customer == null) return;
      // Only the first entry's pay method is compared, and by object identity with the editor's
      // method.
      PayTo[] payTos = customer.getPointCards();
      // 支払先の設定がこの支払方法でなければ選べない
      if (payTos.length == 0 || payTos[0].getPayMethod() != editor.getMethod()) {
        SwtUtils.showNotice(getShell(), "この顧客には「" + editor.getMethod().pmd_name + "」の支払先設定がありません");
        return;
      }
      editor.setCustomer(customer);
      refresh();
    }

    @MethodAnnotation
    public void selectDate(SelectionEvent e) {
      EDate date = DatePicker.pick(dateButton, DatePicker.Mode.DONTCARE, editor.getDate());
      if (date == null) return;
      editor.setDate(date);
      refresh();
    }

    @MethodAnnotation
    public void changeFee(SelectionEvent e) {
      com.cm55.gs.db.value.GsPrice value = new PriceInputDialog(feeButton, "振込手数料").open();
      if (value == null) return;
      // GsPrice is turned into GsMoney through longValue, so any fractional part is dropped.
      editor.setTransferFee(new GsMoney(value.getValue().longValue()));
      refresh();
    }

    @MethodAnnotation
    public void changeIncur(SelectionEvent e) {
      // Flips who bears the fee. refresh then writes 自社負担 or 先方負担 onto the button.
      editor.setIncurTransferFee(!editor.isIncurTransferFee());
      refresh();
    }

    @MethodAnnotation
    public void selectBank(SelectionEvent e) {
      Bank.BankFinder finder = session.getStore(Bank.class);
      Bank[] banks = finder.listSorted();
      // Same mapping as in the multi-payee panel: label 0 is none, and label i is banks[i-1].
      String[] labels = new String[banks.length + 1];
      labels[0] = "（なし）";
      for (int i = 0; i < banks.length; i++) labels[i + 1] = banks[i].bnk_name;
      int index = new ListSelectDialog(bankButton, "支払元銀行", labels).open();
      if (index < 0) return;
      Bank bank = index == 0 ? null : banks[index - 1];
      editor.setBank(bank);
      // Set here because refresh never writes the bank button.
      bankButton.setText(bank == null ? "（なし）" : bank.bnk_name);
      refresh();
    }

    @MethodAnnotation
    public void toggleRow(GridEvents.InputEvent e) {
      int row = scheduleGrid.getSelectedRow();
      // No selection, or a row beyond the slots, does nothing.
      if (row < 0 || row >= editor.getSlotCount()) return;
      PayTableEditor.ScheduleItem item = editor.getSlot(row);
      // The flag is flipped on the slot itself, and the ○ column shows it after refresh.
      item.setSelection(!item.getSelection());
      refresh();
    }

    /** 画面を編集内容に合わせる */
    protected void refresh() {
      // Does nothing before setMethod has made an editor or before the controls exist.
      if (editor == null || customerButton == null) return;
      Customer customer = editor.getCustomer();
      customerButton.setText(customer == null ? "（未選択）" : customer.getName());
      dateButton.setText(editor.getDate().toString());
      // The fee is shown with a 円 suffix.
      feeButton.setText(editor.getTransferFee().toString() + "円");
      incurCheck.setText(editor.isIncurTransferFee() ? "自社負担" : "先方負担");
      scheduleGrid.setRowCount(editor.getSlotCount());
      scheduleGrid.redraw();
      totalLabel.setText(editor.getPayTableText());
    }

    /** 検査して保存する。誤りがあれば知らせてnull */
    public PayTable save() {
      editor.getPayTableText();
      // validate returns a message on error and null when the table can be saved.
      String error = editor.validate();
      if (error != null) {
        SwtUtils.showNotice(getShell(), error);
        return null;
      }
      // Saving is done by the editor, using the panel's shell.
      return editor.save(getShell());
    }
  }
}
