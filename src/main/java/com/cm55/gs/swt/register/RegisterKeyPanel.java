/*
 * Lets the user assign keyboard keys to register functions through two grids that show one mapping
 * from opposite sides: one row per function with its key, and one row per key with its function.
 * Both grids read the shared KeyDefinitions whenever they draw, so each change made from a popup
 * is followed by refreshGrids. initialize loads the mapping from the preference store, or starts
 * with an empty one. Changes stay in memory until write saves them; RegisterKeyDialog calls write
 * only on OK, so Cancel discards edits and any reset.
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.EnumPopup;
import com.cm55.gs.swt.popup.PopupBase;
import com.cm55.gs.help.HelpPage;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * レジスターファンクション、即ち押しボタンと
 * それに対応するキーの割り当てを行う。
 * 
 */
public class RegisterKeyPanel extends BasePanel  {

  private static final Logger log = LogFactory2.getLogger(RegisterKeyPanel.class);
  
  /** ファンクション並び */
  private RegisterFunction[] functions;
    
  /** キー並び */
  private KeyCode[] keys;
  
  /** 設定ストア */
  private Preference.PreferenceStore prefStore;
  
  /** キー割り当て */
  private KeyDefinitions keyDefinitions;
  
  /** ファンクション選択ポップアップ */
  private EnumPopup<RegisterFunction> funcPopup;
  
  /** キー選択ポップアップ */
  private EnumPopup<KeyCode> keyPopup;
  
  /** キー列の幅を決めるサンプル文字列 */
  private static final String KEY_SAMPLE = "12345678901234567890";
  
