/*
 * Lists customer debit-note binders in a grid, with the notes of the selected binder in a
 * NoteListPage below it, and lets the user create, print or delete binders. The schema's SQL, set
 * in reset, loads the rows. Grid row indexes are used directly as indexes into schema.records, so
 * the grid order is the query order, with the newest binder in the last row. Create chooses
 * customers and a closing date, runs AccountSheetGenerator under progress dialogs and commits.
 * Delete undoes only the latest closing. initialize must run before reset or any handler, because
 * schema and the grid data are set up there.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.ui.Item2;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.Task;
import com.cm55.gs.bl.billing.AccountSheetGenerator;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerDnBinder;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.DebitNote;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.access.Accessor;
import com.cm55.gs.orm.access.Accessor.DAccessor;
import com.cm55.gs.orm.access.Accessor.DAccessorS;
import com.cm55.gs.orm.access.Accessor.HAccessor;
import com.cm55.gs.orm.access.Accessor.IAccessor;
import com.cm55.gs.orm.access.Accessor.JDAccessor;
import com.cm55.gs.orm.access.RecordSet;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.dialog.RandomCodeDialog;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.util.EDate;
import com.cm55.util.ExceptionHelper;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 請求書一覧
 */
public class BinderListPanel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(BinderListPanel.class);
  
  @FieldMarker
  public TableDataGrid binderGrid;

  /**
   * Created in initialize from the session; its records back every grid row, and reset replaces
   * its SQL.
   */
  private CustomerDnBinder.Schema schema;

  /**
   * Receives the selected binder, or null when no row is selected.
   */
  private NoteListPage detailPanel;

  @FieldMarker
  public Button createButton;

  @FieldMarker
  public Button printButton;

  @FieldMarker
  public Button deleteButton;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/sales/DNBinderList.html");
  }

  public BinderListPanel() {

    // Registered as a child panel before the layout is built, so its panel item can be embedded in
    // the lower half.
    addChildPanel(detailPanel = new NoteListPage());

    Item2 buttonsItem = new AlignedItem.RightAligned(new ItemGroup(
        new UDButton("createButton", "新規請求書作成", "create"),
        new UDButton("printButton", "請求書印刷", "print"),
        new UDButton("deleteButton", "請求書削除", "delete")));

    Item2 binderListItem = new TextItem(null, "請求書リスト",
        new BorderAttachments.VerticalAttachments(
            null,
            new Bind("binderGrid", TableDataGrid.class),
            buttonsItem));

    Item2 customerBindersItem = new TextItem(null, "顧客別請求書一覧",
        detailPanel.getPanelItem());

    // The binder list and the per-customer detail sit in one weighted row group, with no top or
    // bottom attachment.
    panelItem = new ControllerItem(this,
        new BorderAttachments.VerticalAttachments(null, new WeightedRowGroup(null,      
        binderListItem, customerBindersItem), null));
  }

  @Override
  protected void initialize() {

    // Built here rather than in the constructor because it needs the session.
    schema = new CustomerDnBinder.Schema(session);

    buildBinderGrid();

    reset();

  }

  /**
   * 請求書グリッドを構築する。 
   */
  private final void buildBinderGrid() {
    // グリッドにバインドする請求書レコード・セット
    RecordSet binderRecordSet =
      new RecordSet(schema, new Accessor[] {
          new JDAccessor("日付", schema.tradeBinding, "trc_date"),
          new DAccessor("時刻", schema.tradeBinding, "trc_time"),
          new DAccessorS("端末", schema.serverBinding, "trm_name"),
          new DAccessorS("スタッフ", schema.paymentBinding, "psn_name"),
          new JDAccessor("表示締日", schema, "cdb_closed_date"),
          new IAccessor("対象顧客数", schema) {            
            // Target customer count is the sum of the two stored counts, e.g. 3 chargeable plus 5
            // non-chargeable gives 8.
            @Override protected Integer getValue(int row) {
              CustomerDnBinder binder = getRowRecord(row);
              return binder.cdb_chargeables+binder.cdb_non_chargeables;
            }
          },
          new IAccessor("売掛有り", schema, "cdb_chargeables"),
          new IAccessor("売掛無し", schema, "cdb_non_chargeables"),
          new HAccessor("売掛額", schema, "cdb_charged_total")
          });
    
    // The second array has one string per accessor, nine in all, in the same order as the columns
    // above.
    binderGrid.setData(binderRecordSet, new String[] {
      "1111/11/11*", "11:11:11*", "＊＊＊＊＊＊＊", "＊＊＊＊＊＊＊", "1111/11/11*", "対象顧客数*", "売掛有り*", "売掛無し*", "0123456789012"
    });
    // The handler is named by string, so renaming binderSelection would silently detach it from
    // grid selection.
    binderGrid.addListener(GridEvents.GridSelectionEvent.class, this, "binderSelection");

  }

  /**
   * リセットする
   */
  protected void reset() {
    // Ordering by trace date then time puts the newest binder last; the left outer join keeps
    // binders that have no matching trace row, and the row count is read right after setting the
    // SQL.
    schema.setSql("select CDB.f_id from gs_cust_dn_binder CDB left outer join gs_trace TRC on TRC.f_id=cdb_trace_id order by trc_date, trc_time");
    int rows = binderGrid.getRowCount();
    if (rows > 0) {
      // Selects the newest binder, the only one that print accepts without a question and the only
      // one delete accepts.
      binderGrid.setSelection(rows - 1, 0);
      printButton.setEnabled(true);
      deleteButton.setEnabled(true);
      // Scrolling to the last row is deferred to a later UI turn; rows is captured by the
      // anonymous Runnable.
      SwtUtils.invokeLater(new Runnable() {
        @Override
        public void run() {
          binderGrid.showRow(rows - 1);
        }
      });
    } else {
      printButton.setEnabled(false);
      deleteButton.setEnabled(false);
      // With an empty grid the detail panel is refreshed directly, so it does not keep showing an
      // old binder.
      binderSelection();
    }
  }

  /**
   * 請求書を選択した
   */
  @MethodAnnotation
  protected void binderSelection() {
    // A negative row means nothing is selected, and the detail panel is cleared.
    int row = binderGrid.getSelectedRow();
    if (row < 0) {
      detailPanel.setRecord(null);
      return;
    }
    CustomerDnBinder binder = schema.records.getRecordAt(row);
    detailPanel.setRecord(binder);
  }

  /**
   * 新規請求書作成ボタン押下を処理する。
   */
  @MethodAnnotation
  public void create(SelectionEvent e) {
    
    // 顧客を選択させる
    Set<Long> customers = new ClosingCustomerPanel.ClosingCustomerChooser(getShell()).choose(session, null);
    // Each dialog below returns null or false on cancel and ends the method before any data is
    // touched.
    if (customers == null) return;

    // 締日を選択させる
    EDate closingDate = DatePicker.pick(
        getShell(), DatePicker.DatePickerMode.DONTCARE, new EDate(), "売掛締日の指定");
    if (closingDate == null) return;
    
    // 選択した締日でよいか、最終確認する
    boolean yes = SwtUtils.askRetry(getShell(), 
        customers.size()+" 件の顧客について、"+closingDate+" を締日として売掛及び入金の調査を行います");
    if (!yes) return;
    
    // 請求書作成対象の顧客を調査する。
    AccountSheetGenerator gen = new ProgressDialog(getShell(), "請求書調査中").run2(new Task<AccountSheetGenerator>() {
      @Override
      public AccountSheetGenerator execute(ProgressTracker info) {
        return new AccountSheetGenerator(info, session, customers, closingDate);
      }
    });
    // Zero is possible when there were no sales or payments since the last closing and no balance
    // remains.
    if (gen.allCustomers.size() == 0) { // 0の場合もありえる
      SwtUtils.showNotice(binderGrid.getShell(), "前回以降の売掛入金も、現在の売掛残高もありません");
      return;
    }
    
    // 確認質問をする
    StringBuilder buf = new StringBuilder();
    buf.append("売掛締日指定："+closingDate+"\n");
    buf.append("請求書作成対象顧客数："+gen.allCustomers.size()+"\n");
    buf.append("\n");
    buf.append("販売関連帳簿の締め操作を行い、請求書データを作成します。\n");
    buf.append("\n");
    buf.append("※締め操作を行い請求書データを作成した後では、\n");
    buf.append("　関連する過去の販売関連帳簿データは修正できなくなりますが、\n");
    buf.append("　請求書データを削除すれば、締め操作もなかったものとなります。\n");
    buf.append("　ただし、顧客に請求書を発送した後で請求書データを削除しないでください。\n");
    buf.append("\n");
    buf.append("締め操作を行い、請求書データを作成しますか？");
    
    boolean createConfirmed = SwtUtils.askRetry(binderGrid.getShell(), buf.toString());
    if (!createConfirmed) return;
    
    // 消込保留の入金があるなら確認質問する。
    CustomerReceiving.Store recStore = session.getStore(CustomerReceiving.class);
    // Suspended receivings do not block closing; the user only confirms that they will be
    // allocated after the closing.
    if (recStore.countByState(CustomerReceiving.ReceivingState.SUSPENDED) > 0) {
      StringBuilder suspendedMessage = new StringBuilder();
      suspendedMessage.append("現在消込保留中の入金があります。\n");
      suspendedMessage.append("入金消込を完了しないと、これらの入金は締めの後に消込されることになります。\n");
      suspendedMessage.append("完了せずに、このまま締め操作を行いますか？");
      boolean closeWithSuspended = SwtUtils.askRetry(binderGrid.getShell(), suspendedMessage.toString());
      if (!closeWithSuspended) return;
    }
    
    // トランザクション開始
    Transaction savePt = session.beginTransaction();
    try {

      // 端末トレースの取得
      Trace trace = TerminalTraceFactory.getTerminalTrace(binderGrid.getControl(), session);
     
      // 進捗表示付きの作業開始
      new ProgressDialog(getShell(), "請求書作成中").run2(new Task<Object>() {  
        @Override
        public Object execute(ProgressTracker info) {
          gen.createBinder(info, trace);
          return null;
        }
      });
    
      savePt.commit();
            
    } catch (DbException ex) {
      
      ex.printStackTrace();
      
      // The wrapped root cause decides the message: running out of memory gets its own notice,
      // anything else is reported as a probable conflict with another terminal.
      Throwable origin = ExceptionHelper.unwrap(ex);
      if (origin instanceof OutOfMemoryError) {
        SwtUtils.showNotice(binderGrid.getControl(), "作業用メモリ不足により処理が中断されました。\nerror:"+origin.getMessage());
        return;
      }
      SwtUtils.showNotice(binderGrid.getControl(), 
          "販売帳簿の締め作業中にエラーが発生しました。\n原因はおそらく対象データを他端末にて操作しているためです。\n他端末でのデータ操作をすべて終了した後でもう一度操作してください。\nerror:"+origin.getMessage());
      return;
    } finally {
      savePt.rollback();
    }

    // Reloading afterwards makes the new binder the last row and selects it.
    session.commit();
    reset();
  }

  /**
   * 印刷する。
   */
  @MethodAnnotation
  public void print(SelectionEvent e1) {

    if (LOG.isTraceEnabled()) {
      LOG.trace("print");
    }

    int row = binderGrid.getSelectedRow();
    if (row < 0) return;

    // Looked up before the last-row check because printing an older binder is allowed after
    // confirmation.
    CustomerDnBinder binder = schema.records.getRecordAt(row);

    // 最終行ではない。
    if (row != binderGrid.getRowCount() - 1) {
      boolean yes = SwtUtils.askRetry(getShell(), "直近の請求書ではありませんが、印刷しますか？");
      if (!yes) return;
    }

    // 印刷対象選択オプション
    NotePrinter.PrintKind kind = PrintSelectionPage.selectPrintKind(printButton);
    // NONE is what the selection page returns on cancel.
    if (kind == NotePrinter.PrintKind.NONE) { // キャンセルには何もしない
      return;
    }

    try {
      NotePrinter.printNotes(binderGrid.getShell(), binder, kind);
    } catch (Exception ex) {
      LOG.error("Could not print", ex);
      SwtUtils.showNotice(getShell(), "エラーのため印刷できません："+ex.getMessage());
    } catch (OutOfMemoryError ex) {
      LOG.error("Could not print for out of memory", ex);
      SwtUtils.showNotice(getShell(), "メモリ不足のため印刷できません："+ex.getMessage());
    }
  }

  @MethodAnnotation
  public void delete(SelectionEvent e) {

    // 削除可能請求書をバインダーを取得する。
    CustomerDnBinder binder = getDeletableBinder();
    if (binder == null) return;

    // 警告と確認
    boolean yes = SwtUtils.askRetry(binderGrid.getShell(),
        "請求書データの削除を行います。\n"+
            "\n"+        
            "顧客に送付済みの請求書データの削除は絶対に行わないでください。\n"+
            "この機能は顧客に送付する以前、あるいは開発テストのためのものです。\n"+
            "\n"+        
            "最後に行った締め操作を元に戻し、この請求書データを削除しますか？");
    if (!yes) return;
    
    // 確認用ランダムコード入力は、トレースをとらない場合のみ
    if (!AppConfig.traceEnabled) {      
      if (!RandomCodeDialog.confirmCriticalOperation(getShell())) return;
    }
    
    yes = SwtUtils.askRetry(getShell(), "請求書削除を本当に実行しますか？");
    if (!yes) return;

    // トランザクションを開始
    Transaction savePt = session.beginTransaction();
    try {
      // Passing null makes deleteBinder create its own progress tracker, so no progress dialog is
      // shown.
      deleteBinder(null, binder);
      savePt.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
      SwtUtils.showNotice(binderGrid.getControl(), "請求書の削除と締め操作のキャンセルの作業中にエラーが発生しました。\n原因はおそらく対象データを他端末にて操作しているためです。\n他端末でのデータ操作をすべて終了した後でもう一度操作してください。\nerror:"+ex.getMessage());
      return;
    } finally {
      savePt.rollback();
    }
    session.commit();
    reset();
  }

  /**
   * A binder is deletable only if it is selected, in the last row, and its close number equals the
   * highest close number in the store. For example, with rows 0 to 4 the selection must be row 4,
   * and a close number of 12 needs a maximum of 12. This keeps undo limited to the latest closing.
   */
  protected CustomerDnBinder getDeletableBinder() {

    // グリッドでの選択行が無ければない
    int row = binderGrid.getSelectedRow();
    if (row < 0) return null;

    // 選択行が最終行でなければならない
    if (row != binderGrid.getRowCount() - 1) {
      SwtUtils.showNotice(binderGrid.getControl(), "最終行以外は操作できません");
      return null;
    }

    CustomerDnBinder binder = schema.records.getRecordAt(row);

    CustomerDnBinder.Store binderStore = session.getStore(CustomerDnBinder.class);

    if (binderStore.getMaxCloseNumber() != binder.cdb_close_number) {
      SwtUtils.showNotice(binderGrid.getControl(), "データに矛盾があります");
      return null;
      
    }
        
    return binder;
  }

  protected void deleteBinder(ProgressTracker progRoot, CustomerDnBinder binder) {
    // A null tracker is replaced by a fresh root, so callers may skip progress reporting.
    if (progRoot == null) progRoot = new ProgressTracker();
    // Five child steps of weight 1 each, one per stage below; each is marked done as its stage
    // ends.
    ProgressTracker progArray = progRoot.createChild(null, 5);

    // 請求書締め番号
    int closeNumber = binder.cdb_close_number;

    // 取引締め取り消し
    ProgressTracker count = progArray.createChild("取引締め操作キャンセル", 1);
    CustomerTrade.TradeStore tradeStore = session.getStore(CustomerTrade.class);
    // Trades and payment allocations closed under this close number are reopened before the notes,
    // binder and trace records are deleted.
    tradeStore.reopenBook(closeNumber);
    count.done();
    
    // 入金締め取り消し
    count = progArray.createChild("入金締め操作キャンセル", 1);
    PayAllocation.PayAllocationStore recStore = session.getStore(PayAllocation.class);
    recStore.reopenCloseNumber(closeNumber);
    count.done();
    
    // 請求書削除
    count = progArray.createChild("請求書削除", 1);
    DebitNote.DebitNoteStore noteStore = session.getStore(DebitNote.class);
    noteStore.deleteByBinderId(binder.f_id);
    count.done();
    
    // 計算書バインダー削除
    count = progArray.createChild("計算書バインダ削除", 1);
    binder.deleteRecord(null);
    count.done();
    
    // トレース削除
    count = progArray.createChild("トレース削除", 1);
    // The binder's trace is deleted last, after the binder record.
    binder.getTrace().deleteRecord(null);
    count.done();

    progRoot.done();
  }
  
/**
 * Creates the panel up front and registers it under the title of the binder list.
 */
public static class BinderListPanelFactory
extends PanelFactory<BinderListPanel> {
  public BinderListPanelFactory(Control parentControl) {
    super(parentControl, "請求書リスト", new BinderListPanel());
  }
}
  
}
