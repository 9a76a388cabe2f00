/*
 * Lists every recorded underflow (an outflow recorded when there was no stock) in a table whose
 * rows are filled on demand through FillItemEvent. The shared UnderflowManager in slots is the
 * single source of rows, and every handler indexes it by table position. Selecting rows enables
 * the correct-quantity and delete buttons and announces the selected goods through the session's
 * Goods store. A quantity correction runs an Allocation dialog, commits, and replaces slots with a
 * fresh manager, while delete removes the selected items in place. In both cases reset then
 * resizes the table and clears the selection. initialize must run before any event, because it
 * creates slots.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.Allocation;
import com.cm55.gs.bl.stock.UnderflowManager;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.InventoryUnderflow;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 在庫がないのに出庫されたデータが記録された、スロット情報を表示するパネル
 */
public class StockUnderflowPanel extends BasePanel {

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/inventory/InvUnderflow.html");
  }

  private static final Logger logger = LogFactory2.getLogger(StockUnderflowPanel.class);

  // -----------------------------------------------------------------------------
  // ■フィールド

  // アンダーフローマネージャ
  private UnderflowManager slots;

  // テーブル
  @FieldMarker public DataTable slotTable;

  // 商品情報文字列
  private GoodsInfoPanel infoButton;

  // 数量補正ボタン
  @FieldMarker public Button altButton;

  // 削除ボタン
  @FieldMarker public Button delButton;

  // -----------------------------------------------------------------------------
  // ■初期化

  public StockUnderflowPanel() { // NO_UCD

    infoButton = new GoodsInfoPanel();
    // The goods info panel is registered as a child and its item is placed at the left of the
    // button row.
    addChild(infoButton);

    // The third UDButton has no bound field. It calls the toClip method through its name only.
    Item2 buttonsItem =
      new BorderAttachments.HorizontalAttachments(
        infoButton.getPanelItem(), null, new ItemGroup(new Item2[] {

        new UDButton("altButton", "数量補正", "alternate"),
        new UDButton("delButton", "ﾚｺｰﾄﾞ削除", "delete"),
        new UDButton(null, "商品ｸﾘｯﾌﾟヘ", "toClip")}));


    // The layout is the table in the middle, with the legend label and the button row stacked
    // below it.
    this.panelItem = new ControllerItem(
      this,
      new BorderAttachments.VerticalAttachments(
        null, new Bind("slotTable", DataTable.class),
        new ItemList(new Item2[] {
          new LabelItem(null,
            "※デポフロー数量：別のデポから出庫したと考えられる数量。　　総数フロー数量：在庫の無いはずの商品出庫数量。　　補正可能数量：別のデポの在庫数量減により補正可能な数量"),
          buttonsItem})));

  }

  // 初期化。
  @Override
  protected void initialize() {

    // アンダーフローを読み取り
    slots = new UnderflowManager(session);

    // テーブルの設定

    // フルセレクションとする
    slotTable.setFullSelection(true);

    // 第三引数は列の配置（0:左寄せ、2:右寄せ）
    slotTable.addColumn("日時", 130, 0);
    slotTable.addColumn("ｺｰﾄﾞ", 80, 2);
    slotTable.addColumn("商品名", 250, 0);
    slotTable.addColumn("メーカー", 100, 0);
    slotTable.addColumn("JAN", 100, 2);
    slotTable.addColumn("デポ", 80, 0);
    slotTable.addColumn("ﾃﾞﾎﾟﾌﾛｰ", 60, 2);
    slotTable.addColumn("総数ﾌﾛｰ", 60, 2);
    slotTable.addColumn("補正可能", 60, 2);

    // FillItemEventがテーブルから発行されたときに呼び出されるメソッドの設定
    slotTable.addListener(FillItemEvent.class, this, "fillItem");

    // 選択
    slotTable.addListener(DataSelectionEvent.class, this, "selectionChanged");

    // reset sizes the table from the freshly read manager and starts with both buttons disabled.
    reset();
  }

  /**
   * The item count is taken from the current slots, so this method must be called again whenever
   * slots is replaced or changed.
   */
  protected void reset() {

    // テーブルの項目数をセット
    slotTable.setItemCount(slots.size());

    // 選択はクリア
    slotTable.clearSelection();

    // 再表示
    slotTable.redraw();

    altButton.setEnabled(false);
    delButton.setEnabled(false);
  }


  // -----------------------------------------------------------------------------
  // ■イベント処理メソッド

  // テーブルの項目を指定されたインデックスのものに書き換えるメソッド
  @MethodAnnotation public void fillItem(FillItemEvent e) {

    // The nine entries line up one-to-one with the nine columns added in initialize. A column
    // added or removed there needs the same change here.
    String[] data = new String[9];
    UnderflowManager.UnderflowItem slot = slots.get(e.index);

    Trace trace = slot.getTrace();
    Goods goods = slot.getGoods();

    data[0] = trace.trc_date + " " + trace.trc_time;
    data[1] = goods.gds_code + "";
    data[2] = goods.getFullName();
    data[3] = goods.getMakerName();
    data[4] = goods.getJanString();

    data[5] = slot.underflow.getDepot().dpt_name;
    // Each of the three quantities is formatted using the goods' own fraction setting,
    // gds_frac_quantity.
    data[6] = slot.underflow.iuf_depot_flow.formatWithFraction(slot.getGoods().gds_frac_quantity);
    data[7] = slot.underflow.iuf_total_flow.formatWithFraction(slot.getGoods().gds_frac_quantity);
    data[8] = slot.underflow.getDepotFlowShare().formatWithFraction(slot.getGoods().gds_frac_quantity);

    e.item.setText(data);
  }

  @MethodAnnotation
  public void selectionChanged(DataSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("selectionChanged " + e);
    altButton.setEnabled(false);
    delButton.setEnabled(false);
    // With zero rows selected, both buttons stay disabled. With several rows, only delete is
    // enabled, because a correction works on exactly one row.
    if (e.count <= 0) return;
    delButton.setEnabled(true);
    if (e.count != 1) return;

    // e.first is the single selected index, looked up in the same manager that fills the table.
    InventoryUnderflow rec = slots.get(e.first).underflow;
    // A correction is offered only when the depot flow share is positive.
    altButton.setEnabled(rec.getDepotFlowShare().isPositive());
    delButton.setEnabled(true);

    // The selected goods id is announced through the Goods store, so listeners of that store can
    // follow the selection.
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.fireChanged(this, rec.iuf_goods_id);
  }

  /**
   * 行が選択された
   */
  @MethodAnnotation public void slotSelection(GridEvents.GridSelectionEvent e) {
    altButton.setEnabled(false);
    delButton.setEnabled(false);

    // A negative row means nothing is selected, so both buttons stay disabled.
    if (e.row < 0) return;

    // 選択のスロットと対応するアンダーフローを取得
    InventoryUnderflow rec = slots.get(e.row).underflow;

    // 数量補正を可能とするか
    altButton.setEnabled(rec.getDepotFlowShare().isPositive());

    // 削除を可能とする
    delButton.setEnabled(true);

    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.fireChanged(this, rec.iuf_goods_id);
  }

  @MethodAnnotation public void alternate(SelectionEvent e) {

    // テーブルの選択を取得する
    int[] selections = slotTable.getSelectionIndices();
    // A correction requires exactly one selected row, matching the enabling rule in
    // selectionChanged.
    if (selections.length != 1) return;
    int row = selections[0];

    // 選択のスロットと対応するアンダーフローを取得
    UnderflowManager.UnderflowItem slot = slots.get(row);

    // The share is checked again here because the button state may be stale. A zero share leaves
    // nothing to correct.
    InventoryUnderflow rec = slot.underflow;

    // 数量補正を可能とするか、チェック
    if (rec.getDepotFlowShare().isZero()) return;

    // 数量補正を選択する
    Allocation selectModel = new Allocation(session, rec.iuf_goods_id, rec.getDepotFlowShare());
    // 他のデポから補正できる数量がゼロの場合には、ダイアログを表示しない
    if (selectModel.getAllocated().isZero()) {
      // The allocation found no quantity in other depots to cover the share, so the dialog is not
      // opened.
      SwtUtils.showNotice(getShell(), "他のデポにも在庫がありません");
      return;
    }

    AllocationPanel.Dialog dialog = new AllocationPanel.Dialog(getShell());
    // The dialog returns null when no allocation is confirmed, and the method stops.
    selectModel = dialog.open(session, selectModel);

    if (selectModel == null) return;

    // スロットより、どの在庫が引かれたか取得して実行
    boolean ok = slot.allocate(
      selectModel.getAllocatedInventories(),
      selectModel.getAllocatedQuantities());

    // allocate returns false when stock quantities changed after the allocation was built. Nothing
    // is committed in that case, and the user is asked to try again.
    if (!ok) {
      SwtUtils.showNotice(getShell(), "処理中に在庫数量の変動がありました\nもう一度処理してください");
      return;
    }

    // The commit happens only after a successful allocate. The manager is then rebuilt so that the
    // changed underflow rows are read again.
    session.commit();

    // リロード
    slots = new UnderflowManager(session);
    // The table is resized to the reloaded manager and the selection is cleared, which also
    // disables both buttons.
    reset();
  }

  @MethodAnnotation public void delete(SelectionEvent e) {

    // テーブルの選択を取得する
    int[] selections = slotTable.getSelectionIndices();
    // An empty selection returns before any confirmation dialog is shown.
    if (selections.length == 0) return;

    boolean yes = SwtUtils.askRetry(getShell(), "選択中の " + selections.length + " 件のレコードを削除します");
    if (!yes) return;

    // The table indices are passed straight to the manager, because table rows and manager items
    // share the same order.
    slots.delete(selections);

    reset();
  }

  /**
   * 商品クリップボードに商品をコピー。
   */
  @MethodAnnotation public void toClip(SelectionEvent e) {
    // The goods ids come from the whole manager, not from the table selection.
    GoodsClipboard.getInstance().addGoods(session, slots.getGoodsIds());
  }

  // パネルのファクトリ
  public static class Creator extends BasePanel.PanelFactory<StockUnderflowPanel> {
    public Creator(Control parent) {
      // The panel instance is created with the factory and is registered under the title
      // 出庫アンダーフロー.
      super(parent, "出庫アンダーフロー", new StockUnderflowPanel());
    }
  }

}
