/*
 * A register collection panel. It loads the current terminal's cash balance for each payment
 * method, makes one unsaved collection item per balance with the collected amount equal to the
 * calculated one, and shows them in a four-column grid where only the collected amount can be
 * edited. balances and slots run in parallel, and grid row i reads slots[i]. OK asks for
 * confirmation; saveCollection then inserts a header record tied to a trace, inserts each item
 * under it and clears the terminal's balances, all under one save point, and the panel then calls
 * close(true). close is empty here; RegisterCollectDialog overrides it to record the result and
 * close the dialog, and showModal returns that result.
 */
package com.cm55.gs.swt.register.payment;

import com.cm55.ui.GridControl.CustomTextEditor;

import com.cm55.ui.GridControl.CellEditor;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.cash.CashRecalcItem;
import com.cm55.gs.db.cash.CashBalance;
import com.cm55.gs.db.cash.CashRecalc;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * レジ回収画面です。
 */
public class RegisterCollect extends BasePanel {

  private static final Log log = LogFactory.getLog(RegisterCollect.class);

  /**
   * Bound through the collectGrid key in the constructor; setupBalances gives it its columns and
   * row count.
   */
  @FieldMarker
  public GridEvents collectGrid;

  /**
   * 端末の金種別残高の配列
   */
  protected CashBalance[] balances;

  /**
   * 回収データの配列
   */
  protected CashRecalcItem[] slots;

  public RegisterCollect() {

    // レジ回収です。
    Item2 collectItem = new TextItem(null, "\u56de\u53ce\u64cd\u4f5c", new Bind("collectGrid", GridEvents.class));
    
    // The last argument of each button matches a handler method of this class, ok or cancel.
    Item2 buttonsItem = new RightAligned(new ItemGroup(new Item2[] {
        new UDButton(null, "\uff2f\uff2b", "ok"),
        new UDButton(null, "\u30ad\u30e3\u30f3\u30bb\u30eb", "cancel"),
    }));

    panelItem = new ControllerItem(this, new VerticalAttachments(
        null,
        collectItem,
        buttonsItem));
  }

  @Override
  protected void initialize() {
    setupBalances();
  }

  // 端末の金種別の過不足のバランス配列を取得します
  private final void setupBalances() {
    // Balances are always read for the terminal that is running, not for a chosen one.
    Terminal terminal = Terminal.getCurrent();
    CashBalance.Store balStore = session.getStore(CashBalance.class);
    // 端末の金種別過不足のレコードを取得します
    balances = balStore.getBalances(terminal.f_id);

    CashRecalcItem.Store slotStore = session.getStore(CashRecalcItem.class);
    // One item per balance, so both arrays have the same length and the same row order.
    slots = new CashRecalcItem[balances.length];
    for (int i = 0; i < balances.length; i++) {
      CashBalance balance = balances[i];
      // 回収レコード(複数)の一つが作られる。
      CashRecalcItem slot = slotStore.create();

      // 値をセットする。
      slot.rcs_method_id = balance.rgb_pay_method_id; // 支払方法ID
      // The calculated amount is copied from the balance and is never edited afterwards.
      slot.rcs_calculated = balance.rgb_balance; // 集計値
      // Starting the collected amount at the calculated one makes the difference column read zero
      // until it is edited; a balance of 12000 shows 12000, 12000 and 0.
      slot.rcs_collected = balance.rgb_balance; // 回収値、デフォルトは集計値と同じ

      // 配列にセットする。
      slots[i] = slot;
    }
    // 表示の準備動作

    // カラムの準備。
    collectGrid.setColumns(new Column[] {
        nameColumn, // 金種名称
        valueColumn, // 集計値
        collectedColumn, // 回収値
        differenceColumn, // 不足値
    });
    // Each column reads slots[row], so the row count must equal the length of slots.
    collectGrid.setRowCount(slots.length);
  }

