/*
 * Adapts the generic clip panel to customer trades: each slot records the trade's date and time,
 * terminal, staff, customer and sales price, shown in six columns together with the clip time.
 * Selecting one row notifies the trade store's listeners with that id. The trade info tab is
 * placed in the bottom bar.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.clip.TradeClip;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.trade.TradeInfoTab;
import com.cm55.ui.Item2;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 取引クリップパネル。取引クリップの表示、選択、削除が可能。
 */
public class TradeClipPanel extends RecordClipPanel<CustomerTrade, TradeClip.Slot> {
  
  static private final Logger log = LogFactory2.getLogger(TradeClipPanel.class);
  
  public TradeClipPanel() {
    super(TradeClip.class);
  }
 
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/system/Clip.html#Trade");
  }
  
  @Override
  protected void initView() {
    super.initView();
    recordTable
      .addColumn("時刻", 50, 0)
      .addColumn("取引日時", 150, 0)
      .addColumn("端末", 100, 0)
      .addColumn("スタッフ", 100, 0)
      .addColumn("顧客", 150, 0)
      .addColumn("金額", 100, 2)
      ;   
  }
  
  @Override
  protected Item2 createInfoItem() {
    TradeInfoTab infoButton = new TradeInfoTab();
    registerPanel(infoButton);
    // Unlike the goods panel, no POT import button is added.
    return infoButton.getItem();
  }
  
  @Override
  protected void onSlotSelected(TradeClip.Slot slot) {
    CustomerTrade.TradeStore store = session.getStore(CustomerTrade.class);
    store.fireChanged(null, slot.id);
  }
  
  /**
   * 全てのレコードをキャッシュする
   */
  @Override
  protected void cacheRecords(Session session, Long[] recordIds) {
    CustomerTrade.TradeStore store = session.getStore(CustomerTrade.class);
    if (log.isTraceEnabled()) log.trace("cache start " + System.currentTimeMillis());
    // Only fetches the batch ahead of the per-id loadSlot lookups; the result is not kept.
    store.selectByIds(null, recordIds);
    if (log.isTraceEnabled()) log.trace("cache end " + System.currentTimeMillis());
  }
  
  @Override
  protected TradeClip.Slot loadSlot(Session session, Long id) {
    if (log.isTraceEnabled()) log.trace("newSlot " + id);
    
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    CustomerTrade trade = tradeStore.findById(id);
    
    // A missing trade makes addRecords skip the id and show its notice.
    if (trade == null) return null;

    TradeClip.Slot slot = new TradeClip.Slot(id);
    
    // 日付時刻
    Trace trace = trade.getTrace();
    // The trade's Trace supplies its date, time, terminal and staff.
    slot.timestamp = new ETimestamp(trace.trc_date, trace.trc_time);
    
    // 端末名
    slot.terminalName = trace.getTerminal().trm_name;
    
    // スタッフ名
    slot.staffName = trace.getStaff().getName();
    
    // 顧客名
    slot.customerName = "";
    // A trade without a customer id keeps an empty customer name, and no customer is looked up.
    if (trade.ctd_customer_id != null) {
      slot.customerName = trade.getCustomer().getName();     
    }
    
    // 金額
    slot.price = trade.ctd_sales_price;
    
    return slot;
  }
  
}
