/*
 * Lists supplier bills (DebtNote records) newest closing date first, optionally only unpaid ones.
 * It offers two actions: cancelling the selected bill, and opening the unbilled-purchase window
 * for a chosen supplier. The notes array is the grid's data; reset reloads it from the store and
 * resizes the grid, and each action calls reset afterwards. The cancel button is enabled only
 * while the selected row lies inside notes.
 */
package com.cm55.gs.swt.supplier.debt.note;

import com.cm55.gs.biz.supplier.DebtModel;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.debtnote.DebtNote;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.select.SupplierSelectDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.Task;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 仕入先の請求書（買掛）の一覧。締日の新しい順に、仕入先、請求書番号、金額、支払済かを表示する。
 * 選択した請求書の計上を取り消せる。仕入先の未請求の仕入を表示し、請求書を作成できる。
 */
public class DebtNoteListPanel extends BasePanel {

  @FieldMarker
  public GridControl2 listGrid;

  /** 未払のみ */
  @FieldMarker
  public Button unpaidCheck;

  /** 計上取消 */
  @FieldMarker
  public Button cancelButton;

  /**
   * Starts empty so the grid can be drawn before the first reset; each reset replaces it, and
   * every column and handler indexes it directly by row.
   */
  private DebtNote[] notes = new DebtNote[0];

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/buying/SuppDebtNote.html");
  }

  public DebtNoteListPanel() {
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new ItemGroup(new Item2[] {
        new CommandButton("unpaidCheck", "未払のみ", "unpaidChanged"),
        new UDButton("cancelButton", "計上取消", "cancelDebt"),
        new UDButton(null, "未請求", "showUncharged")
      }),
      new Bind("listGrid", GridControl2.class),
      null));
  }

  @Override
  protected void initControls() {
    // Null dates, strings and amounts are shown as empty cells through the text and money helpers.
    listGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("締日", "9999/99/99*") {
        @Override
        protected String getCellText(int row) {
          DebtNote note = notes[row];
          return note.sdn_last_date == null ? "" : note.sdn_last_date.toString();
        }
      },
      new GridControl.Column("仕入先", null) {
        @Override
        protected String getCellText(int row) {
          Supplier supplier = notes[row].getSupplier();
          return supplier == null ? "" : supplier.getName();
        }
      },
      new GridControl.Column("請求書番号", "請求書番号請求書") {
        @Override
        protected String getCellText(int row) {
          return text(notes[row].sdn_debt_number);
        }
      },
      new GridControl.Column("タイトル", "タイトルタイトル") {
        @Override
        protected String getCellText(int row) {
          return text(notes[row].sdn_title);
        }
      },
      new GridControl.RightAlignedColumn("商品額", "99,999,999*") {
        @Override
        protected String getCellText(int row) {
          return money(notes[row].sdn_goods_price);
        }
      },
      new GridControl.RightAlignedColumn("値引額", "99,999,999*") {
        @Override
        protected String getCellText(int row) {
          return money(notes[row].sdn_discount_price);
        }
      },
      new GridControl.RightAlignedColumn("税額", "99,999,999*") {
        @Override
        protected String getCellText(int row) {
          return money(notes[row].sdn_tax_price);
        }
      },
      new GridControl.RightAlignedColumn("合計", "99,999,999*") {
        @Override
        protected String getCellText(int row) {
          return money(notes[row].sdn_total_price);
        }
      },
      new GridControl.Column("支払", "支払済*") {
        @Override
        protected String getCellText(int row) {
          // A paid note shows 支払済 and any other shows 未払.
          return notes[row].sdn_payed ? "支払済" : "未払";
        }
      }
    });
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    // Stays disabled until gridSelection sees a valid row.
    cancelButton.setEnabled(false);
    // The first load happens only after the columns and listener are set, since reset sets the row
    // count and redraws.
    reset();
  }

  private static String text(String s) {
    return s == null ? "" : s;
  }

  private static String money(Object value) {
    return value == null ? "" : value.toString();
  }

  /** 一覧を読み直す */
  private void reset() {
    // Rebuilds the query each time from the unpaid checkbox.
    DebtNote.DebtNoteStore store = session.getStore(DebtNote.class);
    String sql = "select f_id from gs_supp_debt_note";
    Object[] params = new Object[0];
    // With the box checked, sdn_payed is bound to 0 so only unpaid notes are listed; unchecked,
    // all notes are listed.
    if (unpaidCheck.getSelection()) {
      sql += " where sdn_payed=?";
      params = new Object[] {0};
    }
    // Sorting by sdn_last_date descending and then f_id descending puts the newest first and gives
    // notes with the same date a fixed order.
    notes = store.queryRecordsWithParams(null, sql + " order by sdn_last_date desc, f_id desc", params);
    listGrid.setRowCount(notes.length);
    listGrid.redraw();
  }

  @MethodAnnotation
  public void unpaidChanged(SelectionEvent e) {
    reset();
  }

  /**
   * 仕入先と最終計上日、支払予定日を選ばせ、その仕入先の未請求の仕入を表示する
   */
  @MethodAnnotation
  public void showUncharged(SelectionEvent e) {
    // Supplier, last charged date and payment due date are asked in turn; cancelling any of them
    // returns without change.
    Supplier supplier = new SupplierSelectDialog(getShell(), "仕入先選択", "仕入先選択", "仕入先を選択してください").select(session);
    if (supplier == null) return;
    // The last charged date must be in the past and the due date in the future; both pickers start
    // from today.
    EDate lastChargedDate = DatePicker.pick(getShell(), DatePicker.Mode.PAST, new EDate(), "最終計上日");
    if (lastChargedDate == null) return;
    EDate paymentDueDate = DatePicker.pick(getShell(), DatePicker.Mode.FUTURE, new EDate(), "支払予定日");
    if (paymentDueDate == null) return;
    // The model loads inside a progress dialog task, whose tracker is passed to the DebtModel
    // constructor.
    DebtModel debtModel = new ProgressDialog(getShell(), "未請求仕入取得中").run(new Task<DebtModel>() {
      @Override public DebtModel execute(ProgressTracker tracker) {
        return new DebtModel(tracker, supplier, lastChargedDate, paymentDueDate);
      }
    });
    // The list is reloaded after open returns, so a bill created in that window can appear.
    new DebtEntryPanel.DebtEntryWindow(getShell(), debtModel).open(session);
    reset();
  }

  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // The bounds check keeps the button disabled for a row index that lies outside the current
    // notes.
    cancelButton.setEnabled(e.row >= 0 && e.row < notes.length);
  }

  /** 選択された請求書の計上を取り消す（{@link DebtNote#cancelDebt}）。請求商品と値引は未請求に戻り、支払予定も削除される */
  @MethodAnnotation
  public void cancelDebt(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // Repeats the bounds check, since the grid selection can point past a reloaded list.
    if (row < 0 || row >= notes.length) return;
    DebtNote note = notes[row];
    // The note's own description is shown so the user confirms the right bill.
    if (!SwtUtils.askRetry(getShell(), note.describe() + "\n\nこの請求書の計上を取り消しますか？")) return;
    // The cancellation is committed at once, then the list reloads and the button is disabled
    // until a row is selected again.
    note.cancelDebt(null, this);
    session.commit();
    reset();
    cancelButton.setEnabled(false);
  }
}
