/*
 * Shows the items of one class tree node in a virtual SWT table, taking columns, cell text, images
 * and the menu from a delegate that the item manager picks for each node. showNode changes the
 * tree being listened to, the delegate and the item array together. The table then pulls rows on
 * demand through the SetData handler, which asks the delegate to cache data in blocks. Selection
 * changes go out as ItemSelectionEvent, and user selections also go to the record store as change
 * notifications. A double-click on a duplicated item asks for its next owning node, and a drag
 * publishes this panel in a static field for the drop side.
 */
package com.cm55.gs.swt.browse.tree;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;
import com.cm55.gs.swt.lock.tree.item.DuplicatedItemEvent;
import com.cm55.gs.swt.lock.tree.item.ItemManager;
import com.cm55.ui.Binder;
import com.cm55.ui.ControlBuilder2;
import com.cm55.ui.ControllerItem;
import com.cm55.util.MethodAnnotation;

/**
 * 分類ツリーの一つのノードが持つアイテムを表に表示するパネル。
 * 表の欄、文字列、画像、メニューはノードごとに{@link ItemManager}が返す{@link ObjectItemDelegate}による。
 * 選択が変わると{@link ItemSelectionEvent}を、重複アイテムがダブルクリックされると{@link DuplicatedItemEvent}を発行する。
 */
