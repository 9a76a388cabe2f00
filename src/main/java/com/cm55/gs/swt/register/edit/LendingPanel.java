/*
 * Runs the lending counter: typed codes and keys in the register edit line become events, which
 * registerEditEvent maps through KeyDefinitions to a RegisterFunction and passes to dispatchFunc,
 * as the on-screen FunctionButtons also do. The grid columns read the current sale row by row, so
 * after each change to sale the grid row count is reset to sale.getItemCount(). fixSale validates
 * the sale, asks for the due date, picks a staff member, settles and commits in the session,
 * prints a receipt and then starts a new sale. Warnings go to the label under the edit line and
 * are cleared on the next event or button press.
 */
package com.cm55.gs.swt.register.edit;

import com.cm55.ui.Attachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ButtonControl;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.LeftAligned;
import com.cm55.gs.bl.lending.LendingModel;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.YesNoPanel;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.gs.swt.register.KeyDefinitions;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.gs.swt.register.customer.CustomerInfoPanel;
import com.cm55.gs.swt.register.customer.CustomerSelector;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Label;

/**
 * Tab page for recording lendings: a customer panel, an item grid, the register edit line with a
 * warning label beneath it, and a row of function buttons. It keeps the current LendingModel in
 * sale, which onEnterTab, onLeaveTab and a finished fixSale replace with a fresh one.
 */
public class LendingPanel extends BasePanel implements RegisterTab {

  private static final Logger log = LogFactory2.getLogger(LendingPanel.class);

  private Font font;

  private CustomerInfoPanel customerPanel;
  
  @FieldMarker
  public GridEvents registerGrid;

  @FieldMarker
  public RegisterEdit registerEdit;

  @FieldMarker 
  public Label warningLabel;

  private LendingModel sale;

  protected KeyDefinitions keys;

  protected RegisterEdit.RegisterEditorConfig editOptions;
  
  /**
   * Building the panel needs the session, because the button row depends on the stored key
   * definitions.
   */
  public LendingPanel(Session session) {
    addPanel(customerPanel = new CustomerInfoPanel());
    
    Item2 editAndWarningItem = new ItemGroup(new Item2[] {
        new Bind("registerEdit", RegisterEdit.class),
        new LabelItem("warningLabel", "")
      });
    Item2 modelPanel = new Attachments.VerticalAttachments(customerPanel.getPanelItem(), 
        new Bind("registerGrid", GridEvents.class),
      editAndWarningItem);
    Item2 funcItem = createFuncButtons(session);
    panelItem = new ControllerItem(this, new TextItem(null, "貸出処理", new Attachments.VerticalAttachments(null, modelPanel, funcItem)));
  }
  
  /**
   * Only four functions get a button: customer select, delete one, delete all and help. Function
   * keys are scanned before character keys, and each key bound to one of them adds its own button,
   * so a function bound to two keys shows twice.
   */
  protected Item2 createFuncButtons(Session session) {
    if (log.isTraceEnabled()) log.trace("createFuncButtons");
    
    Preference.PreferenceStore prefStore = (Preference.PreferenceStore)session.lookup(Preference.class);
    keys = prefStore.getOrCreateInstance(KeyDefinitions.class, true);
    
    Set<RegisterFunction> supports = new HashSet<RegisterFunction>(Arrays.asList(
      RegisterFunction.CUSTOMER_SELECT, RegisterFunction.DELETE_ONE_ITEM,
      RegisterFunction.DELETE_ALL_ITEMS, RegisterFunction.HELP));
    ArrayList<Item2> funcItems = new ArrayList<Item2>();
    for (KeyCode key: KeyCode.FUNCTION_KEYS) {
      RegisterFunction func = keys.getFunction(key);
      if (log.isTraceEnabled()) log.trace(key + "   "+  func);
      if (func != null && supports.contains(func)) {
        // The Pair of key and function reaches FunctionButton.setUserData, which labels the button
        // and remembers the function.
        funcItems.add(new Bind(null, FunctionButton.class, new Pair(key, func)));
      }
    }
    
    for (KeyCode key: KeyCode.CHARACTER_KEYS) {
      RegisterFunction func = keys.getFunction(key);
      if (log.isTraceEnabled()) log.trace(key + "   "+  func);
      if (func != null && supports.contains(func)) {
        funcItems.add(new Bind(null, FunctionButton.class, new Pair(key, func)));
      }
    }    
    return new LeftAligned(new ItemGroup(funcItems.toArray(new Item2[0])));
  }
  
