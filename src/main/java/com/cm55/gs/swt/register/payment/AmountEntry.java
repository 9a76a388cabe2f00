/*
 * Panel and modal dialog that collect a kind, a payment method and an amount for one cash receipt
 * or disbursement, then insert it as a CashTransaction. The dialog's constructor builds the panel;
 * open sets the panel up with the session and shell, applies the font, then runs the dialog and
 * returns whatever ok stored in result. initialize fills the two combos from the ActivityKind and
 * CustomerPayMethod stores. ok calls createActivity and keeps the dialog open when it returns
 * null; cancel closes the dialog with result left null.
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.gs.db.cash.ActivityKind;
import com.cm55.gs.db.cash.CashTransaction;
import com.cm55.gs.db.cash.CashTransactionType;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.register.DialogUtil;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ComboBox;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.MarginItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class AmountEntry extends BasePanel {
  private static final Log log = LogFactory.getLog(AmountEntry.class);
  
  /**
   * Decides which kinds are offered and which type is written into the new record.
   */
  protected  CashTransactionType activityType;
  
  @FieldMarker public Group groupBox;
  @FieldMarker public ComboBox kindCombo;
  @FieldMarker public ComboBox methodCombo;
  @FieldMarker public EditBase amountText;
  
  /**
   * kinds and methods follow the combo item order, so a combo selection index is used directly as
   * an array index.
   */
  protected ActivityKind[] kinds;
  protected CustomerPayMethod[] methods;
  /**
   * Index of the cash payment method in methods; it stays 0 when no method matches.
   */
  protected  int cashMethodIndex;
  
  
  public AmountEntry(CashTransactionType type) {
    this.activityType = type;
    
    Item2 kindItem = new TextItem(  null, "種別", new Bind("kindCombo",ComboBox.class));
    Item2 methodItem = new TextItem(  null, "金種", new Bind("methodCombo",ComboBox.class));
    Item2 amountItem = new TextItem(  null, "金額", new Bind("amountText",EditBase.class));
    
    panelItem = new ControllerItem(this, new ItemList(kindItem, methodItem, amountItem));
  }

  @Override
  protected void initialize() {
    ActivityKind.Store kindStore =
      session.getStore(ActivityKind.class); 
    // Only kinds registered for this transaction type appear in the kind combo.
    kinds = kindStore.findByType(activityType);
    
    // 種別コンボ・ボックス
    ArrayList<String>names = new ArrayList<>();
    for (ActivityKind kind:kinds) names.add(kind.rak_name);
    kindCombo.setItems(names.toArray(new String[0]));
    
    // 支払い方法
    CustomerPayMethod.CustomerPayMethodStore methodStore = session.getStore(CustomerPayMethod.class);
    methods = methodStore.findAllSorted();
    
    ArrayList<String>methodNames = new ArrayList<>();
    // The loop index matches the combo position; if several methods match the cash system, the
    // last one wins.
    for (int i = 0; i < methods.length; i++) {
      CustomerPayMethod method = methods[i];
      if (method.matchesSystem(CustomerPayMethod.PayMethodSystem.CASH)) {
        cashMethodIndex = i;
      }
      methodNames.add(method.cpm_name);
    }
    methodCombo.setItems(methodNames.toArray(new String[0])); 
    
    // 現金を選択
    selectCashMethod();
    
  }
  
    private final void selectCashMethod() {
      methodCombo.select(cashMethodIndex);
    }

  /**
   * Returns null when the amount is zero or when no kind or method is selected, which keeps the
   * dialog open; otherwise it inserts and returns the new record.
   */
  public CashTransaction createActivity() {
    
    if (amountText.getInt() == 0) return null;
    int kindIndex = kindCombo.getSelectionIndex();
    if (kindIndex < 0) return null;
    int methodIndex = methodCombo.getSelectionIndex();
    if (methodIndex < 0) return null;
    ActivityKind kind = kinds[kindIndex];
    CustomerPayMethod method = methods[methodIndex];
    
    // Work is done inside a savepoint that is committed on success; if any step throws, the
    // finally block rolls it back so no partial record stays.
    Transaction savept = session.savepoint();
    try {
      // The trace supplies the date and time that ActivityTab shows and filters by.
      Trace trace = TerminalTraceFactory.getTerminalTrace(amountText.getControl(),  session);
      CashTransaction.Store actStore = session.getStore(CashTransaction.class);
      CashTransaction act = actStore.newRecord();
      // The entered integer becomes the money amount directly, e.g. 500 is stored as 500.
      act.rac_amount = new GsMoney(amountText.getInt());
      act.setType(activityType);
      act.rac_trace_id = trace.f_id;
      act.rac_kind_id = kind.f_id;
      act.rac_method_id = method.f_id;
      act.insert(null);
      savept.commit();
      
      return act;
    } finally {
      savept.rollback();
    }
  }

  static public class AmountEntryDialog extends SizedDialog {

    public AmountEntry panel;
    CashTransaction result;
    public AmountEntryDialog(Control parentControl, CashTransactionType type) {
      // The dialog title is the type's desc, and the dialog is primary modal.
      super(parentControl, type.desc, DialogShell.ModalType.PRIMARY_MODAL, true);
      skipBounds = true;
      panel = new AmountEntry(type); 
      
      Item2 item = new MarginItem(
        new BorderAttachments.VerticalAttachments(
          null, panel.getPanelItem(),
        new AlignedItem.RightAligned(
          new ItemGroup(new UDButton(null, "ＯＫ", "ok"), new UDButton(null, "キャンセル", "cancel"))
        )
      ));
      // Binding connects the OK and Cancel buttons to the ok and cancel methods below by name.
      new Binder().bind(content, this, item);
      getShell().pack();
    }

    
    public CashTransaction open(Font font, Session session) {
      // Setup must happen before the font is applied, and the shell is packed again so its size
      // fits the new font.
      panel.setup(session, getShell());
      DialogUtil.applyFont(getShell(), font);
      getShell().pack();
      super.applyValue(session);
      return result;
    }

    @MethodAnnotation
    public void ok(SelectionEvent e) {
      if (log.isTraceEnabled()) log.trace("ok");
      // A null result leaves the dialog open so the user can correct the input.
      result = panel.createActivity();
      if (result == null) return;
      close();
    }
    
    @MethodAnnotation
    public void cancel(SelectionEvent e) {
      if (log.isTraceEnabled()) log.trace("cancel");
      close();
    }     
  }
  

}
