/*
 * Shows the goods lines of one supplier order in a multi-select grid. Every column reads
 * `orderGoodsList` by row index, and `returnMode` changes the column headers, the text colour and
 * the prompts. `setOrderGoodsList` replaces the array and sets the row count to its length, or to
 * zero on null, which keeps the column lookups in range. Selecting a row publishes that line and
 * its goods through the session stores. Clicking the adjusted price or adjusted quantity cell
 * checks the input, then writes the line, recalculates the order group's status, redraws the row
 * and fires `ChangeNotice`.
 */
package com.cm55.gs.swt.supplier.orderedit;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.permission.Permission;
import com.cm55.gs.db.supplier.CompletedType;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.dialog.PriceInputDialog;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.goods.GoodsEditPanel.GoodsEditWindow;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.incoming.IncomingRecordList;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;

/**
 * 発注商品パネル
 */
public class OrderGoodsPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(OrderGoodsPanel.class);

  /** 修正単価・修正数が変更されたことの通知 */
  public static class ChangeNotice {}

  /**
   * Added as a child in the constructor; its panel item sits at the left of the bottom row, next
   * to the goods edit button.
   */
  @FieldMarker
  public GoodsInfoPanel infoButton;

  /**
   * Its name matches the `Bind` entry in the constructor's layout; its row count follows the
   * length of `orderGoodsList`.
   */
  @FieldMarker
  public GridControl2 orderGrid;

  /** 入荷情報(発送情報)ダイアログを開くボタン */
  @FieldMarker
  public Button incomingListButton;

  /**
   * Set only by `setOrderGoodsList`; when true, headers read as return terms, price and quantity
   * text uses the return colour, and quantity edits are refused.
   */
  protected boolean returnMode;
  
  /** 発注商品リスト */
  protected SuppOrderGoods[] orderGoodsList;

  /** 編集可能か */
  protected boolean editable = true;

  /**
   * Layout: the grid on top, and below it a row with the goods info panel and the goods edit
   * button at the left and the incoming list button at the right; the button's last argument
   * matches an annotated handler method below.
   */
  public OrderGoodsPanel() {
    addChild(infoButton = new GoodsInfoPanel());
    panelItem = new ControllerItem<>(this, new VerticalAttachments(null,
      new Bind("orderGrid", GridControl2.class),
      new HorizontalAttachments(
        new ItemGroup(new Item2[]{infoButton.getPanelItem(), new UDButton(null, "商品編集", "goodsEdit")}),
        null,
        new UDButton("incomingListButton", "入荷情報", "incomingList"))));
  }

  @Override
  protected void initControls() {
    // The order of this array is the left-to-right column order; every cell renders from
    // `orderGoodsList[row]`.
    orderGrid.setColumns(new Column[]{
      cargoColumn,
      stockInColumn,
      codeColumn,
      goodsNameColumn,
      taxColumn,
      makerColumn,
      janColumn,
      unitPriceColumn,
      adjustPriceColumn,
      orderQuantityColumn,
      adjustQuantityColumn,
      receivedColumn,
      notReceivedColumn});
    orderGrid.setMultiSelect(true);
    // Registers the handler by its method name, so renaming `gridSelection` requires changing this
    // string.
    orderGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
  }
  
  /**
   * 編集可能か否かを指定する
   */
  public void setEditable(boolean value) {
    this.editable = value;
  }
  
  /**
   * 何もしない
   */
  private final void noop() {}
  
  /**
   * 発注商品リストを設定する
   */
  public void setOrderGoodsList(SuppOrderGoods[] recs, boolean returnOrder) {
    // Mode and list are stored before the grid is touched, because the column headers and cells
    // read these fields whenever the grid repaints.
    this.returnMode = returnOrder;
    this.orderGoodsList = recs;
    // With no list the grid shows zero rows, so no column ever indexes the null array; the button
    // caption is also blanked.
    if (recs == null) {
      orderGrid.setRowCount(0);
      incomingListButton.setText("");
      return;
    }
    incomingListButton.setText(returnOrder ? "発送情報" : "入荷情報");
    // The selection is reset before the row count changes, so an index from the previous list is
    // not carried over to the new one.
    orderGrid.setSelection(-1, -1);
    orderGrid.setRowCount(recs.length);
    orderGrid.redraw();
  }

  /**
   * 指定された発注商品をグリッド上で選択する。
   */
  public void selectOrderGoods(SuppOrderGoods orderGoods) {
    if (logger.isTraceEnabled()) logger.trace("selectOrderGoods "+orderGoods);
    for (int i = 0; i < orderGoodsList.length; i++) {
      // Matches by identity, so only the very instance held in the list is found; if nothing
      // matches, the current selection is left unchanged.
      if (orderGoodsList[i] != orderGoods) continue;
      if (logger.isTraceEnabled()) logger.trace("selected "+i);
      // Selects the matching row at column 0.
      orderGrid.setSelection(i, 0);
      return;
    }
  }
  
  // //////////////////////////////////////////////////////////////////////////
  //
  // グリッド内商品リスト

  /** グリッド内で選択された商品情報を表示させる */
  @MethodAnnotation
  public void gridSelection() {

    // Even with multi-select on, only the single row from `getSelectedRow` is used; a negative
    // value means nothing is selected.
    int row = orderGrid.getSelectedRow();
    if (row < 0) {
      return;
    }
    
    // 発注商品情報をStoreに表示させる
    SuppOrderGoods.Store orderStore = 
      session.getStore(SuppOrderGoods.class);
    // Publishes the selected order line through the session's order goods store.
    orderStore.fireChangedRecord(null, orderGoodsList[row]);
    
    // 商品をStoreに表示させる
    Goods.GoodsStore goodsStore =
      session.getStore(Goods.class);
    Goods goods = orderGoodsList[row].getGoods();
    // A line without goods leaves the goods store un-notified, so it keeps whatever record it last
    // received.
    if (goods != null) {
      goodsStore.fireChangedRecord(null, goods);
    }

    // フォーカスを戻す
    orderGrid.setFocus();
  }

  /** 商品編集ボタン */
  @MethodAnnotation
  public void goodsEdit(SelectionEvent e) {

    // Acts on the same single selected row as `gridSelection`; nothing opens when there is no
    // selection or the line has no goods.
    int row = orderGrid.getSelectedRow();
    if (row < 0) {
      return;
    }
    Goods goods = orderGoodsList[row].getGoods();
    if (goods != null) {
      new GoodsEditWindow(getShell()).edit(session, goods.f_id);
    }
  }

  /** 編集可能かをチェックし、不可なら通知する */
  protected boolean checkEditable() {
    // The edit handlers call this first; when editing is off, the user sees a notice and the
    // handler stops.
    if (editable) return true;
    SwtUtils.showNotice(getShell(), "表示用です\n編集できません");
    return false;
  }

  /**
   * The header switches between 送 and 荷 with `returnMode`; the cell shows the description of the
   * line's done status.
   */
  private Column cargoColumn = new TextColumn("荷", "済み隅") {
    @Override
    protected String getColumnName() { return returnMode ? "送" : "荷";}
    @Override
    protected String getCellText(int row) {
      return orderGoodsList[row].getDoneStatus().desc;
    }
  };

  /**
   * A plain `Column` that overrides the alignment; the cell shows the description of the line's
   * batch status.
   */
  private Column stockInColumn = new Column("仕", "済み隅") {
    @Override
    public int getAlignment(int row) {
      return 1;
    }
    
    @Override
    public String getCellText(int row) {
      return orderGoodsList[row].getBatchStatus().desc;
    }
  };

  /** 商品コード */
  private Column codeColumn = new RightAlignedColumn("コード", "12345678") {
    @Override
    protected String getCellText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      // Every goods-dependent column shows "----" for a line whose goods is null.
      if (goods == null) return "----";
      return "" + goods.gds_code;
    }
  };
  
  /** 商品名 */
  private Column goodsNameColumn = new Column("商品", null) {
    @Override
    protected String getCellText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      if (goods == null) return "----";
      // The goods is only null-checked here; the text itself comes from the order line's display
      // name.
      return orderGoodsList[row].getDisplayName();
    }
  };

  /** 課税・非課税 */
  private Column taxColumn = new TextColumn("税", "税 ") {
    @Override
    protected String getCellText(int row) {
      // Shows "非" only for non-taxable lines and is blank otherwise.
      return orderGoodsList[row].sog_nontaxable ? "非" : "";
    }
  };
  
  /** メーカー名 */
  private Column makerColumn = new Column("メーカー", "メーカーメーカー") {
    @Override
    protected String getCellText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      if (goods == null) return "----";
      return goods.getMakerName();
    }
  };
  
  /** JANコード */
  private Column janColumn = new RightAlignedColumn("JAN", "123456789012345") {
    @Override
    protected String getCellText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      if (goods == null) return "----";
      return goods.getJanString();
    }
  };
  
  /** 発注単価 */
  private Column unitPriceColumn = new RightAlignedColumn("発注単価", "1234567890") {
    @Override
    protected String getColumnName() { return returnMode ? "返品単価" : "発注単価";}
    @Override protected String getCellText(int row) {
      // Without the COST permission the price is masked; the adjusted price column applies the
      // same rule.
      if (!Permission.hasPermission(Permission.COST)) return "◆◆◆";
      return orderGoodsList[row].sog_unit_price.toString();
    }
    @Override
    protected Color getForeground(int row) {
      if (returnMode) return ColorDefs.RETURN_COLOR;
      return null;
    }
  };

  /** 修正単価 */
  private Column adjustPriceColumn = new RightAlignedColumn("修正単価", "1234567890") {

    @Override protected String getCellText(int row) {
      if (!Permission.hasPermission(Permission.COST)) return "◆◆◆";
      SuppOrderGoods orderGoods = orderGoodsList[row];
      // Blank when the adjusted price equals the unit price, so only real adjustments show; for
      // example, unit 100 with adjusted 100 shows nothing, while adjusted 90 shows 90.
      if (orderGoods.sog_adjust_price.equals(orderGoods.sog_unit_price)) return "";
      return orderGoods.sog_adjust_price.toString();
    }

    // Marks the cell as editable; `onRowClicked` still calls `checkEditable` itself.
    @Override protected boolean isEditableCell(int row) {
      return editable;
    }

    @Override
    protected void onRowClicked(int row) {
    
      // 許可チェック
      if (!checkEditable()) return;
      
      // 仕入済みの場合はエラー
      if (orderGoodsList[row].getBatchStatus() != CompletedType.NONE) {
        // Any batch status other than NONE (partly or fully stocked) blocks price changes.
        SwtUtils.showNotice(getShell(), "一部または全部が仕入済です。価格は修正できません");
        return;
      }
      
      // 既に入荷・発送(またはキャンセル)済みの数量がある場合には警告
      SuppOrderGoods orderGoods = orderGoodsList[row];

      // A non-zero done quantity triggers a confirmation, because the new price does not apply to
      // the quantity already received or shipped.
      if (orderGoods.sog_done.isNonZero()) {
        String warning;
        if (returnMode) {
          warning = "この返品申請の一部または全部が既に発送(またはキャンセル)されています。\n" +
            "ここで入力した修正単価はそれらには反映されません。修正単価を設定しますか？\n";
        } else {
          warning = "この商品発注の一部または全部が既に入荷(またはキャンセル)されています。\n" +
            "ここで入力した修正単価はそれらには反映されません。修正単価を設定しますか？\n";
        }
        boolean yes = SwtUtils.askRetry(getShell(), warning);
        if (!yes) return;
      }
      
      // 金額入力ダイアログを開いて修正単価を取得
      GsPrice newPrice = 
        new PriceInputDialog(getShell(), "修正単価")
        .open();
      // A cancelled dialog returns null and a negative price is ignored silently; zero is
      // accepted.
      if (newPrice == null) return;
      if (newPrice.isNegative()) return;
      
      // 入力を反映し、グリッド行を更新
      orderGoods.sog_adjust_price = newPrice;
      // The line is written before the group recalculates, so the group status reflects the new
      // price; the redraw and the notice follow.
      orderGoods.write(null);
      orderGoods.getOrderGroup().recalcStatus();
      this.getGrid().redrawRow(row);
      
      // 変更通知
      fireEvent(new ChangeNotice());
    }
    
    @Override
    public Color getForeground(int row) {
      if (returnMode) return ColorDefs.RETURN_COLOR;
      return null;
    }
  };
  
  /** 発注数 */
  private Column orderQuantityColumn = new RightAlignedColumn("発注数", "1234567890") {
    @Override
    protected String getColumnName() { return returnMode ? "申請数" : "発注数";}
    
    @Override
    protected String getCellText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      if (goods == null) return "----";
      return orderGoodsList[row].sog_quantity.formatWithFraction(goods.gds_frac_quantity);
    }
    
    @Override
    public Color getForeground(int row) {
      if (returnMode) return ColorDefs.RETURN_COLOR;
      return null;
    }
  };
  
  /** 修正数 */
  private Column adjustQuantityColumn = new RightAlignedColumn("修正数", "1234567890") {

    @Override
    protected String getCellText(int row) {
      SuppOrderGoods orderGoods = orderGoodsList[row];
      // Blank when the adjusted quantity equals the ordered quantity; this is checked before the
      // goods null test, so an unadjusted line without goods shows blank rather than "----".
      if (orderGoods.sog_quantity.isEqualTo(orderGoods.sog_adjust_qty)) return "";

      Goods goods = orderGoods.getGoods();
      if (goods == null) return "----";
      return orderGoods.sog_adjust_qty.toString(goods.gds_frac_quantity);
    }

    @Override
    protected boolean isEditableCell(int row) {
      return editable;
    }
    
    @Override
    protected void onRowClicked(int row) {
    
      // 許可チェック
      if (!checkEditable()) return;

      // 返品の場合は入力できない。在庫引当をやり直さねばならないから。
      if (returnMode) {
        SwtUtils.showNotice(getShell(),
          "返品数量の修正はここでは行えません\n在庫引当をやり直さねばならないからです");
        return;
      }
      
      SuppOrderGoods orderGoods = orderGoodsList[row];
      // A row without goods (shown as ---- by the cell renderers) takes whole numbers only.
      Goods goods = orderGoods.getGoods();
      
      // 全部仕入済みの場合はエラー
      if (orderGoods.getBatchStatus() == CompletedType.FULL) {
        // Only a FULL batch status blocks the change; a partly stocked line can still be adjusted,
        // within the limits checked below.
        SwtUtils.showNotice(getShell(), "仕入完了済みです。数量変更できません");
        return;
      }
      
      // 修正数の入力
      GsQuantity newQty = 
        new QuantityInputDialog(getShell(), "修正数量")
        .setAllowFraction(goods != null && goods.gds_frac_quantity)
        .open();
      // Cancelling returns null and a negative quantity is ignored.
      if (newQty == null) return;;
      if (newQty.isNegative()) return;
      
      // 入荷済数、仕入済数より小さい値
      if (newQty.compareTo(orderGoods.sog_done) < 0) {
        SwtUtils.showNotice(getShell(), "入荷済数より小さい値は指定できません");
        return;
      }

      if (newQty.compareTo(orderGoods.getBatchQty()) < 0) {
        SwtUtils.showNotice(getShell(), "仕入済数より小さい値は指定できません");
        return;
      }

      // 仕入済数と同一値になる場合、仕入完了状態になることを確認
      if (newQty.isEqualTo(orderGoods.getBatchQty())) {
        boolean yes = SwtUtils.askRetry(getShell(),
          "修正数量を仕入済数に一致させます。\n" +
          "この行は仕入完了状態になります。よろしいですか？");
        if (!yes) return;
      }
      
      if (logger.isTraceEnabled()) logger.trace("change sog_adjust_qty "+orderGoods.sog_adjust_qty+", "+
        newQty);
      // Same sequence as for the price: assign, write, recalculate the group, redraw the row, fire
      // the notice.
      orderGoods.sog_adjust_qty = newQty;
      orderGoods.write(null);
      orderGoods.getOrderGroup().recalcStatus();
      this.getGrid().redrawRow(row);
      
      // 通知
      fireEvent(new ChangeNotice());
    }

    @Override
    public Color getForeground(int row) {
      if (returnMode) return ColorDefs.RETURN_COLOR;
      return null;
    }    
    
  };
  
  /** 仕入済数 */
  private Column receivedColumn = new RightAlignedColumn("仕入済", "1234567890") {
    // Reads 了承済 in return mode; the cell shows the batch quantity.
    @Override
    protected String getColumnName() { return returnMode ? "了承済" : "仕入済";}
    
    @Override
    public String getCellText(int row) {
      SuppOrderGoods orderGoods = orderGoodsList[row];
      Goods goods = orderGoods.getGoods();
      if (goods == null) return "----";
      return orderGoods.getBatchQty().formatWithFraction(goods.gds_frac_quantity);
    }
  };
  
  /** 未入荷数 */
  private Column notReceivedColumn = new RightAlignedColumn("未入荷", "1234567890") {
    @Override
    protected String getColumnName() { return returnMode ? "未発送" : "未入荷";}
    
    @Override
    public String getCellText(int row) {
      Goods goods = orderGoodsList[row].getGoods();
      if (goods == null) return "----";
      // The remaining quantity is formatted with fractions only when the goods allows fractional
      // quantities.
      return orderGoodsList[row].getRemainingQty().formatWithFraction(goods.gds_frac_quantity);
    }
  };
  
  /** 入荷情報ダイアログ */
  protected IncomingRecordList.IncomingRecordListFactory incomingDialog;
  
  /** 入荷情報ダイアログ */
  @MethodAnnotation
  public void incomingList(SelectionEvent e) {
    // A non-null field means the dialog is open; clicking again does nothing until `onClosed`
    // clears the field.
    if (incomingDialog != null) return;
    incomingDialog = new IncomingRecordList.IncomingRecordListFactory(getShell()) {

      @Override
      protected void onClosed() {
        incomingDialog = null;
      }
    };
    // Opened with this panel's session; the order line is not passed.
    incomingDialog.open(session);
  }
}
