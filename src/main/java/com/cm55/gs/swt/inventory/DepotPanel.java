/*
 * A management panel for depots: a combo of depot names with New, Edit and Delete buttons sits
 * above a tree panel showing the selected depot's class tree, and the tree's items are depot
 * locations listed in a table. loadDepots fills the depots list and the combo in the same order,
 * so a combo index is also an index into depots. showDepot keeps the combo selection, the button
 * states, the tree and its group title in step. ClassTreePanel supplies the tree's icon and node
 * menu, including creating a location. LocationTable supplies the location columns and the row
 * actions. DepotDialog hosts the panel, opens a transaction in initSession and commits it on
 * close.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.ui2.DialogShell.ModalType;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.server.DepotLocation.DepotLocationFactory;
import com.cm55.gs.db.server.Server;
import com.cm55.gs.db.server.Server.ServerFactory;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.ActionGroup;
import com.cm55.gs.swt.tree.ActionMenu;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.tree.TreeAndItemPanel;
import com.cm55.gs.swt.lock.tree.item.ItemDelegateFactory;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;
import com.cm55.gs.swt.lock.tree.action.NodeActionsFactory;
import com.cm55.gs.swt.browse.tree.ItemPanel;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Binder;
import com.cm55.ui.ChoiceVar;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * デポ設定パネルダイアログ
 */
