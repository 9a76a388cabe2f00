/*
 * Lists supplier return orders from ReturnOrderList, with a check box that limits the list to
 * incomplete orders and a button that opens return entry. initControls creates the list, copies
 * its incomplete-only flag into the check box, defines columns that read each row from the list,
 * then loads it. Every filter change or successful entry goes through reset, which reloads the
 * list before resizing the grid.
 */
package com.cm55.gs.swt.supplier.returns.history;

import com.cm55.gs.bl.supplier.returns.ReturnOrderList;
import com.cm55.gs.bl.supplier.returns.ReturnOrderList.ReturnOrderRow;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 仕入先への返品の履歴。
 * 返品理由の付いた発注を、日付、仕入先、理由、状態、仕入・入荷の完了状態とともに一覧する。返品を入力する。
 */
public class ReturnHistoryPanel extends BasePanel {

  /**
   * Its name matches the Bind entry in the constructor layout.
   */
  @FieldMarker
  public GridControl2 listGrid;

  /** 未完了のみ */
  @FieldMarker
  public Button incompleteCheck;

  /**
   * Created in initControls; every column and reset read it.
   */
  private ReturnOrderList orderList;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/buying/SuppReturnHistory.html");
  }

  public ReturnHistoryPanel() {
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new ItemGroup(new Item2[] {new CommandButton("incompleteCheck", "未完了のみ", "incompleteChanged"),
        new UDButton(null, "返品入力", "newReturn")}),
      new Bind("listGrid", GridControl2.class),
      null));
  }

  @Override
  protected void initControls() {
    orderList = new ReturnOrderList(session);
    // The check box starts from the list's own flag, so what is shown and what is filtered agree.
    incompleteCheck.setSelection(orderList.isIncompleteOnly());
    listGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("日付", "9999/99/99*") {
        // Columns show an empty cell for null values instead of the text "null".
        @Override
        protected String getCellText(int row) {
          ReturnOrderRow r = orderList.getOrder(row);
          return r.date == null ? "" : r.date.toString();
        }
      },
      new GridControl.Column("時刻", "99:99:99*") {
        @Override
        protected String getCellText(int row) {
          ReturnOrderRow r = orderList.getOrder(row);
          return r.time == null ? "" : r.time.toString();
        }
      },
      new GridControl.Column("仕入先", null) {
        @Override
        protected String getCellText(int row) {
          return text(orderList.getOrder(row).supplierName);
        }
      },
      new GridControl.Column("返品理由", null) {
        @Override
        protected String getCellText(int row) {
          return text(orderList.getOrder(row).reason);
        }
      },
      new GridControl.Column("状態", "完了済み*") {
        @Override
        protected String getCellText(int row) {
          ReturnOrderRow r = orderList.getOrder(row);
          return r.status == null ? "" : r.status.desc;
        }
      },
      new GridControl.Column("仕入", "仕入*") {
        @Override
        protected String getCellText(int row) {
          ReturnOrderRow r = orderList.getOrder(row);
          return r.buyingCompleted == null ? "" : r.buyingCompleted.desc;
        }
      },
      new GridControl.Column("入荷", "入荷*") {
        @Override
        protected String getCellText(int row) {
          ReturnOrderRow r = orderList.getOrder(row);
          return r.incomingCompleted == null ? "" : r.incomingCompleted.desc;
        }
      },
      new GridControl.Column("担当", "＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return text(orderList.getOrder(row).staffName);
        }
      }
    });
    reset();
  }

  /**
   * Turns null into an empty string for the text columns.
   */
  private static String text(String s) {
    return s == null ? "" : s;
  }

  /** 一覧を読み直す */
  private void reset() {
    // Reloads before setRowCount so the grid size matches the new contents.
    orderList.reset();
    listGrid.setRowCount(orderList.size());
    listGrid.redraw();
  }

  @MethodAnnotation
  public void incompleteChanged(SelectionEvent e) {
    // The filter is set before reset so the reload already uses it.
    orderList.setIncompleteOnly(incompleteCheck.getSelection());
    reset();
  }

  /** 返品を入力し、一覧を読み直す */
  @MethodAnnotation
  public void newReturn(SelectionEvent e) {
    // The dialog's input is unused, so null is passed. The list reloads only when execute created
    // orders.
    if (new ReturnEntryPanel.ReturnEntryDialog(getShell()).open(session, null) != null) reset();
  }
}