  /**
   * Single entry point for both key events and button presses; functions with no case here get a
   * notice.
   */
  protected void dispatchFunc(final RegisterFunction func) {
    if (log.isTraceEnabled()) log.trace("processSingleFunc:" + func);
      
    switch (func) {
    case DELETE_ONE_ITEM:
      deleteItem();
      break;
    case DELETE_ALL_ITEMS:
      deleteAllItems();
      break;
    case ENTER:
    case ENTER2:
      fixSale();
      break;      
    case PREVIOUS_LINE:
      moveUp();
      break;
    case NEXT_LINE:
      moveDown();
      break;
    case CUSTOMER_SELECT:
      selectCustomer(null);
      break;
    case HELP:
      showHelp();
      break;
    default:
      showNotReady(func);
      
    }
  }
  
  @Override
  protected void setupControls() {
    if (log.isTraceEnabled()) log.trace("setupRegisterEdit ... ");
    // グリッド各カラムのセットアップ
    registerGrid.setMultiSelect(true);
    // Each column reads sale.getItem(row) when drawn, so sale must be set before rows are shown,
    // which onEnterTab does.
    registerGrid.setColumns(new Column[] {
          new NumberColumn("ｺｰﾄﾞ", "12345678") {
            @Override
            protected Number getNumber(int row) {
              LendingModel.LendingItem item = sale.getItem(row);
              return item.getProduct().ldi_code;
            }
          },
    
          new Column("貸出品名称", null) {
            @Override
            protected String getCellText(int row) {
              LendingModel.LendingItem item = sale.getItem(row);
              return item.getProduct().getGoods().getName();
            }
          },
          
          new Column("ｲﾝｽﾄｱJAN", "123456789012345") {
            @Override
            protected String getCellText(int row) {
              LendingModel.LendingItem item = sale.getItem(row);
              return item.getJanCode();
            }
          },  
        }); 
    
    // Functionキー設定を得る。
    Preference.PreferenceStore prefStore = (Preference.PreferenceStore)session.lookup(Preference.class);
    keys = prefStore.getOrCreateInstance(KeyDefinitions.class, true);

    // Falls back to ESC when no key is stored for ESCAPE.
    registerEdit.escapeKey = keys.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    
    // 使用するFunctionキーを指定
    editOptions = new RegisterEdit.RegisterEditorConfig();
     
    // Function keys end editing of the current entry. Enter keys are the subset that arrive as
    // number events carrying the typed text, so registerEditEvent handles only those in its number
    // branch.
    editOptions.setFunctionKeys(keys.getKeys(
      RegisterFunction.ENTER, 
      RegisterFunction.ENTER2, 
      RegisterFunction.PREVIOUS_LINE,
      RegisterFunction.NEXT_LINE, 
      RegisterFunction.DELETE_ONE_ITEM,
      RegisterFunction.DELETE_ALL_ITEMS,
      RegisterFunction.CUSTOMER_SELECT,
      RegisterFunction.HELP
      ));

    // CUSTOMER_SELECT is listed so that text typed before pressing it reaches selectCustomer as a
    // search input.
    editOptions.setEnterKeys(
      keys.getKeys(
        RegisterFunction.ENTER, 
        RegisterFunction.ENTER2, 
        RegisterFunction.CUSTOMER_SELECT));
    
    registerEdit.setConfig(editOptions);
    // The listener is looked up by the method name string, so renaming registerEditEvent breaks
    // the wiring.
    registerEdit.addNamedListener(RegisterEdit.RegisterEditEventFired.class, this, "registerEditEvent");
    
  }
  
