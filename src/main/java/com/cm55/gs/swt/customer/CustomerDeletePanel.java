/*
 * Deletes one customer and moves its records onto another. changeSrc and changeDst pick each
 * customer through the search tab, store it in a field and show its code and name on a label
 * button. selectSrc and selectDst show that customer's details through the store. When the dialog
 * asks for output, applyDeletion hands both customers to CustomerMerger and shows any error it
 * reports. It then asks for confirmation twice and runs the merge inside a progress dialog.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.billing.CustomerMerger;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.CommandItem;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Task;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客を削除、付け替えする。
 */
public class CustomerDeletePanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(CustomerDeletePanel.class);
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/customer/CustomerDelete.html");
  }
  
  private Customer sourceCustomer;            // 付け替え元顧客
  private Customer destinationCustomer;       // 付け代え先顧客

  @FieldMarker public Button srcLabel;        // 付け替え元顧客ボタン

  @FieldMarker public Button dstLabel;        // 付け替え先顧客ボタン

  private CustomerInfoGroup selectorPanel;    // 顧客情報表示


  /**
   * コンストラクタ
   */
  public CustomerDeletePanel() {
    
    // 顧客情報パネルを配置
    addChild(selectorPanel = new CustomerInfoGroup());

    // The strings name the field srcLabel and the handler methods selectSrc and changeSrc below;
    // the destination row follows the same pattern with dstLabel, selectDst and changeDst.
    Item2 srcItem = new TextItem(null, "削除する顧客", new HorizontalAttachments(
      null, 
      new CommandItem("srcLabel", "", "selectSrc"),
      new UDButton(null, "顧客指定", "changeSrc")
    ));
    
    Item2 dstItem = new TextItem(null, "付け替え先顧客", new HorizontalAttachments(
      null, 
      new CommandItem("dstLabel", "", "selectDst"),
      new UDButton(null, "顧客指定", "changeDst")
    ));
    
    // 顧客選択、顧客情報パネルを配置
    
    panelItem = new ControllerItem(this, 
      new ItemList(
        srcItem,
        dstItem,
        new HorizontalAttachments(
          selectorPanel.getItem(), 
          null,
          null
        )
      )
    );
  }

  /**
   * 初期化
   */
  @Override
  protected void initialize() {  
    // Both label buttons stay disabled until changeSrc or changeDst has stored a customer. The
    // null checks in selectSrc and selectDst still return early if they fire without one.
    srcLabel.setEnabled(false);
    dstLabel.setEnabled(false);
    srcLabel.setAlignment(SWT.LEFT);
    dstLabel.setAlignment(SWT.LEFT);
  }
  
  /**
   * 付け替え元顧客選択
   */
  @MethodAnnotation
  public void changeSrc(SelectionEvent e) {
    Customer customer = new CustomerSearch.CustomerSearchTab(getShell()).select(session);
    // A cancelled search returns null and leaves the earlier choice and its label unchanged.
    if (customer == null) return;
    this.sourceCustomer = customer;
    srcLabel.setText(describeCustomer(sourceCustomer));
    srcLabel.setEnabled(true);
  }
  
  @MethodAnnotation
  public void selectSrc(SelectionEvent e) {
    if (sourceCustomer == null) return;
    // Clears the selection state of the destination button before showing the source customer;
    // selectDst does the reverse.
    dstLabel.setSelection(false);
    CustomerStore customerStore = (CustomerStore)session.getDao(Customer.class);
    customerStore.showInfo(this, sourceCustomer);
  }

  /**
   * 付け替え先顧客選択
   */
  @MethodAnnotation
  public void changeDst(SelectionEvent e) {
    Customer customer = new CustomerSearch.CustomerSearchTab(getShell()).select(session);
    if (customer == null) return;
    this.destinationCustomer = customer;
    dstLabel.setText(describeCustomer(destinationCustomer));
    dstLabel.setEnabled(true);
  }
  
  /**
   * 選択
   */
  @MethodAnnotation
  public void selectDst(SelectionEvent e) {
    if (destinationCustomer == null) return;
    srcLabel.setSelection(false);
    CustomerStore customerStore = (CustomerStore)session.getDao(Customer.class);
    customerStore.showInfo(this, destinationCustomer);
  }

  
  

  /**
   * 顧客の短い説明「顧客コード　氏名」を返す
   */
  protected String describeCustomer(Customer customer) {
    // Joins code and name with one space, so code 123 gives "123 " followed by the name.
    return customer.cst_code + " " + customer.getName();
  }
  
  /**
   * 妥当性チェック、実際の削除、付け替え
   */
  protected Boolean applyDeletion() {

    // 顧客移動サービス取得
    CustomerMerger model = new CustomerMerger(session);
    
    // 情報セット
    model.setSrcCustomer(sourceCustomer);
    // Either customer may still be null here if the user never picked one; the merger receives
    // them as they are.
    model.setDstCustomer(destinationCustomer);
    
    // 1次チェック
    String error = model.getError();
    // getError is checked before any prompt, so an invalid pair never reaches the confirmation
    // dialogs; null means the pair passed.
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return null;
    }
    
    StringBuilder m = new StringBuilder();
    m.append("顧客「" + describeCustomer(sourceCustomer) + "」を削除し、\n");
    m.append("その記録を顧客「" + describeCustomer(destinationCustomer) + "」に付け替えます。\n");  
    
    // The warning depends on the source customer: with a person id it says the individual is
    // deleted, otherwise the group.
    if (sourceCustomer.cst_person_id != null) {
      m.append("※顧客個人も削除されます。\n");
    } else {
      m.append("※顧客グループも削除されます。\n");
    }
    
    m.append("\n");
    m.append("エラーによって失敗することがあります。その場合には何も変更されません\n");
    m.append("成功した場合には削除された顧客の個人情報あるいはグループ情報は失われます。\n");
    m.append("\n");
    m.append("実行しますか？");
    
    // Declining either of the two confirmations returns null before anything is changed.
    if (!SwtUtils.askRetry(getShell(), m.toString())) return null;
    
    if (!SwtUtils.askRetry(getShell(), "この操作の結果は回復できません。本当に実行しますか？")) return null;

    // The customer info group is closed before the merge starts.
    selectorPanel.close();
    try {
      
      // 進捗トラッカー実行
      new ProgressDialog(getShell(), "付け替え中").run(new Task<Object>() {
        @Override
        public Object execute(ProgressTracker info) {
          // The merge reports its progress through the tracker supplied by the progress dialog.
          model.merge(info);
          return null;
        }
      });
      
    } catch (Exception ex) {
      // On an exception the message is shown and the session rolled back, and the method still
      // returns true, the same value as a completed merge.
      SwtUtils.showNotice(getShell(), "エラーが発生しました：" + ex.getMessage());
      session.rollback();
      return true;
    }
    return true;
  }
  
  
  public static class CustomerDeleteDialog extends DialogBase<CustomerDeletePanel, Boolean> {

    /**
     * コンストラクタ
     * @param parent 親
     */
    public CustomerDeleteDialog(Control parent) {
      super(parent, "顧客削除・付け替え", new CustomerDeletePanel());
      skipBounds = true;
      // The dialog is fixed at width 500. setInput is empty because the panel starts with no
      // customers chosen.
      setWidth(500);
    }

    /**
     * {@inheritDoc}
     * この場合ダイアログは初期化時に値を入力しない。
     */
    @Override
    protected void setInput(Boolean input) {}

    /**
     * {@inheritDoc}
     * この場合パネル側で妥当性のチェックや、実際の処理を実行する
     */
    @Override
    protected Boolean getOutput() {
      return panel.applyDeletion();
    }
  }
}
