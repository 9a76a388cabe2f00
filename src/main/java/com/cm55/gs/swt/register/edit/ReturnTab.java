/*
 * Register tab for returning lent goods. The constructor builds the layout: a grid, an edit box
 * with a warning label, and function buttons. initComponents then sets the grid columns and key
 * bindings. Edit-box events arrive in registerEditEvent, and both they and FuncButton clicks go
 * through processFunc, which adds, deletes, moves the selection, confirms or shows help. Each
 * change is made on the ReturnModel first, and the grid row count is then reset from the model's
 * size. registerModel is only created in onEnterTab and after a successful confirmReturn, so
 * onEnterTab must run before any edit event.
 */
package com.cm55.gs.swt.register.edit;

import com.cm55.ui.GridControl.NumberColumn;

import com.cm55.gs.bl.lending.ReturnModel;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.YesNoPanel;
import com.cm55.gs.swt.register.RegisterFunction;
import com.cm55.gs.swt.register.KeyDefinitions;
import com.cm55.gs.swt.register.RegisterEdit;
import com.cm55.gs.swt.register.RegisterTab;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ButtonControl;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.LeftAligned;
import com.cm55.ui.GridControl.Column;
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

public class ReturnTab extends BasePanel implements RegisterTab {
  
  /** メッセージを表示するラベル */
  @FieldMarker
  public Label warningLabel;
  
  /** 編集GLIB.
   */
  @FieldMarker
  public RegisterEdit registerEdit;
  
  /** モデル */
  private ReturnModel registerModel;
   
  /**
   * Bound by the name given in the constructor's Bind. Every row index in it is an index into
   * registerModel.
   */
  @FieldMarker
  public GridEvents registerGrid;

  /**
   * Created in initComponents and passed to registerEdit; null before then.
   */
  protected RegisterEdit.RegisterEditorConfig editOptions;

  /**
   * Only describes the layout as item objects. Setup of the grid and edit box is left to
   * initComponents.
   */
  public ReturnTab(Session session) {

    /** 商品グリッドと編集GLIB. */
    Item2 modelPanel = new BorderAttachments.VerticalAttachments(
      null,
      // 貸出商品グリッド 
      new Bind("registerGrid", GridEvents.class),
      // 編集パネル
      new ItemGroup(
        new Bind("registerEdit", RegisterEdit.class),
        new LabelItem("warningLabel", "")
      )
    );

    // 機能ボタン
    Item2 funcItem = createFuncButtons(session); 
    // The titled text item stacks the grid and edit panel above the function buttons, under a
    // ControllerItem for this panel.
    panelItem = 
      new ControllerItem(this,
        new TextItem(
          null, "返却処理",
          new BorderAttachments.VerticalAttachments(null, modelPanel, funcItem)
      )
    );
  }

  /**
   * 部品の初期化
   */
  @Override
  protected void initComponents() {    
    // 貸出商品テーブルのカラムを設定
    registerGrid.setMultiSelect(true);
    // Every column reads its row through registerModel.getItem, so grid row order must match the
    // model's list order.
    registerGrid.setColumns(
      new Column[] {
        new NumberColumn("ｺｰﾄﾞ", "12345678") {
          @Override
          protected Number getNumber(int row) {
            return registerModel.getItem(row).getLending().ldi_code;
          }
        },
        new Column("貸出品名称", null) {
          @Override
          protected String getCellText(int row) {
            return registerModel.getItem(row).getLending().getGoods().getFullName();
          }},
        new Column("ｲﾝｽﾄｱJAN", "123456789012345") {
          @Override
          protected String getCellText(int row) {
            return registerModel.getItem(row).getJan();
          }},
        new Column("貸出中顧客", null) {
          @Override
          protected String getCellText(int row) {
            Customer customer = registerModel.getItem(row).getCustomer();
            // Customer code and name are joined by a full-width colon.
            return customer.cst_code+"："+customer.getName();
          }},
      }
    );
    
    // Repeats the lookup already done in createFuncButtons, with the same true flag, so both use
    // the same kind of key map.
    Preference.PreferenceStore prefStore = (Preference.PreferenceStore) session.getInstance(Preference.class); 
    //キーマップを作成
    keyDefinitions = prefStore.getOrCreateInstance(
      KeyDefinitions.class, true);
  
    //編集ボックスのエスケープキーを反映
    registerEdit.escapeKey = keyDefinitions.getKeyOrDefault(RegisterFunction.ESCAPE, KeyCode.ESC);
    
    // 記入オプション
    editOptions = new RegisterEdit.RegisterEditorConfig();
    
    // Keys bound to these seven functions are configured as function keys. registerEditEvent maps
    // a reported key back to its function through getFunction.
    editOptions.setFunctionKeys(keyDefinitions.getKeys(
      RegisterFunction.ENTER,
      RegisterFunction.ENTER2,
      RegisterFunction.PREVIOUS_LINE,
      RegisterFunction.NEXT_LINE,
      RegisterFunction.DELETE_ONE_ITEM,
      RegisterFunction.DELETE_ALL_ITEMS,
      RegisterFunction.HELP));
    
    // Only these two functions end number input; the number branch of registerEditEvent handles
    // nothing else.
    editOptions.setEnterKeys(keyDefinitions.getKeys(
      RegisterFunction.ENTER,
      RegisterFunction.ENTER2));
    
    // 記入オプション設定        
    registerEdit.setConfig(editOptions);
    // Events are delivered to the method named registerEditEvent, so that name must stay in step
    // with the method below.
    registerEdit.addNamedListener(RegisterEdit.RegisterEditEventFired.class, this, "registerEditEvent");  
    
  }
  
