/*
 * Lists repair-trust records from a RepairTrustModel, filtered by an unreturned-only checkbox and
 * a selected customer. Each grid column reads its row through getRepair, so after any model change
 * the grid's row count is set again. The buttons act on the selected row, and updateButtons
 * enables them from that selection and the record's return state. Returning a record stores a
 * terminal trace id in rpt_return_id inside a savepoint. Handlers are bound by method-name strings
 * in the UI items, the subscribe call and addListener, so renaming a handler means changing its
 * string too.
 */
package com.cm55.gs.swt.customer.repairtrust;

import com.cm55.ui.ItemGroup;
import com.cm55.ui.CommandButton;
import com.cm55.gs.bl.billing.RepairTrustModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.customer.CustomerSelectPanel2;
import com.cm55.gs.swt.customer.CustomerSelectPanel2.CustomerChange;
import com.cm55.gs.swt.customer.repairtrust.RepairTrustEditPanel.RepairTrustEditDialog;
import com.cm55.gs.swt.customer.slip.RepairTrustReport;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class RepairTrustListPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(RepairTrustListPanel.class);


  /**
   * 未返却のみチェック
   */
  @FieldMarker
  public Button unreturnedCheck;

  /**
   * 顧客選択パネル
   */
  private CustomerSelectPanel2 customerPanel;

  /**
   * 下側：預かり品修理履歴一覧
   */
  @FieldMarker
  public GridControl2 listGrid;

  /**
   * [編集]ボタン
   */
  @FieldMarker
  public Button editButton;

  /**
   * [プレビュー]ボタン
   */
  @FieldMarker
  public Button previewButton;

  /**
   * [印刷]ボタン
   */
  @FieldMarker
  public Button printButton;

  /**
   * [削除]ボタン
   */
  @FieldMarker
  public Button deleteButton;

  /**
   * [返却]ボタン
   */
  @FieldMarker
  public Button returnButton;


  /**
   * 預かり履歴モデル
   */
  private RepairTrustModel repairTrusts;

  @Override
  protected HelpPage getHelp() { return new HelpPage("window/sales/RepairTrustList.html"); }


  /**
   * ウィンドウを構築する。
   */
  public RepairTrustListPanel() {

    /*
     * 顧客選択パネル作成
     */
    addSubPanel(customerPanel = new CustomerSelectPanel2());

    // The checkbox's third argument names the handler unreturnedChecked, which is called when it
    // is toggled.
    Item2 optionItem = new HorizontalAttachments(
      new TextItem(null, "オプション", new CommandButton("unreturnedCheck", "未返却のみ", "unreturnedChecked")),
      new TextItem(null, "顧客", customerPanel.getItem()),
      null);

    /*
     * 全体を作成
     */
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
        optionItem,
        new Bind("listGrid", GridControl2.class),
        new TextItem(null, "", new RightAligned(new ItemGroup(new Item2[] {
          new UDButton(null, "新規", "newRecord"),
          new UDButton("editButton", "編集", "editRecord"),
          new UDButton("previewButton", "ﾌﾟﾚﾋﾞｭｰ", "previewRecord"),
          new UDButton("printButton", "印刷", "printRecord"),
          new UDButton("deleteButton", "削除", "deleteRecord"),
          new LabelItem(null, ""),
          new UDButton("returnButton", "返却", "returnRecord")
          })))
      ));
  }

  /**
   * 初期化する。
   */
  @Override
  protected void initialize() {

    // 履歴モデルを作成
    this.repairTrusts = new RepairTrustModel(session);
    // The model exists only from here on, so the checkbox state is copied from it rather than set
    // in the constructor.
    this.unreturnedCheck.setSelection(repairTrusts.isOpenOnly());

    // Customer changes from the sub-panel reach customerSelection by its method name.
    customerPanel.subscribe(CustomerChange.class, this, "customerSelection");

    listGrid.setMultiSelect(true);
    listGrid.setColumns(new Column[] {
      new Column("預かり日時", "1111/11/11 11:11:11 ") {
        @Override
        protected String getCellText(int row) {
          // Every column looks up its record by row index on each call, so indices must match the
          // model's current count.
          return repairTrusts.getRepair(row).getTrace().formatDateTime();
        }
      },
      new NumberColumn("番号", "12345678") {
        @Override
        protected Number getNumber(int row) {
          return repairTrusts.getRepair(row).rpt_number;
        }
      },
      new Column("担当者", "＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return repairTrusts.getRepair(row).getTrace().getStaff().getName();
        }
      },
      new Column("顧客", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          Customer customer = repairTrusts.getRepair(row).getCustomer();
          // Shown as code, a full-width colon, then the name.
          return customer.cst_code + "：" + customer.getName();
        }
      },
      new Column("商品", "＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          Goods goods = repairTrusts.getRepair(row).getGoods();
          // Records without goods show dashes instead of a code and name.
          if (goods == null) return "--------";
          return goods.gds_code + "：" + goods.getFullName();
        }
      },
      new Column("備考", null) {
        @Override
        protected String getCellText(int row) {
          return repairTrusts.getRepair(row).rpt_remarks;
        }
      },
      new Column("返却日時", "1111/11/11 11:11:11 ") {
        @Override
        protected String getCellText(int row) {
          com.cm55.gs.db.Trace trace = repairTrusts.getRepair(row).getReturnTrace();
          // An empty cell marks a record that has not been returned yet.
          if (trace == null) return "";
          return trace.formatDateTime();
        }
      }
    });
    listGrid.addListener(GridSelectionEvent.class, this, "recordSelection");

    // 表示
    listGrid.setRowCount(repairTrusts.count());
    // 一番下にカーソルを持って行く
    if(repairTrusts.count() > 0) {
      // The cursor move is deferred until after the current UI work, then goes to the last row
      // (count minus one).
      SwtUtils.invokeLater(new Runnable() {@Override public void run() {
        listGrid.moveCursor(repairTrusts.count()-1);
      }});
    }

    updateButtons();
  }

  @Override protected void updateButtons() {
    // A negative row means nothing is selected, which disables every row action.
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    previewButton.setEnabled(row >= 0);
    printButton.setEnabled(row >=0);
    deleteButton.setEnabled(row >=0);

    RepairTrust rec = row >= 0 ? repairTrusts.getRepair(row) : null;
    // Return is only offered while rpt_return_id is null; returnRecord checks this again.
    returnButton.setEnabled(rec != null && rec.rpt_return_id == null);
  }

  @MethodAnnotation
  public void unreturnedChecked(SelectionEvent e) {
    // Changing the filter changes the row set, so the count is refreshed before the buttons.
    this.repairTrusts.setOpenOnly(unreturnedCheck.getSelection());
    listGrid.setRowCount(repairTrusts.count());
    updateButtons();
  }

  @MethodAnnotation
  public void customerSelection(CustomerChange e) {
    this.repairTrusts.setCustomer(e.customer);
    listGrid.setRowCount(repairTrusts.count());
    updateButtons();
  }

  @MethodAnnotation
  public void recordSelection(GridSelectionEvent e) {
    updateButtons();
  }

  /**
   * 新規．
   */
  @MethodAnnotation
  public void newRecord(SelectionEvent e) {
    // Passing null opens the dialog for a new record; the dialog's save assigns the number and the
    // creation trace.
    RepairTrust rec = new RepairTrustEditDialog(getShell()).showDialog(session, null);
    if (rec == null) return;
    // addRepair returns the row where the model placed the record, and that row is then selected.
    int row = repairTrusts.addRepair(rec);
    listGrid.setRowCount(repairTrusts.count());
    listGrid.setSelection(row, 0);
    updateButtons();
  }

  /**
   * 編集．
   */
  @MethodAnnotation
  public void editRecord(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    RepairTrust rec = repairTrusts.getRepair(row);
    // 編集
    rec = new RepairTrustEditDialog(getShell()).showDialog(session, rec);
    if (rec == null) return;
    // 書き込み
    rec.write(null);

    updateButtons();
  }

  /**
   * プレビュー
   */
  @MethodAnnotation
  public void previewRecord(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    RepairTrust rec = repairTrusts.getRepair(row);

    RepairTrustReport.printRepairTrust(getShell(), session, rec);

    updateButtons();
  }

  /**
   * 印刷
   */
  @MethodAnnotation
  public void printRecord(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    RepairTrust rec = repairTrusts.getRepair(row);

    RepairTrustReport.printRepairTrustWithDialog(getShell(), session, rec, true);

    updateButtons();
  }

  /**
   * 削除
   */
  @MethodAnnotation
  public void deleteRecord(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    // Only an affirmative answer continues; anything else leaves the record.
    boolean yes = SwtUtils.askRetry(getShell(), "この記録を削除しますか？");
    if (!yes) return;

    // removeRepair returns the row to select next, which replaces the index of the removed row.
    row = repairTrusts.removeRepair(row);
    listGrid.setRowCount(repairTrusts.count());
    listGrid.setSelection(row, 0);

    updateButtons();
  }

  /**
   * 返却
   */
  @MethodAnnotation
  public void returnRecord(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    RepairTrust rec = repairTrusts.getRepair(row);
    // An already returned record is left as it is, even if the button state is stale.
    if (rec.rpt_return_id != null) return;

    boolean yes = SwtUtils.askRetry(getShell(), "返却処理しますか？");
    if (!yes) return;

    // The trace and the write go through a savepoint, and commit runs only when both succeed.
    Transaction savept = session.createSavepoint();
    try {
      Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), session);
      // The return is recorded as the id of a new terminal trace, which the return date/time
      // column later formats.
      rec.rpt_return_id = trace.f_id;
      rec.write(null);
      savept.commit();
    }
    finally {
      savept.rollback();
    }
    // The model is reset before recounting, since the returned record may no longer pass the
    // unreturned-only filter.
    repairTrusts.reset();

    listGrid.setRowCount(repairTrusts.count());
    // 何の選択もなし
    listGrid.setSelection(-1, -1);

    updateButtons();
  }

  ////////////////////////////////////////////////////////////////////////////

  public static class RepairTrustListTab extends PanelFactory<RepairTrustListPanel> {
    public RepairTrustListTab(Control control) {
      super(control, "修理品預かり履歴", new RepairTrustListPanel());
    }
  }

}
