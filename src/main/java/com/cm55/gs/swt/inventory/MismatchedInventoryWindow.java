/*
 * Lists goods whose stock count disagrees with the depot total. For each row the grid shows the
 * code, the name, the inventory and the depot total, taken from a MismatchedInventoryModel built
 * once in initialize. Picking a row broadcasts that goods record through the goods store and shows
 * its outbound-underflow history in the lower panel. The clipboard button copies the model's goods
 * ids.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.gs.bl.stock.MismatchedInventoryModel;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 在庫数が異常な商品リストを表示するもの。
 */
public class MismatchedInventoryWindow extends BasePanel {

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/inventory/MismatchedInventory.html");
  }

  private static final Logger LOG = LogFactory2.getLogger(MismatchedInventoryWindow.class);

  private MismatchedInventoryModel mismatchModel;

  private GoodsInfoPanel infoButton;
  /** 商品グリッド */
  @FieldMarker
  public GridControl2 goodsGrid;

  private HistoryPanel outboundPanel;

  public MismatchedInventoryWindow() {
    addComponent(infoButton = new GoodsInfoPanel());
    addComponent(outboundPanel = new HistoryPanel());
    Item2 upperItem = new BorderAttachments.VerticalAttachments(null,
        new Bind("goodsGrid", GridControl2.class), // 商品グリッド
        new BorderAttachments.HorizontalAttachments(
        // 商品情報
            infoButton.getItem(), //
            // クリップボード
            null,
            new UDButton(null, "ｸﾘｯﾌﾟヘ", "toClip")
            )
            );

    panelItem = new ControllerItem(this, //
        // 上下均等分割
        // - 上部 商品リスト
        // - 下部 履歴
        new WeightedRowGroup( //
            new Item2[] { //
                new TextItem(null, "在庫数異常リスト", upperItem), //
                new TextItem(null, "出庫アンダーフロー", outboundPanel.getItem()), //
            }, new int[] { 50, 50 } //
            ));


  }

  @Override
  protected void initialize() {
    // The model is built once and the row count is read once. This class never rebuilds or
    // refreshes it.
    mismatchModel = new MismatchedInventoryModel(db);

    goodsGrid.setMultiSelect(true);
    // Cells are read from the model when needed, so only the row count has to be set here.
    goodsGrid.setRowCount(mismatchModel.getRowCount());
    goodsGrid.setColumns(new Column[] { //
        new RightAlignedColumn("コード", "123456789") { //
          @Override
          protected String getCellText(int row) {
            return "" + mismatchModel.getRow(row).getGoods().gds_code;
          }
        }, //
        new Column("商品名", null) { //
          @Override
          protected String getCellText(int row) {
            return mismatchModel.getRow(row).getGoods().getFullName();
          }
        }, //
        new RightAlignedColumn("在庫数", "1234567890") { //
          @Override
          protected String getCellText(int row) {
            Goods goods = mismatchModel.getRow(row).getGoods();
            // Both quantities are formatted with the goods' fraction setting, so a goods item sold
            // in fractional units shows the same precision in both columns.
            return mismatchModel.getRow(row).inventory.formatWithFraction(goods.gds_frac_quantity);
          }
        }, //
        new RightAlignedColumn("デポ合計", "1234567890") { //
          @Override
          protected String getCellText(int row) {
            Goods goods = mismatchModel.getRow(row).getGoods();
            return mismatchModel.getRow(row).depotTotal.formatWithFraction(goods.gds_frac_quantity);
          }
        } });
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");
  }

  /** 商品グリッドが選択された */
  @MethodAnnotation
  public void goodsSelection(GridEvents.GridSelectionEvent e1) {
    // Clearing the grid selection also clears the history panel.
    if (e1.row < 0) {
      outboundPanel.setRecord(null);
      return;
    }

    Goods goods = mismatchModel.getRow(e1.row).getGoods();
    Goods.GoodsStore goodsStore = db.getStore(Goods.class);
    // Unlike the diff window, this class does not listen to the goods store, so it needs no echo
    // guard.
    goodsStore.fireChangedRecord(this, goods);

    // 出庫アンダーフローパネルにも知らせる
    outboundPanel.setRecord(goods);
  }

  @MethodAnnotation
  public void toClip(SelectionEvent e) {
    // Adds the model's goods ids to the shared clipboard.
    GoodsClipboard.getInstance().addGoods(db, mismatchModel.getGoodsIds());
  }

  public static class MismatchedInventoryWindowFactory extends PanelFactory<MismatchedInventoryWindow> {
    public MismatchedInventoryWindowFactory(Control control) {
      super(control, "在庫数異常", new MismatchedInventoryWindow());
    }
  }

}