public class ItemPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(ItemPanel.class);

  /** キャッシュ要求の単位行数 */
  private static final int CACHE_BLOCK = 50;

  public boolean editable;

  public Table table;

  protected ItemManager itemManager;
  protected ObjectItemDelegate delegate;
  protected Node node;
  protected ClassTree listenedTree;
  protected Item[] items = new Item[0];
  /**
   * Half-open row range [cachedFrom, cachedTo) last handed to the delegate's cacheItemData;
   * loadItems resets it to empty.
   */
  private int cachedFrom, cachedTo;

  /** ドラッグ中のアイテムのパネル。ドロップ先のツリーパネルが選択アイテムを読む */
  public static ItemPanel dragged;

  public ItemPanel() {
    this(false);
  }

  public ItemPanel(boolean editable) {
    this.editable = editable;
    panelItem = new ControllerItem<ItemPanel>(this, new ControlBuilder2() {
      @Override
      public Control createControl(Binder binder, Composite parent, Object value) {
        return createTable(parent);
      }
    });
  }

  protected Table createTable(Composite parent) {
    // With VIRTUAL, rows are created empty and filled on demand by the SetData listener, so
    // setItemCount, not item creation, decides how many rows exist.
    table = new Table(parent, SWT.VIRTUAL | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    table.addListener(SWT.SetData, this::setData);
    table.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        fireSelection(true);
      }
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // A default selection, such as a double-click or Enter, cycles a duplicated item to its
        // next owning node.
        duplicatedRequest();
      }
    });
    DragSource source = new DragSource(table, DND.DROP_MOVE | DND.DROP_COPY);
    source.setTransfer(new Transfer[] { TextTransfer.getInstance() });
    source.addDragListener(new DragSourceAdapter() {
      @Override
      public void dragStart(DragSourceEvent e) {
        // Publishes this panel statically so TreePanel's drop handler can read its selection; with
        // nothing selected the drag is refused and dragged is left null.
        dragged = getSelectedItems().length > 0 ? ItemPanel.this : null;
        e.doit = dragged != null;
      }
      @Override
      public void dragSetData(DragSourceEvent e) {
        // The transferred text only marks the drag; the drop side reads the items from dragged,
        // not from this data.
        e.data = "items";
      }
    });
    return table;
  }

  public boolean isEditable() {
    return editable;
  }

  public Table getTable() {
    return table;
  }

  /** ノードごとのデリゲートを返すマネージャを設定する */
  public void setItemManager(ItemManager manager) {
    this.itemManager = manager;
  }

  public ObjectItemDelegate getDelegate() {
    return delegate;
  }

  /** 表示中のノード。無ければnull */
  public Node getSelectedNode() {
    return node;
  }

  public ClassTree getClassTree() {
    return node == null ? null : node.getTree();
  }

  /** 表示中のツリーの対象レコードのストア */
  public RecordStore<? extends Record> getRecordStore() {
    ClassTree tree = getClassTree();
    return tree == null ? null : tree.getTargetStore();
  }

  /** ノードのアイテムを表示する。nullは表示の消去 */
  public void showNode(Node newNode) {
    if (log.isTraceEnabled()) log.trace("showNode " + newNode);
    ClassTree tree = newNode == null ? null : newNode.getTree();
    // Registration follows the tree, not the node: moving between nodes of one tree keeps the
    // single listener, and switching trees removes the old listener first so that the old tree no
    // longer triggers refresh.
    if (listenedTree != tree) {
      if (listenedTree != null) listenedTree.removeListener(ClassTree.ChangeEvent.class, this);
      listenedTree = tree;
      if (tree != null) tree.addListener(ClassTree.ChangeEvent.class, this, "classTreeChanged");
    }
    node = newNode;
    ObjectItemDelegate newDelegate = null;
    // With no node or no manager the delegate becomes null, and loadItems then sets the row count
    // to zero.
    if (node != null && itemManager != null) newDelegate = itemManager.getItemDelegate(this, node);
    // Columns and menu are rebuilt only when the delegate object changes, so a delegate reused
    // across nodes keeps the current columns.
    if (newDelegate != delegate) {
      delegate = newDelegate;
      if (delegate != null) delegate.setPanel(this);
      rebuildColumns();
    }
    loadItems();
    // Fired as a programmatic selection (manual false), so the record store is not notified.
    fireSelection(false);
  }

  /** 欄を作り直し、デリゲートのメニューを付け直す */
  public void rebuildColumns() {
    if (table == null || table.isDisposed()) return;
    // The old columns and context menu are disposed before the delegate adds its own; with no
    // delegate the table is left with no columns and no menu.
    for (TableColumn column : table.getColumns()) column.dispose();
    if (table.getMenu() != null) table.getMenu().dispose();
    if (delegate == null) return;
    delegate.createTableColumns(table);
    delegate.getActionGroup().attach(table);
  }

  private void loadItems() {
    // The node's items are copied into an array, so the table shows a snapshot until the next
    // load.
    items = node == null ? new Item[0] : node.getItems().toArray(new Item[0]);
    if (delegate != null) delegate.setItemArray(items);
    // Emptying the cache range makes the next SetData request a fresh block from the delegate.
    cachedFrom = cachedTo = 0;
    if (table == null || table.isDisposed()) return;
    // clearAll discards the rendered rows so that each one is requested again through SetData.
    table.clearAll();
    table.setItemCount(delegate == null ? 0 : items.length);
  }

  /** 表示中のノードを読み直す。選択アイテムは残す */
  public void refresh() {
    // The selection is captured as items before the reload because row indexes can shift; each
    // item is then found again by id, and items that are gone drop out of the selection.
    Item[] selected = getSelectedItems();
    loadItems();
    if (table == null || table.isDisposed()) return;
    List<Integer> rows = new ArrayList<>();
    for (Item item : selected) {
      int row = indexOf(item.id);
      if (row >= 0) rows.add(row);
    }
    table.setSelection(rows.stream().mapToInt(Integer::intValue).toArray());
    fireSelection(false);
  }

  /** 一行を再表示する */
  public void refresh(int row) {
    if (table == null || table.isDisposed() || row < 0 || row >= table.getItemCount()) return;
    table.clear(row);
  }

  @MethodAnnotation
  public void classTreeChanged(ClassTree.ChangeEvent e) {
    if (table == null || table.isDisposed()) return;
    refresh();
  }

  private void setData(Event event) {
    if (delegate == null) return;
    TableItem tableItem = (TableItem) event.item;
    int row = table.indexOf(tableItem);
    if (row < 0 || row >= items.length) return;
    // Example: with 120 items, a request for row 100 outside the cached range sets the range to
    // 100..120 (the smaller of 120 and 150) and calls cacheItemData(100, 20); rows 101 to 119 then
    // need no further cache call.
    if (row < cachedFrom || row >= cachedTo) {
      cachedFrom = row;
      cachedTo = Math.min(items.length, row + CACHE_BLOCK);
      delegate.cacheItemData(cachedFrom, cachedTo - cachedFrom);
    }
    boolean duplicated = isDuplicated(items[row]);
    // At least one column is filled, so a table without defined columns still shows text in its
    // single implicit column.
    int columns = Math.max(1, table.getColumnCount());
    for (int column = 0; column < columns; column++) {
      String text = delegate.getColumnText(row, column, duplicated);
      tableItem.setText(column, text == null ? "" : text);
      tableItem.setImage(column, delegate.getColumnImage(row, column, duplicated));
    }
  }

  /** アイテムがツリーの他のノードにもあるか */
  protected boolean isDuplicated(Item item) {
    ClassTree tree = getClassTree();
    // An item counts as duplicated when its id is found in more than one node of the tree.
    return tree != null && tree.findNodes(item.id).length > 1;
  }

  private int indexOf(Long id) {
    for (int i = 0; i < items.length; i++) if (items[i].id.equals(id)) return i;
    return -1;
  }

  /** 指定IDのアイテムを選択する */
  public void selectItem(Long itemId) {
    if (table == null || table.isDisposed()) return;
    int row = indexOf(itemId);
    // An id that is not in the current node clears the selection, and a selection event is still
    // fired.
    if (row < 0) table.deselectAll();
    else {
      table.setSelection(row);
      table.showSelection();
    }
    fireSelection(false);
  }

  public void selectAll() {
    if (table == null || table.isDisposed()) return;
    table.selectAll();
    fireSelection(true);
  }

  /** 選択されたアイテム */
  public Item[] getSelectedItems() {
    if (table == null || table.isDisposed()) return new Item[0];
    int[] rows = table.getSelectionIndices();
    List<Item> list = new ArrayList<>();
    // Selection indices beyond the item array are skipped, so a row count that disagrees with the
    // array cannot cause an index error here.
    for (int row : rows) if (row < items.length) list.add(items[row]);
    return list.toArray(new Item[0]);
  }

  public Long[] getSelectedIds() {
    return ClassTree.toIds(java.util.Arrays.asList(getSelectedItems()));
  }

  /** 選択を通知する。利用者の操作による選択は対象レコードのストアにも選択として送る */
  protected void fireSelection(boolean manual) {
    Long[] ids = getSelectedIds();
    fireEvent(new ItemSelectionEvent(this, node, ids, manual));
    RecordStore<? extends Record> store = getRecordStore();
    // Only user selections reach the record store: one id is sent as a single change, several ids
    // as a set, and an empty selection sends nothing.
    if (!manual || store == null || ids.length == 0) return;
    if (ids.length == 1) store.fireChanged(this, ids[0]);
    else store.fireChangedSet(this, new java.util.HashSet<Long>(java.util.Arrays.asList(ids)));
  }

  /** 重複アイテムの他の所属ノードを選択するよう要求する */
  protected void duplicatedRequest() {
    Item[] selected = getSelectedItems();
    if (selected.length != 1 || !isDuplicated(selected[0])) return;
    Node[] owners = getClassTree().findNodes(selected[0].id);
    int current = java.util.Arrays.asList(owners).indexOf(node);
    // Owners are cycled: with owners [A, B, C] and the current node B at index 1, the event names
    // C, and from C it wraps to A. If the current node is not among the owners, indexOf gives -1
    // and the first owner is chosen.
    fireEvent(new DuplicatedItemEvent(owners[(current + 1) % owners.length], selected[0]));
  }

  /** アイテム選択の変化。idsとrecordIdsは同じ配列、selectionは利用者の操作によるか */
  public static class ItemSelectionEvent {
    public final ItemPanel panel;
    public final Object sender;
    public final Node node;
    public final Long[] ids;
    public final Long[] recordIds;
    public final boolean selection;

    public ItemSelectionEvent(ItemPanel panel, Node node, Long[] ids, boolean selection) {
      this.panel = panel;
      this.sender = panel;
      this.node = node;
      this.ids = ids;
      this.recordIds = ids;
      this.selection = selection;
    }
  }
}
