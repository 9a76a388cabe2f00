/*
 * Lists goods that were bought but not fully received, narrowed by a supplier and by an
 * OrderFilter picked with radio buttons. BuyingGoodsList holds the rows. Each filter change
 * updates that list and then calls reset, which resizes and redraws the grid; the grid's eleven
 * columns each read buyingSlots.get(row). Selecting a row enables the buying-view button and fires
 * a changed-record notice for that row's goods on the session's Goods store. print walks the same
 * list to build an Excel table and opens it in a report dialog.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.ui.Bind;
import com.cm55.ui.UDButton;
import com.cm55.gs.biz.supplier.BuyingGoodsList;
import com.cm55.gs.biz.supplier.BuyingGoodsList.BuyingGoodsItem;
import com.cm55.gs.biz.supplier.BuyingGoodsList.OrderFilter;
import com.cm55.gs.biz.supplier.BuyingGroupBase.PlainBuyingGroup;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.buying.detail.BuyingDetailDialog;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 未入荷リスト
 */
public class UndoneIncomingList extends BasePanel {
  private static final Logger logger = LogFactory2.getLogger(UndoneIncomingList.class);
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/BuyingUndoneList.html");
  }
  
  /** 仕入先選択パネル */
  private SupplierSelectPanel supplierSelector;
  
  @FieldMarker 
  public GridControl2 undoneGrid;
  
  @FieldMarker
  public RowPanel typeRadios;
  
  private GoodsInfoPanel infoButton;

  @FieldMarker
  public Button viewBuyingButton;
  
  public UndoneIncomingList() {
    
    // Both child panels are created and added before the layout is built, because the layout
    // embeds their panel items.
    addChild(supplierSelector = new SupplierSelectPanel());
    addChild(infoButton = new GoodsInfoPanel());
    
    // Search bar on top (supplier selector and display-type radios), grid in the middle, and at
    // the bottom the goods info panel on the left with the view and print buttons on the right.
    panelItem = new ControllerItem(this, 
      new BorderAttachments.VerticalAttachments(
        // ** 検索パネル **
        new BorderAttachments.HorizontalAttachments(
          null, 
          new TextItem(null, "仕入先選択", supplierSelector.getPanelItem()),
          new TextItem(null, "表示種類", new RadioItem("typeRadios", 
              OrderFilter.descriptions, "typeSelection"))
        ), 
        
        // * グリッド *
        new Bind("undoneGrid", GridControl2.class), 
        
        // ** 下部パネル **
        new BorderAttachments.HorizontalAttachments(
          new ItemGroup(new Item2[] { infoButton.getPanelItem() }), null, 
          new ItemGroup(new Item2[] {
            new UDButton("viewBuyingButton", "仕入表示", "viewBuying"),
            new UDButton(null, "印刷", "print")
          })
        )
      )
    );
  }
  @Override protected void setupControls() {
    supplierSelector.addListener(SupplierSelectPanel.SupplierChangedEvent.class, this, "supplierSelection");
    
    undoneGrid.setColumns(new Column[] {
      new Column("仕入先", "仕入先仕入先仕入先") {
        @Override protected String getCellText(int row) {
          return buyingSlots.get(row).getSupplier().getName();
        }
      },
      new Column("発注日", "1111/11/11**"){
        @Override protected String getCellText(int row) {
          EDate date = buyingSlots.get(row).getOrderDate();
          // An order date of null shows as "----"; print applies the same rule.
          if (date == null) return "----";
          return date.toString();
        }
      },
      new Column("納品日", "1111/11/11**") {
        @Override protected String getCellText(int row) {
          return buyingSlots.get(row).getDeliveryDate().toString();
        }
      },
      new RightAlignedColumn("納品No", "1234567890") {
        @Override protected String getCellText(int row) {
          return buyingSlots.get(row).getDeliveryNumber();
        }
      },
      new NumberColumn("コード", "1234567") {
        @Override protected Number getNumber(int row) {
          return buyingSlots.get(row).getGoods().gds_code;
        }
      },
      new Column("商品", null) {
        @Override protected String getCellText(int row) {
          return buyingSlots.get(row).getGoods().getFullName();
        }
      }, 
      new Column("JAN", "012345678901234") {
        @Override protected String getCellText(int row) {
          return buyingSlots.get(row).getGoods().getJanString();
        }
      },
      new RightAlignedColumn("仕入数", "0123456789012") {
        @Override protected String getCellText(int row) {
          BuyingGoodsItem slot = buyingSlots.get(row);
          return slot.getQuantity().toString(slot.getGoods().gds_frac_quantity);
        }
      },
      new RightAlignedColumn("未入荷数", "0123456789012") {
        @Override protected String getCellText(int row) {
          BuyingGoodsItem slot = buyingSlots.get(row);
          return slot.getRemaining().formatWithFraction(slot.getGoods().gds_frac_quantity);
        }
      },
      new RightAlignedColumn("予約数", "予約数**") {
        @Override protected String getCellText(int row) {
          BuyingGoodsItem slot = buyingSlots.get(row);
          return slot.getOrderedQuantity().formatWithFraction(slot.getGoods().gds_frac_quantity);
        }
      },
      new Column("直送顧客", "直送顧客直送顧客") {
        @Override protected String getCellText(int row) {
          // This column always shows an empty string.
          return "";
        }
      }
    });
    
    // 行選択可能
    undoneGrid.setMultiSelect(true);
    
    // 行選択のイベントを登録
    undoneGrid.addListener(GridSelectionEvent.class, this, "gridSelection");

    // The list is created only here with the session. The radios are then set to the list's
    // current filter ordinal, so radio indexes and OrderFilter ordinals must stay in the same
    // order; typeSelection relies on that too.
    buyingSlots = new BuyingGoodsList(session); 
    typeRadios.select(buyingSlots.getFilter().ordinal());
    reset();
  }

  
  /** 仕入スロット一覧 */
  private BuyingGoodsList buyingSlots;

  /**
   * Called after every change to the list. It disables viewBuyingButton because the previous
   * selection may no longer match the rows.
   */
  protected void reset() {
    undoneGrid.setRowCount(buyingSlots.size());
    undoneGrid.redraw();
    viewBuyingButton.setEnabled(false);
  }

  /**
   * 仕入先選択のイベント
   */
  @MethodAnnotation
  protected void supplierSelection() {
    // Passes whatever the selector currently holds; print's null check shows that no supplier
    // selected is a possible state.
    buyingSlots.setSupplier(supplierSelector.getSupplier());
    reset();
  }
  
  /**
   * 表示種類を選択した場合
   * @param event
   */
  @MethodAnnotation public void typeSelection(SelectionEvent event) {
    // Converts the radio index back to an enum constant through OrderFilter.values(). For example,
    // the third radio maps to the constant with ordinal 2.
    buyingSlots.setFilter(OrderFilter.values()[typeRadios.getSelectionIndex()]);
    reset(); 
  }
  
  /**
   * グリッドの選択時のイベント
   */
  @MethodAnnotation public void gridSelection(GridSelectionEvent event) {
    // ボタンの状態を更新
    viewBuyingButton.setEnabled(event.row >= 0);
    // With no row selected, the button is disabled and no goods notice is fired.
    if (event.row < 0) return;
    
    // 選択行の商品を設定する。
    Goods.GoodsStore goodsQuery = session.getStore(Goods.class);
    // Fires a changed-record notice on the session's Goods store with null as the first argument
    // and the selected row's goods as the second.
    goodsQuery.fireChangedRecord(null, buyingSlots.get(event.row).getGoods());
  }
  
  /**
   * 仕入表示
   * @param selectionEvent
   */
  @MethodAnnotation public void viewBuying(SelectionEvent selectionEvent) {
    int row = undoneGrid.getSelectedRow();
    if (row < 0) return;
    BuyingGoodsItem slot = buyingSlots.get(row);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    // Opens the selected row's buying group read-only, wrapped in a PlainBuyingGroup.
    new BuyingDetailDialog(getShell()).setReadOnly(true).open(session, new PlainBuyingGroup(buyingGroup)); 

  }  
  
  /**
   * フォーム印刷
   * @param selection
   */
  @MethodAnnotation public void print(SelectionEvent selection) {
    Supplier supplier = supplierSelector.getSupplier();
    
    ExcelTable table = new ExcelTable();
    
    StringBuilder title = new StringBuilder();
    if (supplier != null) title.append(supplier.getName() + "様　");
    title.append("仕入済未入荷商品一覧");
    
    table.setTitle(title.toString());
   
    CompanyData data = CompanyData.load(session);
    String text;
    // Adds a header line only for each company field that is not null: name, phone/fax and
    // address, in that order.
    if ((text = data.getName()) != null) table.addHeaderLine(text, 3.0F, 2);
    if ((text = data.getPhoneFax()) != null) table.addHeaderLine(text, 3.0F, 2);
    if ((text = data.getAddress()) != null) table.addHeaderLine(text, 3.0F, 2);
    // The column titles follow the grid's column order.
    table.setColumns(new ExcelColumn[] {
      new ExcelColumn("仕入先", -20, 0), 
      new ExcelColumn("発注日", 5, 0), 
      new ExcelColumn("納品日", 5, 0), 
      new ExcelColumn("納品No.", 6, 2), 
      new ExcelColumn("コード", 4, 2),
      new ExcelColumn("商品", -70, 0), 
      new ExcelColumn("JAN", 7, 2), 
      new ExcelColumn("仕入数", 3, 2), 
      new ExcelColumn("未入荷数", 3, 2), 
      new ExcelColumn("予約数", 3, 2), 
      new ExcelColumn("直送顧客", -10, 1)
    });
    // Rows follow the list as currently filtered by supplier and display type, the same rows the
    // grid shows. Cells are added left to right in column order.
    int count = buyingSlots.size();
    for (int i = 0; i < count; i++) {
      BuyingGoodsItem slot = buyingSlots.get(i);
      ExcelRow row = table.addRow();
      
      row.addCell().setValue(slot.getSupplier().getName());
      EDate orderDate = slot.getOrderDate(); 
      if (orderDate == null) row.addCell().setValue("----"); else row.addCell().setValue(orderDate.toString());
      row.addCell().setValue(slot.getDeliveryDate().toString());
      row.addCell().setValue(slot.getDeliveryNumber());
      Goods goods = slot.getGoods();
      row.addCell().setValue(goods.gds_code + "");
      row.addCell().setValue(goods.getFullName());
      row.addCell().setValue(goods.getJanString());
      row.addCell().setValue(slot.getQuantity().toString(goods.gds_frac_quantity));
      row.addCell().setValue(slot.getRemaining().toString(goods.gds_frac_quantity));
      row.addCell().setValue(slot.getOrderedQuantity().formatWithFraction(goods.gds_frac_quantity));
    }
    
    // The same title string names both the report dialog and the table.
    ReportDialog.open(getShell(), title.toString(),new ExcelTable[]{table});
  }
  
  
  public static class UndoneIncomingListFactory extends PanelFactory<UndoneIncomingList> {
    
    public UndoneIncomingListFactory(Control parentControl) {
      super(parentControl, "仕入済未入荷一覧", new UndoneIncomingList());
    }
  }
  
  
}
