/*
 * Lets the user pick a payee (PayTo) that belongs to the current customer. setCustomer enables the
 * button only while a customer is set, and preselects that customer's first payee or clears the
 * label if there is none. The button handler lists the customer's payees in a popup, and a pick
 * goes through setPayee, which updates the label and fires PayeeChangedEvent. Both setCustomer and
 * the handler depend on the DAO and button that initPanel sets up.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.db.pay.PayTo;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class PayeeSelectPanel extends BasePanel {

  protected Customer customer;
  protected PayTo payee;

  @FieldMarker public Button selectButton;
  @FieldMarker public Label2 selectLabel;

  protected PayTo.PayToDao payeeStore;

  public PayeeSelectPanel() {
    panelItem = new ControllerItem(this,
        new HorizontalAttachments(
        new UDButton("selectButton", "選択", "selection"), new NamedLabel("selectLabel", ""), null));
  }

  @Override
  protected void initPanel() {
    // The button starts disabled and is enabled only once setCustomer receives a non-null
    // customer.
    selectButton.setEnabled(false);
    payeeStore = (PayTo.PayToDao)session.getDao(PayTo.class);
  }


  public void setCustomer(Customer newCustomer) {

    // Passing the same customer reference again, including null twice, returns at once, so the
    // current payee choice survives repeated calls.
    if (customer == newCustomer) return;
    customer = newCustomer;
    selectButton.setEnabled(newCustomer != null);

    PayTo[] recs = null;
    if (newCustomer != null) {
      recs = payeeStore.findByCustomer(newCustomer.f_id);
    }
    // The null check comes first, so recs is read only when a customer was given and the lookup
    // ran.
    if (newCustomer == null || recs.length == 0) {
      this.payee = null;
      selectLabel.setText("");
      return;
    }
    // The first payee found is chosen on its own, and no PayeeChangedEvent is fired for it.
    payee = recs[0];
    selectLabel.setText(payee.toString());
  }

  public Customer getCustomer() {
    return customer;
  }

  public void selection(SelectionEvent e) {
    // The button is enabled only while a customer is set, so a customer is expected here.
    assert customer != null;
    PayTo[] recs = payeeStore.findByCustomer(customer.f_id);

    // When the customer has no payees, the popup gets an empty array of names.
    String[] strings = new String[0];
    if (recs.length > 0) {
      strings = new ArrayConverter<PayTo, String>(String.class) {

        @Override
        public String convert(PayTo rec) {
          return rec.toString();
        }
      }.convertToArray(recs);
    }

    new PopupSelector<PayTo>(getShell(),recs, strings).open(selectButton, SWT.BOTTOM, new IndexCallback<PayTo>() {

      @Override
      public void onSelect(PayTo payTo) {
        // When the popup yields null, meaning no pick, setPayee returns without changing anything.
        setPayee(payTo);
      }
    });

  }

  private void setPayee(PayTo payTo) {
    if (payTo == null) return;
    this.payee = payTo;
    selectLabel.setText(payee.toString());
    fireEvent(new PayeeChangedEvent());
  }

  public PayTo getPayee() {
    return payee;
  }

  public class PayeeChangedEvent {
    public PayTo payTo;
    private PayeeChangedEvent() {
      // Takes a snapshot of the payee at the moment the event is created.
      this.payTo = PayeeSelectPanel.this.payee;
    }
  }
}
