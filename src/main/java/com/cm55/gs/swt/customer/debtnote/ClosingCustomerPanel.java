/*
 * Lets the user pick either all customers or the customers of one closing day, shows the matching
 * customers in a grid, and hands back their id set. The constructor only lays out the controls.
 * initialize reads the closing days from the customer store, fills the select list, sets up the
 * grid columns and calls reset with selectedClosingDay at -1, meaning all customers. Choosing a
 * closing day clears the "すべて" button, and pressing that button clears the list selection; both
 * then call reset. reset re-queries the store and rebuilds customerRows, which the grid column
 * callbacks read by row index. ClosingCustomerChooser wraps the panel in a dialog whose output is
 * the current id set.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.util.MethodAnnotation;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SelectList;
import com.cm55.ui.TextItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 締日・顧客選択ウィンドウ
 */
public class ClosingCustomerPanel extends BasePanel {

  /** ログ */
  private static final Log log = LogFactory.getLog(ClosingCustomerPanel.class);

  /** 顧客データベース */
  protected Customer.CustomerStore customerStore;

  /** 顧客コントロール */
  public @FieldMarker Button allCheck;
  public @FieldMarker SelectList closingList;
  public @FieldMarker GridControl2 customerGrid;
  public @FieldMarker Label countLabel;

  /** コンストラクタ */
  public ClosingCustomerPanel() {
    ////////////////////////////////////////
    // アイテム構築
    ////////////////////////////////////////

    // 締日アイテム
    Item2 closingItem = new TextItem(null, "締日", new VerticalAttachments(
      // 一番上は「すべて」ボタン
      new CommandButton("allCheck", "すべて", "allChecked"),
      // その次は締日選択
      new Bind("closingList", SelectList.class),
      // 一番下には何もなし
      null
    ));

    // 顧客アイテム
    Item2 customerItem = new TextItem(null, "顧客", new VerticalAttachments(
      // 一番上には何もなし
      null,
      // 中央は顧客グリッド
      new Bind("customerGrid", GridControl2.class),
      // 一番下はLabel
      new LabelItem("countLabel", "")));   


    // 全体
    panelItem = new ControllerItem(this, new HorizontalAttachments(
      closingItem,
      customerItem,
      // 横にはスペースなし
      null
    ));
  }

  @Override
  protected void initialize() {
    // 顧客データベース
    customerStore = (Customer.CustomerStore) database.getStore(Customer.class);
    // 締日リスト取得
    closingDays = customerStore.listClosingDays();
    // 締日選択リスト
    String[] labels = new ArrayConverter<Integer, String>(String.class) {
      @Override
      public String convert(Integer s) {
        // A day value of 0 is shown as "末日" and any other value as its decimal text, so closing
        // days {0, 20} become the labels {"末日", "20"}.
        if (s == 0) return "末日";
        else return String.valueOf(s);
      }
    }.convertToArray(closingDays);
    // The labels keep the order of closingDays, so closingSelection can map the list index
    // straight back with closingDays[e.index].
    closingList.setItems(labels);
    // 選択
    closingList.addListener(SelectList.SelectionInfo.class, this, "closingSelection");
    // 全チェック
    allCheck.setSelection(true);

    // 顧客グリッド
    customerGrid.setColumns(new Column[] {
      // コード
      new NumberColumn("コード", "123456789") {
        @Override
        protected Number getNumber(int recordIndex) {
          // Cells are filled on demand by row index, and each call looks the customer up in the
          // store again through CustomerRow.getCustomer.
          return customerRows[recordIndex].getCustomer().cst_code;
        }
      },
      // 顧客名
      new Column("顧客", null) {
        @Override
        protected String getCellText(int recordIndex) {
          return customerRows[recordIndex].getCustomer().getName();
        }
      },
    });
    // The dialog output comes from selectedCustomerIds as built by reset, not from which grid rows
    // are highlighted.
    customerGrid.setMultiSelect(true);


    // カウントラベル
    countLabel.setAlignment(SWT.RIGHT);

    // -1 stands for "all customers", and it must be set before reset because reset branches on it.
    selectedClosingDay = -1;
    reset();
  }

