/*
 * Shows payment schedules in a grid and lets the user add, edit, delete and print them, with a
 * radio pair choosing unpaid-only or all and a month selector choosing which paid month is shown.
 * The constructor only builds the layout; initControls then wires listeners, defines the grid
 * columns and creates the PayScheduleList, so it must run after the bound fields are set. Every
 * grid cell is read on demand from that list by row index, so after any change to the list the
 * grid's row count has to be reset to its size. The handler names passed as strings to the buttons
 * and listeners are the @MethodAnnotation methods below.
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
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.bl.payschedule.PayScheduleList;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.MonthSelector;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 支払い予定の一覧・編集
 *
 */
public class PayScheduleWindow extends BasePanel {

  static private final Logger LOG = LogFactory2.getLogger(PayScheduleWindow.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/pay/PaySchedule.html");
  }

  /**
   * Index 0 means unpaid only and 1 means all, in the order of the labels given to the radio item
   * in the constructor.
   */
  @FieldMarker
  public RowPanel kindRadios;

  /**
   * Created in the constructor and added as a component; its MonthChanged events call
   * monthSelection.
   */
  private MonthSelector monthSelector;

  @FieldMarker
  public GridControl2 schedGrid;

  @FieldMarker
  public Button editButton;

  @FieldMarker
  public Button deleteButton;

  /**
   * Created in initControls; it backs every grid cell, the print output and the row indexes used
   * by the handlers.
   */
  private PayScheduleList schedules;

