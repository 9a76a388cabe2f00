/*
 * Adds two right-aligned receivable columns to the inherited customer search list and offers the
 * result as a search dialog. Each cell gets its row's customer from the searcher and sums
 * receivables through the trade store. One column sums the customer alone; the other sums the
 * customer together with the ids the customer store reports as related. Both sums are recomputed
 * on every cell request, and the searcher and session come from the parent class.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.customer.CustomerSearch;
import com.cm55.gs.swt.search.SearchPanel.SearchDialog;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

/**
 * 顧客選択
 */
public class CustomerSalesPanel extends CustomerSearch {

  private static final Logger log = LogFactory2.getLogger(CustomerSalesPanel.class);

  @Override protected List<Column> getColumns() {
    // Appends to the parent's list, so the inherited columns stay first and these two come last.
    List<Column> columns = super.getColumns();
    columns.add(new RightAlignedColumn("個別売掛", "0123456789012345") {
      @Override protected String getCellText(int row) {
        Customer customer = searcher.getRecord(row);
        return customerReceivable(customer).format();
      }});
    columns.add(new RightAlignedColumn("関連総売掛", "0123456789012345") {
      @Override protected String getCellText(int row) {
        Customer customer = searcher.getRecord(row);
        return associateReceivable(customer).format();
      }});
    return columns;
  }

  /**
   * Builds a one-element id set so that the same store sum used for the related total returns just
   * this customer's receivable, wrapped in GsMoney for formatting.
   */
  protected GsMoney customerReceivable(Customer customer) {
    if (log.isTraceEnabled()) log.trace("customerReceivable "+customer);
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    Set<Long> idSet = new HashSet<Long>();
    idSet.add(customer.f_id);
    return new GsMoney(tradeStore.sumReceivable(idSet));
  }

  protected GsMoney associateReceivable(Customer customer) {
    if (log.isTraceEnabled()) log.trace("associateReceivable "+customer);
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    Customer.CustomerStore customerStore = session.getStore(Customer.class);
    Set<Long> idSet = new HashSet<Long>();
    idSet.add(customer.f_id);
    // The set drops duplicates, so if the related ids include the customer's own id, that customer
    // is counted once.
    idSet.addAll(customerStore.findRelatedIds(customer.f_id));
    return new GsMoney(tradeStore.sumReceivable(idSet));
  }

  public static class SearchWindow extends SearchDialog<Customer> {
    public SearchWindow(Control control) {
      // Each dialog is given its own new panel instance.
      super(control, "売掛顧客検索", new CustomerSalesPanel());
    }
  }

}
