/*
 * Provides the single customer-trade clip window and turns the clips selected in its panel into
 * CustomerTrade records. getInstance opens or reuses the window through the shared factory.
 * loadTrades asks that window for the selected trades, and gets an empty array after a notice when
 * nothing is clipped or selected.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.dialog.frame.FrameFactory;
import com.cm55.util.ArrayUtil;

/**
 * 取引のクリップフレーム
 */
public class TradeClipFrame extends RecordClipFrame<CustomerTrade, TradeClipPanel> {

  private TradeClipFrame() {
    super("取引クリップ", Icons.goodsIcon, new TradeClipPanel());
  }

  static FrameFactory<TradeClipFrame> instanceHolder = new FrameFactory<TradeClipFrame>() {
    @Override
    protected TradeClipFrame create() {
      return new TradeClipFrame();
    }
  };

  static public TradeClipFrame getInstance() {
    return instanceHolder.getOrCreate();
  }

  @Override
  public CustomerTrade[] loadRecords(Session session) {
    /** もしもクリップが選択されていなければ空の配列 */
    Long[] ids = requireSelectedIds();
    if (ids == null) {
      return new CustomerTrade[0];
    }
    CustomerTrade.TradeStore store = session.getStore(CustomerTrade.class);
    return ArrayUtil.compact(store.selectByIds(null, ids));
  }
  
  static public CustomerTrade[] loadTrades(Session session) {
    return instanceHolder.get().loadRecords(session);
  }
}
