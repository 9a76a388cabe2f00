package com.cm55.gs.swt.register.returns;

import com.cm55.gs.bl.billing.ReturnTradeProcessor;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.register.YesNoPanel;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * 返品の確認。返品金額・返金額・売掛の調整額を示し、実行してよいかを尋ねる。
 */
public class ReturnConfirmDialog {

  public static boolean confirm(Control parent, Font font, Session session, CustomerTrade trade, ReturnTradeProcessor returns) {
    String message = "取引No." + trade.ctd_serial + " の返品を行います。\n"
        + "返品金額：" + returns.getCancelPrice() + "\n"
        + "返金額：" + returns.getTotalRefund() + "\n"
        + "売掛調整：" + returns.getAdjustedAmount() + "\n"
        + "よろしいですか？";
    return YesNoPanel.ask(parent, "返品確認", message, font, session);
  }
}
