/*
 * Operations panel for the customer window that groups five customer operations: clipboard, label
 * printing, rank, closing day and export. Each operation keeps this panel as its owner and reads
 * its session and dialog when run.
 */
package com.cm55.gs.swt.customer.ops;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.cm55.gs.swt.tree.OperationPanel;

public class CustomerActions extends OperationPanel {

  private static final Log log = LogFactory.getLog(CustomerActions.class);

  public CustomerActions() {
    super("顧客操作", null);
    // Field initializers run right after super() and before this line, whatever their place in the
    // text, so all five operations already exist when the array is filled.
    operations = new Operation[] { clipAction, labelPrintAction, rankAction, closingDayAction, exportAction };
  }

  private Operation clipAction = new ClipAction(this, "クリップへ");
  private Operation labelPrintAction = new LabelPrintAction(this, "ラベル印刷");
  private Operation rankAction = new CustomerRankAction(this, "顧客ランク");
  private Operation closingDayAction = new ClosingDayAction(this, "締日設定");
  private Operation exportAction = new ExportAction(this, "ｴｸｽﾎﾟｰﾄ");
  
}
