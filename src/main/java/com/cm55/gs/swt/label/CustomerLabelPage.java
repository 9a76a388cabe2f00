/*
 * Customer label page: a LabelPrintPanel whose model is a CustomerLabelPrint built on the panel's
 * session. Three buttons collect customer record IDs, one from a search dialog, one from an
 * extract dialog and one from the clipboard, and each hands them to addByIds. The grid shows four
 * columns read from fixed positions of each row's getExtraLines array, and the inherited panel
 * appends the copies column and the print button. The nested window wraps the page in a
 * PanelWindow, so another screen can open it already loaded with a list of customer IDs.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.clip.ClipboardUtil;
import com.cm55.gs.swt.customer.CustomerSearch;
import com.cm55.gs.swt.customer.counting.dialog.CustomerExtractDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.HorizontalAttachments;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客ラベル印刷ページ
 */
public class CustomerLabelPage
    extends LabelPrintPanel<CustomerLabelPrint, CustomerLabelPrint.CustomerLabelInfo> {

  private static final Logger logger = LogFactory2.getLogger(CustomerLabelPage.class);

  /** コンストラクタ */
  public CustomerLabelPage(boolean isPrinter) {
    super(isPrinter);
  }

  /**
   * 初期化
   */
  @Override
  protected void initialize() {
    // The model must exist before super.initialize, which passes labelModel to the settings panel.
    labelModel = new CustomerLabelPrint(session);
    super.initialize();
  }

  @Override
  protected Item2 createEditItem() {
    // The last string of each UDButton matches one of the @MethodAnnotation methods below. The
    // inherited constructor places this item only for a printer page.
    return new HorizontalAttachments(
        new UDButton(null, "顧客検索", "searchCustomer"),
        null,
        new ItemGroup(new Item2[] {
            new UDButton(null, "顧客抽出", "extractCustomers"),
            new UDButton(null, "ｸﾘｯﾌﾟ取得", "getCustomerClip")
        })    
    );
  }
  
  /**
   * カラムを作成
   */
  @SuppressWarnings("rawtypes")
  @Override protected Column[] createColumns() {
    // Each column reads one fixed index of getExtraLines, so each label info must return at least
    // four strings in the order name, address, phone and in-store JAN, or the cell lookup goes out
    // of range.
    return new Column[] {
        new Column("顧客名", null) {
          @Override protected String getCellText(int row) {
            return infos.get(row).getExtraLines()[0];
          }
        }, new Column("住所", null) {
          @Override protected String getCellText(int row) {
            return infos.get(row).getExtraLines()[1];
          }
        }, new Column("電話", "12345-456-8978") {
          @Override protected String getCellText(int row) {
            return infos.get(row).getExtraLines()[2];
          }
        }, new Column("ｲﾝｽﾄｱJAN", "123456789012345") {
          @Override protected String getCellText(int row) {
            return infos.get(row).getExtraLines()[3];
          }
        }
    };
  }

  @Override protected HelpPage getHelp() {
    return new HelpPage("window/common/CustomerBarcodePrint.html");
  }
  
  @MethodAnnotation public void searchCustomer(SelectionEvent e) {
    CustomerSearch.CustomerSearchTab cst = new CustomerSearch.CustomerSearchTab(getShell());
    Customer customer = cst.showDialog(session);
    // A cancelled search yields null and leaves the list unchanged. Otherwise the single chosen
    // customer's f_id is appended as a one-element array.
    if (customer == null) return;
    addByIds(new Long[] {customer.f_id});
  }

  @MethodAnnotation public void extractCustomers(SelectionEvent e) {
    CustomerExtractDialog ccst = new CustomerExtractDialog(getShell());
    Long customerIds[] = ccst.open(session);
    // Null means the extract dialog was closed without a result. Otherwise every returned ID is
    // appended in order.
    if (customerIds == null) return;
    addByIds(customerIds);
  }
  
  @MethodAnnotation public void getCustomerClip(SelectionEvent e1) {
    Customer customers[] = ClipboardUtil.getCustomers(session);
    // An empty clipboard adds nothing. Otherwise each customer's f_id is copied, in clipboard
    // order, into a Long array for addByIds.
    if (customers.length == 0) return;
    addByIds(new ArrayConverter<Customer, Long>(Long.class) {
      @Override public Long convert(Customer customer) {
        return customer.f_id;
      }
    }.convertToArray(customers));
  }
  
  /**
   * 顧客ラベル印刷ウィンドウ
   */
  public static class CustomerLabelWindow extends BasePanel.PanelWindow<CustomerLabelPage> {

    /**
     * コンストラクタ
     * @param containerControl 親コンテナ
     */
    public CustomerLabelWindow(Control containerControl, boolean isPrinter) {
      super(containerControl, "顧客ラベル印刷", new CustomerLabelPage(isPrinter));
      // Packing after the page is installed sizes the shell to the page's preferred size.
      getShell().pack();
    }
    
    /**
     * 顧客IDリストを追加し、印刷の準備をする
     */
    public void printCustomers(Session session, Long[] customerRecordIds) {
      // addByIds uses labelModel and infoGrid, so the panel must be attached and initialized
      // before it runs. showWindow comes last, once the rows are in place.
      panel.attach(session, getShell());
      panel.addByIds(customerRecordIds);
      showWindow(session);
    }

  }
  
}
