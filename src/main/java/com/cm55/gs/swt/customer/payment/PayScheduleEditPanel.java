/*
 * Edits a payment schedule through four inputs: a cause sub-panel, a supplier sub-panel, an amount
 * field that accepts negatives, and a date chosen from a date picker. refreshView fills them only
 * for an existing record. dateSelection keeps the picked date in scheduledDate. buildResult checks
 * that all four are set, then copies them into the record, writes it and returns its id. The
 * record stores the supplier's customer id, not the supplier itself.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.ui.TextItem;
import com.cm55.gs.db.pay.PaymentCause;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Record.RecordState;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.lock.date.DatePicker.DatePickerMode;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class PayScheduleEditPanel extends RecordPanel<PaySchedule> {

	private static final Logger logger = LogFactory2.getLogger(PayScheduleEditPanel.class);
	
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/pay/PaySchedule.html#Edit");
  }


  private CauseSelectPanel causeEdit;
  private SupplierSelectPanel supplierEdit;
  @FieldMarker public EditBase amountEdit;
  /**
   * Held in a field rather than a widget; it stays null until a date is picked or an existing
   * record is loaded.
   */
  private EDate scheduledDate;
  @FieldMarker public Label2 dateLabel;

  public PayScheduleEditPanel() {
    super(PaySchedule.class, true);
    // The sub-panels are assigned before the layout is built, because the layout calls
    // causeEdit.getItem() and supplierEdit.getItem().
    addSubPanel(causeEdit = new CauseSelectPanel());
    addSubPanel(supplierEdit = new SupplierSelectPanel(false));

    panelItem = new ControllerItem(this,
        new ItemList(
            new TextItem(null, "要因", causeEdit.getItem()),
            new TextItem(null, "仕入先", supplierEdit.getItem()),
            new TextItem(null, "金額（負値も入力可能）", new Bind("amountEdit", EditBase.class)),
            new TextItem(null, "支払予定日",
                new HorizontalAttachments(new UDButton(null, "選択", "dateSelection"), new NamedLabel("dateLabel", ""), null))
            ));
  }

  @Override
  protected void initPanel() {

    amountEdit.setAllowNegative(true);

    // Routes SupplierChangedEvent from the supplier panel to the supplierSelection method, found
    // by its name.
    supplierEdit.listen(SupplierSelectPanel.SupplierChangedEvent.class, this, "supplierSelection");
  }

  @Override
  protected void refreshView() {
    // A new schedule opens empty; an existing one shows its cause, supplier, amount and date.
    if (record.getState() != RecordState.EXISTING) return;
    causeEdit.setCause(record.getCause());
    // The supplier is reached from the record's customer through its group, the reverse of
    // buildResult storing the supplier's customer id.
    supplierEdit.setSupplier(record.getCustomer().getGroup().getSupplier());
    amountEdit.setInt(record.psc_pay_amount.getAmount());
    scheduledDate = record.psc_scheduled_date;
    dateLabel.setText(scheduledDate.toString());
  }


  @MethodAnnotation public void supplierSelection(SupplierSelectPanel.SupplierChangedEvent e) {

  }

  @MethodAnnotation public void dateSelection(SelectionEvent e) {
    // A null result means the picker closed without a date, so the earlier date and label are
    // kept.
    EDate date = DatePicker.pick(getShell(), DatePickerMode.DONTCARE);
    if (date == null) return;
    scheduledDate = date;
    dateLabel.setText(date.toString());
  }

  @Override
  public RecordResult buildResult() {
    PaymentCause cause = causeEdit.getCause();
    Supplier supplier = supplierEdit.getSupplier();
    int amount = amountEdit.getInt();
    // An amount of 0 counts as unset: -500 passes, but 0 shows the notice and returns null,
    // leaving the record unwritten.
    if (cause == null || supplier == null|| amount == 0 || scheduledDate == null) {
      SwtUtils.showNotice(getShell(), "未設定項目があります");
      return null;
    }

    record.psc_pay_cause_id = cause.f_id;
    // The schedule stores the id of the supplier's customer, not an id of the supplier.
    record.psc_customer_id = supplier.getCustomer().f_id;
    record.psc_pay_amount = new GsMoney(amount);
    record.psc_scheduled_date = scheduledDate;

    record.write(this);

    return new ExistingRecordResult(record.f_id);
  }



  public static class PayScheduleEditDialog extends RecordEditDialog<PayScheduleEditPanel> {

    public PayScheduleEditDialog(Control parentControl) {
      super(parentControl, "支払予定", new PayScheduleEditPanel());
      skipBounds = true;
      setWidth(400);
    }
  }



}
