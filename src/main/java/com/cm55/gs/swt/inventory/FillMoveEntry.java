/*
 * Builds the panel for entering fill moves between depots. Each goods item chosen in the entry
 * panel first asks for a quantity, then becomes a slot of a MoveBatch, shown as one grid row.
 * Clicking a row's quantity, source or destination cell edits that cell. Every grid cell reads
 * straight from the batch by row index, so after a slot is added or deleted the grid's row count
 * is reset from the batch size. Saving validates the batch; on an error it shows the message and
 * returns null, otherwise it asks for a staff member and returns the queue made by executing the
 * move.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.gs.bl.stock.MoveBatch;
import com.cm55.gs.bl.stock.MoveBatch.MoveSlot;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DelayedTrxQueue;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel.GoodsEntryEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.gs.swt.settings2.DepotSelector;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品移動のためのコントローラ
 */
public class FillMoveEntry extends BasePanel {

  /**
   * Dialog wrapper whose result is whatever the panel's save returns, so a null result means
   * validation failed and nothing was executed.
   */
  public static class FillMoveEntryDialog extends BaseDialog<FillMoveEntry,DelayedTrxQueue> {

    public FillMoveEntryDialog(Control parentControl) {
      super(parentControl, "補充移動入力", new FillMoveEntry());
    }

    @Override
    protected DelayedTrxQueue getOutput() {
      return panel.save();
    }
  }

  private static final Logger log = LogFactory2.getLogger(FillMoveEntry.class);

  /** 商品リストの情報を表示 */
  private GoodsInfoPanel infoButton;

  /** 商品選択リスト */
  private GoodsEntryPanel selectPanel;

  /** 商品一覧 */
  @FieldMarker
  public GridControl2 goodsGrid;