  //////////////////////////////////////////////////////////////////////////////////
  // 選択された締日
  //////////////////////////////////////////////////////////////////////////////////

  protected Integer[] closingDays;

  /**
   * -1 for all customers, otherwise one value taken from closingDays, where 0 is a valid day.
   */
  protected int selectedClosingDay;

  /** 選択された顧客idセット */
  protected Set<Long> selectedCustomerIds;

  ////////////////////////////////////////////
  // 締日変更処理

  /** すべてにチェックした場合 */
  public @MethodAnnotation void allChecked(SelectionEvent e) {
    // The button cannot be turned off by clicking it again; the check is put back at once, and
    // only choosing a closing day clears it.
    if (!allCheck.getSelection()) {
      // すべてのチェックが外されないようにする
      allCheck.setSelection(true); 
      return;
    }

    // Switching back to all customers: the day goes back to -1 and the list loses its highlight,
    // so the two controls never both look selected.
    selectedClosingDay = -1;
    // 選択を解除する
    closingList.select(-1);
    reset();
  }


  /** 締日選択イベント */
  @MethodAnnotation protected void closingSelection(SelectList.SelectionInfo e) {
    // すべてのチェックを外す
    allCheck.setSelection(false);
    // 締日を設定する
    selectedClosingDay = closingDays[e.index];
    // The day has changed, so the id set, the rows and the count are rebuilt.
    reset();
  }

  /** コントロールをリセットする */
  protected void reset() {

    // The test is < 0 rather than <= 0 because 0 is itself a closing day.
    if (selectedClosingDay < 0) {
      selectedCustomerIds = customerStore.listAllIdSet();
    } else { 
      selectedCustomerIds = customerStore.findIdsByClosingDay(selectedClosingDay);
    }
    
    // 顧客行を生成し、設定する
    customerRows = new ArrayConverter<Long, CustomerRow>(CustomerRow.class) {
      @Override
      public CustomerRow convert(Long customerId) {
        return new CustomerRow(customerId);
      }
    }.convertCollection(selectedCustomerIds);
    // customerRows has to be replaced before the row count is set, because the column callbacks
    // index into it.
    customerGrid.setRowCount(customerRows.length);

    // カウント
    countLabel.setText(customerRows.length + " 件");
  }


  //////////////////////////////////////////////////////////////////////////////////
  // 顧客グリッド
  //////////////////////////////////////////////////////////////////////////////////

  /** 行 */
  protected CustomerRow[] customerRows;

  /** 顧客行 */
  protected class CustomerRow { 
    
    /** コンストラクタ */
    private CustomerRow(Long cId) { customerId = cId; } Long customerId;
    /* 顧客 */
    Customer getCustomer() { return customerStore.findRecord(customerId); }
  }
  
  //////////////////////////////////////////////////////////////////////////////////
  // ダイアログ
  //////////////////////////////////////////////////////////////////////////////////

  public static class ClosingCustomerChooser extends DialogBase<ClosingCustomerPanel, Set<Long>> {

    /**
     * The panel is created here and handed to DialogBase, which holds it as panel.
     */
    public ClosingCustomerChooser(Control parentControl) {
      super(parentControl, "締日・顧客選択", new ClosingCustomerPanel());
    }
    
    /**
     * The input is ignored; the panel always starts from all customers, because initialize sets
     * that up.
     */
    @Override
    protected void setInput(Set<Long> in) {}

    @Override
    protected Set<Long> getOutput() { 
      // Returns the id set as it stands when the dialog closes, so it reflects the last choice of
      // closing day or "all".
      return panel.getSelectedCustomerIds();
    }
    
  }

  /**
   * 選択された顧客IDセットを取得する。
   */
  public Set<Long> getSelectedCustomerIds() { return selectedCustomerIds; }
}
