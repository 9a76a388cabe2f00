/*
 * Lets the user pick a payment cause from a popup under a button, shows the pick in a label, and
 * tells listeners about it. The first click on the button builds the cause dialog, and later
 * clicks reuse it. The dialog's callback stores the chosen cause, updates the label and fires a
 * CauseChangedEvent. setCause sets the same state without firing an event.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.db.pay.PaymentCause;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 支払い要因を選択する<P>
 */
public class CauseSelectPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(CauseSelectPanel.class);

  @FieldMarker public Button selectButton; // 支払い要因選択ボタン
  @FieldMarker public Label2 causeLabel; // 支払い要因ラベル

  protected PaymentCauseDialog causeDialog;
  protected PaymentCause cause;

  public CauseSelectPanel() {
    // The strings given to the layout match the marked field names and the name of the handler
    // method selection.
    panelItem = new ControllerItem(this,
        new HorizontalAttachments(
            new UDButton("selectButton", "選択", "selection"),
            new NamedLabel("causeLabel", ""),
            null
            ));
  }

  @Override
  protected void initPanel() {}


  @MethodAnnotation public void selection(SelectionEvent e) {
    // The dialog is created on the first click only and then kept, so later clicks reopen the same
    // instance.
    if (causeDialog == null) causeDialog = new PaymentCauseDialog(getShell(), session);
    causeDialog.open(selectButton, SWT.BOTTOM, new IndexCallback<PaymentCause>() {

      @Override
      public void onSelect(PaymentCause value) {
        // A null value means nothing was chosen, so the cause, the label and the listeners are all
        // left alone.
        if (value == null) return;
        cause = value;
        causeLabel.setText(cause.toString());
        // The event is built after cause is assigned, because its constructor copies the panel's
        // current cause.
        fireEvent(new CauseChangedEvent());
      }
    });

  }

  public PaymentCause getCause() {
    return cause;
  }

  /**
   * No CauseChangedEvent is fired here, and value must be non-null because its toString is called.
   */
  public void setCause(PaymentCause value) {
    cause = value;
    causeLabel.setText(cause.toString());
  }


  /**
   * 要因が変更された
   */
  public class CauseChangedEvent {
    public PaymentCause cause;
    private CauseChangedEvent() {
      // Takes a snapshot of the cause at the moment the event is created.
      this.cause = CauseSelectPanel.this.cause;
    }
  }
}
