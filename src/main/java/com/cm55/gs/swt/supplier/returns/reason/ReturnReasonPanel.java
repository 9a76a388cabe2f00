/*
 * Name-list editor for ReturnReason records. The base class does the listing and editing from the
 * labels passed to it, and the two overrides read and write the displayed name in srr_reason.
 */
package com.cm55.gs.swt.supplier.returns.reason;

import com.cm55.gs.db.supplier.ReturnReason;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.NameListPanel;

/**
 * 仕入先への返品理由の一覧と編集
 */
public class ReturnReasonPanel extends NameListPanel<ReturnReason> {

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/buying/SuppReturnReason.html");
  }

  public ReturnReasonPanel() {
    super(ReturnReason.class, "返品理由", "返品理由を入力", "理由変更", "返品理由を変更");
  }

  @Override
  protected String getName(ReturnReason rec) {
    return rec.srr_reason;
  }

  @Override
  protected void setName(ReturnReason rec, String name) {
    rec.srr_reason = name;
  }
}
