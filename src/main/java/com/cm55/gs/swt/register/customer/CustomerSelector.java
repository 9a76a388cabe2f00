/*
 * Turns a phone number or code into one chosen customer. With no input text, it first prompts the
 * user, and a cancelled prompt returns null. The search results are sorted and shown in a
 * selection dialog with columns for the rewards mark, deleted mark, name and code. The dialog's
 * result is returned.
 */
package com.cm55.gs.swt.register.customer;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.register.SelectionDialog;
import com.cm55.gs.swt.register.TextInputPanel;
import com.cm55.ui.GridControl;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

public class CustomerSelector {
  
  private static final Logger log = LogFactory2.getLogger(CustomerSelector.class);
  
  /**
   * 顧客選択要求。戻り値はnullの可能性あり
   */
  public static Customer selectCustomer(Control parent, Font font, Session session, String inputText) {
    // 電話番号・コード検索
    if (inputText == null) {
      inputText = TextInputPanel.inputText(parent, "顧客電話番号・コード入力", "顧客の電話番号あるいはコードを入力してください", font, session, false);
      if (inputText == null) return null;
    }
    Customer.CustomerStore customerStore = session.getStore(Customer.class);
    Customer[] customers = customerStore.search(inputText);
    // No match throws instead of returning null, so null means only a cancelled prompt or whatever
    // the dialog returns.
    if (customers.length == 0) throw new RuntimeException("顧客が見つかりません");
    
    // ソート順は削除されていない、コード若いものが先。
    Arrays.sort(customers, new Comparator<Customer>() {
      @Override public int compare(Customer a, Customer b) {
        int ai = a.getDeletedDate() != null ? 1 : 0;
        int bi = b.getDeletedDate() != null ? 1 : 0;

        // Deleted customers map to 1 and active ones to 0, so active customers sort first.
        int r = ai - bi;
        if (r != 0) return r;

        // Within the same deleted state, lower codes come first: codes 5 and 12 give -7, so 5
        // precedes 12.
        return a.cst_code - b.cst_code;
      }
    });

    // Every column reads customers[row] from the sorted array, so dialog rows follow the sort
    // order.
    return SelectionDialog.show(parent, "顧客選択", customers, font, session, 
      new GridControl.Column[] {
        new GridControl.TextColumn("ポ", "ポ  ") {
          @Override
          protected String getCellText(int row) {
            return customers[row].cst_rewards_register ? "☆" : "";
          }
        }, 
        new GridControl.TextColumn("消", "消し") {
          @Override protected String getCellText(int row) {
            return customers[row].getDeletedDate() != null ? "★" : "";
          }
        }, 
        new GridControl.Column("名称", null) {
          @Override protected String getCellText(int row) {
            return customers[row].getName();
          }
        },
        new GridControl.NumberColumn("コード", "1234567890") {
          @Override protected Number getNumber(int row) {
            return customers[row].cst_code;
          }
        } 
      });
  }



}
