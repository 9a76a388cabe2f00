/*
 * Shows a node's items in the item panel's table and builds the table's context menu. setItemArray
 * holds the items in row order and createTableColumns keeps the table, and the cell callbacks look
 * up each row's record through the panel's record store. The menu actions are inner classes that
 * share the delegate's panel and items. On a mouse press they find the row and record under the
 * pointer, and before the menu shows they set their label and enabled state. Subclasses must
 * supply getColumnText and may override columns, images, caching, menus and variable columns.
 */
package com.cm55.gs.swt.lock.tree.delegate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColProvider;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.swt.browse.tree.ItemPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.VarColSettingPanel;
import com.cm55.util.MethodAnnotation;
import com.cm55.gs.swt.popup.MenuAction;
import com.cm55.gs.swt.tree.ActionGroup;

/**
 * アイテムパネルの表に、ノードのアイテム（対象レコードのID）を表示する。
 * 欄の作成、セルの文字列と画像、コンテキストメニューをサブクラスが決める。
 */
public abstract class ObjectItemDelegate {

  /** このデリゲートを使うアイテムパネル */
  protected ItemPanel panel;

  /** 表示中のアイテム。行番号の順 */
  protected ClassTree.Item[] items = new ClassTree.Item[0];

  /** 欄を作成中・作成済の表 */
  protected Table table;

  public void setPanel(ItemPanel panel) {
    this.panel = panel;
  }

  public ItemPanel getPanel() {
    return panel;
  }

  /** 表示するアイテムを設定する */
  public void setItemArray(ClassTree.Item[] items) {
    this.items = items;
  }

  /** 表に欄を作成する。既定では{@link #addColumn}で欄を加えるサブクラスのため表を覚えるだけ */
  public void createTableColumns(Table table) {
    // Keeps the table so addColumn has a target; a subclass that overrides this and still uses
    // addColumn must call super first, or table stays null.
    this.table = table;
  }

  /** 欄を加える。alignmentはAlignmentの序数（左詰、中央、右詰） */
  protected void addColumn(String title, int width, int alignment) {
    // Maps ordinal 2 to right and 1 to centre; any other value, including out-of-range ones, gives
    // left.
    int style = alignment == 2 ? SWT.RIGHT : alignment == 1 ? SWT.CENTER : SWT.LEFT;
    TableColumn column = new TableColumn(table, style);
    column.setText(title);
    column.setWidth(width);
  }

  /** 行index以降count行を表示する前に呼ばれる。まとめて読み込むサブクラスのため */
  public void cacheItemData(int index, int count) {
  }

  /** セルの文字列。duplicatedはアイテムが他のノードにもあること */
  public abstract String getColumnText(int row, int column, boolean duplicated);

  /** セルの画像 */
  public Image getColumnImage(int row, int column, boolean duplicated) {
    return null;
  }

  /** 表のコンテキストメニュー */
  public ActionGroup getActionGroup() {
    return new ActionGroup(new ReloadAction());
  }

  /** 表示欄の選択肢。可変欄を持たなければnull */
  public VarColProvider getVarColProvider() {
    return null;
  }

  /** 表示欄を設定する */
  public void setVarColArray(VarColArray array) {
  }

  /** 行のアイテムの対象レコード */
  protected Object getRecord(int row) {
    // Rows outside the item array, such as the -1 recorded when no table row is under the pointer,
    // give null instead of an exception.
    if (row < 0 || row >= items.length) return null;
    RecordStore<?> store = panel.getRecordStore();
    // When the panel has no record store there is nothing to look up, so the result is also null.
    return store == null ? null : store.findRecord(items[row].id);
  }

  /**
   * 表のメニュー項目。マウスの押された行を{@link #rowIndex}、その対象レコードを{@link #target}とする。
   * タイトルの無い項目は、行があればgetLabelの文字列を表示し、無ければ使えない。
   */
  @SuppressWarnings("serial")
  public abstract class ItemAction<T> extends MenuAction {
    /**
     * Record of the row under the last mouse press, cast unchecked to T; it is null when no row or
     * record was found.
     */
    protected T target;
    /**
     * Starts at -1 and stays -1 when the press lands outside every row.
     */
    protected int rowIndex = -1;
    /**
     * True for actions built with a title; these stay enabled even without a target row.
     */
    private final boolean titled;

