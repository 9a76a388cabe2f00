/*
 * Builds a Jasper report for one DebitNote. The customer's address details and the charge
 * breakdown go into named parameters, along with remarks from DebtNotePref. The requested trades
 * are loaded by id, sorted by trace date and then serial, and wrapped as Line beans in a
 * JRBeanCollectionDataSource. The template reads the bean values through their getters.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.DebitNote;
import com.cm55.gs.db.customer.DebtNotePref;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.ReportBase;
import com.cm55.util.RuntimeMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

/**
 * 請求書（売掛明細書）のレポート。一枚の請求（{@link DebitNote}）について、宛先と請求額の内訳を
 * パラメータに、対象取引を日付順の明細行にする。請求書設定の備考を末尾に印字する。テンプレートは accountSheet.jrxml。
 */
@RuntimeMarker
public class AccountSheetReport extends ReportBase {

  /** 明細一行。JRBeanCollectionDataSourceがゲッタで読む */
  public static class Line {
    private final String date;
    private final String serial;
    private final String kind;
    private final Double amount;

    Line(CustomerTrade trade) {
      Trace trace = trade.getTrace();
      // A trade without a trace gets an empty date string rather than failing.
      this.date = trace == null ? "" : trace.trc_date.toString();
      this.serial = "" + trade.ctd_serial;
      this.kind = trade.getPaymentType().desc;
      this.amount = trade.ctd_sales_price.getValue();
    }

    public String getDate() { return date; }
    public String getSerial() { return serial; }
    public String getKind() { return kind; }
    public Double getAmount() { return amount; }
  }

  /**
   * @param note 請求
   * @param targetTrades 明細にする取引のID（nullなら明細なし）
   */
  public AccountSheetReport(Session session, DebitNote note, Collection<Long> targetTrades) throws Exception {
    super("accountSheet.jrxml", session);

    // 宛先
    CustomerInfo info = CustomerInfo.find(session, note.cdn_customer_id);
    parameters.put("顧客郵便番号", info == null ? "" : info.zipCode);
    parameters.put("顧客住所", info == null ? "" : info.getAddress());
    parameters.put("顧客名", info == null ? "" : info.name);
    // The label prefix is added only when info exists. Otherwise the value is empty.
    parameters.put("顧客コード", info == null ? "" : "お客様コード " + info.code);
    // A note with no binder prints an empty closing date.
    parameters.put("締日", note.getBinder() == null ? "" : note.getBinder().cdb_closed_date.toString());

    // 請求額の内訳
    parameters.put("前回請求額", note.cdn_old_charge.getValue());
    parameters.put("入金額", note.getReceived().getValue());
    parameters.put("繰越額", note.getTotalReceived().getValue());
    parameters.put("購入額", note.cdn_new_purchase.getValue());
    parameters.put("返品額", note.getReturned().getValue());
    parameters.put("返金額", note.getRefunded().getValue());
    parameters.put("今回請求額", note.cdn_new_charge.getValue());

    // 請求書設定の備考
    parameters.put("備考", Preference.getPreference(session, DebtNotePref.class, true).getRemarks());

    // 明細（取引日付・伝票番号順）
    List<CustomerTrade> trades = new ArrayList<>();
    if (targetTrades != null) {
      CustomerTrade.TradeStore store = session.getStore(CustomerTrade.class);
      for (Long id : targetTrades) {
        CustomerTrade trade = store.findRecord(id);
        // Ids with no matching record are dropped without notice, so the detail can have fewer
        // lines than ids given.
        if (trade != null) trades.add(trade);
      }
    }
    Collections.sort(trades, new Comparator<CustomerTrade>() {
      @Override public int compare(CustomerTrade a, CustomerTrade b) {
        Trace ta = a.getTrace(), tb = b.getTrace();
        // Trades without a trace sort first, and two untraced trades count as equal on date.
        // Example: a untraced and b dated gives -1, so a comes first. Equal dates fall through to
        // ctd_serial ascending, so serial 3 prints before 7.
        int r = ta == null ? (tb == null ? 0 : -1) : tb == null ? 1 : ta.trc_date.compareTo(tb.trc_date);
        return r != 0 ? r : Integer.compare(a.ctd_serial, b.ctd_serial);
      }
    });
    List<Line> lines = new ArrayList<>();
    for (CustomerTrade trade : trades) lines.add(new Line(trade));
    // With targetTrades null, or no ids found, the list is empty and the report has no detail
    // lines.
    dataSource = new JRBeanCollectionDataSource(lines);
  }
}
