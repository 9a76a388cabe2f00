/*
 * Shows and edits one repair-trust record inside a modal dialog. The dialog's setInput hands the
 * record, or null for a new one, to setRecord, which fills the number label, customer, goods and
 * remarks, or fetches the next free number from the store. getOutput calls save, which checks that
 * a customer is chosen, copies the widget values into the record and writes it inside a savepoint.
 * save returns the record, or null when nothing was written. The number field carries the value
 * shown by setRecord through to save, so a new record is stored under the number the user saw.
 */
package com.cm55.gs.swt.customer.repairtrust;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.db.customer.RepairTrust.RepairTrustStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.customer.CustomerSelectPanel2;
import com.cm55.gs.swt.GoodsSelectors.AltGoodsSelector;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public class RepairTrustEditPanel extends BasePanel {

  /**
   * ダイアログとして実装する。
   */
  public static class RepairTrustEditDialog extends DialogBase<RepairTrustEditPanel, RepairTrust> {
    public RepairTrustEditDialog(Control control) {
      super(control, "修理品預かり記録", new RepairTrustEditPanel());
    }

    @Override
    protected void setInput(RepairTrust rec) {
      // The list panel passes null here for a new record and the selected row's record for an
      // edit.
      panel.setRecord(rec);
    }

    /**
     * A null result means a missing customer or a failed write; the list panel treats null like a
     * cancel.
     */
    @Override protected RepairTrust getOutput() { return panel.save(); }  }

  private static final Logger log = LogFactory2.getLogger(RepairTrustEditPanel.class);


  /**
   * 編集対象の預かり記録．新規登録の場合はnull
   */
  private RepairTrust repairTrust;


  /**
   * 預かり番号
   */
  private int number;



  /**
   * 番号表示ラベル
   */
  @FieldMarker
  public Label2 numberLabel;

  /**
   * 顧客選択パネル
   */
  private CustomerSelectPanel2 customerPanel;

  /**
   * 商品選択パネル
   */
  private AltGoodsSelector goodsPanel;

  /**
   * 備考領域
   */
  @FieldMarker
  public SizedBase remarksArea;

  @Override
  protected HelpPage getHelp() { return new HelpPage("window/sales/RepairTrustList.html#Edit"); }

  public RepairTrustEditPanel() {

    /*
     * 顧客選択パネルを作成
     */
    addSubPanel(customerPanel = new CustomerSelectPanel2(null));

    /*
     * 商品選択パネルを作成
     */
    addSubPanel(goodsPanel = new AltGoodsSelector("商品"));

    /*
     * 番号表示ラベル、顧客名ラベル
     * 　番号は書き込まれていないとき暫定の値
     */
    Item2 numberItem = new TextItem(null, "番号", new NamedLabel("numberLabel", ""));
    Item2 customerItem = new TextItem(null, "顧客", customerPanel.getItem());
    Item2 goodsItem = goodsPanel.getItem();

    // Number and customer share one row with a 30:70 column weight, and the goods selector sits on
    // the row below.
    Item2 controlItem = new ItemList(new Item2[] {
      new WeightedColumnGroup(new Item2[] { numberItem, customerItem }, new int[] { 30, 70 }),
      goodsItem
      });


    /*
     * 全体を作成する
     */
    panelItem = new ControllerItem (this,
      new VerticalAttachments(
        /*
         * 顧客選択領域
         */
        controlItem,
        new TextItem(null, "備考", new Bind ("remarksArea", SizedBase.class)),
        null
    ));
  }

  @Override
  protected void initialize() {
    // The label is reached through the bound field, so this runs in initialize and not in the
    // constructor.
    numberLabel.setAlignment(SWT.RIGHT);
  }

  public void setRecord(RepairTrust record) {
    // Keeping the argument decides what save does later: null makes save create a new record, and
    // anything else is updated in place.
    this.repairTrust = record;
    if (record != null) {
      // This text is overwritten at the end of the method, which covers both branches.
      numberLabel.setText(record.rpt_number + "");
      customerPanel.setCustomer(record.getCustomer());
      goodsPanel.setGoods(record.getGoods());
      remarksArea.setText(record.rpt_remarks);
      number = record.rpt_number;
    } else {
      RepairTrustStore store = session.getStore(RepairTrust.class);
      // For a new record the number only lives in the field and label until save copies it into
      // the created record.
      number = store.nextNumber();
    }
    // Example: an existing record with rpt_number 42 shows "42"; a new record shows whatever
    // nextNumber returned.
    numberLabel.setText(number + "");
  }

  public RepairTrust save() {

    // 顧客が指定されていなければならない
    if (customerPanel.getCustomer() == null) {
      SwtUtils.showNotice(getShell(), "顧客を指定してください");
      return null;
    }

    // All writes go through this savepoint. The commit is the last step of the try, so a
    // DbException skips it and shows a notice instead.
    Transaction savept = session.createSavepoint();
    try {

      // 修理品預かり記録
      if (repairTrust == null) {
        // The creation trace is only taken for new records. Its id ties the record to the list's
        // date/time and staff columns.
        Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), session);
        RepairTrustStore store = session.getStore(RepairTrust.class);
        repairTrust = store.newRecord();
        repairTrust.rpt_number = number;
        repairTrust.rpt_trace_id = trace.f_id;
      }
      repairTrust.rpt_customer_id = customerPanel.getCustomer().f_id;
      Goods goods = goodsPanel.getGoods();
      // No goods selected stores a null goods id; the list shows a placeholder for such rows.
      repairTrust.rpt_goods_id = goods != null ? goods.f_id : null;
      repairTrust.rpt_remarks = remarksArea.getText();

      // The same object given to setRecord is written, so an edited record also changes the
      // instance the list model holds.
      repairTrust.write(null);

      savept.commit();
    } catch (DbException ex) {
      SwtUtils.showNotice(getShell(), "書き込みできません：" + ex.getMessage());
      // On failure the field still holds any record created above, so a second save of a new entry
      // writes that same object again.
      return null;
    }
    finally {
      savept.rollback();
    }

    return repairTrust;
  }
}