  public PayScheduleWindow() {
    addComponent(monthSelector = new MonthSelector());

    // The label order fixes the meaning of the radio index read in kindSelection and set in
    // initControls.
    Item2 kindItem = new TextItem(null,"表示種類", new RadioItem("kindRadios", new String[] {"未払のみ", "すべて"}, "kindSelection") );

    Item2 dateItem = new TextItem(null, "支払済の表示年月", monthSelector.createItem());
    Item2 buttonsItem= new ItemList(
      new Item2[] {
        new UDButton(null, "新規", "newSchedule"),
        new UDButton("editButton", "編集", "editSchedule"),
        new UDButton("deleteButton", "削除", "deleteSchedule"),
        new LabelItem(null,""),
        new UDButton(null, "印刷", "printSchedule")
      }
    );

    // The grid takes the remaining width, with the button column aligned to its top.
    Item2 gridItem = new TextItem(
      null, "支払予定", new BorderAttachments.HorizontalAttachments(null,
      new Bind("schedGrid", GridControl2.class),
      new AlignedItem.TopAligned(buttonsItem)
    ));




    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(
      new ItemGroup(new Item2[] {kindItem, dateItem}),
      gridItem,
      new LabelItem(null,"※請求書による支払予定は自動生成され、編集・削除はできません。※未払いの支払予定は常に表示されます。")
    ));
  }

  @Override
  protected void initControls() {
    monthSelector.addNamedListener(MonthSelector.MonthChanged.class, this, "monthSelection");

    schedGrid.setMultiSelect(true);
    // Each column reads through schedules.getSlot(row), so the grid row count must never exceed
    // schedules.size(); reset keeps them equal.
    schedGrid.setColumns(new Column[] {

      // 予定日
      new Column("予定日", "1111/11/11**") {
        @Override
        public String getCellText(int row) {
          return schedules.getSlot(row).getSchedule().psc_scheduled_date.toString();
        }
      },

      // 支払済
      new Column("支払済", "支払済み") {
        @Override
        public int getAlignment(int row) {
          return 1;
        }
        @Override
        public String getCellText(int row) {
          // A schedule counts as paid once it is linked to a pay slot.
          return schedules.getSlot(row).getSchedule().psc_pay_slot_id != null ? "○" : "";
        }
      },

      // 支払先
      new Column("支払先", null) {
        @Override
        public String getCellText(int row) {
          return schedules.getSlot(row).getSchedule().getPayee().getName();
        }
      },

      // 要因
      new Column("要因", null) {
        @Override
        public String getCellText(int row) {
          PaySchedule rec = schedules.getSlot(row).getSchedule();
          String s = rec.getCause().pyc_name;
          if (rec.getAutoSource() != null) s += "(自動生成)";
          return s;
        }
      },

      // 金額
      new Column("金額", "01234567890123") {
        @Override
        public int getAlignment(int row) {
          return 2;
        }
        @Override
        public String getCellText(int row) {
          return schedules.getSlot(row).getSchedule().psc_pay_amount.toString();
        }
      }
    });
    schedGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "schedSelection");

    // The controls are set from the list's own month and unpaid flag, so the screen starts in the
    // list's state rather than the other way round.
    schedules = new PayScheduleList(session);
    monthSelector.setSelectedMonth(schedules.getMonth());
    kindRadios.select(schedules.isUnpaidOnly() ? 0: 1);
    reset();
  }

  @MethodAnnotation
  public void printSchedule(SelectionEvent e) {
    // An empty list shows a notice instead of opening an empty report.
    if (schedules.size() == 0) {
      SwtUtils.showNotice(getShell(), "印刷対象がありません");
      return;
    }
    ExcelTable table = new ExcelTable();
    table.setTitle("支払予定表");
    table.setColumns(new ExcelColumn[] {
        new ExcelColumn("予定日", 6, ExcelColumn.LEFT),
        new ExcelColumn("済み", 2, ExcelColumn.CENTER),
        new ExcelColumn("支払先", -100, ExcelColumn.LEFT),
        new ExcelColumn("要因", 8, ExcelColumn.LEFT),
        new ExcelColumn("金額", 7, ExcelColumn.RIGHT)
    });
    // The total sums each listed amount; for rows of 1000 and 2500 the footer reads 合計： followed
    // by 3500 as GsMoney prints it.
    GsMoney total = GsMoney.ZERO;
    for (int i = 0; i < schedules.size(); i++) {
      PaySchedule sched = schedules.getSlot(i).getSchedule();
      ExcelRow row = table.addRow();
      row.getCells().setText(sched.psc_scheduled_date.toString());
      row.getCells().setText(sched.psc_pay_slot_id != null ? "○" : "");
      row.getCells().setText(sched.getPayee().getName());
      row.getCells().setText(sched.getCause().pyc_name);
      row.getCells().setText(sched.psc_pay_amount.toString());
      total = total.add(sched.psc_pay_amount);
    }
    table.addTextBlock("合計：" + total, 3.0f, ExcelColumn.RIGHT);
    ReportDialog.show(getShell(), "支払予定表", new ExcelTable[]{table});
  }

  @MethodAnnotation
  protected void reset() {
    // Called after any filter change, because the list's contents and size change; the selection
    // is cleared, so edit and delete stay off until a row is chosen again.
    schedGrid.setRowCount(schedules.size());
    schedGrid.setSelection(-1, -1);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
  }

  @MethodAnnotation
  public void kindSelection(SelectionEvent e) {
    schedules.setUnpaidOnly(kindRadios.getSelectionIndex() == 0);
    reset();
  }

  @MethodAnnotation
  public void monthSelection() {
    schedules.setMonth(monthSelector.getSelectedMonth());
    reset();
  }

  @MethodAnnotation
  public void schedSelection(GridEvents.GridSelectionEvent e) {
    // A row of -1 means nothing is selected, which turns both buttons off.
    editButton.setEnabled(e.row >= 0);
    deleteButton.setEnabled(e.row >= 0);
  }

  @MethodAnnotation
  public void newSchedule(SelectionEvent e) {
    // A null id opens the dialog for a new schedule; a null result means nothing was saved and the
    // grid is left as it was.
    Long id = new PayScheduleEditPanel.PayScheduleEditDialog(getShell()).showAndGetId(session, null);
    if (id == null) return;
    // The list reports where it placed the new schedule, and that row is selected after the grid
    // grows.
    int index = schedules.addSchedule(id);
    schedGrid.setRowCount(schedules.size());
    schedGrid.setSelection(index, 0);
  }

  @MethodAnnotation
  public void editSchedule(SelectionEvent e) {
    int row = schedGrid.getSelectedRow();
    if (row < 0) return;
    PaySchedule sched = schedules.getSlot(row).getSchedule();
    if (sched.getAutoSource() != null) {
      SwtUtils.showNotice(getShell(), "この支払予定は自動生成です。編集できません");
      return;
    }
    // The schedule's id opens the same dialog for editing; on success only this row is redrawn,
    // leaving row count and order unchanged.
    Long id = new PayScheduleEditPanel.PayScheduleEditDialog(getShell()).showAndGetId(session, sched.f_id);
    if (id == null) return;
    schedGrid.redrawRow(row);
  }

  @MethodAnnotation
  public void deleteSchedule(SelectionEvent e) {
    int row = schedGrid.getSelectedRow();
    if (row < 0) return;
    PaySchedule sched = schedules.getSlot(row).getSchedule();
    if (sched.getAutoSource() != null) {
      SwtUtils.showNotice(getShell(), "この支払予定は自動生成です。編集できません");
      return;
    }
    boolean yes = SwtUtils.askRetry(getShell(), "この予定を削除しますか？");
    if (!yes) return;
    // Deleting the last row moves the selection up: with 3 rows, deleting index 2 leaves 2 rows
    // and selects index 1; deleting the only row gives -1.
    schedules.delete(row);
    if (row >= schedules.size()) row--;
    schedGrid.setRowCount(schedules.size());
    schedGrid.setSelection(row, 0);
  }

  static public class PayScheduleFactory extends BasePanel.PanelFactory<PayScheduleWindow> {
    public PayScheduleFactory(Control parentControl) {
      // Builds the window under the title 支払予定表.
      super(parentControl, "支払予定表", new PayScheduleWindow());
    }
  }
}
