/*
 * Editable grid column that shows each trade row's reconcile mark. Clicking a row assigns part of
 * the entered payment amount to that trade.
 */
package com.cm55.gs.swt.register.column;

import com.cm55.gs.bl.billing.CreditAllocation;
import com.cm55.gs.db.value.GsMoney;

final class ReconcileMarkColumn extends ReceivePanel.GridColumn {
  ReconcileMarkColumn(ReceivePanel panel, String title, String sample) {
    panel.super(title, sample);
    this.panel = panel;
  }
  @Override
  public String getCellText(int row) {
    return panel.saleList.getHandler(row).getReconcileMark();
  }
  @Override
  public int getAlignment(int row) {
    return 1;
  }
  @Override
  protected boolean isEditableCell(int row) {
    return true;
  }
  @Override
  public void onRowClicked(int row) {
    // Without a payment method there is no amount to split, so the click only shows an error.
    if (panel.payMethod == null) { panel.showError("まず預かり金額を指定してください"); return; }
    CreditAllocation.TradeHandler slv = panel.saleList.getHandler(row);
    /** その行に割当があれば全額割当を切り替える */
    if (slv.getReconciled().isNonZero()) {
      slv.toggleReconcile();
      return;
    }
    // The rest is the method amount minus everything already reconciled. For example, 1000
    // received with 700 allocated leaves 300. A 500 receivable then gets 300, while a 200
    // receivable goes to toggleReconcile.
    GsMoney restAmount = panel.methodAmount.minus(panel.saleList.getTotalReconciled());
    GsMoney receivable = slv.getReceivable();
    if (restAmount.compareTo(receivable) >= 0) {
      /**
       * 残りに余裕があるなら、請求額丸抱え
       */
      slv.toggleReconcile();
    } else {
      /**
       * 余裕がないなら残額を割り当てる
       */
      slv.setReconciled(restAmount);
    }    
  }
  final ReceivePanel panel;  
}
