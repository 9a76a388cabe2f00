/*
 * Builds a customer search panel: the result grid supplied by SearchPanel sits above an info panel
 * for the selected customer, which has a button to print that customer's label. Selecting a result
 * raises ResultSelectionEvent, and the listener set up in the constructor passes it to
 * CustomerInfoPanel.showCustomer. Every grid column reads its row through searcher.getItem. The
 * last search phrase is kept in a static field, so every CustomerSearch instance shares it through
 * getLastPhrase. Two nested classes place a new CustomerSearch in a frame and in a dialog under
 * the same title.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.search.NameSearcher;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.label.CustomerLabelPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CustomerSearch extends SearchPanel<Customer> {

  private static final Logger logger = LogFactory2.getLogger(CustomerSearch.class);

  private CustomerInfoPanel infoPanel;

  /**
   * Static, so a phrase entered in one panel is returned by getLastPhrase in any later panel; it
   * stays null until search has run once.
   */
  private static String searchText;

  public CustomerSearch() {
    super(Customer.class);
    
    // infoPanel must exist before the layout below asks for its panel item.
    addChild(infoPanel = new CustomerInfoPanel());
    // The superclass constructor sets panelItem to the result list, and this reads it before the
    // reassignment so the list stays on top with the info panel beneath.
    panelItem = new ControllerItem(
      this,
      new VerticalAttachments (
          null,
          panelItem, // 一覧表
          infoPanel.getPanelItem() // 情報
      )
    );

    // 選択イベントでは、項目情報を更新する
    addListener(SearchPanel.ResultSelectionEvent.class, new Object() {
      // Found through the annotation; a null selection reaches showCustomer, which clears the
      // panel.
      @MethodAnnotation
      public void processEvent(SearchPanel.ResultSelectionEvent e) {
        infoPanel.showCustomer((Customer) e.selected);
      }
    });
  }

  @Override
  protected List<Column> getColumns() {
    // The array order is the column order on screen, and each getter maps a grid row index to the
    // searcher's item at that index.
    Column columns[] = {
      new GridControl.NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override
        protected Number getNumber(int index) {
          Customer customer = searcher.getItem(index);
          return customer.cst_code;
        }
      },
      new GridControl.TextColumn("ポ", "ポイ") {
        // ポイント登録
        @Override
        protected String getCellText(int row) {
          Customer customer = searcher.getItem(row);
          // ☆ marks customers registered for rewards; the cell is blank otherwise.
          return customer.cst_rewards_register ? "☆" : "";
        }
      },
      new GridControl.TextColumn("消", "消し") {
        // 削除
        @Override
        protected String getCellText(int row) {
          Customer customer = searcher.getItem(row);
          // ★ marks customers whose deleted date is set.
          return customer.getDeletedDate() != null ? "★" : "";
        }
      },
      new GridControl.Column("名称", null) {
        @Override
        protected String getCellText(int index) {
          Customer customer = searcher.getItem(index);
          return customer.getName();
        }
      },
      new GridControl.Column("電話", "1111-11-1111  ") {
        @Override
        protected String getCellText(int index) {
          Customer customer = searcher.getItem(index);
          return customer.getAddress();
        }
      },
      new GridControl.Column("FAX", "1111-11-1111  ") {
        @Override
        protected String getCellText(int index) {
          Customer customer = searcher.getItem(index);
          return customer.getTelNumber();
        }
      },
      new GridControl.Column("個人携帯", "111-1111-1111  ") {
        @Override
        protected String getCellText(int row) {
          Customer customer = searcher.getItem(row);
          Person person = customer.getPerson();
          // Customers without a linked Person show "----" instead of a number.
          if (person != null) return person.getPhoneNumber();
          return "----";
        }
      },
    };
    // Copied into an ArrayList because Arrays.asList alone gives a fixed-size list the caller
    // could not grow.
    return new ArrayList<>(Arrays.asList(columns));
  }

  @Override
  protected NameSearcher createSearcher() {
    // A fresh NameSearcher bound to this panel's context.
    return new NameSearcher(context);
  }

  @Override
  protected String getLastPhrase() {
    return searchText;
  }

  @Override
  protected void search(String text) {
    // Only stores the phrase so getLastPhrase can hand it back later.
    searchText = text;
  }

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/common/CustSearch.html");
  }

  /**
   * Shows the code, name and description of one customer and prints that customer's label on
   * request.
   */
  public static class CustomerInfoPanel extends BasePanel {

    private CustomerInfoGroup contentPanel;

    public CustomerInfoPanel() {

      // 項目
      addChild(contentPanel = new CustomerInfoGroup());

      // The ids "nameLabel", "addrLabel" and "barcodeButton" and the handler name "printBarcode"
      // match the @FieldMarker fields and the method below, so renames must change both sides.
      panelItem = new ControllerItem(this, new TextItem(null, "選択", new ItemList(

        // 名称
        new HorizontalAttachments(null, new NamedLabel("nameLabel", ""),
          new ItemGroup(contentPanel.getPanelItem(), new UDButton("barcodeButton", "ラベル印刷", "printBarcode"))),

        // 住所
        new NamedLabel("addrLabel", "")))
      );
    }

    /**
     * Empty because the labels change only through showCustomer.
     */
    @Override
    protected void onLoad() {
    }

    // 現在選択中顧客
    private Customer selectedCustomer;

    // 顧客の表示
    public void showCustomer(Customer customer) {
      // Stored before the null check so that after a cleared selection printBarcode sees null and
      // does nothing.
      selectedCustomer = customer;

      Customer.CustomerStore customerStore = context.getStore(Customer.class);
      // Null clears both labels and disables printing.
      if (customer == null) {
        barcodeButton.setEnabled(false);
        nameLabel.setText("");
        addrLabel.setText("");
        return;
      }
      // The name line joins code and name with "：", so code 1024 shows as "1024：" followed by the
      // name.
      CustomerInfo customerInfo = CustomerInfo.find(context, customer.f_id);
      nameLabel.setText(customer.cst_code + "：" + customerInfo.name);
      addrLabel.setText(customerInfo.getDescription());
      barcodeButton.setEnabled(true);
      // Reports the shown customer to the Customer store as a changed record, with null as the
      // first argument.
      customerStore.fireChangedRecord(null, customer);
    }

    @FieldMarker
    public Label2 nameLabel;

    @FieldMarker
    public Label2 addrLabel;

    @FieldMarker
    public Button barcodeButton;
    
    @MethodAnnotation
    public void printBarcode(SelectionEvent e) {
      if (selectedCustomer == null) return;
      // Prints one label, passing the selected customer's id as a one-element array.
      new CustomerLabelPage.CustomerLabelWindow(getShell(), false)
        .printCustomers(context, new Long[] {selectedCustomer.f_id});
    }
  }

  public static class CustomerSearchFrame extends SearchPanelFrame<Customer> {

    public CustomerSearchFrame(Control parent) {
      super(parent, "顧客検索", new CustomerSearch());
    }
  }

  public static class CustomerSearchTab extends SearchPanelDialog<Customer> {

    public CustomerSearchTab(Control parent) {
      super(parent, "顧客検索", new CustomerSearch());
    }

  }


}
