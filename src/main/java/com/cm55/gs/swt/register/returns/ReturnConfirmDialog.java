/*
 * Runs the confirmation steps of a customer return, in this order: pick a return reason, let the
 * processor calculate the default refund split, then have the user place any remaining refund on
 * payment methods one choice at a time, and finally ask yes or no with a summary. It returns false
 * when there are no reasons or when any dialog is cancelled. It returns true only on a yes answer.
 * The reason and refund methods are stored on the processor as the steps go.
 */
package com.cm55.gs.swt.register.returns;

import com.cm55.gs.bl.billing.ReturnTradeProcessor;
import com.cm55.gs.db.customer.CustomerReturnReason;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.register.SelectionDialog;
import com.cm55.gs.swt.register.YesNoPanel;
import com.cm55.ui.GridControl;
import com.cm55.ui.SwtUtils;

import java.util.Arrays;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * 返品の確認。返品理由を選ばせ、返金を元の支払方法に割り振った上で、
 * 返品金額・返金額・返品後の売掛残額を示し、実行してよいかを尋ねる。
 */
public class ReturnConfirmDialog {

  public static boolean confirm(Control parent, Font font, Session session, CustomerTrade trade, ReturnTradeProcessor returns) {
    CustomerReturnReason.CustomerReturnReasonStore store = session.getStore(CustomerReturnReason.class);
    final CustomerReturnReason[] reasons = store.findAllSorted();
    // Without registered reasons the return cannot go on, so the user is told and the method
    // returns false.
    if (reasons.length == 0) {
      SwtUtils.showNotice(parent, "返品理由の登録がありません");
      return false;
    }
    CustomerReturnReason reason = SelectionDialog.show(parent, "返品理由選択", reasons, font, session,
        new GridControl.Column[] { new GridControl.Column("返品理由", null) {
          @Override
          protected String getCellText(int row) {
            return reasons[row].crr_reason;
          }
        } });
    // A cancelled reason dialog returns before anything is set on the processor.
    if (reason == null) return false;
    returns.setReturnReason(reason);
    ReturnTradeProcessor.RefundingMethods methods = returns.calcRefundingMethods();
    // The calculated split is stored first, so getTotalRefund below already counts what was
    // assigned automatically.
    returns.setRefundingMethods(methods);
    // 一括で割り振られなかった返金は、選ばれた支払方法にその返金可能額まで割り振る
    GsMoney rest = methods.refundingMoney.subtract(returns.getTotalRefund());
    while (rest.isPositive()) {
      // Only slots that can still take more refund are offered.
      final ReturnTradeProcessor.RefundSlot[] open = Arrays.stream(methods.slots)
          .filter(slot -> slot.maxAvail.compareTo(slot.refund) > 0).toArray(ReturnTradeProcessor.RefundSlot[]::new);
      ReturnTradeProcessor.RefundSlot slot = SelectionDialog.show(parent, "返金方法選択（残り" + rest + "）", open, font, session,
          new GridControl.Column[] { new GridControl.Column("支払方法", null) {
            @Override
            protected String getCellText(int row) {
              return open[row].method.cpm_name;
            }
          }, new GridControl.RightAlignedColumn("返金可能額", null) {
            @Override
            protected String getCellText(int row) {
              return open[row].maxAvail.subtract(open[row].refund).toString();
            }
          } });
      if (slot == null) return false;
      // Example: 1,000 remains and the chosen slot allows 800 with 200 already placed. The slot
      // takes 600, 400 remains, and the loop asks again.
      GsMoney refund = rest.min(slot.maxAvail.subtract(slot.refund));
      slot.refund = slot.refund.add(refund);
      rest = rest.subtract(refund);
    }
    String message = "取引No." + trade.ctd_serial + " の返品を行います。\n"
        + "返品理由：" + reason.crr_reason + "\n"
        + "返品金額：" + returns.getCancelPrice() + "\n"
        + "返金額：" + returns.getTotalRefund() + "\n"
        + "返品後売掛残額：" + returns.getOverpayment() + "\n"
        + "よろしいですか？";
    return YesNoPanel.ask(parent, "返品確認", message, font, session);
  }
}
