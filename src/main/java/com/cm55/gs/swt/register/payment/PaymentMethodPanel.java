/*
 * Lets the operator pick a payment method and key in an amount with register-style keys, then
 * hands the pair on. initialize fills the combo from the pay-method store, filtered by exceptCash,
 * and reads key definitions from preferences to configure the RegisterEdit, whose events go to
 * registerEditEvent. That handler moves the combo selection on previous-line and next-line keys.
 * It calls onAmountEntered for an entered number or an empty entry. The base onAmountEntered does
 * nothing; PaymentMethodDialog overrides it to record the result and close, and select wraps the
 * whole round trip in one call.
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Preference.PreferenceStore;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerPayMethod.CustomerPayMethodStore;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.DialogUtil;
import com.cm55.gs.swt.register.KeyDefinitions;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventEmpty;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventFired;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventFunction;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditEventNumber;
import com.cm55.gs.swt.register.RegisterEdit.RegisterEditorConfig;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.ui.Binder;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ComboBox;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.Pair;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

public class PaymentMethodPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(PaymentMethodPanel.class);

  @FieldMarker
  public ComboBox<CustomerPayMethod> methodCombo; //!< 金種コンボボックス
  @FieldMarker
  public RegisterEdit registerEdit; //!< テキストエディッタ

  protected KeyDefinitions keyDefinitions; //!< キー定義

  /**
   * Read in initialize, so it has to be assigned before the panel is opened; selectAmount does
   * this.
   */
  protected boolean exceptCash;

  public PaymentMethodPanel() {
    
    Item2 methodItem = new HorizontalAttachments(
        new LabelItem(null, "支払方法："),
        new Bind("methodCombo", ComboBox.class),
        null
      );

    panelItem = new ControllerItem(
      this,
      new VerticalAttachments(
        null, methodItem, new Bind("registerEdit", RegisterEdit.class)
    ));

  }
  
  @Override
  protected void initialize() {
    CustomerPayMethodStore store = session.get(CustomerPayMethod.class);
    this.methodCombo.setItems(store.findForCounter(exceptCash));
    // With an empty store nothing is selected, and numbers typed later are ignored by the null
    // check in registerEditEvent.
    if (this.methodCombo.getItemCount() > 0) {
      this.methodCombo.select(0);
    }
    
    PreferenceStore prefStore = session.get(Preference.class);
    keyDefinitions = prefStore.getOrCreateInstance(KeyDefinitions.class, true);
    
    
    RegisterEditorConfig mode = new RegisterEditorConfig();
    // 上下移動
    mode.setFunctionKeys(new KeyCode[] {
      keyDefinitions.getKey(RegisterFunction.PREVIOUS_LINE),
      keyDefinitions.getKey(RegisterFunction.NEXT_LINE)
    });
    // 確定キー
    mode.setEnterKeys(new KeyCode[] {
      keyDefinitions.getKey(RegisterFunction.ENTER),
      keyDefinitions.getKey(RegisterFunction.ENTER2)
    });
    registerEdit.setConfig(mode);
    // 取り消しキー
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    // マンキーを設定
    registerEdit.mankenKey = keyDefinitions.getKeyOrDefault(RegisterFunction.MANKEN, KeyCode.INSERT);

    // イベントをこのクラスにデリゲートするよう登録してやる
    registerEdit.addNamedListener(RegisterEditEventFired.class, this, "registerEditEvent");
    
    registerEdit.setFocus();
    
    // テキストフィールドとの連動
    methodCombo.bind(registerEdit.getControl());
    
  }

  /**
   * RegisterEDitにおける各種イベントをハンドルする
   * @param event 発生したイベント
   */
  @MethodAnnotation
  protected void registerEditEvent(RegisterEditEventFired event) {

    if (log.isTraceEnabled()) log.trace("registerEditEvent " + event);

    // 発生したイベントの種類に応じて処理する
    if (event instanceof RegisterEditEventEmpty) {
      // An empty entry reports no method and zero; the dialog then closes without setting a
      // result.
      onAmountEntered(null, 0);
    }
    
    // 機能キーの場合
    else if (event instanceof RegisterEditEventFunction) {
      
      RegisterEditEventFunction functionEvent = (RegisterEditEventFunction)event;
      RegisterFunction func = keyDefinitions.getFunction(functionEvent.key);
      
      int count = methodCombo.getItemCount();
      int index = methodCombo.getSelectionIndex();
      
      // With three items, PREVIOUS_LINE at index 0 and NEXT_LINE at index 2 change nothing. With
      // no selection (index -1) neither key moves, so the keys never select outside 0..count-1.
      switch (func) {
      case PREVIOUS_LINE:
        if (index > 0) methodCombo.select(index - 1);
        break;
      case NEXT_LINE:
        if (index >= 0 && index < count - 1) methodCombo.select(index + 1);
        break;
      default: assert false;
      }
      return;
    }
    
    // テキストエントリーだった場合は、選択された金種で入金する
    else if (event instanceof RegisterEditEventNumber) {
      
      CustomerPayMethod method = methodCombo.getSelected();
      // With no method selected the number is dropped and the editor stays open.
      if (method == null) return;
      
      int value  = 0;
      // Text that is not an int, such as "12a" or "3000000000" (beyond int range), is ignored, and
      // the dialog stays open for another try.
      try {
        value = Integer.parseInt(((RegisterEditEventNumber)event).text);
      } catch (Exception e) {
        return;
      }
      onAmountEntered(method, value);
      return;
    }
    else {
      assert false;
    }
  }
  
  /**
   * Hook for subclasses; method is null only for an empty entry, and value is then 0.
   */
  protected void onAmountEntered(CustomerPayMethod method, int value) {
    
  }
  
  public static class PaymentMethodDialog extends SizedDialog {

    public PaymentMethodPanel panel;
    
    /**
     * Stays null unless a number was entered with a method selected.
     */
    protected Pair<CustomerPayMethod,GsMoney> result;
    
    public PaymentMethodDialog(Control parentControl) {
      super(parentControl, "金種・金額", ModalType.PRIMARY_MODAL, true);
      this.skipBounds = true;
      // Any accepted entry, including an empty one, closes the dialog; only a selected method with
      // a number fills result.
      panel = new PaymentMethodPanel() {

        @Override
        protected void onAmountEntered(CustomerPayMethod method, int value) {
          if (method != null) {
            result = new Pair<>(method, new GsMoney(value));
          }
          PaymentMethodDialog.this.close();
        }
        
      };
      // The panel's layout is placed inside the dialog content with a margin, and the shell is
      // packed to fit it.
      new Binder().bind(content, this, new MarginItem(panel.panelItem));
      getShell().pack();
    }
    
    public Pair<CustomerPayMethod, GsMoney> selectAmount(Font font, Session session, boolean exceptCash) {
      // Set before open so the combo is filled with the right filter.
      panel.exceptCash = exceptCash;
      panel.open(session, getShell());
      
      DialogUtil.applyFont(getShell(), font);
      getShell().pack();
      super.applyValue(null);
      // Null when the entry was empty, so callers must handle a missing choice.
      return result;
      
    }
    
  }
  
  public static Pair<CustomerPayMethod,GsMoney> select(Control parentControl, Font font, Session session, boolean exceptCash) {
    // A new dialog is built on each call, so no result carries over from an earlier selection.
    return new PaymentMethodDialog(parentControl).selectAmount(font, session, exceptCash);
  }
}
