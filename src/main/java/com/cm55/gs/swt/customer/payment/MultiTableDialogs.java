/*
 * Dialogs for building one pay table across many payees. Creator opens a CreateDialog, whose
 * setInput calls setMethod. setMethod creates a PaymentTableBuilder for the method with today's
 * pay date. Both grids read their rows by index from the builder's input and output lists. Each
 * button handler changes the builder or the chosen bank and then calls refresh. refresh resets the
 * row counts, clears the selections and rewrites the summaries. On OK, save checks the output
 * list, the source bank and any warnings before calling builder.save.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.bl.billing.PaymentTableBuilder;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.pay.PayTo;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ListSelectDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 複数支払先の支払表を作る。
 * <p>
 * {@link PaymentTableBuilder}が未割当の支払予定を読み、この支払方法の支払先を持つ顧客の予定を顧客ごとの
 * 支払スロット（右の表）にまとめる。残り（左の表）は選んで「割当→」で加えられ、右の行は「←戻す」で外せる。
 * ＯＫで警告を確かめてから支払表・支払スロットを保存し、予定をそれぞれのスロットへ割り当てる。
 */
public class MultiTableDialogs {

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
      // A new dialog per call means no builder state is left over from an earlier table.
      return new CreateDialog(parent).showDialog(session, method);
    }
  }

  /** 作成ダイアログ */
  public static class CreateDialog extends BasePanel.InputResultDialog<MultiTablePanel, PayMethod, PayTable> {
    public CreateDialog(Control parent) {
      super(parent, "支払表作成（複数支払先）", new MultiTablePanel());
    }

    @Override
    protected void setInput(PayMethod method) {
      // Handing the method to the panel makes it discard any previous builder and read the
      // unassigned schedules again.
      panel.setMethod(method);
    }

    @Override
    protected PayTable getOutput() {
      // Passes on save's result, which is null when a check fails or the user declines the
      // warnings.
      return panel.save();
    }
  }

  /** 複数支払先の支払表の入力パネル */
  public static class MultiTablePanel extends BasePanel {

    @FieldMarker public Button dateButton;
    @FieldMarker public Button bankButton;
    @FieldMarker public GridControl2 inputGrid;
    @FieldMarker public GridControl2 outputGrid;
    @FieldMarker public Label inputLabel;
    @FieldMarker public Label outputLabel;

    /**
     * Holds both the unassigned list and the assigned slots. It is null until setMethod, which is
     * why refresh checks it.
     */
    protected PaymentTableBuilder builder;
    /**
     * Null means no source bank. save rejects that only when the pay method requires a source
     * bank.
     */
    protected Bank bank;

    public MultiTablePanel() {
      Item2 top = new ItemGroup(
        new LabelItem(null, "支払日"), new UDButton("dateButton", "", "selectDate"),
        new LabelItem(null, "支払元銀行"), new UDButton("bankButton", "（なし）", "selectBank"));
      Item2 left = new TextItem(null, "未割当の支払予定", new BorderAttachments.Vertical(
        null,
        new Bind("inputGrid", GridControl2.class),
        new BorderAttachments.Horizontal(new LabelItem("inputLabel", ""), null,
          new UDButton(null, "割当→", "assign"))));
      Item2 right = new TextItem(null, "支払先", new BorderAttachments.Vertical(
        null,
        new Bind("outputGrid", GridControl2.class),
        new BorderAttachments.Horizontal(
          new ItemGroup(
            new UDButton(null, "←戻す", "revert"),
            new UDButton(null, "よみ順", "sortYomi"),
            new UDButton(null, "金額順", "sortPrice")),
          null,
          new LabelItem("outputLabel", ""))));
      panelItem = new ControllerItem<MultiTablePanel>(this, new BorderAttachments.Vertical(
        top,
        new WeightedColumnGroup(new Item2[] { left, right }, new int[] { 50, 50 }),
        null));
    }

    @Override
    protected void initialize() {
      // Cells index the builder's input list. refresh sets the row count from getInputCount, which
      // keeps each row in range.
      inputGrid.setColumns(new Column[] {
        new Column("顧客", null) {
          @Override protected String getCellText(int row) {
            return builder.getInput(row).getCustomer().getName();
          }
        },
        new Column("支払先", null) {
          @Override protected String getCellText(int row) {
            PayTo payTo = builder.getInput(row).getPayTo();
            // A schedule whose customer has no payee shows a placeholder. assign refuses to move
            // such rows.
            return payTo == null ? "（設定なし）" : payTo.toString();
          }
        },
        new RightAlignedColumn("金額", "01234567890") {
          @Override protected String getCellText(int row) {
            return builder.getInput(row).getPaySlot().psc_pay_amount.toString();
          }
        },
      });
      outputGrid.setColumns(new Column[] {
        new Column("顧客", null) {
          @Override protected String getCellText(int row) {
            return slotAt(row).getCustomer().getName();
          }
        },
        new Column("支払先", null) {
          @Override protected String getCellText(int row) {
            return slotAt(row).getPayTo().toString();
          }
        },
        new RightAlignedColumn("金額", "01234567890") {
          @Override protected String getCellText(int row) {
            return slotAt(row).psl_price.toString();
          }
        },
        new RightAlignedColumn("手数料", "0123456") {
          @Override protected String getCellText(int row) {
            PaySlot slot = slotAt(row);
            // The fee is followed by (自) when psl_incur_tr_fee is true and by (先) otherwise.
            return slot.psl_transfer_fee.toString() + (slot.psl_incur_tr_fee ? "(自)" : "(先)");
          }
        },
      });
    }

    /**
     * Shared by the output columns, so they all read the same slot for a row.
     */
    private PaySlot slotAt(int row) {
      return builder.getOutput(row).getPaySlot();
    }

    /** 支払方法を与える。未割当の予定を読み直す */
    public void setMethod(PayMethod method) {
      builder = new PaymentTableBuilder(session, method);
      // The pay date starts as today, and the bank is reset to none for the new method.
      builder.setPayDate(new EDate());
      bank = null;
      refresh();
    }

    @MethodAnnotation
    public void selectDate(SelectionEvent e) {
      EDate date = DatePicker.pick(dateButton, DatePicker.Mode.DONTCARE, builder.getPayDate());
      // A null result means the picker was cancelled, and the current date stays.
      if (date == null) return;
      builder.setPayDate(date);
      refresh();
    }

    @MethodAnnotation
    public void selectBank(SelectionEvent e) {
      Bank.BankFinder finder = session.getStore(Bank.class);
      Bank[] banks = finder.listSorted();
      // The labels array is one longer than banks, with entry 0 meaning none. Label i therefore
      // maps to banks[i-1]. Example: banks A and B give labels none, A, B, and picking 2 selects
      // B.
      String[] labels = new String[banks.length + 1];
      labels[0] = "（なし）";
      for (int i = 0; i < banks.length; i++) labels[i + 1] = banks[i].bnk_name;
      int index = new ListSelectDialog(bankButton, "支払元銀行", labels).open();
      // A negative index means the list was cancelled, and the current bank stays.
      if (index < 0) return;
      bank = index == 0 ? null : banks[index - 1];
      refresh();
    }

    /** 選んだ未割当の予定を支払先へ割り当てる。この支払方法の支払先が無い予定は割り当てられない */
    @MethodAnnotation
    public void assign(SelectionEvent e) {
      int row = inputGrid.getSelectedRow();
      // No selection, or a stale row beyond the list, does nothing.
      if (row < 0 || row >= builder.getInputCount()) return;
      // A negative result means the builder found no payee of this method for the schedule, so
      // nothing moved.
      if (builder.assignInput(row) < 0) {
        SwtUtils.showNotice(getShell(), "「" + builder.getPayMethod().pmd_name + "」の支払先が無いため割り当てられません");
        return;
      }
      // refresh clears the grid selection, which is why the row is selected again right after it.
      refresh();
      // 次の予定を続けて割り当てられるよう、同じ位置を選んでおく
      if (row < builder.getInputCount()) inputGrid.setSelection(row, 0);
    }

    /** 選んだ支払先の割当を戻す */
    @MethodAnnotation
    public void revert(SelectionEvent e) {
      int row = outputGrid.getSelectedRow();
      // Same range guard as assign, applied to the assigned list.
      if (row < 0 || row >= builder.getOutputCount()) return;
      builder.revertOutput(row);
      refresh();
    }

    @MethodAnnotation
    public void sortYomi(SelectionEvent e) {
      // Only the builder's order changes. refresh then redraws both grids from it.
      builder.sortByCustomerYomi();
      refresh();
    }

    @MethodAnnotation
    public void sortPrice(SelectionEvent e) {
      builder.sortByPrice();
      refresh();
    }

    protected void refresh() {
      // Does nothing before setMethod has made a builder or before the controls exist.
      if (builder == null || dateButton == null) return;
      dateButton.setText(builder.getPayDate().toString());
      bankButton.setText(bank == null ? "（なし）" : bank.bnk_name);
      inputGrid.setRowCount(builder.getInputCount());
      // The selection is cleared on every refresh, because the same row index may now point at a
      // different entry.
      inputGrid.setSelection(-1, -1);
      inputGrid.redraw();
      outputGrid.setRowCount(builder.getOutputCount());
      outputGrid.setSelection(-1, -1);
      outputGrid.redraw();
      inputLabel.setText(builder.getSummary());
      outputLabel.setText(builder.getTableSummary());
    }

    /** 警告を確かめて保存する。支払先が無い・銀行が要るのに無い・中止ならnull */
    public PayTable save() {
      // The checks run in order: empty output, then missing bank, then warnings. Any failure
      // returns null before anything is saved.
      if (builder.getOutputCount() == 0) {
        SwtUtils.showNotice(getShell(), "支払先がありません");
        return null;
      }
      if (builder.getPayMethod().pmd_needs_source_bank && bank == null) {
        SwtUtils.showNotice(getShell(), "支払元銀行が設定されていません");
        return null;
      }
      String warnings = builder.getWarnings();
      // A null warnings string means there is nothing to confirm. If the user declines, save stops
      // here.
      if (warnings != null && !SwtUtils.askRetry(getShell(), warnings + "\nこのまま作成しますか？")) {
        return null;
      }
      // The bank is given only at save time, since the panel holds it apart from the builder.
      return builder.save(getShell(), bank);
    }
  }
}
