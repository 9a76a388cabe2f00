/*
 * Sets the rank of several customers at once. loadCustomers turns the given ids into one RankSlot
 * per returned customer, and grid rows map to slots by index. Clicking a rank cell opens the
 * RankSelector under that cell to change one slot; the 全設定 button changes every slot. saveRanks
 * walks the slots inside a savepoint and writes only customers whose chosen rank id differs from
 * cst_rank_id. RankSetEditor wires these together: setInput calls loadCustomers and getOutput
 * calls saveRanks.
 */
package com.cm55.gs.swt.customer.rank;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.customer.CustomerRank.CustomerRankStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客ランク設定ウィンドウ
 */
public class RankSetWindow extends BasePanel {

  /**
   * 顧客ランク設定ダイアログ
   */
  public static class RankSetEditor extends InputResultDialog<RankSetWindow, Long[], Boolean> {

    /**
     * コンストラクタ
     * @param parent 親コントロール
     */
    public RankSetEditor(Control parent) {
      super(parent, "顧客ランク設定", new RankSetWindow());
    }

    @Override
    protected void setInput(Long[] ids) {
      panel.loadCustomers(ids);
    }

    @Override
    protected Boolean getOutput() {
      return panel.saveRanks();
    }
  }

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/common/CustOperation.html#Rank");
  }

  private static final Logger logger = LogFactory2.getLogger(RankSetWindow.class);

  //////////////////////////////////////////////////////////////////////////////
  /**
   * コンストラクタ
   */
  public RankSetWindow() {
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
        null,
        new Bind("customerGrid", GridControl2.class),
        new HorizontalAttachments(null,null,new UDButton("allButton", "全設定", "setAll"))
      )
    );
  }

  /** 設定されているランクの一覧 */
  private CustomerRank[] ranks;

  /**
   * 顧客一覧のグリッド
   */
  @FieldMarker public GridControl2 customerGrid;

  /** 全て設定ボタン */
  @FieldMarker public Button allButton;

  /** 一人ずつのランクスロット。行番号で対応 */
  private RankSlot[] slots;

  @Override
  protected void createControls() {

    // 顧客グリッド
    customerGrid.setMultiSelect(true);
    customerGrid.setColumns(
      new Column("顧客", null) {
        @Override protected String getCellText(int row) {
          return slots[row].customer.getName();
        }
      },
      new Column("ランク", "ランクランクランクランク") {
        @Override
        protected String getCellText(int row) {
          return slots[row].rank.crn_name;
        }
        @Override
        protected boolean isEditableCell(int row) {
          return true;
        }
        @Override
        protected void onRowClicked(int row) {
          Rectangle rect = getCellRect(row);
          // The popup opens just below the clicked cell, at the cell's left x and at y plus
          // height, which is its bottom edge.
          rankSelector.openAt(getGrid(), new Point(rect.x, rect.y + rect.height), new IndexCallback<CustomerRank>() {
            @Override
            public void onSelect(CustomerRank index) {
              // The callback captures the clicked row, so the chosen rank is stored in that row's
              // slot and only that row is redrawn.
              slots[row].rank = index;
              redrawRow(row);
            }
          });
        }
      }
    );

    // 設定されている顧客ランクを取得する。
    CustomerRankStore rankStore = session.getStore(CustomerRank.class);
    ranks = rankStore.findAll(null);

    // 顧客ランク選択ウィンドウを生成する
    rankSelector = new RankSelector(getShell(), session);
  }
  private RankSelector rankSelector;

  private final void doNothing() {}

  /////////////////////////////////////////////////////////////////////////////
  // 顧客たちのロード

  /**
   * 顧客リストと名称を読み込む
   * @param customerIdArray 顧客ID配列
   */
  public void loadCustomers(Long[] customerIdArray) {

    // 顧客を取得する
    CustomerStore customerStore = session.getStore(Customer.class);
    Customer[] customers = customerStore.getRecordsById(null, customerIdArray);

    // Builds one slot per customer returned by getRecordsById, in the order the store returns
    // them; the grid rows follow this order.
    this.slots = new ArrayConverter<Customer, RankSlot>(RankSlot.class) {
      @Override
      public RankSlot convert(Customer element) {
        return new RankSlot(element);
      }
    }.convertToArray(customers);

    // Rows are counted from the slots rather than from the incoming ids, so the row count always
    // matches the slots array.
    customerGrid.setRowCount(slots.length);
  }

  /** 全て設定ボタン */
  @MethodAnnotation public void setAll(SelectionEvent selectionEvent) {
    rankSelector.openAligned(allButton, 1024, new IndexCallback<CustomerRank>() {
      @Override
      public void onSelect(CustomerRank index) {
        // 各顧客スロットに新しいランクを設定する
        for (RankSlot slot: slots) slot.rank = index;
        // Choosing a rank here overwrites every slot, including slots changed one by one, and then
        // redraws the whole grid.
        customerGrid.redraw();
      }
    });
  }

  /**
   * ランクスロット
   */
  private class RankSlot {
    final Customer customer;
    CustomerRank rank;

    /**
     * コンストラクタ
     * @param customer 顧客
     */
    private RankSlot(Customer customer) {
      this.customer = customer;
      // Each slot starts with the customer's current rank, so rows the user never touches match
      // cst_rank_id and are skipped when saving.
      this.rank = customer.getRank();
    }
  }


  /** 各顧客のランクを保存する */
  public Boolean saveRanks() {

    // トランザクション開始
    Transaction savePt = session.beginSavePoint();
    // Inside the savepoint, each slot's rank f_id is compared with the customer's cst_rank_id.
    // Only customers whose ids differ get the new cst_rank_id and a write(null).
    try {

      // 全ランクスロットを処理する
      for (RankSlot slot: slots) {
        // 元のランクと同じ場合は何もしない
        if (slot.rank.f_id.equals(slot.customer.cst_rank_id)) continue;

        // 新しいランクIDを設定する
        slot.customer.cst_rank_id = slot.rank.f_id;

        // DB確定
        try {
          slot.customer.write(null);
        } catch (DbException dbe) {
        }
      }

      savePt.commit();
    } finally {
      savePt.rollback();
    }
    // Boolean.TRUE is returned on every normal exit from the method; this becomes the dialog
    // output through getOutput.
    return Boolean.TRUE;
  }

}
