/*
 * Static helpers that show the shared trade clip frame through TradeClipFrame.instanceHolder, then
 * read its selected trades or add trades to it. getCustomerTrades reads only from a live frame.
 * When the frame is missing or disposed, it opens one and returns nothing, so a caller gets trades
 * only once a frame already exists.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Session;

/**
 * 取引クリップ（{@link TradeClipFrame}）への出し入れ。
 */
public class TradeClipboard {

  private static final TradeClipboard instance = new TradeClipboard();

  public static TradeClipboard getInstance() {
    return instance;
  }

  /** クリップを開く */
  public static TradeClipFrame open() {
    return TradeClipFrame.instanceHolder.show();
  }

  /** 開いているクリップで選ばれている取引。クリップが開いていなければ開いて空を返す */
  public static CustomerTrade[] getCustomerTrades(Session session) {
    TradeClipFrame frame = TradeClipFrame.instanceHolder.get();
    // A frame that was closed stays in the holder as a disposed widget, so both cases are tested.
    // Opening it here and returning an empty array means the first call gives the caller zero
    // trades.
    if (frame == null || frame.isDisposed()) {
      open();
      return new CustomerTrade[0];
    }
    return frame.loadRecords(session);
  }

  /** 取引をクリップに加える。クリップは開く */
  public void addTrades(Session session, Long[] tradeIds) {
    open().addRecords(session, tradeIds);
  }
}
