/*
 * Lets the user pick a payment method, lists that method's payment instruction tables, shows the
 * payment slots of the chosen table, and creates, deletes, completes or prints tables. A
 * PayTableSet holds both the method's tables and the selected table's slots; both grids read their
 * cells from it by row index, so its state must change before the grids are resized. Control flows
 * from methodSelection, which loads tables, to tableSelection, which selects one in the store and
 * refreshes the slot grid and buttons. All buttons start disabled and are enabled only through
 * those two handlers. Handlers are reached by the names given as strings to the buttons and
 * listeners.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SelectList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.bl.billing.PayTableSet;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PayTable;
import com.cm55.gs.db.pay.PaySlot;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 支払指示書の表示
 *
 */
public class PayTableWindow extends BasePanel {

  static private final Logger LOG = LogFactory2.getLogger(PayTableWindow.class);

  /** 支払方法セレクトリスト */
  @FieldMarker
  public SelectList methodList;

  /** 支払指示書リスト */
  @FieldMarker
  public GridControl2 tableGrid;

  /** 支払詳細リスト */
  @FieldMarker
  public GridControl2 slotGrid;

  /** 支払方法配列 */
  private PayMethod[] payMethods;

  /**
   * Holds the tables of the chosen method and the slots of the table passed to selectTable; both
   * grids and print read from it.
   */
  private PayTableSet payTableStore;