  // OK
  @MethodAnnotation
  public void ok(SelectionEvent e) {
    // If the user declines, nothing is saved and the panel stays open.
    boolean yes = SwtUtils.askRetry(collectGrid.getShell(),
        "\u56de\u53ce\u3092\u8a18\u9332\u3057\u3001\u30ec\u30b8\u306e\u4fdd\u6301\u3059\u308b\u91d1\u984d\u3092\u3059\u3079\u3066\u30af\u30ea\u30a2\u3057\u307e\u3059\n\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f");
    if (!yes)
      return;

    // Commit runs only when saveCollection returns normally. On an exception commit is skipped,
    // rollback runs in the finally block, the exception propagates, and close(true) is not
    // reached.
    Transaction savePt = session.savePoint();
    try {
      saveCollection();
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    // Reached only after the save and commit have completed.
    close(true);
  }

  /**
   * 回収に関するデータを保存します。
   * <ul>
   * <li>回収レコードを作成、保存する</li>
   * <li>回収値レコードを保存する</li>
   * <li>端末の金種別残高をクリアする</li>
   * </ul>
   */
  protected void saveCollection() {

    // The trace is created for the grid's control, and its id is stored on the header record.
    Trace trace = TerminalTraceFactory.getTerminalTrace(collectGrid.getControl(), session);

    // 回収レコードを作成
    CashRecalc.Store collStore = session.getStore(CashRecalc.class);
    CashRecalc coll = collStore.create();
    coll.rcl_trace_id = trace.f_id;
    // The header must be inserted first, because its new f_id is copied into every item below.
    coll.insert(null); // 挿入しIDを割り付ける

    // 回収値のインサート
    for (CashRecalcItem slot : slots) {
      // Each item is linked to the header before it is inserted.
      slot.rcs_collection_id = coll.f_id;
      slot.insert(null);
    }

    // 集計レコードを「ゼロクリアする」
    CashBalance.Store balStore = session.getStore(CashBalance.class);
    Terminal terminal = Terminal.getCurrent();
    // The balances are cleared only after every item has been inserted, inside the same save
    // point.
    balStore.clearBalances(terminal.f_id);
  }

  @MethodAnnotation
  public void cancel(SelectionEvent e) {
    // Closes without saving; the items built in setupBalances are never inserted.
    close(false);
  }
  
  /**
   * A hook that does nothing here; the dialog's anonymous subclass replaces it.
   */
  protected void close(boolean value) {};

  // =============================

  /** 金種の名称列 */
  protected Column nameColumn = new Column("\u91d1\u7a2e", "\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a") {
    @Override
    public String getCellText(int row) {
      // The name comes from the item's payment method.
      CashRecalcItem slot = slots[row];
      return slot.getPayMethod().cpm_name;
    }

    @Override
    public boolean isEditable() {
      return false;
    }
  };

  /** 集計値を表示するカラム */
  protected Column valueColumn = new Column("\u96c6\u8a08\u5024", "0123456789012") {
    @Override
    public String getCellText(int row) {
      CashRecalcItem slot = slots[row];
      return slot.rcs_calculated.toString();
    };

    @Override
    public int getAlignment(int row) {
      // Code 2 is the same alignment code used for the value columns of the string tables.
      return 2;
    };

    @Override
    public boolean isEditable() {
      return false;
    }
  };

  /** 回収値を編集するカラム */
  protected Column collectedColumn = new Column("\u56de\u53ce\u5024", "0123456789012") {
    @Override
    public String getCellText(int row) {
      CashRecalcItem slot = slots[row];
      return slot.rcs_collected.toString();
    }

    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public CellEditor createEditor(int row) {
      // The editor reads and writes slots[row].rcs_collected through the two hooks, so edits
      // change only the in-memory items until OK.
      return new CollectCellEditor() {
        @Override
        protected int getPrice(int row) {
          return slots[row].rcs_collected.intValue();
        }

        @Override
        protected void setPrice(int row, int price) {
          // A new GsMoney replaces the old value each time an edit is accepted.
          slots[row].rcs_collected = new GsMoney(price);
        };
      };
    }

    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }
  };

  /** 回収値を編集できるようにするためのエディタ */
  public abstract class CollectCellEditor extends CustomTextEditor {

    /**
     * Passing EditBase makes customText an EditBase, which the casts in beginEdit and validate
     * rely on.
     */
    protected CollectCellEditor() {
      super(EditBase.class, null);
    }

    @Override
    public void beginEdit(int row, int col) {
      // The current amount is loaded into the box before the base class starts the edit.
      EditBase textEdit = (EditBase) customText;

      // ゲッターからセルの回収値を得て編集ボックスにセットする
      textEdit.setInt(getPrice(row));
      super.beginEdit(row, col);
    }

    /**
     * 値を検証します。
     * 
     * @return 値が正しいかどうか
     */
    @Override
    public boolean validate() {
      // If the text is unchanged the slot is left as it is and the edit is accepted.
      if (!isModified())
        return true;

      EditBase textEdit = (EditBase) customText;
      // セッターでセルに回収値をセットする
      setPrice(editingRow, textEdit.getInt());
      // The row is redrawn so that the difference column is computed again from the new collected
      // amount.
      grid.redrawRow(editingRow);
      // Any integer is accepted; zero or a negative amount is not rejected here.
      return true;
    }

    protected abstract int getPrice(int row);

    protected abstract void setPrice(int row, int price);
  }

  /** 不足額を表示するグリッドカラム */
  protected Column differenceColumn = new Column("\u5dee\u7570", "0123456789012") {
    @Override
    public String getCellText(int row) {
      CashRecalcItem slot = slots[row];
      // Collected minus calculated: a calculated 10000 and a collected 9500 give -500, so a
      // shortfall shows as a negative number.
      return slot.rcs_collected.subtract(slot.rcs_calculated).toString();
    }

    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public boolean isEditable() {
      return false;
    }
  };
  
  /**
   * Puts the panel in a modal dialog and reports whether a collection was saved.
   */
  public static class RegisterCollectDialog extends SizedDialog {
    
    /**
     * レジ回収画面
     */
    protected RegisterCollect collectPanel = new RegisterCollect() {
      @Override
      protected void close(boolean value) {
        // The flag is set before the dialog closes, so showModal can read it.
        collected = value;
        RegisterCollectDialog.this.close();
      }
    };
    
    /**
     * 回収が記録されてクローズされたときにtrueとなります
     */
    protected boolean collected;
    
    
    public RegisterCollectDialog(Control parent) {
      super(parent, "\u30ec\u30b8\u56de\u53ce", ModalType.PRIMARY_MODAL, true);
      Binder binder = new Binder();
      // The panel's layout item is wrapped in a margin and bound into the dialog content.
      binder.bind(content, this, new MarginItem(new VerticalAttachments(null, collectPanel.getItem(), null)));
   
    }
    
    public boolean showModal(Session session) {
      // The panel gets its session and shell before the dialog is shown; the returned flag is true
      // only if close(true) ran before applyValue returned.
      collectPanel.setup(session, getShell());
      applyValue(session);
      return collected;
    }
    
    public void close(SelectionEvent e) {
      close();
    }
  }
}