public class DepotPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(DepotPanel.class);

  // デポ選択部
  @FieldMarker
  public Combo depotCombo;

  @FieldMarker
  public Button editDepotButton;

  @FieldMarker
  public Button deleteDepotButton;

  // 表示中のデポレコードリスト
  private java.util.List<Depot> depots;

  // 選択されたデポレコード
  private Depot selectedDepot;

  // デポツリー部
  @FieldMarker
  public Group classTreeGroup;

  private TreeAndItemPanel classTreePanel;

  /**
   * デポILストでロケーションを表示する
   */

  public DepotPanel() {

    // The string names match this class's public fields (depotCombo, editDepotButton,
    // deleteDepotButton) and its @MethodAnnotation handlers (selectDepot, newDepot, editDepot,
    // deleteDepot).
    Item2 depotItem = new TextItem(null, "デポ",
      new HorizontalAttachments(null,
        new ChoiceVar("depotCombo", new String[0], "selectDepot"),
        new ItemGroup(new Item2[] {new UDButton(null, "新規", "newDepot"),
          new UDButton("editDepotButton", "編集", "editDepot"),
          new UDButton("deleteDepotButton", "削除", "deleteDepot")})));

    // デポの中身IL
    classTreePanel = new TreeAndItemPanel(true);
    addChildPanel(classTreePanel);
    // Every class tree node gets a ClassTreePanel, which supplies its icon and its context menu.
    classTreePanel.setNodeManager(new NodeActionsFactory() {
      @Override
      public NodeActions createNodeActions(ClassTree classIL) {
        return new ClassTreePanel();
      }
    });

    // Every node's item list is shown through a LocationTable, whichever node is selected.
    classTreePanel.setItemManager(new ItemDelegateFactory() {
      @Override
      public ObjectItemDelegate getItemDelegate(ItemPanel panel, Node node) {
        return new LocationTable();
      }
    });

    panelItem =
        new ControllerItem(this, new VerticalAttachments(depotItem,
            new TextItem("classTreeGroup", "", new HorizontalAttachments(null, classTreePanel.getPanelItem(), null)), null));
  }

  @Override
  protected void initPanel() {
    loadDepots();
  }

  /**
   * デポレコードロード
   */
  private void loadDepots() {
    // デポリストをDBからロードして
    DepotStore depotStore = session.getStore(Depot.class);
    // The array from the store is copied into a new ArrayList, so the panel owns its list and can
    // index into it.
    depots = new ArrayList<>(Arrays.asList(depotStore.getAllRecords(null)));
    // コンボボックス項目を設定
    String[] names = new ArrayConverter<Depot, String>(String.class) {
      @Override
      public String convert(Depot depot) {
        return depot.dpt_name;
      }
    }.convertCollection(depots);
    // Resetting the items also clears the selection, so both buttons are disabled to match. The
    // tree is left alone; callers call showDepot afterwards when it must change.
    depotCombo.setItems(names);
    depotCombo.select(-1);
    editDepotButton.setEnabled(false);
    deleteDepotButton.setEnabled(false);
  }

  /**
   * デポ選択する
   */
  private void showDepot(Depot depot) {

    // コンボの選択インデックスを設定
    int index = -1;
    // Matches by reference (==), not equals, so only an object that is itself in depots is found;
    // null always gives -1.
    for (int i = 0; i < depots.size(); i++) {
      if (depots.get(i) == depot) {
        index = i;
        break;
      }
    }
    // Skips select when the combo already shows this index, for example when the call comes from
    // the combo's own selectDepot handler.
    if (depotCombo.getSelectionIndex() != index) {
      depotCombo.select(index);
    }

    // ボタンを有効無効に
    if (index < 0) {
      editDepotButton.setEnabled(false);
      deleteDepotButton.setEnabled(false);

      // A null tree empties the tree panel, and the group title is blanked to match.
      classTreePanel.setClassTree(null);
      classTreeGroup.setText("");

    } else {
      editDepotButton.setEnabled(true);
      deleteDepotButton.setEnabled(true);

      selectedDepot = depots.get(index);
      ClassTree newClassTree = selectedDepot.getDepotClassTree();

      ClassTree oldClassTree = classTreePanel.getClassTree();
      // Returns early when the tree is already shown, so the group title is also left unchanged in
      // that case.
      if (oldClassTree == newClassTree)
        return;

      classTreePanel.setClassTree(newClassTree);
      updateGroupTitle(selectedDepot);
    }
  }

  /**
   * 状態をチェックして表示などを必要に応じて更新する
   */
  @MethodAnnotation
  public void selectDepot(SelectionEvent e) {
    int index = depotCombo.getSelectionIndex();
    if (index < 0) {
      showDepot(null);
    } else {
      showDepot(depots.get(index));
    }
  }

  protected void updateGroupTitle(Depot depot) {
    StringBuilder buf = new StringBuilder();
    buf.append(depot.dpt_number + "：" + depot.dpt_name);
    if (depot.dpt_display)
      buf.append("　（展示）");
    else
      buf.append("　（非展示）");
    classTreeGroup.setText(buf.toString());
  }

  // 新規作成
  @MethodAnnotation
  public void newDepot(SelectionEvent e) {
    if (logger.isTraceEnabled())
      logger.trace("newDepot");

    // The new record is not written here; the edit dialog writes it through
    // DepotEditPanel.saveDepot.
    DepotStore depotStore = session.getStore(Depot.class);
    Depot depot = depotStore.newRecord();

    // 中心サーバーを設定する
    ServerFactory serverStore = session.getStore(Server.class);
    // Every new depot starts out attached to the center server before the user edits it.
    depot.dpt_server_id = serverStore.getCenter().f_id;

    // 編集ダイアログで編集
    depot = new DepotEditPanel.DepotEditDialog(getShell()).edit(session, depot);
    // A null result means the dialog produced no saved record, so the list and the display are
    // left as they were.
    if (depot == null)
      return;

    // ロードして表示
    loadDepots();
    showDepot(depot);
  }

  // 編集する
  @MethodAnnotation
  public void editDepot(SelectionEvent e) {
    // The combo index points at the same position in depots, so no lookup by id is needed.
    int index = depotCombo.getSelectionIndex();
    if (index < 0)
      return;

    Depot depot = depots.get(index);
    // 編集ダイアログで編集
    depot = new DepotEditPanel.DepotEditDialog(getShell()).edit(session, depot);
    if (depot == null)
      return;

    // グループタイトルのみ更新
    updateGroupTitle(depot);
  }

  // 削除する
  @MethodAnnotation
  public void deleteDepot(SelectionEvent e) {
    if (logger.isTraceEnabled())
      logger.trace("deleteDepot");
    int index = depotCombo.getSelectionIndex();
    if (index < 0)
      return;
    Depot depot = depots.get(index);

    // 削除処理
    if (!SwtUtils.askRetry(getShell(), "このデポを削除しますか？\n※既に使用されている場合は削除できません"))
      return;
    try {
      // A DbException, for example for a depot already in use, shows a notice and keeps the
      // current list and selection.
      depot.deleteRecord(this);
    } catch (DbException t1) {
      SwtUtils.showNotice(getShell(), "削除できませんでした");
      return;
    }

    // レコードのロードと表示
    loadDepots();
    // After the reload nothing is selected, so this disables both buttons and empties the tree.
    showDepot(null);
  }

  /**
   * Called by DepotDialog.onClose before the transaction is committed.
   */
  protected void clearClassTree() {
    classTreePanel.setClassTree(null);
  }

  protected ClassTree getClassTree() {
    return classTreePanel.getClassTree();
  }

  /**
   * Does nothing without a node. Otherwise it creates a location under selectedDepot, lets the
   * user edit and save it, and then adds a tree item carrying the new record's id to the node's
   * tree.
   */
  protected void newLocation(Node node) {
    if (node == null)
      return;

    // 新規ロケーションを作成する
    DepotLocationFactory store = session.getStore(DepotLocation.class);
    DepotLocation loc = store.newRecord();

    // 親のデポを設定しておく
    loc.dpl_depot_id = selectedDepot.f_id;

    loc = new DepotLocPanel.DepotLocDialog(getShell()).edit(session, loc);
    if (loc == null)
      return;

    ClassTree classTree = node.getTree();
    Item item = new Item(classTree);
    item.id = loc.f_id;
    // The item is added only after the dialog returns a record, so its f_id is the one that record
    // carries.
    classTree.addItems(new Item[] {item}, node, -1, true);
  }

  /**
   * Returns true only when the dialog returns a record; EditLocationAction uses that result to
   * decide whether to refresh the table.
   */
  protected boolean editLocation(Long locId) {

    DepotLocationFactory locStore = session.getStore(DepotLocation.class);
    DepotLocation loc = locStore.findRecord(locId);

    loc = new DepotLocPanel.DepotLocDialog(getShell()).edit(session, loc);
    if (loc == null)
      return false;
    return true;
  }

  /**
   * デポツリーのアイコンとメニュー
   */
  public class ClassTreePanel extends NodeActions {

    // ツリービューのアイコンを設定する
    @Override
    public Image getImage(Object element) {
      // Every node, including the root, shows the same depot icon.
      return Icons.depotIcon;
    }

    @Override
    public ActionMenu getMenu() {
      // Menu order: expand, collapse and print; then new item, edit and delete; then new location,
      // with Separators between the groups.
      ActionMenu inhouse = new ActionMenu(new Object[] {
        new ExpandAllAction(), new CollapseAllAction(), new PrintTreeAction(), new Separator(), new NewItemAction(),
        new EditNodeAction(), new DeleteItemAction(), new Separator(), new NewLocationAction()});
      return inhouse;
    }

    protected class EditNodeAction extends RenameAction {
      @Override
      protected void updateState() {
        // Renaming is disabled when nothing is selected or the root is selected. For other nodes
        // the action is always enabled after the base class's own state update.
        Node node = selectedNode;
        if (node == null || node.isRoot()) {
          setEnabled(false);
          return;
        }
        super.updateState();
        setEnabled(true);
      }
    }

    /**
     * ロケーションを新規作成する
     */
    protected class NewLocationAction extends NodeAction {
      public NewLocationAction() {
        super("新規ロケ");
      }

      @Override
      protected void updateState() {
        // Any selected node, including the root, can receive a new location.
        setEnabled(selectedNode != null);
      }

      @Override
      public void run() {
        newLocation(selectedNode);
      }
    }
  }

  /**
   * デポ管理ダイアログ
   */
  public static class DepotDialog extends SizedDialog {

    /**
     * The transaction is opened by initSession and ended in onClose.
     */
    protected DepotPanel depotPanel;
    protected Transaction transaction;

    public DepotDialog(Control parentControl) {
      super(parentControl,
        "デポ管理", ModalType.PRIMARY_MODAL, true);
      depotPanel = new DepotPanel();

      // The "help" and "close" names bind the buttons to the methods of the same names below.
      new Binder().bind(content, this,
        new MarginItem(new VerticalAttachments(null, depotPanel.getPanelItem(),
          new HorizontalAttachments(new UDButton(null, "ヘルプ", "help"), null,
            new UDButton(null, "閉じる", "close")))));
    }

    @MethodAnnotation
    public void help(SelectionEvent e) {
      new HelpPage("window/inventory/DepotMaster.html").show();
    }

    /**
     * パネルの初期化
     */
    public void initSession(Session session) {
      // Must be called before the dialog closes, because onClose uses this transaction. It is
      // started before setup, so the panel's loads run inside it.
      this.transaction = session.startTransaction();
      depotPanel.setup(session, getShell());
      applyValue(session);
    }

    @Override
    protected void onClose() {
      // The tree is cleared before the commit. The finally block's rollback runs even when the
      // commit succeeds or clearClassTree throws.
      try {
        depotPanel.clearClassTree();
        transaction.commit();
      } finally {
        transaction.rollback();
      }
    }

    /**
     * 閉じる
     */
    @MethodAnnotation
    public void close(SelectionEvent e) {
      close();
    }
  }

  /**
   * ロケーションテーブルを使用している
   */
  public class LocationTable extends ObjectItemDelegate {

    @Override
    public void createTableColumns(Table table) {
      // Two columns: a right-aligned number column 80 wide and a left-aligned name column 250
      // wide.
      if (logger.isTraceEnabled())
        logger.trace("createTableColumns " + table);
      TableColumn column;
      column = new TableColumn(table, SWT.RIGHT);
      column.setText("番号");
      column.setWidth(80);

      column = new TableColumn(table, SWT.LEFT);
      column.setText("ロケーション名称");
      column.setWidth(250);
    }

    @Override
    public String getColumnText(int row, int column, boolean duplicated) {
      // Each cell looks the location up by the row item's id, so edits appear after a refresh
      // without the row data being rebuilt.
      Session session = panel.getSession();
      DepotLocationFactory locStore = session.getStore(DepotLocation.class);
      DepotLocation loc = locStore.findRecord(items[row].id);
      // An id with no location record shows "???" in every column.
      if (loc == null)
        return "???";
      if (column == 0) {
        Depot depot = loc.getDepot();
        // The number cell joins the depot number and the location number, so depot 2 with location
        // 15 shows "2-15".
        String result = depot.dpt_number + "-" + loc.dpl_number;
        return result;
      }
      // Any column other than 0 shows the location name.
      return loc.dpl_name;
    }

    @Override
    public Image getColumnImage(int row, int column, boolean duplicated) {
      if (column == 0) {
        // Only the number column has an icon, the shelf icon.
        return Icons.shelfIcon;
      }
      return null;
    }

    @Override
    public ActionGroup getActionGroup() {
      ActionGroup g =
          new ActionGroup(new Object[] {new EditLocationAction(), new DeleteLocationAction(), new Separator(), new SortLocationsAction()});
      return g;
    }

    protected class EditLocationAction extends ObjectAction<DepotLocation> {
      @Override
      protected String getLabel(DepotLocation rightClicked) {
        // With nothing right-clicked the label is plain; otherwise the location name is appended.
        if (rightClicked == null)
          return "編集";
        return "編集：" + rightClicked.dpl_name;
      }

      @Override
      public void run() {
        // Refreshes only when the dialog returned a record.
        if (editLocation(target.f_id)) {
          panel.refresh();
        }
      }
    }

    protected class DeleteLocationAction extends ObjectAction<DepotLocation> {
      @Override
      protected String getLabel(DepotLocation rightClicked) {
        if (rightClicked == null)
          return "削除";
        return "削除：" + rightClicked.dpl_name;
      }

      @Override
      public void run() {
        Shell shell = panel.getShell();
        // Cancelling the confirmation leaves both the record and the tree unchanged.
        boolean yes =
            SwtUtils.askRetry(shell, "ロケ「" + target.toString() + "」を削除しますか？\n" + "※既に使用中の場合は削除できません");
        if (!yes)
          return;
        DepotLocationFactory store = panel.getSession().getStore(DepotLocation.class);
        DepotLocation loc = store.findRecord(target.f_id);
        try {
          // If the delete throws DbException, for example because the location is in use, the tree
          // item stays and nothing is refreshed.
          loc.deleteRecord(null);
        } catch (DbException t1) {
          SwtUtils.showNotice(shell, "削除できません");
          return;
        }

        // ClassTreeから消す
        ClassTreeStore classStore = panel.getSession().getStore(ClassTree.class);
        // Once the record is deleted, its item is removed from the class tree store so the tree no
        // longer points at it.
        classStore.removeRecord(target);

        // 再表示
        panel.refresh();
      }
    }

    /**
     * 番号を整理する
     */
    protected class SortLocationsAction extends ItemAction<Object> {

      protected SortLocationsAction() {
        super("番号順にソート");
      }

      @Override
      public void run() {
        // Sorts the items of the selected node by location number, with a wait cursor shown while
        // it runs.
        Node node = panel.getSelectedNode();
        ClassTree classTree = node.getTree();
        RecordStore<? extends com.cm55.gs.orm.Record> targetStore = classTree.getTargetStore();
        WaitCursor cursor = new WaitCursor(panel.getShell());
        try {
          // Fetches all of the node's item records by id in one call before sorting; the
          // comparator then looks up each one by id with findRecord.
          targetStore.getRecordsById((ProgressTracker) null, ClassTree.toIds(node.getItems()));
          classTree.sortItems(node, new Comparator<Item>() {
            @Override
            public int compare(Item i1, Item i2) {
              DepotLocation g1 = (DepotLocation) targetStore.findRecord(i1.id);
              DepotLocation g2 = (DepotLocation) targetStore.findRecord(i2.id);
              // A negative result puts i1 first, so numbers 3 and 10 give -7 and location 3 sorts
              // ahead of 10.
              return g1.dpl_number - g2.dpl_number;
            }
          });
        } finally {
          // Disposed in finally, so the cursor is restored even if loading or sorting throws.
          cursor.dispose();
        }
      }
    }
  }
}