    protected ItemAction() {
      // Untitled actions start with empty text and take their text from getLabel once a target
      // exists.
      super("");
      titled = false;
    }

    protected ItemAction(String title) {
      super(title);
      titled = true;
    }

    protected String getLabel(T value) {
      return null;
    }

    /** メニューを出す直前に有効・無効を決める */
    protected void updateEnabledState() {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onMouseDown(MouseEvent e) {
      Table t = (Table) control;
      TableItem item = t.getItem(new Point(e.x, e.y));
      // indexOf turns the hit item into its row position, which matches the row order of the items
      // array.
      rowIndex = item == null ? -1 : t.indexOf(item);
      // The cast is unchecked, so a subclass must choose a T that matches the record type the
      // panel's store returns.
      target = (T) getRecord(rowIndex);
    }

    @Override
    protected void updateState() {
      if (target != null) {
        // The label is requested only when there is a target, and a null label keeps the previous
        // text.
        String label = getLabel(target);
        if (label != null) setText(label);
      }
      // An untitled action with no target row is disabled.
      setEnabled(titled || target != null);
      // Runs last so that a subclass's own rule replaces the default enabled state set above.
      updateEnabledState();
    }
  }

  /** 行のレコードについての項目 */
  @SuppressWarnings("serial")
  public abstract class RecordAction<T> extends ItemAction<T> {
    protected RecordAction() {
      super();
    }
  }

  /** 行のオブジェクトについての項目 */
  @SuppressWarnings("serial")
  public abstract class ObjectAction<T> extends ItemAction<T> {
    protected ObjectAction() {
      super();
    }
  }

  /** 表示中のノードを読み直す */
  @SuppressWarnings("serial")
  public class ReloadAction extends ItemAction<Object> {
    public ReloadAction() {
      super("再表示");
    }

    @Override
    public void run() {
      panel.refresh();
    }
  }

  /** 選択されたアイテムを表示中のノードから外す。アイテムのレコードは残る */
  @SuppressWarnings("serial")
  public class ObjectMenuAction extends ItemAction<Object> {
    public ObjectMenuAction() {
      super("分類から外す");
    }

    @Override
    protected void updateEnabledState() {
      // Needs an editable panel and at least one selected item; this replaces the titled default,
      // which would always enable the action.
      setEnabled(panel.isEditable() && panel.getSelectedItems().length > 0);
    }

    @Override
    public void run() {
      ClassTree.Node node = panel.getSelectedNode();
      // Without a selected node there is no item list to remove from.
      if (node == null) return;
      java.util.List<ClassTree.Item> removing = java.util.Arrays.asList(panel.getSelectedItems());
      // removeAll drops every entry that equals a selected item; the item records themselves are
      // not touched.
      node.getItems().removeAll(removing);
      ClassTree tree = node.getTree();
      // Reports the change starting at the tree root, then fires the tree's change event, in that
      // order.
      tree.getHandler().nodesChanged(tree.getRoot());
      tree.fireChanged();
    }
  }

  /** 表示欄を選ぶ。並べ替えは可変欄が許す場合に設定パネルから行える */
  @SuppressWarnings("serial")
  public class ExtraAction extends ItemAction<Object> {
    public ExtraAction() {
      super("表示欄の設定");
    }

    @Override
    protected void updateEnabledState() {
      // Disabled when the delegate offers no variable columns.
      setEnabled(getVarColProvider() != null);
    }

    @Override
    public void run() {
      VarColProvider provider = getVarColProvider();
      // Returns quietly when there is no provider at run time.
      if (provider == null) return;
      VarColSettingPanel settings = new VarColSettingPanel();
      settings.setHandler(provider);
      // The handler is found by its method name string, so renaming columnsSelected also means
      // changing this string.
      settings.addListener(VarColSettingPanel.SelectionChange.class, this, "columnsSelected");
      // Opens the settings panel over the item panel's table, using the panel's session.
      new BasePanel.PanelFactory<VarColSettingPanel>(panel.getTable(), "表示欄の設定", settings).open(panel.getSession());
    }

    @MethodAnnotation
    public void columnsSelected(VarColSettingPanel.SelectionChange e) {
      // The selection is stored before the columns are rebuilt, so a rebuild that reads the
      // delegate's column state sees the new choice; refresh then refills the rows.
      setVarColArray(e.selection);
      panel.rebuildColumns();
      panel.refresh();
    }
  }
}
