/*
 * Lets the user pick a test customer for the label preview from a list filled from the customer
 * clipboard. The grid shows the customers list by row index. Selecting a row makes that customer
 * current in the session's customer store and fires CustomerSelectedEvent with it, and a
 * deselection fires the event with null. Clear empties the list and the grid together.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.clip.CustomerClipboard;
import com.cm55.gs.swt.customer.CustomerInfoGroup;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Layouts.HorizontalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.UDButton;
import com.cm55.ui.Layouts.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 顧客選択パネル
 * <p>
 * 顧客ラベルエディタ用の顧客を選択する
 * </p>
 *
 */
public class CustomerSelectionPanel extends BasePanel {

   private static final Logger log = LogFactory2.getLogger(CustomerSelectionPanel.class);

   // 顧客一覧
   @FieldMarker public GridControl2 dataGrid;

   // 顧客情報ボタン
   private CustomerInfoGroup customerPanel;


   /**
    * This list backs the grid: row i shows customers.get(i). Clipboard reads append to it and keep
    * duplicates, so its size must match the grid's row count.
    */
   private List<Customer>customers = new ArrayList<>();

   public CustomerSelectionPanel() {

      // 顧客情報ボタン
      add(customerPanel = new CustomerInfoGroup());

      // それらを水平配置
      Item2 item =
         new VerticalAttachments(null,
            new Bind("dataGrid", GridControl2.class),
            new HorizontalAttachments(
               customerPanel.toItem(),
               null,
               new ItemGroup(new Item2[] {
                  new UDButton(null, "ｸﾘｯﾌﾟ取得","getClip"),
                  new UDButton(null, "クリア", "clear")
               })
            )
         );

      this.panelItem = new ControllerItem(this, item);
   }

   @Override
   protected void setup() {
      dataGrid.setHeaderVisible(true);

      // 顧客コードと名称
      dataGrid.setColumns(
         new Column[] {
            new NumberColumn("ｺｰﾄﾞ", "1234567890") {
               @Override
               protected Number getNumber(int row) {
                  // The code column shows cst_code as a number.
                  return customers.get(row).cst_code;
               }
            },
            new Column("名称･規格", null) {
               @Override
               protected String getCellText(int row) {
                  // The name column shows getName().
                  return customers.get(row).getName();
               }
            }
         }
      );

      // アイテム選択イベントを捕捉
      dataGrid.addListener(GridSelectionEvent.class, this, "CustomerSelection");

   }

   /**
    * 顧客が選択された
    *
    * @param event
    */
   @MethodAnnotation
   public void CustomerSelection(GridSelectionEvent event) {

      // A negative row means nothing is selected.
      int row = dataGrid.getSelectedRow();

      if (row < 0) {
         // 選択解除された
         fire(new CustomerSelectedEvent(null));
         return;
      }

      // The index is valid because the grid's row count is always set from the list size.
      Customer customer = customers.get(row);

      Customer.CustomerStore tableModel = session.getStore(Customer.class);
      // Marks the customer as the store's current record, passing this panel as the source.
      tableModel.setCurrent(this, customer);

      fire(new CustomerSelectedEvent(customer));
   }

   /**
    * クリップボードから顧客を取得する
    *
    * @param event
    */
   @MethodAnnotation
   public void getClip(SelectionEvent event) {
      // The customers read from the clipboard are appended after any already listed.
      Customer[] customers = CustomerClipboard.getInstance().readCustomers(session);
      this.customers.addAll(Arrays.asList(customers));
      dataGrid.setRowCount(this.customers.size());
      // Selects the last row, the newest customer: with 2 listed and 3 read, the list holds 5 and
      // row 4 is selected. If both the list and the read are empty, the index is -1, which means
      // no selection.
      dataGrid.setSelection(this.customers.size() - 1, 0);
   }

   /**
    * クリアする
    *
    * @param event
    */
   @MethodAnnotation
   public void clear(SelectionEvent event) {
      // The list is replaced rather than cleared. The column callbacks read the field on each
      // call, so they see the new empty list.
      customers = new ArrayList<>();
      dataGrid.setRowCount(0);
      // -1 removes the grid selection.
      dataGrid.setSelection(-1, 0);
   }

   /**
    * Only this panel can create the event, because the constructor is private. A null customer
    * means no selection.
    */
   public class CustomerSelectedEvent {
      public final Customer customer;
      private CustomerSelectedEvent(Customer customer) {
         this.customer = customer;
      }
   }

}
