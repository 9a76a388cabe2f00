/*
 * Editable form of the buying detail dialog, with an editable deduction panel, whose showDialog
 * result is narrowed to a plain true or false.
 */
package com.cm55.gs.swt.supplier.buying.edit;

import com.cm55.gs.biz.supplier.BuyingGroupBase;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.buying.BuyingDiffPanel;
import com.cm55.gs.swt.supplier.buying.detail.BuyingDetailDialog;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入編集。仕入モデルの明細（商品・単価・数量）と値引を編集し、確定で書き込む。確定されればtrue、そうでなければfalse。
 */
public class BuyingEditDialog extends BuyingDetailDialog {

  public BuyingEditDialog(Control parent) {
    super(parent, "仕入編集", new BuyingDetailPanel(new BuyingDiffPanel(), null));
  }

  @Override
  public Boolean showDialog(Session session, BuyingGroupBase model) {
    // Boolean.TRUE.equals maps a null result, from a failed write or a dialog closed without a
    // result, to false.
    return Boolean.TRUE.equals(super.showDialog(session, model));
  }
}
