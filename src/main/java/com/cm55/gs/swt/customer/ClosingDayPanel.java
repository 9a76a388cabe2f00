/*
 * Lets the user set the billing closing day for a set of customers given by ID. The dialog passes
 * the IDs to loadCustomers, which reads the Customer records and wraps each one in a slot holding
 * an editable copy of its closing day. Clicking a closing-day cell or the set-all button asks for
 * a day through askClosingDay and changes only the slots. When the dialog produces its output,
 * saveClosingDays writes back only the customers whose day changed, inside one transaction.
 * loadCustomers must run before the grid draws, because every column reads slots by row index.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Bind;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class ClosingDayPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(ClosingDayPanel.class);
 
  @FieldMarker
  public GridControl2 customerGrid;
  
  /**
   * Keeps the pending value apart from the record, so that at save time a changed row can be found
   * by comparing closingDay with cst_closing_day.
   */
  private class CustomerSlot {
    Customer customer;
    int closingDay;

    private CustomerSlot(Customer customer) {
      this.customer = customer;
      closingDay = customer.cst_closing_day;
    }
  }
  
  /**
   * Holds one slot per loaded customer, in the order getRecordsById returned them; grid row n
   * shows slots[n].
   */
  private CustomerSlot[] slots; 
  
  /**
   * The input is the array of customer IDs to edit. The output is saveClosingDays' result: true
   * only if every changed customer was written.
   */
  public static class ClosingDayDialog extends InputResultDialog<ClosingDayPanel,Long[],Boolean> {
    public ClosingDayDialog(Control parentControl) {
      super(parentControl,"締日設定",new ClosingDayPanel());
    }
    @Override
    protected void setInput(Long[] input){
      panel.loadCustomers(input);
    }
    @Override
    protected Boolean getOutput() { 
      return panel.saveClosingDays();
    }
  }
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/common/CustOperation.html#CloseDate");
  }
  
  public ClosingDayPanel() {
    panelItem = new ControllerItem(this, new VerticalAttachments(null,
      new Bind("customerGrid", GridControl2.class),     
      new RightAligned(new UDButton(null,"全設定","setAll"))));
  }
  
  @Override
  protected void load() {
    customerGrid.setMultiSelect(true);
    customerGrid.setColumns(
      
      new Column[] {
        
        new Column("顧客", null) {

          @Override
          public String getCellText(int row) {
            return slots[row].customer.getName();
          }},
        
        new RightAlignedColumn("締日", "1234567890") {
  
          @Override
          public String getCellText(int row) {
            CustomerSlot slot = slots[row];
            // Zero stands for the last day of the month and is shown as "末日"; any other value
            // shows as its number, so 15 gives "15".
            if (slot.closingDay == 0) return "末日";
            return "" + slot.closingDay;
          }
  
          @Override
          public void onRowClicked(int row) {
            // A negative result means the input was cancelled or rejected, so the row keeps its
            // current value.
            int closingDay = askClosingDay();
            if (closingDay < 0) return;
            slots[row].closingDay = closingDay;
            redrawRow(row);
          }
  
          @Override
          protected boolean isEditableCell(int row) {
            return true;
          }
        }
        
      });
    
  }

  private final void placeholder() {}
  
  /**
   * 顧客を読み込む。
   * @param customerIds 顧客IDs
   */
  protected void loadCustomers(Long[] customerIds) {
    CustomerStore customerStore = (CustomerStore)services.getService(Customer.class);
    Customer[] customers = customerStore.getRecordsById(null, customerIds);
    // Builds one slot per customer, so each slot starts with the closing day stored in its record.
    slots = new ArrayConverter<Customer,CustomerSlot>(CustomerSlot.class) {

      @Override
      public CustomerSlot convert(Customer from) {
        return new CustomerSlot(from);
      }
      
    }.convertToArray(customers);
    // The row count is set only after slots is assigned, so redraws read the new array.
    customerGrid.setRowCount(slots.length);    
  }
  
  @MethodAnnotation
  public void setAll(SelectionEvent sre) {
    int closingDay = askClosingDay();
    if (closingDay < 0) return;
    // Applies to every slot, not only the selected rows, then redraws the whole grid.
    for (CustomerSlot slot: slots) slot.closingDay = closingDay;
    customerGrid.redraw();
  }
  
  /**
   * Returns 0 to 28, or -1 when the dialog is cancelled (null), the value is negative, or the
   * value is 29 or more. For 31, the user sees a notice and gets -1; for 0, the result is 0,
   * meaning month end.
   */
  protected int askClosingDay() {
    Integer closingDay = new IntInputDialog(getShell(),"締日").show();
    if (closingDay == null) return -1;
    if (closingDay < 0) return -1;
    if (closingDay >= 29) {
      SwtUtils.showNotice(getShell(), "29以降は指定できません。末日の指定は０です");
      return -1;
    }
    return closingDay;
  }
  
  /**
   * 顧客の締日を保存する。
   * @return 全て書き込めた場合true
   */
  protected Boolean saveClosingDays() {
    boolean allWritten = true;
    Transaction tr = services.beginTransaction();
    try {
      for (CustomerSlot slot: slots) {
        // Skips customers whose value is unchanged, so only edited records are written.
        if (slot.closingDay != slot.customer.cst_closing_day) {
          int storedDay = slot.customer.cst_closing_day;
          // The record field is set before write because write persists the record's own fields.
          // If a DbException occurs, the field goes back to storedDay and the loop moves on to the
          // other customers. The slot keeps the user's value.
          slot.customer.cst_closing_day = slot.closingDay;
          try {
            slot.customer.write(null);
          } catch (DbException e) {
            slot.customer.cst_closing_day = storedDay;
            allWritten = false;
          } 
        }
      }
      tr.commit();    
    } finally {
      tr.rollback();
    }
    // Returns false when some writes failed.
    return allWritten;
  }
}
