/*
 * Manages the individual lend items: it lists LendIndiv records by code, hiding disposed ones
 * unless the check is on. The status column checks the disposed date first, then the return state
 * of the last history record. New registers one item for a goods code and selects it, Remarks
 * edits or clears the note, Dispose stamps today's date after a confirm, and Labels prints every
 * listed item. updateButtons enables Remarks only when a row is selected, and Dispose only when
 * the selected item is not yet disposed.
 */
package com.cm55.gs.swt.lending.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.lend.LendHist;
import com.cm55.gs.db.lend.LendIndiv;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.label.LendGoodsLabelPrintPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.InputDialog;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 貸出品登録のダイアログ。貸出商品の個体を一覧し、個体の登録、備考の編集、廃棄を行う。
 */
public class LendInventoryDialog extends BasePanel.PanelFactory<LendInventoryDialog.LendInventoryPanel> {

  public LendInventoryDialog(Control parent) {
    super(parent, "貸出品登録", new LendInventoryPanel());
  }

  /**
   * 貸出商品個体の一覧
   */
  public static class LendInventoryPanel extends BasePanel {

    /** 廃棄済みも表示チェック */
    @FieldMarker public Button disposedCheck;

    @FieldMarker public GridControl2 indivGrid;

    @FieldMarker public Button remarksButton;
    @FieldMarker public Button disposeButton;

    /** 個体。コード順 */
    private LendIndiv[] indivs = new LendIndiv[0];

    @Override
    protected HelpPage getHelp() {
      return new HelpPage("window/sales/LendInventory.html");
    }

    public LendInventoryPanel() {
      panelItem = new ControllerItem(this,
        new VerticalAttachments(
          new TextItem(null, "オプション", new CommandButton("disposedCheck", "廃棄済も表示", "disposedChecked")),
          new Bind("indivGrid", GridControl2.class),
          new HorizontalAttachments(
            new ItemGroup(
              new UDButton(null, "新規", "newIndiv"),
              new UDButton("remarksButton", "備考", "editRemarks"),
              new UDButton("disposeButton", "廃棄", "disposeIndiv"),
              new UDButton(null, "ラベル", "printLabels")),
            null, null)
        ));
    }

    @Override
    protected void initialize() {
      indivGrid.setColumns(new Column[] {
        new NumberColumn("個体コード", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return indivs[row].ldi_code;
          }
        },
        new Column("商品", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
          @Override
          protected String getCellText(int row) {
            Goods goods = indivs[row].getGoods();
            if (goods == null) return "";
            return goods.gds_code + "：" + goods.getFullName();
          }
        },
        new TextColumn("状態", "貸出中*") {
          @Override
          protected String getCellText(int row) {
            LendIndiv indiv = indivs[row];
            if (indiv.ldi_disposed_date != null) return "廃棄";
            // For example, an item never lent has no history and shows "在庫".
            return isLent(indiv) ? "貸出中" : "在庫";
          }
        },
        new Column("登録日", "1111/11/11 ") {
          @Override
          protected String getCellText(int row) {
            return dateText(indivs[row].ldi_registered_date);
          }
        },
        new Column("廃棄日", "1111/11/11 ") {
          @Override
          protected String getCellText(int row) {
            return dateText(indivs[row].ldi_disposed_date);
          }
        },
        new Column("備考", null) {
          @Override
          protected String getCellText(int row) {
            String remarks = indivs[row].ldi_remarks;
            return remarks == null ? "" : remarks;
          }
        }
      });
      indivGrid.addListener(GridSelectionEvent.class, this, "indivSelection");
      refreshView();
    }

    /**
     * 貸出中か。最後の貸出履歴が返却されていなければ貸出中。
     * 廃棄された個体も最後の履歴を指したままなので、廃棄日を先に見ること。
     */
    private static boolean isLent(LendIndiv indiv) {
      LendHist hist = indiv.getLendHist();
      // An item with no history at all counts as not lent.
      return hist != null && hist.ldh_return_id == null;
    }

    private static String dateText(EDate date) {
      return date == null ? "" : date.toString();
    }

