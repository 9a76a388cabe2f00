/*
 * Pairs a supplier selector with a pay-to list: when the selected supplier changes, the pay-to
 * panel is given that supplier's customer, or null when no supplier is selected. initControls
 * subscribes supplierSelection to the selector's change event, and the factory's cleanup clears
 * the pay-to panel through setSupplier(null).
 */
package com.cm55.gs.swt.supplier.payment;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.customer.payment.PayToListPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.TextItem;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

public class SupplierPaymentPage extends BasePanel {
  
  private static final Logger log = LogFactory2.getLogger(SupplierPaymentPage.class);

  private SupplierSelectPanel supplierSelector;
  
  private PayToListPanel customerSelector;
  
  @Override
  protected HelpPage getHelpPage() {
    // Gives the help page path shown for this panel.
    return new HelpPage("window/pay/SuppPayToList.html");
  }
  
  public SupplierPaymentPage() {
    addChild(supplierSelector = new SupplierSelectPanel(false));
    addChild(customerSelector = new PayToListPanel());    
    panelItem = new ControllerItem(this, new BorderAttachments.Vertical(
      new TextItem(null,"仕入先", supplierSelector.getItem()), 
      new TextItem(null,"支払先", customerSelector.getItem()), 
      null
    ));    
  }

  @Override
  protected void initControls() {
    // The string names the @MethodAnnotation handler below, which receives each
    // SupplierChangedEvent.
    supplierSelector.subscribe(SupplierSelectPanel.SupplierChangedEvent.class, this, "supplierSelection");    
  }
  
    
  @MethodAnnotation
  public void supplierSelection(SupplierSelectPanel.SupplierChangedEvent e) {
    setSupplier(e.supplier);
  }
  
  public void setSupplier(Supplier supplier) {
    // A null supplier clears the pay-to panel; otherwise it shows the customer linked to the
    // supplier.
    if (supplier == null) customerSelector.setCustomer(null);
    else customerSelector.setCustomer(supplier.getCustomer());
  }
  
  /**
   * Builds the panel under the title "仕入先支払先"; on cleanup it passes null so that the pay-to panel
   * is emptied.
   */
  public static class SupplierPaymentPageFactory extends PanelFactory<SupplierPaymentPage> {
    public SupplierPaymentPageFactory(Control parentControl) { 
      super(parentControl, "仕入先支払先", new SupplierPaymentPage()); 
    }
    @Override
    protected void cleanup() {
      panel.setSupplier(null);
    }
  }
  

}
