package com.cm55.gs.swt.register.returns;

import com.cm55.gs.bl.billing.ReturnTradeProcessor;
import com.cm55.gs.db.customer.CustomerReturnReason;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.register.SelectionDialog;
import com.cm55.gs.swt.register.YesNoPanel;
import com.cm55.ui.GridControl;
import com.cm55.ui.SwtUtils;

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
    // Stops before any dialog when no return reason is registered, since a reason is required.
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
    // Cancelling the reason choice leaves returns unchanged.
    if (reason == null) return false;
    returns.setReturnReason(reason);
    // The refund split is calculated and stored on returns before the totals below read it, so the
    // message shows that split. It stays set even if the user then answers no.
    returns.setRefundingMethods(returns.calcRefundingMethods());
    String message = "取引No." + trade.ctd_serial + " の返品を行います。\n"
        + "返品理由：" + reason.crr_reason + "\n"
        + "返品金額：" + returns.getCancelPrice() + "\n"
        + "返金額：" + returns.getTotalRefund() + "\n"
        + "返品後売掛残額：" + returns.getOverpayment() + "\n"
        + "よろしいですか？";
    return YesNoPanel.ask(parent, "返品確認", message, font, session);
  }
}