  /**
   * Only keys mapped to delete one, delete all or help get a button. Function keys are scanned
   * before character keys, which sets the button order.
   */
  protected Item2 createFuncButtons(Session session) {
    if (log.isTraceEnabled()) log.trace("createFuncButtons");
    
    Preference.PreferenceStore prefStore = (Preference.PreferenceStore) session.getInstance(Preference.class); 
    //キーマップを作成
    keyDefinitions = prefStore.getOrCreateInstance(
      KeyDefinitions.class, true);
    
    ArrayList<Item2> funcItems = new ArrayList<Item2>();                
    
    // 表示する機能
    Set<RegisterFunction> funcSet = new HashSet<>(Arrays.asList(
        RegisterFunction.DELETE_ONE_ITEM,
        RegisterFunction.DELETE_ALL_ITEMS,
        RegisterFunction.HELP        
    ));
        
    // 機能キーボタン
    for (KeyCode key: KeyCode.FUNCTION_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (log.isTraceEnabled()) log.trace(key+"   "+func);
      if (func == null) continue;
      if (!funcSet.contains(func)) continue;
      // The key and function pair becomes the button's user data, which FuncButton.setUserData
      // reads back.
      funcItems.add(new Bind(null, FuncButton.class, new Pair<KeyCode, RegisterFunction>(key, func)));
    }  
    
    // 文字キーボタン
    for (KeyCode key: KeyCode.CHARACTER_KEYS) {      
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (log.isTraceEnabled()) log.trace(key+"   "+func);
      if (func == null) continue;
      if (!funcSet.contains(func)) continue;
      funcItems.add(new Bind(null, FuncButton.class, new Pair<KeyCode, RegisterFunction>(key, func)));     
    }      
    
    return new LeftAligned(new ItemGroup(funcItems.toArray(new Item2[0])));                          
  }
  
  
  /**
   * 機能ボタン.
   */
  public class FuncButton extends ButtonControl {       
    /**
     * Both fields are filled from the Pair given in setUserData; func decides what a click does.
     */
    protected KeyCode key;
    protected RegisterFunction func;

    @Override
    public void setUserData(Object userData) {
      @SuppressWarnings("unchecked")
      Pair<KeyCode, RegisterFunction> pair = (Pair<KeyCode, RegisterFunction>)userData;
      this.key = pair.first;
      this.func=pair.second;
      // The label is the key abbreviation and the function abbreviation joined by a colon.
      button.setText(pair.first.abbreviation +":"+pair.second.abbreviation);
      /**
       * Tabキーによるフォーカス移動の対象となるコントロールを設定。
       */
      setFocusTarget(registerEdit.getControl());           
    }    
    @Override
    protected void onSelection(SelectionEvent e) { 
      // The old warning is cleared before the function runs, the same order that registerEditEvent
      // uses.
      clearWarning();
      processFunc(func);
    }
  }
   
  /**
   * Shared dispatch for button clicks and edit-box function keys. A function with no case here
   * only produces a not-implemented notice.
   */
  protected void processFunc(RegisterFunction func) {
    if (log.isTraceEnabled()) log.trace("processSingleFunc:"+func);
    switch(func) {
    case DELETE_ONE_ITEM:
      deleteItem();
      break;
    case DELETE_ALL_ITEMS:
      deleteAllItems();
      break;
    case ENTER:
    case ENTER2:
      confirmReturn();
      break;
    case PREVIOUS_LINE:
      selectPrevRow();
      break;
    case NEXT_LINE:
      selectNextRow();
      break;  
    case HELP:
      showHelp();
      break;
    default:
      showUnimplemented(func);
    }
  }
      
  /**
   * a method was declared, name must be specified for registerEditEvent 
   */
  @MethodAnnotation
  public void registerEditEvent(RegisterEdit.RegisterEditEventFired e) {
    if (log.isTraceEnabled()) log.trace("registerEditEvent "+e);
  
    clearWarning();
    // An empty event only clears the warning.
    if (e instanceof RegisterEdit.RegisterEditEventEmpty) return;
    
    if (e instanceof RegisterEdit.RegisterEditEventFunction) {
      RegisterEdit.RegisterEditEventFunction ske = (RegisterEdit.RegisterEditEventFunction) e;
      // The raw key is translated through keyDefinitions, so rebinding keys changes what the same
      // event does.
      RegisterFunction func = keyDefinitions.getFunction(ske.key);
      processFunc(func);
      return;
    }
    
    if (e instanceof RegisterEdit.RegisterEditEventNumber) {      
      //数字
      RegisterEdit.RegisterEditEventNumber ie = (RegisterEdit.RegisterEditEventNumber)e;
      // Number input is acted on only when it ends with an enter function; the typed text goes to
      // addItem unchanged.
      switch(keyDefinitions.getFunction(ie.key)) {
      case ENTER:
      case ENTER2:
        addItem(ie.text);
        break;        
      default: assert(false);
      } 
      return;
    }
    
    assert(false);  
  }