  @MethodAnnotation
  public void registerEditEvent(final RegisterEdit.RegisterEditEventFired e) {

    if (log.isTraceEnabled()) log.trace("registerEditEvent " + e);
    
     // いかなるイベントでも前回警告は消す
    clearWarning();
            
    // 空イベントならば何もしない
    if (e instanceof RegisterEdit.RegisterEditEventEmpty) return;
     
    // Functionキーの場合
    if (e instanceof RegisterEdit.RegisterEditEventFunction) {
      
      // Functionキーに対応するFunctionを得る。
      RegisterEdit.RegisterEditEventFunction ske = (RegisterEdit.RegisterEditEventFunction)e;
      RegisterFunction func = keys.getFunction(ske.key);
      
      // そのFunctionを実行する
      dispatchFunc(func);
      
      return;
    }
    
    // 数値の場合
    if (e instanceof RegisterEdit.RegisterEditEventNumber) {

      // キーとテキストを得る。
      RegisterEdit.RegisterEditEventNumber ie = (RegisterEdit.RegisterEditEventNumber)e;

      // 何のキーに対応するのか
      switch (keys.getFunction(ie.key)) {

      // With ENTER or ENTER2 the typed text is treated as an item code.
      case ENTER:
      case ENTER2:
        addItem(ie.text);
        break;
      case CUSTOMER_SELECT:
        selectCustomer(ie.text);
        break;
      // Only enter keys produce number events, and all of them are handled above, so this branch
      // is not expected to run.
      default:
        assert false;
      }
      return;
    }
    assert false;
  }
  
  /**
   * Input is null when started from a function key or button, or the typed text when it follows a
   * number event.
   */
  private void selectCustomer(String input) {
    if (log.isTraceEnabled()) log.trace("customerSelect " + input);
    
    Customer customer;
    try {
      customer = CustomerSelector.selectCustomer(registerGrid.getControl(), font, session, input);
    // A null customer means nothing was chosen, and the current customer stays.
    if (customer == null) return;
    } catch (Exception ex) {
      // Any exception from the selector is shown as a warning instead of being thrown to the event
      // loop.
      showWarning(ex.getMessage());      
      return;
    }
    if (log.isTraceEnabled()) log.trace("選択 ...... " + customer.getName());
    sale.setCustomer(customer);
    customerPanel.setCustomerId(customer.f_id);
  }

  private void moveUp() {
    int row = registerGrid.getSelectedRow();
    if (row > 0) registerGrid.setSelection(row - 1, 0);
  }
  
  private void moveDown() {
    int row = registerGrid.getSelectedRow();
    // When nothing is selected the row is -1, so with at least one row the selection moves to row
    // 0.
    if (row < registerGrid.getRowCount() - 1) registerGrid.setSelection(row + 1, 0);
  }
  
  private void showHelp() {
    if (log.isTraceEnabled()) log.trace("help");
    HelpPage helpPage = new HelpPage("window/register/register/TabLending.html");
    helpPage.show();
  }

  private void addItem(String s) {
    try {
    // A non-null warning means the code was not added, so the grid is left as it was.
    String warning = sale.addItemByCode(s);
    if (warning != null) {
      showWarning(warning);
      return;
    }
    
    registerGrid.setRowCount(sale.getItemCount());
    // The newly added item is the last one, so it becomes the selected row.
    registerGrid.setSelection(sale.getItemCount() - 1, 0);
    } finally {
      // Focus goes back to the edit line even after a warning, so the next code can be typed at
      // once.
      setFocus();
    }
  }
    
  private void deleteItem() {
    try {
    int row = registerGrid.getSelectedRow();
    if (row < 0) return;
    
    sale.removeItem(row);
    registerGrid.setRowCount(sale.getItemCount());
    // Deleting the last row moves the selection up; with 3 items and row 2 removed, 2 remain and
    // row 1 is selected.
    if (row >= sale.getItemCount()) row--; 
    registerGrid.setSelection(row, 0);
    } finally {
      setFocus();
    }
  }
  
  private void deleteAllItems() {
    try {
    boolean yes = YesNoPanel.ask(registerGrid.getControl(), "全削除", "すべて削除しますか？", font, session);
    // Nothing is removed unless the user confirms.
    if (!yes) return;
    
    sale.clearItems();
    registerGrid.setRowCount(sale.getItemCount());
    } finally {
      setFocus();
    }
  }
    
  /**
   * Replaces the sale and empties both the grid and the customer panel.
   */
  private void clear() {
    sale = new LendingModel(session);
    registerGrid.setRowCount(0);
    customerPanel.setCustomerId(null);
  }