  public RegisterKeyPanel() {
    Item2 funcItem  = new TextItem(null, "レジスター機能", new Bind("funcGrid", GridEvents.class));
    Item2 keyItem = new TextItem(null, "キー一覧", new Bind("keyGrid", GridEvents.class));
    Item2 mainItem = new ItemGroup(new Item2[] {funcItem, keyItem});
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(null, mainItem, null));
  }
    
  /** ファンクションテーブル */
  @FieldMarker
  public GridEvents funcGrid;
  
  /** キーテーブル */
  @FieldMarker
  public GridEvents keyGrid;

  @Override
  protected void initialize() {
    // keys and functions must be set before the row counts and before any drawing, because every
    // column reads them by row index.
    keys = KeyCode.valuesList();
    functions = RegisterFunction.all();

    // Columns and listeners are attached before the row counts are set.
    bindColumns();    
    funcGrid.setMultiSelect(true);
    funcGrid.setRowCount(functions.length);
    
    keyGrid.setMultiSelect(true);
    keyGrid.setRowCount(keys.length);
    
    prefStore = (Preference.PreferenceStore)session.lookup(Preference.class);
    keyDefinitions = prefStore.loadPreference(KeyDefinitions.class);
    // With no saved mapping the panel starts with an empty KeyDefinitions, the same state
    // resetKeys produces.
    if (keyDefinitions == null) keyDefinitions = new KeyDefinitions();
    
    // ファンクション選択ポップアップ
    funcPopup = new EnumPopup<RegisterFunction>(keyGrid.getControl().getShell(), RegisterFunction.class, true) {
      @Override
      protected String getLabel(RegisterFunction func) {
        // Popup entries show the function description rather than the constant name.
        return func.desc;
      }
    };
    
    // キー選択ポップアップ
    keyPopup = new EnumPopup<KeyCode>(funcGrid.getControl().getShell(), KeyCode.class, true) {
      @Override
      protected String getLabel(KeyCode key) {
        return key.desc;
      }
    };
  }
  
  /**
   * 列とイベントを接続する。
   */
  private final void bindColumns() {
    // Column 0 holds the name and column 1 the assignment; both click handlers react only to
    // column 1.
    funcGrid.setColumns(new GridControl.Column[] {funcNameColumn, funcKeyColumn});
    // The listener method names passed as strings must match the @MethodAnnotation methods below.
    funcGrid.addListener(GridEvents.GridSelectionEvent.class, this, "funcGridSelection");
    funcGrid.addListener(GridEvents.GridCellClickEvent.class, this, "funcGridClicked");
    
    keyGrid.setColumns(new GridControl.Column[] {keyNameColumn, keyFuncColumn});
    keyGrid.addListener(GridEvents.GridSelectionEvent.class, this, "keyGridSelection");
    keyGrid.addListener(GridEvents.GridCellClickEvent.class, this, "keyGridClicked");
  }

  protected void resetKeys() {
    // Replaces the mapping with an empty one in memory; nothing is saved until write.
    keyDefinitions = new KeyDefinitions();
    refreshGrids();
  }
  
  protected void refreshGrids() {
    // Cells compute their text from keyDefinitions at draw time, so both grids are redrawn after
    // any change.
    funcGrid.redraw();
    keyGrid.redraw();
  }
  
  public void write() {
    // Stores the current in-memory mapping, including one emptied by resetKeys.
    prefStore.savePreference(KeyDefinitions.class, keyDefinitions);
  }
  
  /** ファンクションテーブル選択時のイベント */
  @MethodAnnotation
  public void funcGridSelection(GridEvents.GridSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("funcGridSelection");
    // A negative row means the selection was cleared, reported as null.
    if (e.row < 0) onFunctionAssigned((RegisterFunction)null);
    else onFunctionAssigned(functions[e.row]);
  }

  /** ファンクションテーブルクリック時のイベント */
  @MethodAnnotation
  public void funcGridClicked(GridEvents.GridCellClickEvent e) {
    if (log.isTraceEnabled()) log.trace("funcGridClicked " + e);
    // Only the assignment column opens a popup; clicks on the name column do nothing.
    if (e.col != 1) return;
    final RegisterFunction func = functions[e.row];
    
    Rectangle rect = funcGrid.getCellBounds(e.row, 1);
    // The popup opens at the cell's lower-left corner: a cell at y 40 with height 20 puts it at y
    // 60. Unlike keyGridClicked, this callback does not call onFunctionAssigned.
    keyPopup.showAt(funcGrid.getControl(), new Point(rect.x, rect.y + rect.height), new PopupBase.IndexCallback<KeyCode>() {
      public void selected(KeyCode keyCode) {
        keyDefinitions.bind(func, keyCode);
        refreshGrids();        
      }
    });
  }
  
  /** キーテーブル選択時のイベント */
  @MethodAnnotation
  public void keyGridSelection(GridEvents.GridSelectionEvent e) {
    if (e.row < 0) {
      onFunctionAssigned((RegisterFunction)null);
    } else {
      // Selecting a key reports the function bound to it; the key column shows an empty cell when
      // getFunction returns null.
      onFunctionAssigned(keyDefinitions.getFunction(keys[e.row]));
    }
  }
  
  /** キーテーブルクリック時のイベント */
  @MethodAnnotation
  public void keyGridClicked(GridEvents.GridCellClickEvent e) {
    if (log.isTraceEnabled()) log.trace("keyGridClicked " + e);
    if (e.col != 1) return;
    final KeyCode key = keys[e.row];
    
    Rectangle rect = keyGrid.getCellBounds(e.row, 1);
    funcPopup.showAt(keyGrid.getControl(), new Point(rect.x, rect.y + rect.height), new PopupBase.IndexCallback<RegisterFunction>() {
      public void selected(RegisterFunction func) {
        keyDefinitions.bind(func, key);    
        // Reports the newly bound function before the grids redraw.
        onFunctionAssigned(func);
        refreshGrids();
      }
    });
  }

  /**
   * ファンクションとキーの対応がセットされた時に呼び出される。
   * @param func ファンクション
   */
  protected void onFunctionAssigned(RegisterFunction func) {
  }

  /**
   * Column objects are created with the instance, before initialize runs, but they read functions
   * and keyDefinitions only when a cell is drawn.
   */
  protected GridControl.Column funcNameColumn = new GridControl.Column("機能名称", null) {
    @Override
    public String getCellText(int row) {
      RegisterFunction func = functions[row];
      return func.desc;
    }
  };
  
  /**
   * KEY_SAMPLE sets this column's width; a function with no key shows an empty cell.
   */
  protected GridControl.Column funcKeyColumn = new GridControl.Column("キー割当", KEY_SAMPLE) {
    @Override
    public String getCellText(int row) {
      RegisterFunction func = functions[row];
      KeyCode key = keyDefinitions.getKey(func);
      if (key == null) return "";
      return key.desc;
    }
    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }
  };
  
  protected GridControl.Column keyNameColumn = new GridControl.Column("キー名称", KEY_SAMPLE) {
    @Override
    public String getCellText(int row) {
      KeyCode key = keys[row];
      return key.desc;
    }
  };

  protected GridControl.Column keyFuncColumn = new GridControl.Column("機能割当", null) {
    @Override
    public String getCellText(int row) {
      // Looks up the reverse mapping for each key row as it is drawn.
      RegisterFunction func = keyDefinitions.getFunction(keys[row]);
      if (func == null) return "";
      return func.desc;
    }
    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }
  };

  /** レジスターキーダイアログ */
  public static class RegisterKeyDialog extends SizedDialog {
    
    /** メインパネル */
    public RegisterKeyPanel keyPanel = new RegisterKeyPanel();
    
    /**
     * コンストラクタ。
     * @param parent 親コントロール。
     */
    public RegisterKeyDialog(Control parent) {
      super(parent, "レジスターキー割当て", DialogShell.ModalType.PRIMARY_MODAL, true);
      
      // 下のボタン
      Item2 okCancelItem = 
          new BorderAttachments.HorizontalAttachments(
              new UDButton(null, "ヘルプ", "help"),
              null,
              new ItemGroup(new Item2[] {
                  new UDButton(null, "デフォルトに戻す", "makeDefault"),
                  new LabelItem(null, "　　"),
                  new UDButton(null, "ＯＫ", "ok"),
                  new UDButton(null, "キャンセル", "cancel")
              })
          );
      // The button names "help", "makeDefault", "ok" and "cancel" match the @MethodAnnotation
      // methods of this dialog.
      new Binder().bind(content, this, 
          new MarginItem(
              new BorderAttachments.VerticalAttachments(null, keyPanel.getItem(), okCancelItem)
          )
      );
      getShell().pack();
    }
    
    /** ヘルプ */
    @MethodAnnotation
    public void help(SelectionEvent e) {
      new HelpPage("window/register/RegisterKey.html").show();
    }

    public void applySession(Session session) {
      // applySession hands the panel its session, which the panel's initialize needs to reach the
      // preference store.
      keyPanel.setup(session, getShell());
      super.applyValue(session);
    }

    /** デフォルトに戻す */
    @MethodAnnotation
    public void makeDefault(SelectionEvent e) {
      // Declining keeps the current mapping; confirming clears it only in memory, and OK is still
      // needed to save it.
      boolean yes = SwtUtils.askRetry(getShell(), "デフォルトに戻します。よろしいですか？");
      if (!yes) return;
      keyPanel.resetKeys();
    }
    
    /** ＯＫ */
    @MethodAnnotation
    public void ok(SelectionEvent e) {
      // Saves before closing, so the stored mapping matches what the grids showed.
      keyPanel.write();
      close();
    }
    
    /** キャンセル */
    @MethodAnnotation
    public void cancel(SelectionEvent e) {
      // Closes without write, discarding every change made since the panel loaded the mapping.
      close();
    }
  }
}