  /**
   * All buttons are disabled in initControls; the two new buttons turn on in methodSelection and
   * the rest follow tableSelection.
   */
  @FieldMarker
  public Button singleNewButton;
  @FieldMarker
  public Button multiNewButton;
  @FieldMarker
  public Button deleteButton;
  @FieldMarker
  public Button completedButton;
  @FieldMarker
  public Button printButton;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/pay/PayTableList.html");
  }

  public PayTableWindow() {
    // 支払方法
    Item2 methodItem = new TextItem(null,"支払方法", new Bind("methodList", SelectList.class));

    // 支払指示書リスト
    Item2 tableItem = new TextItem(null, "支払指示書",
      new BorderAttachments.HorizontalAttachments(
        null,
        new Bind("tableGrid", GridControl2.class),
        null
      )
    );

    // 支払詳細表示
    Item2 detailItem = new TextItem(
      null, "支払詳細", new BorderAttachments.VerticalAttachments(
        null,
        new Bind("slotGrid", GridControl2.class),
        null
      )
    );

    // ボタン群
    Item2 controlItem = new ItemGroup(
      new Item2[]{
        new UDButton("singleNewButton", "新規単数", "singleNewTable"),
        new UDButton("multiNewButton", "新規複数", "multiNewTable"),
        new UDButton("deleteButton", "削除", "deleteTable"),
        new UDButton("completedButton", "完了", "completeTable"),
        new UDButton("printButton", "印刷", "print")
      }
    );

    // The upper band (weight 40) holds the method list and table grid side by side at 20 to 80,
    // and the lower band (weight 60) holds the slot grid above the right-aligned buttons.
    panelItem =
      new ControllerItem(this,
        new WeightedRowGroup(
          new Item2[] {
            new WeightedColumnGroup(
              new Item2[]{methodItem, tableItem},
              new int[] {20, 80}
            ),
            new BorderAttachments.VerticalAttachments(
              null,
              detailItem,
              new AlignedItem.RightAligned(controlItem)
            )
          },
          new int[] {40, 60}
        )
      );
  }

  @Override
  protected void initControls() {

    // Created before the columns are defined because every cell callback reads from it.
    payTableStore = new PayTableSet(session);

    PayMethod.PayMethodDao store = (PayMethod.PayMethodDao)session.getDao(PayMethod.class);
    payMethods = store.findAll(null);
    // Each method's pmd_name becomes a list item, keeping the payMethods order.
    methodList.setItems(new ArrayConverter<PayMethod,String>(String.class) {
      @Override
      public String convert(PayMethod m) {
        return m.pmd_name;
      }
    }.convertToArray(payMethods));
    methodList.addNamedListener(SelectList.SelectionInfo.class, this, "methodSelection");

    tableGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "tableSelection");
    slotGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "slotSelection");

    tableGrid.setMultiSelect(true);
    tableGrid.setColumns(new Column[] {

      // 未払
      new TextColumn("未払", "未払い") {
        @Override
        protected String getCellText(int row) {
          // Tables not yet marked done show ＊.
          return payTableStore.getTable(row).ptb_done  ? "" : "＊";
        }
      },

      // 作成日
      new Column("作成日", "1111/11/11**") {
        @Override
        protected String getCellText(int row) {
          // The creation date comes from the Trace record named by the table, looked up through
          // the session each time the cell is drawn.
          Trace trace = (Trace)session.findRecord(payTableStore.getTable(row).ptb_trace_id);
          return trace.trc_date.toString();
        }
      },

      // 支払日
      new Column("支払日", "1111/11/11**") {
        @Override
        protected String getCellText(int row) {
          return payTableStore.getTable(row).ptb_pay_date.toString();
        }
      },

      // 送金額
      new RightAlignedColumn("送金額", "01234567890") {
        @Override
        protected String getCellText(int row) {
          return payTableStore.getTable(row).ptb_total_pay.toString();
        }
      },

      // 消込額
      new RightAlignedColumn("消込額", "01234567890") {
        @Override
        protected String getCellText(int row) {
          return payTableStore.getTable(row).ptb_total_price.toString();
        }
      },

      // 先方負担
      new RightAlignedColumn("先方負担", "01234567890") {
        @Override
        protected String getCellText(int row) {
          return payTableStore.getTable(row).ptb_cust_fee_total.toString();
        }
      },

      // 自社負担
      new RightAlignedColumn("自社負担", "01234567890") {
        @Override
        protected String getCellText(int row) {
          return payTableStore.getTable(row).ptb_self_fee_total.toString();
        }
      },

      // 必要額
      new RightAlignedColumn("必要額", "01234567890") {
        @Override
        protected String getCellText(int row) {
          PayTable payTable = payTableStore.getTable(row);
          // The required amount is the cleared amount plus the fee borne by this side: 10000
          // cleared and 440 own fee show 10440.
          return payTable.ptb_total_price.add(payTable.ptb_self_fee_total).toString();
        }
      },

      // 自社口座
      new Column("自社口座", null) {
        @Override
        protected String getCellText(int row) {
        Bank bank = payTableStore.getTable(row).getBank();
          // A table without a bank shows an empty cell.
          if (bank == null) return "";
        return bank.bnk_name;
        }
      }

    });

    slotGrid.setMultiSelect(true);
    slotGrid.setColumns(new Column[] {
      new Column("支払先", "＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return getSlot(row).getPayee().getName();
        }
      },
      new Column("口座等", null) {
        @Override
        protected String getCellText(int row) {
          return getSlot(row).getPayType().pyt_account;
        }
      },
      new RightAlignedColumn("送金額", "01234567890") {
        @Override
        protected String getCellText(int row) {
          return getSlot(row).getTotalPay().toString();
        }
      },
     new RightAlignedColumn("消込額", "01234567890") {
        @Override
        protected String getCellText(int row) {
          return getSlot(row).psl_price.toString();
        }
      },
      new RightAlignedColumn("先方負担", "01234567890") {
        @Override
        protected String getCellText(int row) {
          PaySlot slot = getSlot(row);
          // The transfer fee appears in exactly one fee column: when psl_incur_tr_fee is false a
          // fee of 440 shows under 先方負担, and when it is true it shows under 自社負担.
          if (slot.psl_incur_tr_fee) return "";
          return slot.psl_transfer_fee.format();
        }
      },
      new RightAlignedColumn("自社負担", "01234567890") {
        @Override
        protected String getCellText(int row) {
          PaySlot slot = getSlot(row);
          if (slot.psl_incur_tr_fee == false) return "";
          return slot.psl_transfer_fee.format();
        }
      }
    });

    // Nothing can be acted on until a method is chosen.
    singleNewButton.setEnabled(false);
    multiNewButton.setEnabled(false);
    deleteButton.setEnabled(false);
    completedButton.setEnabled(false);
    printButton.setEnabled(false);
  }

  private final void doNothing() {}

  @MethodAnnotation
  public void methodSelection(SelectList.SelectionInfo e) {
    // The list index matches payMethods because both were built in the same order.
    payTableStore.loadTables(payMethods[e.index]);
    tableGrid.setRowCount(payTableStore.getTableCount());
    singleNewButton.setEnabled(true);
    multiNewButton.setEnabled(true);
    // The last table is selected; with no tables this becomes -1.
    tableGrid.setSelection(payTableStore.getTableCount() -1, 0);
    // loadTables dropped the details; the grid sends no selection when the row stays the same (the
    // same method again), so the slot grid and the buttons are brought in line here, as deleteTable does.
    tableSelection(null);
  }

  @MethodAnnotation
  public void tableSelection(GridEvents.GridSelectionEvent e) {
    // The row is read from the grid, not the event, so this also works when called with null from
    // methodSelection and deleteTable.
    int row = tableGrid.getSelectedRow();
    PayTable payTable = null;
    if (row >= 0) payTable = payTableStore.getTable(row);
    deleteButton.setEnabled(payTable != null);
    // Completing is offered only for tables not yet done.
    completedButton.setEnabled(payTable != null && (payTable.ptb_done == false));
    printButton.setEnabled(payTable != null);
    // The store is told the row first, even -1, so the slot grid's new row count reflects that
    // table's details.
    payTableStore.selectTable(row);
    slotGrid.setRowCount(payTableStore.getDetailCount());
    slotGrid.setSelection(-1, -1);
  }

  @MethodAnnotation
  public void slotSelection(GridEvents.GridSelectionEvent e) {
  }

  @MethodAnnotation
  public void singleNewTable(SelectionEvent e) {
    // Without a selected method there is nothing to create against.
    int index = methodList.getSelectionIndex();
    if (index < 0) return;
    PayTable payTable = new SingleTableDialogs.Creator(getShell()).create(session, payMethods[index]);
    if (payTable == null) return;
    // After a table is created the store is reset and the grid is resized to its new count, then
    // the last row is selected.
    payTableStore.reset();
    tableGrid.setRowCount(payTableStore.getTableCount());
    tableGrid.setSelection(payTableStore.getTableCount()-1, 0);
  }

  @MethodAnnotation
  public void multiNewTable(SelectionEvent e) {
    int index = methodList.getSelectionIndex();
    if (index < 0) return;
    // Same flow as singleNewTable, using the dialog for several slots.
    PayTable payTable = new MultiTableDialogs.Creator(getShell()).create(session, payMethods[index]);
    if (payTable == null) return;
    payTableStore.reset();
    tableGrid.setRowCount(payTableStore.getTableCount());
    tableGrid.setSelection(payTableStore.getTableCount()-1, 0);
  }

  @MethodAnnotation
  public void deleteTable(SelectionEvent e) {
    int row = tableGrid.getSelectedRow();
    if (row < 0) return;
    // A table already done asks a second time before it is removed.
    boolean yes = SwtUtils.askRetry(getShell(), "この支払表を削除します。よろしいですか？");
    if (!yes) return;
    PayTable payTable = payTableStore.getTable(row);
    if (payTable.ptb_done) {
      yes = SwtUtils.askRetry(getShell(), "既に完了済みですが、本当に削除しますか？");
      if (!yes) return;
    }
    // After the store resets the table, the table list is reset and the grid is resized and
    // redrawn, the last row is selected, and tableSelection brings the slot grid and buttons in
    // line.
    payTableStore.resetTable(row);

    payTableStore.reset();
    tableGrid.setRowCount(payTableStore.getTableCount());
    tableGrid.redraw();
    tableGrid.setSelection(payTableStore.getTableCount()-1, -1);
    tableSelection(null);
  }

  @MethodAnnotation
  public void completeTable(SelectionEvent e) {
    int row = tableGrid.getSelectedRow();
    if (row < 0) return;
    PayTable payTable = payTableStore.getTable(row);
    // Returns at once for a done table, since the button state is only recomputed in
    // tableSelection.
    if (payTable.ptb_done) return;
    boolean yes = SwtUtils.askRetry(getShell(), "この支払を完了しますか？");
    if (!yes) return;
    payTable.ptb_done = true;
    // The done flag is written, and only this row is redrawn, so the 未払 cell loses its ＊.
    payTable.write(null);
    tableGrid.redrawRow(row);
    return;
  }

  @MethodAnnotation
  public void print(SelectionEvent e) {
    // Printing needs the selected table to have at least one slot.
    if (payTableStore.getDetailCount() == 0) return;
    ExcelTable prTable = new ExcelTable();
    PayMethod method = payTableStore.getPayMethod();
    PayTable table = payTableStore.getTable(tableGrid.getSelectedRow());
    prTable.setTitle(method.pmd_name + " 支払表");
    // The header repeats the method's description and its standard transfer fee, then the own bank
    // when the table has one.
    prTable.addTextLine(method.pmd_desc + " 標準手数料：" + method.pmd_std_tr_fee, 3.0f, ExcelColumn.RIGHT);

    Bank bank = table.getBank();
    if (bank != null) {
      prTable.addTextLine("自社口座：" + bank.bnk_name, 3.0f, ExcelColumn.RIGHT);
    }

    prTable.addTextBlock(table.toString(), 3.0f, ExcelColumn.RIGHT);
    prTable.setColumns(new ExcelColumn[]{
        new ExcelColumn("支払先", -50, ExcelColumn.LEFT),
        new ExcelColumn("口座等", -50, ExcelColumn.LEFT),
        new ExcelColumn("送金額", 5, ExcelColumn.RIGHT),
        new ExcelColumn("消込額", 5, ExcelColumn.RIGHT),
        new ExcelColumn("先負担", 4, ExcelColumn.RIGHT),
        new ExcelColumn("自負担", 4, ExcelColumn.CENTER)
    });
    for (int i = 0; i < payTableStore.getDetailCount(); i++) {
      PaySlot slot = payTableStore.getDetail(i);
      ExcelRow row = prTable.addRow();
      row.getCells().setText(slot.getPayee().getName());
      row.getCells().setText(slot.getPayType().pyt_account);
      row.getCells().setText(slot.getTotalPay().toString());
      row.getCells().setText(slot.psl_price.toString());
      // Same fee split as the slot grid, but the amount is printed with toString instead of
      // format.
      if (slot.psl_incur_tr_fee) {
        row.getCells().setText("");
        row.getCells().setText(slot.psl_transfer_fee.toString());
      } else {
        row.getCells().setText(slot.psl_transfer_fee.toString());
        row.getCells().setText("");
      }
    }
    ReportDialog.show(getShell(), "支払表", new ExcelTable[]{prTable});
  }

  private PaySlot getSlot(int row) {
    // Maps a slot grid row to the selected table's detail at that index.
    return payTableStore.getDetail(row);
  }

  /** ファクトリ */
  static public class PayTableFactory extends BasePanel.PanelFactory<PayTableWindow> {
    public PayTableFactory(Control parentControl) {
      // Builds the window under the title 支払実行.
      super(parentControl, "支払実行", new PayTableWindow());
    }
  }
}