    /** 個体を読み直す */
    @Override
    protected void refreshView() {
      LendIndiv.LendIndivTable store = session.getStore(LendIndiv.class);
      // The reverse of the lending list's check: checked shows every item, and unchecked hides
      // disposed ones.
      indivs = disposedCheck.getSelection() ?
        store.getRecordsWithParams(null, null) :
        store.getRecordsWithParams(null, "ldi_disposed_date is null");
      Arrays.sort(indivs, Comparator.comparingInt((LendIndiv i) -> i.ldi_code));
      indivGrid.setRowCount(indivs.length);
      // The selection is cleared, so updateButtons then disables Remarks and Dispose until a row
      // is picked.
      indivGrid.setSelection(-1, -1);
      indivGrid.redraw();
      updateButtons();
    }

    @Override
    protected void updateButtons() {
      int row = selectedRow();
      remarksButton.setEnabled(row >= 0);
      // A disposed item can still have its remarks edited, but it cannot be disposed again.
      disposeButton.setEnabled(row >= 0 && indivs[row].ldi_disposed_date == null);
    }

    /** 選択行。行が無ければ-1 */
    private int selectedRow() {
      int row = indivGrid.getSelectedRow();
      return row < indivs.length ? row : -1;
    }

    @MethodAnnotation
    public void disposedChecked(SelectionEvent e) {
      refreshView();
    }

    @MethodAnnotation
    public void indivSelection(GridSelectionEvent e) {
      updateButtons();
    }

    /** 商品コードを入力し、その商品の個体を一つ登録する */
    @MethodAnnotation
    public void newIndiv(SelectionEvent e) {
      Integer code = new IntInputDialog(getShell(), "貸し出す商品の商品コード").open();
      if (code == null) return;
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      Goods goods = goodsStore.findByCode(code);
      // An unknown code writes nothing and only shows a notice.
      if (goods == null) {
        SwtUtils.showNotice(getShell(), "商品コード " + code + " の商品はありません");
        return;
      }
      LendIndiv.LendIndivTable store = session.getStore(LendIndiv.class);
      LendIndiv indiv = store.newRecord();
      indiv.ldi_goods_id = goods.f_id;
      // Only the goods id and the registration date are set here.
      indiv.ldi_registered_date = new EDate();
      indiv.write(null);
      refreshView();
      // refreshView cleared the selection, so the new item's row is found by f_id and selected.
      for (int row = 0; row < indivs.length; row++) {
        if (indivs[row].f_id.equals(indiv.f_id)) indivGrid.setSelection(row, 0);
      }
      // Needed so the buttons match the row that was just selected again.
      updateButtons();
    }

    @MethodAnnotation
    public void editRemarks(SelectionEvent e) {
      int row = selectedRow();
      if (row < 0) return;
      LendIndiv indiv = indivs[row];
      String remarks = InputDialog.promptTextWithDefaultIme(getShell(), "備考", "個体 " + indiv.ldi_code + " の備考",
          indiv.ldi_remarks == null ? "" : indiv.ldi_remarks);
      if (remarks == null) return;
      // A cancelled dialog changes nothing, and an empty entry is stored as null, which the grid
      // also shows as empty.
      indiv.ldi_remarks = remarks.length() == 0 ? null : remarks;
      indiv.write(null);
      // Only this row is redrawn, since editing remarks does not change which items are listed.
      indivGrid.redrawRow(row);
    }

    /** 一覧の個体のラベルを印刷する */
    @MethodAnnotation
    public void printLabels(SelectionEvent e) {
      // Prints all listed items in code order, not only the selected one.
      new LendGoodsLabelPrintPanel.LendGoodsLabelPrintDialog(getShell(), true)
        .printGoods(session, Arrays.stream(indivs).map(i -> i.f_id).toArray(Long[]::new));
    }

    /** 本日付けで廃棄する */
    @MethodAnnotation
    public void disposeIndiv(SelectionEvent e) {
      int row = selectedRow();
      if (row < 0) return;
      LendIndiv indiv = indivs[row];
      // An item that is already disposed is left alone.
      if (indiv.ldi_disposed_date != null) return;
      // An item that is out on loan gets a different question but can still be disposed.
      String message = isLent(indiv) ? "この個体は貸出中です。廃棄しますか？" : "この個体を廃棄しますか？";
      if (!SwtUtils.askRetry(getShell(), message)) return;
      indiv.ldi_disposed_date = new EDate();
      indiv.write(null);
      // Reloads the list, so the disposed item drops out unless the disposed check is on.
      refreshView();
    }
  }
}
