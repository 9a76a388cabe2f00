/*
 * Edits one PayTo record for a given customer: the payment method chosen from a popup, the account
 * text, and whether our side bears the transfer fee. refreshView copies the record into the
 * widgets, or clears and disables them when there is no record. selectMethod writes the chosen
 * method id straight into the record. buildResult copies the other widget values back, writes the
 * record and returns its id. The customer must be set before the dialog is shown, and
 * PayToEditDialog.openFor does this before calling showAndGetId.
 */
package com.cm55.gs.swt.customer.payment;

import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.pay.PayTo;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 指定顧客への、支払い先口座管理
 *
 * １つの支払い先口座を管理する
 */
public class PayToEditPanel extends RecordPanel<PayTo> {

  /**
   * ロガー
   */
  private static final Logger logger = LogFactory2.getLogger(PayToEditPanel.class);

  /** 対象顧客 */
  private Customer customer;

  @FieldMarker
  public Button methodButton;

  @FieldMarker
  public Label2 methodLabel;

  /** 口座等編集 */
  @FieldMarker
  public TextInput accountEdit;

  /** 発生主：自社チェック */
  @FieldMarker
  public Button incurCheck;

  public PayToEditPanel() {
    super(PayTo.class, true);
    // The Bind and button names match the public fields, and "selectMethod" matches the handler
    // method below. incurCheck is given no command.
    panelItem = new TextItem(
        null,
        "",
        new PairedGroup(new Item2[] {
            new UDButton("methodButton","支払方法","selectMethod"),
            new NamedLabel("methodLabel", ""),
            new LabelItem(null, "口座番号等"),
            new Bind("accountEdit", TextInput.class),
            new LabelItem(null, "手数料負担"),
            new CommandButton("incurCheck","自社側が負担する",null)
        }));
  }

  @Override
  protected void initPanel() {
    // EMPTY
  }

  @Override
  protected void refreshView() {
    // All three inputs are usable only while a record is loaded.
    boolean enabled = record != null;

    methodButton.setEnabled(enabled);
    accountEdit.setEnabled(enabled);
    incurCheck.setEnabled(enabled);

    // レコードがnullの場合
    if (record == null) {
      // すべてクリアして終わり
      methodLabel.setText("");
      accountEdit.setText("");
      incurCheck.setSelection(false);
      return;
    }

    // If the record already has a customer id, it must be the target customer, and customer must
    // be non-null for this check. A record with no customer id gets one in buildResult.
    assert (record.pyt_customer_id == null || record.pyt_customer_id.equals(customer.f_id));
    // 支払方法
    if (record.pyt_method_id != null) {
      methodLabel.setText(record.getPayMethod().toString());
    }

    // 口座等編集
    accountEdit.setText(record.pyt_account);

    // 発生主：自社チェック
    incurCheck.setSelection(record.pyt_incur_tr_fee);
  }

  /**
   * Created on the first click of the method button and reused on later clicks.
   */
  private MethodSelectDialog methodSelector;
  /**
   * 支払方法の選択
   */
  @MethodAnnotation
  public void selectMethod(SelectionEvent event) {

    if (methodSelector == null) methodSelector = new MethodSelectDialog(getShell(), session);

    methodSelector.open(methodButton, SWT.BOTTOM, new IndexCallback<PayMethod>() {

      @Override
      public void selected(PayMethod method) {
        // A null choice leaves both the record and the label unchanged.
        if (method == null) return;
        // 選択された支払方法をここで保持する
        record.pyt_method_id = method.f_id;

        // ラベルも変更
        methodLabel.setText(method.toString());
      }
    });
  }


  /**
   * Returns null after showing a notice when no method has been chosen, without writing anything.
   * Otherwise it stamps the target customer, copies the account text and the fee checkbox into the
   * record, writes it, and returns its f_id read after the write.
   */
  @Override
  public RecordResult buildResult() {
    // 支払方法
    if (record.pyt_method_id == null) {
      SwtUtils.showNotice(getShell(), "支払方法が選択されていません");
      return null;
    }
    // 顧客
    record.pyt_customer_id = customer.f_id;
    // 口座等編集
    record.pyt_account = accountEdit.getText();
    // 手数料負担
    record.pyt_incur_tr_fee = incurCheck.getSelection();

    record.write(this);
    return new ExistingRecordResult(record.f_id);
  }

  /**
   * 支払先編集ダイアログ
   */
  public static class PayToEditDialog extends RecordEditDialog<PayToEditPanel>
  {
    public PayToEditDialog(Control parentControl) {
      super(parentControl,"支払先", new PayToEditPanel());
      skipBounds = true;
      setDialogWidth(500);
    }

    /**
     * Stores the customer on the panel before showing, so refreshView's assertion and buildResult
     * can use it. It returns the id from showAndGetId, which newPayTo and editPayTo treat as null
     * on cancel.
     */
    public Long openFor(Session session, Long id, Customer customer) {
      editPanel.customer = customer;
      return super.showAndGetId(session, id);
    }
  }

}
