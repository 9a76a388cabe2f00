/*
 * Read-only list of take-back records, one grid row per record ordered by trace date and time,
 * with a goods info panel below. setupGrid loads all record ids once and sets the row count. Each
 * column then fetches its record by id through getRecord and follows its links to trace, staff,
 * customer, goods and reason. Clicking a row publishes that row's goods as a changed record on the
 * Goods store.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.delivery.UndeliveryRecord;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.TextItem;

import org.eclipse.swt.widgets.Control;

public class UndeliveredList extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(UndeliveredList.class);
  /**
   * Record ids in display order; grid row n maps to recordIds[n]. Filled only in setupGrid, so
   * getRecord requires that call first.
   */
  private Long[] recordIds;

  @Override  
  protected HelpPage getHelp() {
    return new HelpPage("window/delivery/UndeliveredList.html");
  }
  
  @FieldMarker
  public GridControl2 grid;

  
  /**
   * Child panel whose panel item sits at the bottom left.
   */
  private GoodsInfoPanel infoButton;
  
  /**
   * コンストラクタ。
   */
  public UndeliveredList() {
		    

    
    addChild(infoButton = new GoodsInfoPanel());
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(

      // 上部
      null,
      new TextItem(null, "持ち帰り記録", 
        new Bind("grid", GridControl2.class)),

      new AlignedItem.LeftAligned(
        infoButton.getPanelItem()
      )
      ));
  }
  

  @Override
  protected void setupGrid() {
    
    grid.setMultiSelect(true);
    grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    if (log.isTraceEnabled()) log.trace("sessionSet");
    
    // 持ち帰り記録のIDを日時順に取得
    recordIds = session.selectValues(Long.class, 
      "select UR.f_id from gs_undeliv_record UR "
        + "left outer join gs_trace T on T.f_id = UR.urd_trace_id "
        + "order by T.trc_date, T.trc_time", 
      new Object[] {}
    );
    // The row count comes from this id snapshot, so records added later appear only after
    // setupGrid runs again.
    grid.setRowCount(recordIds.length);
    
    if (log.isTraceEnabled()) log.trace("ids "+recordIds.length);
    
    grid.setColumns(new GridControl.Column[] {
      new GridControl.Column("日付", "1111/11/11 11:11:11*") {
        @Override
        protected String getCellText(int row) {
          Trace trace = getRecord(row).getTrace();
          return trace.trc_date+" "+trace.trc_time;
        }
      },
      new GridControl.Column("スタッフ", "あいうえおかきくけ") {
        @Override
        protected String getCellText(int row) {
          Trace trace = getRecord(row).getTrace();
          return trace.getStaff().getName();
        }
      },
      new GridControl.NumberColumn("顧客ｺｰﾄﾞ", "123456789") {
        @Override
        protected Number getNumber(int row) {
          // The customer is reached through the record's delivery goods and then its delivery
          // trade.
          return getRecord(row).getDeliveryGoods().getDeliveryTrade().getCustomer().cst_code;
        }
      },
      new GridControl.Column("顧客", null) {
        @Override
        protected String getCellText(int row) {
          return getRecord(row).getDeliveryGoods().getDeliveryTrade().getCustomer().getName();
        }
      },
      new GridControl.NumberColumn("商品ｺｰﾄﾞ", "123456789") {
        @Override
        protected Number getNumber(int row) {
          return getRecord(row).getDeliveryGoods().getGoods().gds_code;
        }
      },
      new GridControl.Column("商品", null) {
        @Override
        protected String getCellText(int row) {
          return getRecord(row).getDeliveryGoods().getGoods().getFullName();
        }
      },
      new GridControl.RightAlignedColumn("個数", "12345678")  {
        @Override
        protected String getCellText(int row) {
          return getRecord(row).urd_quantity.toDisplayString();
        }
      },
      new GridControl.Column("理由", "あいうえおかきくけこさしす") {
        @Override
        protected String getCellText(int row) {
          return getRecord(row).getUndelivReason().udr_reason;
        }
      },
    });
  
  }
  
  private final void clear() {

  }

  private UndeliveryRecord getRecord(int row) {
    if (log.isTraceEnabled()) log.trace("getRec "+row);
    // Each call looks the record up by id in the session, so every cell render does one lookup by
    // id.
    return (UndeliveryRecord) session.findRecord(recordIds[row]);
  }

  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e1) {
    // A negative row means no selection and is ignored.
    if (e1.row < 0) return;
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // The clicked record's goods are passed with a null first argument; nothing in this panel is
    // updated directly.
    goodsStore.fireChangedRecord(null, getRecord(e1.row).getDeliveryGoods().getGoods()); 
    
  }
  
  public static class Dialog extends BasePanel.PanelFactory<UndeliveredList> {
    
    public Dialog(Control parent) {
      super(parent, "持ち帰り記録", new UndeliveredList());
      if (log.isTraceEnabled()) log.trace("Dialog");
    }
  }

}
