/*
 * Lists the trade rows that CostMismatchModel finds for one chosen goods item, showing the cost at
 * sale beside the configured cost, and recalculates them. A GoodsEntryEvent from the goods panel
 * runs goodsSelection. That handler locks the goods, points the shared model at them and sizes the
 * grid, and every grid column reads its cell from that model by row index. The action buttons
 * start disabled: fix all is enabled once the model has rows, while single fix and trade display
 * follow the grid selection. Fixing goes through each slot's fix(), whose non-null return is a
 * message that is shown to the user.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.ui.TextItem;
import com.cm55.ui.ItemList;
import com.cm55.gs.bl.billing.CostMismatchModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class TradeFixWindow extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(TradeFixWindow.class);

  /**
   * Created in setupView and shared by the grid columns and the handlers; its size and slots
   * change each time goods are selected.
   */
  private CostMismatchModel tradeModel;

  private GoodsEntryPanel goodsPanel;

  @FieldMarker
  public Label2 goodsLabel;

  private GoodsInfoPanel infoButton;
  
  @FieldMarker public GridControl2 listGrid;
  @FieldMarker public Button showTradeButton;
  @FieldMarker public Button fixAllButton;
  @FieldMarker public Button fixOneButton;
  
  public static class FixWindowDialog extends PanelFactory<TradeFixWindow> {
    public FixWindowDialog(Control parentControl) {
      super(parentControl, "取引原価修正", new TradeFixWindow());
    }
  }

  @Override
  protected HelpPage getHelp() {return new HelpPage("window/sales/FixTradeGoodsPrice.html");}


  public TradeFixWindow() {
    // Both child panels are created before panelItem is built, so their items can be placed in the
    // layout.
    addChild(goodsPanel=new GoodsEntryPanel());
    addChild(infoButton=new GoodsInfoPanel());
    panelItem = new ControllerItem(this, new BorderAttachments.Vertical(
      new TextItem(null, "商品選択", new ItemList(new Item2[] {
        goodsPanel.getItem(),
        new BorderAttachments.Horizontal(
          null,          
          new NamedLabel("goodsLabel", ""),
          infoButton.getItem()
        )
      })),
      new TextItem(null, "原価異常リスト", new BorderAttachments.Vertical(
        null,
        new Bind("listGrid", GridControl2.class),
        new BorderAttachments.Horizontal(
          new UDButton("showTradeButton", "取引表示", "showTrade"),
          null,
          new ItemGroup(new Item2[] {
            new UDButton("fixAllButton", "全再計算", "fixAll"),
            new UDButton("fixOneButton", "選択再計算", "fixOne")
          })
        )
      )),
      null
    ));
  }
  

  @Override
  protected void setupView() {
    tradeModel = new CostMismatchModel(session);
    
    // Every column looks up tradeModel.getSlot(row), so the row count given to the grid must match
    // tradeModel.size().
    listGrid.setColumns(new Column[] {
      new Column("日付", "1111/11/11 11:11:11*") {
        @Override
        public String getCellText(int row) {
          Trace t = tradeModel.getSlot(row).tradeGoods.getCustomerTrade().getTrace();
          // The trade's trace date and time, joined by one space.
          return t.trc_date+" "+t.trc_time.toString();
        }
      },
      
      new NumberColumn("取引番号", "取引番号*") {
        @Override
        public Number getNumber(int row) {
          return tradeModel.getSlot(row).tradeGoods.getCustomerTrade().ctd_serial;
        }
      }, 
      
      new RightAlignedColumn("販売時原価", "表示原価*****") {
        @Override
        public String getCellText(int row) {
          return tradeModel.getSlot(row).wrongPrice.toString();
        }
      },
      
      new RightAlignedColumn("設定原価", "設定原価*****") {
        @Override
        public String getCellText(int row) {
          return tradeModel.getSlot(row).fairPrice.toString();
        }
      },
      
      new TextColumn("差異有","差異あり") {
        @Override
        protected String getCellText(int row) {
          // Marks rows where isMismatched() is true; other rows stay blank.
          return tradeModel.getSlot(row).isMismatched()?"！":"";
        }
      },
      
      new TextColumn("修正済","修正済*") {
        @Override
        public String getCellText(int row) {
          if (tradeModel.getSlot(row).isFixed()) return "○";
          return "";
        }
      },
      
      new Column("", null) {
        @Override
        protected String getCellText(int row) {
          return "";
        }
      }
    });
    
    // Selection events drive gridSelection, which enables or disables the single-row buttons.
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    listGrid.setMultiSelect(true);
    
    goodsPanel.addListener(GoodsEntryPanel.GoodsEntryEvent.class, this, "goodsSelection");
    
    //直ちに商品選択にフォーカス
    goodsPanel.setFocus();
    // Nothing is selected and no goods are loaded yet, so all three action buttons start disabled.
    fixOneButton.setEnabled(false);
    fixAllButton.setEnabled(false);
    showTradeButton.setEnabled(false);
  }
  
  @MethodAnnotation
  public void goodsSelection(GoodsEntryPanel.GoodsEntryEvent e) {
    
    goodsLabel.setText(e.goods.gds_code+"："+e.goods.getFullName());
    
    //商品の取引をロック
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // The lock is taken before the model is repointed at the new goods.
    goodsStore.lock(this, e.goods);
    
    tradeModel.setGoods(e.goods); //取引モデルを新しく商品に向ける
    listGrid.setRowCount(tradeModel.size()); //取引モデルの行数を設定
    listGrid.setSelection(-1, -1); //選択をいったん未選択とする
    // With no rows, an alert names the goods and fix all stays disabled; otherwise fix all is
    // enabled.
    if (tradeModel.size() == 0) {
      SwtUtils.showAlert(getShell(), e.goods.gds_code + "：" + e.goods.getFullName() + " について" + "\n" + "原価の異常な取引は見つかりませんでした。");
      fixAllButton.setEnabled(false);
    } else {
      fixAllButton.setEnabled(true);
    }
  }


  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected, so both buttons are disabled.
    fixOneButton.setEnabled(e.row >= 0);
    showTradeButton.setEnabled(e.row >= 0);
  }
  
  @MethodAnnotation
  public void showTrade(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    // Does nothing when no row is selected.
    if (row < 0) return;
    CustomerTrade custTrade = tradeModel.getSlot(row).tradeGoods.getCustomerTrade();
    // Opens the trade detail dialog for the trade behind the selected row, found by its f_id.
    new TradeDetailPanel.TradeDetailDialog(getShell()).showTrade(session, custTrade.f_id);
  }
  
  @MethodAnnotation
  public void fixAll(SelectionEvent e) {

    //修正対象の行が存在しないか
    if (tradeModel.size() == 0) {
      SwtUtils.showNotice(getShell(), "修正・再計算すべき行がありません");
      return;      
    }

    //全部修正
    boolean yes = SwtUtils.askRetry(getShell(), "全行を修正・再計算します");
    if (!yes) return;

    // The bound is re-read on every pass, so rows stay in the order CostMismatchModel holds them; a
    // failing row only shows a notice and the loop continues with the next one.
    for (int i = 0; i < tradeModel.size(); i++) {
      String message = tradeModel.getSlot(i).fix();
      if (message != null) SwtUtils.showNotice(getShell(), message);
    }
    // The whole grid is redrawn once after the loop, since any row may have changed.
    listGrid.redraw();
  }
  
  @MethodAnnotation
  public void fixOne(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    boolean yes = SwtUtils.askRetry(getShell(), "この商品取引行を修正・再計算します");
    if (!yes) return;
    // A non-null message means the fix did not succeed: it is shown and the row is not redrawn.
    String message = tradeModel.getSlot(row).fix();
    if (message != null) {
      SwtUtils.showNotice(getShell(), message);
      return;
    }
    // Only the recalculated row is redrawn.
    listGrid.redrawRow(row);
  }
}
