package com.cm55.gs.swt.customer;

import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.customer.contact.ContactHistory;
import com.cm55.gs.swt.customer.history.CustomerHistoryPanel;
import com.cm55.gs.swt.customer.history.SalesSummaryPanel;
import com.cm55.gs.swt.customer.history.UnreceivedPanel;
import com.cm55.gs.swt.tab.TabbedGroup;

/**
 * Customer information window with one tab per view of the customer's records.
 */
public class CustomerInfoGroup extends TabbedGroup {

  
  // ============================================================
  //
  // 顧客情報
  //
  // ============================================================
  
  public CustomerInfoGroup() {
    super("顧客情報", new Tab[] {
      new Tab("基本情報", CustomerEditor.CustomerInfoTab.class),
      new Tab("販売履歴", CustomerHistoryPanel.HistoryTab.class),
      new Tab("販売集計", SalesSummaryPanel.SalesSummaryTab.class),
      new Tab("売掛履歴", UnreceivedPanel.UnreceivedTab.class),
      new Tab("請求履歴", RequestHistory.RequestHistoryDialog.class),
      new Tab("入金消込履歴", PaymentHistory.PaymentHistoryTab.class),
      new Tab("ﾎﾟｲﾝﾄ情報", CustomerRewardsPanel.CustomerRewardsTab.class),
      new Tab("ｺﾝﾀｸﾄ履歴", ContactHistory.TransactionTab.class),
    }, new HelpPage("window/common/CustomerInfo.html"));
  }

  /**
   * Static so that which tabs are expanded is kept across instances of this window.
   */
  private static boolean[] expanded;

  @Override protected boolean[] getExpanded() { return expanded; }
  @Override protected void setExpanded(boolean[] expanded) { CustomerInfoGroup.expanded = expanded; }


}
