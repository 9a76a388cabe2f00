/*
 * Shows lending slips in an upper grid (60%) and the lent items of the selected slip in a lower
 * grid (40%). refreshView reloads the slips, either all of them or only those with no returned
 * date, depending on the check. It then sorts them by id, clears the selection and empties the
 * lower grid. Selecting a slip loads its LendHist rows by lending id, also sorted by id. The grids
 * read lendings and hists by row index, so each time an array is replaced the matching row count
 * is reset.
 */
package com.cm55.gs.swt.lending.history;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.lend.LendHist;
import com.cm55.gs.db.lend.LendIndiv;
import com.cm55.gs.db.lend.LendReturn;
import com.cm55.gs.db.lend.Lending;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 貸出履歴のウィンドウ。上に貸出伝票の一覧、下に選択した伝票の貸出商品を表示する。
 */
public class LendingListWindow extends BasePanel.PanelFactory<LendingListWindow.LendingListPanel> {

  public LendingListWindow(Control parent) {
    super(parent, "貸出履歴", new LendingListPanel());
  }

  /**
   * 貸出伝票と、その貸出商品の一覧
   */
  public static class LendingListPanel extends BasePanel {

    /** 未返却のみチェック */
    @FieldMarker public Button unreturnedCheck;

    /**
     * Upper grid, one row per element of lendings.
     */
    @FieldMarker public GridControl2 lendingGrid;

    /**
     * Lower grid, one row per element of hists.
     */
    @FieldMarker public GridControl2 histGrid;

    /** 貸出伝票。番号順 */
    private Lending[] lendings = new Lending[0];

    /** 選択した伝票の貸出商品 */
    private LendHist[] hists = new LendHist[0];

    @Override
    protected HelpPage getHelp() {
      return new HelpPage("window/sales/LendingList.html");
    }

    public LendingListPanel() {
      Item2 upper = new VerticalAttachments(
        new TextItem(null, "オプション", new CommandButton("unreturnedCheck", "未返却のみ", "unreturnedChecked")),
        new TextItem(null, "貸出伝票", new Bind("lendingGrid", GridControl2.class)),
        null);
      Item2 lower = new TextItem(null, "貸出商品", new Bind("histGrid", GridControl2.class));
      // Rows share the height in the given weights, 60 to 40.
      panelItem = new ControllerItem(this, new WeightedRowGroup(new Item2[] { upper, lower }, new int[] { 60, 40 }));
    }

    @Override
    protected void initialize() {
      // The check starts on, so the first load shows unreturned slips only. refreshView is called
      // directly at the end, because setSelection on an SWT button sends no selection event.
      unreturnedCheck.setSelection(true);
      lendingGrid.setColumns(new Column[] {
        new NumberColumn("番号", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return lendings[row].len_number;
          }
        },
        new Column("貸出日時", "1111/11/11 11:11:11 ") {
          @Override
          protected String getCellText(int row) {
            return lendings[row].getTrace().formatDateTime();
          }
        },
        new Column("顧客", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            Customer customer = lendings[row].getCustomer();
            if (customer == null) return "";
            // For example, code 123 gives "123：" followed by the name. A slip with no customer
            // shows an empty cell.
            return customer.cst_code + "：" + customer.getName();
          }
        },
        new Column("返却予定日", "1111/11/11 ") {
          @Override
          protected String getCellText(int row) {
            return dateText(lendings[row].len_expected_date);
          }
        },
        new Column("返却日", "1111/11/11 ") {
          @Override
          protected String getCellText(int row) {
            // An empty cell marks a slip not yet returned.
            return dateText(lendings[row].len_returned_date);
          }
        },
        new Column("備考", null) {
          @Override
          protected String getCellText(int row) {
            return textOf(lendings[row].len_remarks);
          }
        }
      });
      histGrid.setColumns(new Column[] {
        new NumberColumn("個体コード", "12345678") {
          @Override
          protected Number getNumber(int row) {
            LendIndiv indiv = hists[row].getLendIndiv();
            // A history row with no individual gives a null number.
            return indiv == null ? null : indiv.ldi_code;
          }
        },
        new Column("商品", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            LendIndiv indiv = hists[row].getLendIndiv();
            Goods goods = indiv == null ? null : indiv.getGoods();
            if (goods == null) return "";
            return goods.gds_code + "：" + goods.getFullName();
          }
        },
        new Column("返却予定日", "1111/11/11 ") {
          @Override
          protected String getCellText(int row) {
            return dateText(hists[row].ldh_expected_date);
          }
        },
        new Column("返却日時", "1111/11/11 11:11:11 ") {
          @Override
          protected String getCellText(int row) {
            LendReturn ret = hists[row].getReturn();
            if (ret == null) return "";
            Trace trace = ret.getTrace();
            // An empty cell covers both a row with no return record and a return with no trace.
            return trace == null ? "" : trace.formatDateTime();
          }
        },
        new Column("備考", null) {
          @Override
          protected String getCellText(int row) {
            return textOf(hists[row].ldh_remarks);
          }
        }
      });
      // Bound by method name, so lendingSelection must keep its name.
      lendingGrid.addListener(GridSelectionEvent.class, this, "lendingSelection");
      refreshView();
    }

    private static String dateText(EDate date) {
      return date == null ? "" : date.toString();
    }

    private static String textOf(String s) {
      return s == null ? "" : s;
    }

    /** 貸出伝票を読み直す */
    @Override
    protected void refreshView() {
      Lending.LendingTable store = session.getStore(Lending.class);
      // Checked shows only slips whose returned date is null, and unchecked shows every slip.
      lendings = unreturnedCheck.getSelection() ?
        store.getRecordsWithParams(null, "len_returned_date is null") :
        store.getRecordsWithParams(null, null);
      // Sorts by ascending f_id.
      Arrays.sort(lendings, Comparator.comparing((Lending l) -> l.f_id));
      lendingGrid.setRowCount(lendings.length);
      // The selection is cleared and the lower grid emptied, so no row from the old array stays
      // selected or shown.
      lendingGrid.setSelection(-1, -1);
      lendingGrid.redraw();
      showHists(null);
    }

    /** 伝票の貸出商品を表示する。nullなら空 */
    private void showHists(Lending lending) {
      if (lending == null) {
        hists = new LendHist[0];
      } else {
        LendHist.LendHistTable store = session.getStore(LendHist.class);
        // The slip id fills the ? in the query.
        hists = store.getRecordsWithParams(null, "ldh_lending_id=?", lending.f_id);
        Arrays.sort(hists, Comparator.comparing((LendHist h) -> h.f_id));
      }
      histGrid.setRowCount(hists.length);
      histGrid.redraw();
    }

    /** 選択行。行が無ければ-1 */
    private int selectedRow() {
      int row = lendingGrid.getSelectedRow();
      // Returns -1 for a row past the end of the current array. A negative row stays negative.
      return row < lendings.length ? row : -1;
    }

    @MethodAnnotation
    public void unreturnedChecked(SelectionEvent e) {
      refreshView();
    }

    @MethodAnnotation
    public void lendingSelection(GridSelectionEvent e) {
      int row = selectedRow();
      // Without a valid row, the lower grid is emptied.
      showHists(row < 0 ? null : lendings[row]);
    }
  }
}