  private void selectPrevRow() {
    // At row 0, or with a negative row meaning no selection, nothing happens.
    int row  = registerGrid.getSelectedRow();
    if (row > 0) registerGrid.setSelection(row-1, 0);    
  }
  
  private void selectNextRow() {
    int row = registerGrid.getSelectedRow();
    // The selection stops at the last row. A row of -1 with rows present moves to row 0, because
    // -1 is below the last index.
    if (row < registerGrid.getRowCount()-1) registerGrid.setSelection(row+1, 0);
  }

  private void showHelp() {
    if (log.isTraceEnabled()) log.trace("help");
    new HelpPage("window/register/register/TabLendReturn.html").show();
  }

  private static final Logger log = LogFactory2.getLogger(ReturnTab.class);
  
  private void addItem(String s) {
    try {
      // The model reports a rejected input as warning text rather than throwing, and the grid is
      // then left unchanged.
      String warning = registerModel.add(s);
      if (warning != null) { showWarning(warning); return; }
      // On success the new item is last. For example, a third item gives size 3, and row 2 is
      // selected.
      registerGrid.setRowCount(registerModel.size());
      registerGrid.setSelection(registerModel.size()-1, 0);   
    }
    finally {
      // The finally block returns focus to the edit box on every path, including the early warning
      // return.
      setFocus();
    }
  }
 
  private void deleteItem() {
    try {
      int row = registerGrid.getSelectedRow();
      if (row < 0) return;
      registerModel.remove(row);
      registerGrid.setRowCount(registerModel.size());
      // The same index stays selected unless the last row was removed. Removing row 2 of 3 leaves
      // size 2, so the row becomes 1; removing the only row gives -1.
      if (row >= registerModel.size()) row--;
      registerGrid.setSelection(row, 0);
    }
    finally {
      setFocus();
    }
  }  
  
  private void deleteAllItems() {
    try {
      // Declining the dialog returns before the model is touched.
      boolean yes = YesNoPanel.ask(registerGrid.getControl(), "全削除", "すべて削除しますか？", font, session);
      if (!yes) return;
      registerModel.clear();
      registerGrid.setRowCount(registerModel.size());
    }
    finally {
      setFocus();
    }
  }
  
  private void confirmReturn() {
    if (log.isTraceEnabled()) log.trace("fix");
    try {
      // Validation runs before the confirmation dialog, so a warning ends the flow without asking.
      String warning = registerModel.check();
      if (warning != null) { showWarning(warning); return; }

      boolean yes = YesNoPanel.ask(registerGrid.getControl(), "返却確定", "返却を確定します", font, session);
      if (!yes) return;
      
      Terminal terminal = Terminal.getCurrent();
      // Staff is chosen only after the user confirms, and is stored together with the terminal by
      // save.
      Staff staff = StaffManager.chooseStaff(getShell(), session);
      try {
        registerModel.save(terminal, staff);
      } catch (DbException t1) {
        showWarning("エラーが発生しました");
        session.rollback();
        return;
      }
      // Only after the commit is the model replaced by a fresh one on the same session and the
      // grid emptied.
      session.commit();
      registerModel = new ReturnModel(session);
      registerGrid.setRowCount(0);
    }
    finally {
      setFocus();
    }
  }
      
  private KeyDefinitions keyDefinitions;
  
  protected void showUnimplemented(RegisterFunction func) {
    SwtUtils.showNotice(registerGrid.getControl(), "まだ作成していません　。。。 "+func);
  }
  
  private void clearWarning() {
    warningLabel.setText("");
  }
  
  /**
   * The warning stays until the next event or button click calls clearWarning.
   */
  protected void showWarning(String text) {
    warningLabel.setText(text);
    SwtUtils.beep(registerGrid.getControl());
  }
  
  public void onEnterTab() {
    if (log.isTraceEnabled()) log.trace("enteringTab");
    setFocus();
    // Each entry into the tab replaces the model, so rows not yet confirmed are dropped.
    registerModel = new ReturnModel(session);
    registerGrid.setRowCount(0);
  }

  public boolean onLeaveTab() {
    if (log.isTraceEnabled()) log.trace("leavingTab");
    // Leaving is never refused, even with rows not yet confirmed.
    return true;
  }

  public boolean canLeave(boolean isNewTab) {
    return true;
  }
  
  /**
   * Font passed to the YesNoPanel dialogs; null until this is called.
   */
  public void setFont(Font font) { this.font = font; }
  private Font font;
  
  public void setFocus() {
    registerEdit.setFocus();
  }
}