  /** 削除 */
  @FieldMarker
  public Button deleteButton;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/inventory/FillUpMoveHist.html#Manual");
  }

  private DepotSelector goodsPicker;

  /**
   * Only the layout is described here. The strings "goodsGrid", "deleteButton" and "deleteGoods"
   * match the public fields and the handler method of the same names, so keep them in step when
   * renaming either side.
   */
  public FillMoveEntry() {
    addChild(infoButton = new GoodsInfoPanel());
    addChild(selectPanel = new GoodsEntryPanel());

    Item2 controlItem = new HorizontalAttachments(
      infoButton.getItem(), selectPanel.getItem(),
      new UDButton("deleteButton", "行削除", "deleteGoods"));

    panelItem = new ControllerItem(this,
        new VerticalAttachments(null,
            new TextItem(null, "移動商品", new Bind("goodsGrid", GridControl2.class)),
            new TextItem(null, "操作", controlItem)));
  }

  private static final String movePrompt = "移動数量";

  private MoveBatch goodsModel;

  @Override
  protected void setupControls() {
    // The batch is created before the columns because every column reads its cells from goodsModel
    // by row.
    goodsModel = new MoveBatch(session);
    goodsGrid.setColumns(new GridControl.Column[] {
        new GridControl.NumberColumn("ｺｰﾄﾞ", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return goodsModel.getSlot(row).goods.gds_code;
          }
        },
        new GridControl.Column("商品", null) {
          @Override protected String getCellText(int row) {
            return goodsModel.getSlot(row).goods.getFullName();
          }
        },
        new GridControl.Column("メーカー", "メーカーメーカーメーカー") {
          @Override protected String getCellText(int row) {
            return goodsModel.getSlot(row).goods.getMakerName();
          }
        },
        new GridControl.Column("JAN", "123456789012345") {
          @Override protected String getCellText(int row) {
            return goodsModel.getSlot(row).goods.getJanString();
          }
        },

        new GridControl.RightAlignedColumn("数量", "1234567890") {
          @Override
          protected String getCellText(int row) {
            return goodsModel.getSlot(row).quantity.toString();
          }
          @Override
          protected void onRowClicked(int row) {
            // Keeps asking until the entered quantity is valid. Cancelling returns and leaves the
            // slot's old quantity unchanged. Fractions are allowed only when the goods'
            // gds_frac_quantity permits them.
            MoveSlot slot = goodsModel.getSlot(row);
            GsQuantity qty;
            do {
              qty = new QuantityInputDialog(FillMoveEntry.this.getShell(), movePrompt).allowFraction(slot.goods.gds_frac_quantity).inputQuantity();
              if (qty == null) return;
            } while (!qty.isValid());
            slot.quantity = qty;
            redrawRow(row);
          }
          @Override protected boolean isEditableCell(int row) {
            return true;
          }
        },

        new GridControl.Column("移動元", "12-222**") {
          @Override
          protected String getCellText(int row) {
            Depot loc = goodsModel.getSlot(row).srcDepot;
            if (loc == null) return "";
            return loc.toString();
          }
          @Override
          protected void onRowClicked(int row) {
            // Opens the depot popup just below the clicked cell, at the cell's x and at its y plus
            // its height. Choosing a depot stores it as the slot's source, redraws the row and
            // returns focus to the entry panel.
            Rectangle rect = getCellRect(row);
            goodsPicker.showAt(getGrid(), new Point(rect.x, rect.y + rect.height), new IndexCallback<Depot>() {
              @Override
              public void selected(Depot loc) {
                goodsModel.getSlot(row).srcDepot = loc;
                getGrid().redrawRow(row);
                selectPanel.setFocus();
              }
            });
          }
          @Override protected boolean isEditableCell(int row) {
            return true;
          }
        },

        new GridControl.Column("移動先", "12-111**") {
          @Override
          protected String getCellText(int row) {
            Depot loc = goodsModel.getSlot(row).dstDepot;
            if (loc == null) return "";
            return loc.toString();
          }
          @Override
          protected void onRowClicked(int row) {
            // Same popup as the source column, but the chosen depot becomes the slot's
            // destination.
            Rectangle rect = getCellRect(row);
            goodsPicker.showAt(getGrid(), new Point(rect.x, rect.y + rect.height), new IndexCallback<Depot>() {
              @Override
              public void selected(Depot loc) {
                goodsModel.getSlot(row).dstDepot = loc;
                getGrid().redrawRow(row);
                selectPanel.setFocus();
              }
            });
          }
          @Override protected boolean isEditableCell(int row) {
            return true;
          }
        },

        new GridControl.TextColumn("自動分割", "自動分割*") {
          @Override
          protected String getCellText(int row) {
            // A circle marks rows for which the batch reports that a breakup is required.
            return goodsModel.getSlot(row).isBreakupRequired()?"○":"";
          }
        }

    });
    goodsGrid.setMultiSelect(true);
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");

    selectPanel.addHandler(GoodsEntryEvent.class, this, "goodsEntry");

    // Stays disabled until the selection listener reports a selected row.
    deleteButton.setEnabled(false);

    selectPanel.setFocus();

    // Created last, and used only inside the click handlers, so it exists before any cell can be
    // clicked.
    goodsPicker = new DepotSelector(getShell(), session);
  }

  private final void noop() {}

  @MethodAnnotation
  public void goodsEntry(GoodsEntryEvent e) {

    // The quantity is asked for before the slot is added, so cancelling adds nothing. The finally
    // block returns focus to the entry panel even on cancel.
    try {
      GsQuantity move;
      do {
        move = new QuantityInputDialog(getShell(), movePrompt).allowFraction(e.goods.gds_frac_quantity).inputQuantity();
        if (move == null) return;
      } while (!move.isValid());

      MoveSlot slot = goodsModel.addGoods(e.goods);
      slot.quantity = move;

      goodsGrid.setRowCount(goodsModel.size());
      // Selects the new row, which is always last: with three slots after the add, row 2 is
      // selected.
      goodsGrid.setSelection(goodsModel.size()-1, 0);
    } finally {
      selectPanel.setFocus();
    }
  }

  @MethodAnnotation
  public void goodsSelection(GridSelectionEvent event) {
    // A negative row means nothing is selected, which disables delete and skips the info display.
    deleteButton.setEnabled(event.row >= 0);
    if (event.row < 0) return;
    GoodsStore store = session.getStore(Goods.class);
    store.showInfo(null, goodsModel.getSlot(event.row).goods);
  }

  @MethodAnnotation
  public void deleteGoods(SelectionEvent e) {
    // Deletes only the single row that getSelectedRow returns, and only after the user confirms.
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    try {
      boolean yes = SwtUtils.askYesNo(getShell(), "この行を削除しますか？");
      if (!yes) return;

      goodsModel.delete(row);
      goodsGrid.setRowCount(goodsModel.size());
      // Keeps the same index clamped to the new last row. Deleting row 4 of 5 leaves 4 slots, so
      // row min(3, 4) = 3 is selected. Deleting the only row selects -1.
      goodsGrid.setSelection(Math.min(goodsModel.size()-1, row), 0);
    } finally {
      selectPanel.setFocus();
    }
  }

  public DelayedTrxQueue save() {

    // A non-null string from validate is the message shown to the user; in that case no staff is
    // asked for and no move runs.
    String err = goodsModel.validate();
    if (err != null) {
      SwtUtils.showNotice(getShell(), err);
      return null;
    }

    return goodsModel.executeMove(StaffManager.chooseStaff(getShell(), session));
  }
}
