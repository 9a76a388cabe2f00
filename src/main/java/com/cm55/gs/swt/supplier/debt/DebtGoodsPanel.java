/*
 * Lists the debt model's goods slots in a data table whose rows are filled on request by fillItem.
 * fillItem turns one slot into fourteen cell strings in the same order as the fourteen columns
 * added in initialize. Buttons select all rows, set or clear a mark on the selected rows through
 * the model inside a progress dialog, open goods info and start an export, and a label shows the
 * goods total. Selecting exactly one row fires its goods and its buying group through the session
 * stores. A unique buying-group selection from elsewhere selects every goods row of that group,
 * and goodsSelectionBusy keeps the panel from reacting to the group event it fired itself.
 * setModel must supply the model before the table fills rows; it also subscribes to the model's
 * total, sort and goods events.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Bind;
import com.cm55.ui.Task;
import com.cm55.gs.biz.supplier.DebtModel;
import com.cm55.gs.biz.supplier.DebtModel.GoodsChangedEvent;
import com.cm55.gs.biz.supplier.DebtModel.GoodsSlot;
import com.cm55.gs.biz.supplier.DebtModel.SortChangedEvent;
import com.cm55.gs.biz.supplier.DebtModel.TotalChangedEvent;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingGroupDao;
import com.cm55.gs.db.supplier.BuyingGroup.BuyingType;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.exportsettings.ExportPanel.ExportDialog;
import com.cm55.gs.swt.exportsettings.ExportPanel.GoodsExportPanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 商品リスト。
 *
*/
public class DebtGoodsPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(DebtGoodsPanel.class);

  /**
   * Added as a child in the constructor before its button item is placed first in the button row.
   */
  protected GoodsInfoPanel infoButton;

  /**
   * The names given to Bind and NamedLabel in the constructor match these field names, and
   * initialize uses the fields, so both places change together.
   */
  @FieldMarker public DataTable goodsTable;

  @FieldMarker public Label2 goodsTotalLabel;

  // 商品モデル
  private DebtModel debtModel;

  // 商品選択による通知の発行中はtrue
  private boolean goodsSelectionBusy;
  
  @FieldMarker public Button exportButton;
  
  public DebtGoodsPanel() {
    addChild(infoButton = new GoodsInfoPanel());
    // The third UDButton argument names the handler method as a string, so a method rename must
    // also update the string here.
    Item2 goodsMarkItem =  new HorizontalAttachments(new ItemGroup(infoButton.getButtonItem(), 
      new UDButton(null, "全選択(&A)", "selectAllGoods"),
      new UDButton(null, "選択マーク設定(&M)", "markGoodsSelections"),
      new UDButton(null, "選択マーク解除(&U)", "unmarkGoodsSelections")
    ),
    new NamedLabel("goodsTotalLabel",  ""),
    new UDButton("exportButton", "ｴｸｽﾎﾟｰﾄ", "doExport")
    );
    this.panelItem = new ControllerItem(this,
      new VerticalAttachments(null,
        new Bind("goodsTable", DataTable.class),
        goodsMarkItem
      )
    );
  }
  
  @Override
  protected void initialize() {
    
    // The column order must match the order in which fillItem adds its strings: fourteen columns
    // here and fourteen cells there.
    goodsTable.addColumn("タイプ", 40, 0).
    addColumn("仕入No.", 60, 2).
      addColumn("納品No.", 60, 2).
      addColumn("納品日", 80, 0).
      addColumn("計上日", 80, 0).
      addColumn("商品", 300, 0).
      addColumn("税", 30, 1).
      addColumn("仕入単価", 80, 2).
      addColumn("仕入数", 60, 2).
      addColumn("入荷数", 60, 2).
      addColumn("請求前", 60, 1).
      addColumn("請求数", 60, 2).
      addColumn("金額", 80, 2).
      addColumn("請求後", 60, 1).
      setHeaderVisible(true);
    
    // fillItem is called for each row the table needs, reading slots by index from debtModel.
    goodsTable.addChildListener(FillItemEvent.class, this, "fillItem");
    goodsTable.addChildListener(DataSelectionEvent.class, this, "goodsSelection");

    goodsTotalLabel.setAlignment(SWT.RIGHT);

    BuyingGroupDao groupStore = session.st(BuyingGroup.class);
    groupStore.addChildListener(RecordSelectionEvent.class, this, "buyingGroupSelection");
    
  }
  
 

  @MethodAnnotation
  public void buyingGroupSelection(RecordSelectionEvent<BuyingGroup> event) {
    if (log.isTraceEnabled()) log.trace("buyingGroupSelection");
    // While goodsSelection is firing, the group event it raises comes back here; returning keeps
    // the single row the user picked instead of widening the selection to the whole group.
    if (goodsSelectionBusy) return;
    // Non-unique selections are ignored, so the table keeps its current selection.
    if (!event.isUnique()) return;
    BuyingGroup rec = event.getRecord();
    List<Integer> indices = new ArrayList<>();
    for (int row = 0; row < debtModel.getGoodsCount(); row++) {
      // Reference comparison collects every row of the group; for example, if rows 3, 4 and 7 hold
      // goods of that group, all three become selected together.
      if (debtModel.getGoodsSlot(row).getBuyingGroup() == rec) {
        indices.add(row);
      }
    }
    // Checked after the scan and before the table is touched.
    if (goodsTable.isDisposed()) return;
    // When no row matches, an empty array is passed.
    goodsTable.setSelection(indices.toArray(new Integer[0]));
  }

  /**
   * 商品モデル設定
   * @param model
   */
  public void setModel(DebtModel model) {
    this.debtModel = model;
    
    // The item count is set only here; later model events redraw without changing it.
    goodsTable.setItemCount(model.getGoodsCount());
    
    model.addChildListener(TotalChangedEvent.class, this, "modelTotalChanged");
    model.addChildListener(SortChangedEvent.class, this, "modelSortChanged");
    model.addChildListener(GoodsChangedEvent.class, this, "modelGoodsChanged");
  }
  
  /**
   * モデルの合計が変更された
   */
  @MethodAnnotation
  public void modelTotalChanged() {
    showTotal();
  }
  
  /**
   * モデルのソートが変更された。
   */
  @MethodAnnotation
  public void modelSortChanged() {
    // After a re-sort the same row indices refer to other slots, so the old selection is dropped
    // before repainting.
    goodsTable.clearSelection();
    goodsTable.redraw();
  }
  
  /**
   * モデルの商品が変更された
   */
  @MethodAnnotation
  public void modelGoodsChanged() {
    goodsTable.redraw();
  }
  
  /**
   * 全商品選択
   */
  @MethodAnnotation
  public void selectAllGoods(SelectionEvent event) {
    goodsTable.selectAll();
  }
  
  /**
   * 選択した商品のマーク設定
   */
  @MethodAnnotation
  public void markGoodsSelections(SelectionEvent event) {
    markSelectedGoods(true);
  }
  
  /**
   * 選択した商品のマーク解除
   */
  @MethodAnnotation
  public void unmarkGoodsSelections(SelectionEvent event) {
    markSelectedGoods(false);
  }
  
  private void markSelectedGoods(boolean value) {
    // The indices are read on the calling thread before the dialog starts and are captured by the
    // task.
    int[] indices = goodsTable.getSelectionIndices();
    new ProgressDialog(getShell(), "マーク中").run(new Task<Object>() {
      @Override public Object execute(ProgressTracker tracker) {
        // The dialog's tracker is handed to the model so it can report progress while marking; the
        // task has no result, so it returns null.
        debtModel.markGoods(tracker, indices, value);
        return null;
      }    
    });
  }

  
  /**
   * 商品項目
   * @param event
   */
  @MethodAnnotation
  public void fillItem(FillItemEvent event) {
    if (log.isTraceEnabled()) log.trace("fillItem " + event);

    GoodsSlot slot = debtModel.getGoodsSlot(event.index);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    BuyingGoods buyingGoods = slot.getBuyingGoods();
    Goods goods = slot.getGoods();
    // True for every buying type other than NORMAL. On such rows the quantities and the amount are
    // negated, so a stored quantity of 2 shows as -2.
    boolean reverse = buyingGroup.getBuyingType() != BuyingType.NORMAL;
    
    List<String> items = new ArrayList<>();
    
    
    
    items.add(buyingGroup.getBuyingType().desc);
    items.add(buyingGroup.sbp_serial+"");
    items.add(buyingGroup.sbp_delivery_number);
    items.add(buyingGroup.sbp_delivery_date.toString());
    items.add(buyingGroup.sbp_charged_date.toString());
    items.add(goods.getFullName());
    items.add(buyingGoods.sbg_nontaxable ? "非" : "");
    GsPrice unitPrice = GsPrice.ZERO;
    unitPrice = buyingGoods.sbg_unit_price;
    // The unit price is shown as stored and is never negated.
    items.add(unitPrice.toString());
    // Quantities are formatted with the goods record's gds_frac_quantity setting.
    items.add(buyingGoods.sbg_quantity.negateIf(reverse).formatWithFraction(goods.gds_frac_quantity));
    items.add(buyingGoods.sbg_done.negateIf(reverse).formatWithFraction(goods.gds_frac_quantity));
    items.add(slot.getGoodsType().desc);
    items.add(slot.getPurchaseCount().negateIf(reverse).formatWithFraction(goods.gds_frac_quantity));
    // The amount is unit price times purchase count, not the ordered quantity; for example 120 × 3
    // = 360, shown as -360 on a non-NORMAL row.
    items.add(unitPrice.multiply(slot.getPurchaseCount()).negateIf(reverse).format());
    
    items.add(slot.getDeliveryType().desc);
    if (log.isTraceEnabled()) {
      StringBuilder s1 = new StringBuilder();
      for (String item: items) s1.append(item+",");
      log.trace("  "+s1);
    }
    // The array length equals the column count only while fillItem adds one string per column
    // added in initialize.
    event.item.setText(items.toArray(new String[0]));
  }


  /**
   * 商品選択
   * @param event
   */
  @MethodAnnotation
  public void goodsSelection(DataSelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("goodsSelection " + event);
    // A negative first index means no selection.
    if (event.first < 0) return;
    // Multi-row selections fire nothing, so only a single selected row drives the other panels.
    if (event.count != 1) return;
    GoodsSlot slot = debtModel.getGoodsSlot(event.first);
    
    try {
      // Set before firing so the group event echoed back to buyingGroupSelection is ignored; the
      // finally block clears it even if a fire throws.
      goodsSelectionBusy = true;
      // 当該商品をfireする
      GoodsStore goodsStore = session.st(Goods.class);
      // The goods is fired first, then its buying group.
      goodsStore.fireChangedRecord(this, slot.getGoods());
      
      // 当該納品をfireする
      BuyingGroupDao groupStore = session.st(BuyingGroup.class);
      groupStore.fireChangedRecord(this, slot.getBuyingGroup());
    } finally {
      goodsSelectionBusy = false;
    }
  }
  
  private void showTotal() {
    // Uses getTotal, the goods total, whereas the deduction panel shows getDeductionTotal.
    goodsTotalLabel.setText("商品分合計："+debtModel.getTotal().toString());
  }
  
  @MethodAnnotation 
  public void doExport(SelectionEvent event) {
    // Hands the session, the exporter class and the model to the export dialog.
    new ExportDialog<DebtGoodsExporter, DebtModel>(getShell(), new GoodsExportPanel<DebtGoodsExporter, DebtModel>()).runExport(session, DebtGoodsExporter.class, debtModel);
  }
  
}
