/*
 * Builds the payment menu from a settings group and a payment-schedule group of buttons, each
 * naming one handler method below. Every handler gives runChecked a DbAction that opens one window
 * or dialog on the shell with the Session it receives. Each screen therefore opens only after root
 * mode has been entered and an active staff member has been found. Its work is committed once the
 * action returns, or rolled back and recorded if it throws.
 */
package com.cm55.gs.term.swt;

import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.payment.PayCausePanel;
import com.cm55.gs.swt.customer.payment.PayMethodListPanel.PayMethodListDialog;
import com.cm55.gs.swt.customer.payment.PayScheduleWindow.PayScheduleFactory;
import com.cm55.gs.swt.customer.payment.PayTableWindow.PayTableFactory;
import com.cm55.gs.swt.supplier.payment.SupplierPaymentPage.SupplierPaymentPageFactory;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

public class PaymentMenu extends TermMenu {

  /**
   * Label items with an empty caption sit between buttons in each list, and the third argument of
   * every button matches a handler name in this class.
   */
  PaymentMenu() {
    super("支払",
      new Item2[] {
      new TextItem(null, "設定",
        new ItemList(new Item2[] {
          new UDButton(null, "支払要因", "payCauseList"),
          new LabelItem(null, ""),
          new UDButton(null, "支払方法", "payMethodList"),
          new UDButton(null, "仕入先支払先", "suppPayToList")
          })
          ),
      new TextItem(null, "支払予定", 
          new ItemList(new Item2[] {
              new UDButton(null, "支払予定表", "payScheduleList"),
              new LabelItem(null, ""),
              new UDButton(null, "支払実行", "executePay")
              }))
      }
    );
  }

  /**
   * 支払要因リスト
   * @param e
   */
  @MethodAnnotation()
  public void payCauseList(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new PayCausePanel.PayCauseDialog(shell).show(conn);
      }
    });
  }
  
  /**
   * 支払方法リスト
   * @param e
   */
  @MethodAnnotation()
  public void payMethodList(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new PayMethodListDialog(shell).show(conn);
      }
    });
  }
  
  @MethodAnnotation()
  public void suppPayToList(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new SupplierPaymentPageFactory(shell).show(conn);
      }
    });
  }

  @MethodAnnotation()
  public void payScheduleList(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new PayScheduleFactory(shell).show(conn);
      }
    });    
  }
  
  @MethodAnnotation()
  public void executePay(SelectionEvent e) {
    // Like every handler here it passes true, so runInSession stops with a notice before the table
    // opens if no staff member is active.
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new PayTableFactory(shell).show(conn);
      }
    });  
  }

}