  private void fixSale() {
    if (log.isTraceEnabled()) log.trace("fix");
    
    try {
    {
      // Checking runs before any dialog, so an invalid sale never reaches the due date dialog or
      // the database.
      String warning = sale.validate();
      if (warning != null) {
        showWarning(warning);
        return;
      }
    }
    
    // 貸出期限選択
    DueDatePanel.DueDateDialog dialog = new DueDatePanel.DueDateDialog(registerGrid.getControl(), font);
    Boolean result = dialog.open(session, sale);
    // A null result ends here with nothing settled, and the current sale stays for another
    // attempt.
    if (result == null) return;
    
    // 端末を特定し
    Terminal terminal = Terminal.getCurrent();
    
    // 担当者を選択させ
    Staff staff = StaffManager.chooseStaff(getShell(), session);
    
    // 貸出の登録
    try {
      sale.settle(terminal, staff);
    } catch (DbException e) {
      showWarning("エラーが発生しました");
      session.rollback();
      return;
    }
    session.commit();
    
    // レシート印刷
    printReceipt(sale);
    
    // クリア
    sale = new LendingModel(session);
    registerGrid.setRowCount(0);
    customerPanel.setCustomerId(null);
    
    } finally {
      setFocus();
    }
  }
 
  private void printReceipt(LendingModel printModel) {
    
    CompanyData companyData = CompanyData.load(session);
    
    ExcelTable table = new ExcelTable();
    
    // タイトル
    table.setTitle("貸出票 No." + printModel.getReceipt().len_number);
    Customer customer = printModel.getCustomer();
    table.addLine("お客様番号：" + customer.cst_code  + "　" + customer.getName() + " 様", 3.0F, 2);
    
    // 列設定
    table.setColumns(new ExcelColumn[]{
        new ExcelColumn("ｺｰﾄﾞ", 4, 2),
        new ExcelColumn("名称", -100, 0),
        new ExcelColumn("JAN", 7, 0)
      });
    
    // 明細行
    for (int index = 0; index < printModel.getItemCount(); index++) {
      LendingModel.LendingItem item = printModel.getItem(index);
      ExcelRow row = table.addRow();
      row.getCells().add(item.getProduct().ldi_code + "");
      row.getCells().add(item.getProduct().getGoods().getName());
      row.getCells().add(item.getJanCode());
    }
    
    // 期限
    int days = printModel.getExtraDays();
    String limit = "返却期限：本日中にお返しください";
    if (days > 0) {
      // For 3 extra days this gives the due date and "3泊4日"; the company name is added only on
      // this line, not on the same-day message.
      limit = "返却期限：" + printModel.getDueDate() + " までにお返しください（" + days + "泊" + (days + 1) + "日）　　" + companyData.name;
    }
    table.addFooter(limit, 3.0F, 2);
    
    // データ出力
    ReportDialog.showReport("貸出票", new ExcelTable[]{table}, 1);
    
  }

  protected void showNotReady(RegisterFunction func) {
    SwtUtils.showNotice(registerGrid.getControl(), "まだ作成していません　。。。 " + func);
  }
  
  private void clearWarning() {
    warningLabel.setText("");
  }

  /**
   * Besides showing the text, it beeps so that a warning is noticed while scanning.
   */
  protected void showWarning(String text) {
    warningLabel.setText(text);
    SwtUtils.beep(registerGrid.getControl());
  } 

  @Override
  public void onEnterTab() {
    if (log.isTraceEnabled()) log.trace("enteringTab");
    setFocus();
    // Every visit to the tab starts an empty sale.
    sale = new LendingModel(session);
    registerGrid.setRowCount(0);
    
  }
  
  @Override
  public boolean onLeaveTab() {
    if (log.isTraceEnabled()) log.trace("leavingTab");
    clear();
    // Leaving always succeeds and throws away any items not yet settled.
    return true;
  }
  
  @Override
  public boolean canLeave(boolean quickCheck) {
    return true;
  }

  @Override
  public void setFont(Font font) {
    // Kept for the dialogs this panel opens; it is null until this is called.
    this.font = font;
  }
  
  @Override
  public void setFocus() {
    registerEdit.setFocus();
  }
  
  public class FunctionButton extends ButtonControl {
    protected KeyCode key;
    protected RegisterFunction function;
    @SuppressWarnings("unchecked")
    @Override
    public void setUserData(Object userData) {
      Pair<KeyCode, RegisterFunction> pair = (Pair<KeyCode, RegisterFunction>)userData;
      this.key = pair.first;
      this.function = pair.second;
      button.setText(pair.first.abbreviation + ":" + pair.second.abbreviation);
      // After a click, focus returns to the edit line so typing can go on.
      setFocusTarget(registerEdit.getControl());
    }
    @Override
    protected void onSelection(SelectionEvent event) {
      // Clears the warning as registerEditEvent does, so a button acts like the matching key.
      clearWarning();
      dispatchFunc(function);
    }
  }
  
}
