/*
 * Registers a chart tab titled 取引情報 whose content is TradeDetailPanel.BasicInfoPanel, passing only
 * the title and that class to the base.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.chart.ChartPanelItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TradeInfoTab extends ChartPanelItem {

  private static final Log log = LogFactory.getLog(TradeInfoTab.class);

  protected SizedDialog dialog;

  public TradeInfoTab() {
    super("取引情報", TradeDetailPanel.BasicInfoPanel.class);
  }

}
