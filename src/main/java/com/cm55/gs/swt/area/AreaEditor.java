/*
 * Builds the area editing screen: a tree of area nodes on the left, a table of the locations filed
 * under the selected node on the right, and a member panel below the table for the location picked
 * in that table. AreaEditor wires three handlers into the TreeAndItemPanel base: AreaLabelProvider
 * supplies the node menu, TableDelegate fills the location table and its row context menu, and
 * LocationPanel shows members. A single-row selection in the table feeds the member panel, and a
 * member picked there is re-announced through the customer store. AreaDialog hosts the editor in a
 * modal window with a savepoint opened in init and committed in saveChanges. It also links a
 * location search dialog back to the tree through location-store selection events.
 */
package com.cm55.gs.swt.area;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.LocationUser;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.person.PersonGroupBuilder;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.gui.varcol.LocationVarColProvider;
import com.cm55.gs.gui.varcol.LocationVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColProvider;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.customer.CustomerEditPanel;
import com.cm55.gs.swt.customer.CustomerInfoGroup;
import com.cm55.gs.swt.tree.ActionGroup;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.gs.swt.area.LocationSearchList.LocationSearchDialog;
import com.cm55.gs.swt.household.HouseholdEditorBase;
import com.cm55.gs.swt.tree.ActionMenu;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.tree.TreeAndItemPanel;
import com.cm55.gs.swt.lock.tree.item.ItemDelegateFactory;
import com.cm55.gs.swt.lock.tree.item.ItemEditorPanel;
import com.cm55.gs.swt.browse.tree.ItemPanel;
import com.cm55.gs.swt.browse.tree.ItemPanel.ItemSelectionEvent;
import com.cm55.gs.swt.lock.tree.item.ItemViewPanel;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;
import com.cm55.gs.swt.lock.tree.action.NodeActionsFactory;
import com.cm55.gs.swt.lock.tree.node.TreeEditorPanel;
import com.cm55.gs.swt.lock.tree.node.TreeViewPanel;
import com.cm55.gs.swt.person.PersonGroupConverter;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.DialogBase;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui2.DialogShell;
import com.cm55.util.ArrayConverter;
import com.cm55.util.ArrayUtil;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class AreaEditor extends TreeAndItemPanel {

  /**
   * Class-wide logger; the nested static classes also use it for trace output, each guarded by
   * isTraceEnabled so the strings are not built otherwise.
   */
  private static final Logger LOG =
      LogFactory2.getLogger(AreaEditor.class);

  // パネル
  protected LocationPanel memberPanel;

  /**
   * editorMode must be set before createPanelLayout runs, because that method picks the editable
   * tree and item panels from the flag passed in.
   */
  public AreaEditor() {
    super();

    // 編集モードを設定
    this.editorMode = true;

    // パネル。レイアウトを作成して設定(*1)
    this.panelItem = new ControllerItem(this, createPanelLayout(editorMode));

    // 追加ハンドラ
    setNodeManager(new NodeActionsFactory() {
      @Override
      public NodeActions createNodeActions(final ClassTree classTree) {
        return new AreaLabelProvider();
      }
    });

    // ItemPanel追加ハンドラ
    setItemManager(new ItemDelegateFactory() {
      @Override
      public ObjectItemDelegate getItemDelegate(ItemPanel panel, Node node) {
        return new TableDelegate();
      }
    });
  }

  // ==================
  // 初期設定(*1)

  @Override
  protected final Item2 createPanelLayout(boolean editMode) {

    // モードに応じてTreePanelを作成
    if (editMode) {
      this.treePanel = new TreeEditorPanel();
      this.itemPanel = new ItemEditorPanel();
    } else {
      this.treePanel = new TreeViewPanel();
      this.itemPanel = new ItemViewPanel();
    }
    addSubPanel(treePanel);
    addSubPanel(itemPanel);

    // MemberPanelを作成
    memberPanel = new LocationPanel();
    addSubPanel(memberPanel);

    Item2 itemItem = new BorderAttachments.VerticalAttachments(null, itemPanel.getLayoutItem(), new LabelItem("messageLabel", ""));
    return new WeightedColumnGroup("sashForm", new Item2[] {
        treePanel.getLayoutItem(),
        new WeightedRowGroup(new Item2[] {itemItem, memberPanel.getLayoutItem()},
            new int[] { 85, 15})}, new int[] { 30, 70});

  }

  // ==================

  @Override protected void bindListeners() {
    // The base listeners are bound first. Table selections then go to itemSelection, and customer
    // picks in the member panel go to memberSelection, by method name.
    super.bindListeners();
    itemPanel.addListener(ItemSelectionEvent.class, this, "itemSelection");
    memberPanel.addListener(LocationPanel.CustomerHolder.class, this, "memberSelection");
  }

  // ======================
  // リスナ

  /**
   * ItemPanelの選択イベント
   * @param event
   */
  @MethodAnnotation
  public void itemSelection(ItemSelectionEvent event) {

    if (LOG.isTraceEnabled()) {
      LOG.trace("itemSelection " + event);
    }

    // Only an exact single selection resolves to a Location; zero or several selected ids leave
    // null, which is passed on to the member panel.
    Location location = null;
    if (event.ids.length == 1) {
      location = (Location)session.getRecord(event.ids[0]);
    }

    memberPanel.setLocation(location);
  }

  /**
   * Member選択イベント。
   * @param customerHolder 選択された顧客
   */
  @MethodAnnotation
  public void memberSelection(LocationPanel.CustomerHolder customerHolder) {
    Customer.CustomerStore store = session.getStore(Customer.class);
    store.fireSelection(this, customerHolder.customer);
  }

  /**
   * 地域ツリーのノードに対するアクション。
   */
  public static class AreaLabelProvider extends NodeActions {

    @Override public Image getImage(Object element) {
      return Icons.areaIcon;
    }

    @Override
    public ActionMenu getMenu() {
      // The menu is built on first request and cached in the inherited menu field, so later calls
      // return the same action instances.
      if (menu != null) {
        return menu;
      }
      menu = new ActionMenu(new Object[] {
          new ExpandAllAction(),
          new CollapseAllAction(),
          new PrintTreeAction(),
          new Separator(),
          new NewItemAction(),
          renameAction(),
          new DeleteItemAction(),
          new Separator(),
          new CreateHouseholdAction(),
          new CreateGroupAction(),
          new Separator(),
          new ZipCodeAction(),
          new Separator(),
          new PrintAction()
      });
      return menu;
    }

    /**
     * 新規世帯を作成
     */
    protected class CreateHouseholdAction extends NodeAction {

      protected CreateHouseholdAction() {
        super("新規世帯作成");
      }

      @Override public void run() {

        Session session = nodePanel.getSession();

        Household household;
        // The savepoint covers both the record creation and the editor dialog. When the dialog
        // returns null the early return skips commit but still passes through the finally
        // rollback.
        Transaction savePt = session.setSavePoint();
        try {
          Household.HouseholdStore householdStore =
              session.getStore(Household.class);
          household = householdStore.createWithLocation();
          Long householdId = HouseholdEditorBase.editHouseholdWithMember(nodePanel.getShell(),
              nodePanel.getSession(), household.f_id);
          if (householdId == null) return;
          savePt.commit();
        } finally {
          savePt.rollback();
        }
        if (LOG.isTraceEnabled()) {
          LOG.trace("new Household " + household);
        }

        // SWT部をエミュレート
        Location location = household.getLocation();
        ClassTree classTree = selectedNode.getClassTree();
        classTree.insertItems(new Item[] {new Item(classTree, location.f_id)},
            selectedNode, -1, true);

      }

    }


    /**
     * Lets CustomerEditPanel.createGroup create the group, then files the group's location under
     * the selected node. No savepoint is opened here, unlike the household action.
     */
    protected class CreateGroupAction extends NodeAction {

      protected CreateGroupAction() {
        super("新規グループ作成");
      }

      @Override public void run() {

        Session session = nodePanel.getSession();

        Long customerId = CustomerEditPanel.createGroup(
            nodePanel.getShell(), session);
        if (customerId == null) {
          return;
        }
        // The returned id is a customer id, so the location is reached through customer, then
        // group, then location.
        Customer customer = (Customer)session.getRecord(customerId);

        // SWT部をエミュレート
        Location location = customer.getGroup().getLocation();
        ClassTree classTree = selectedNode.getClassTree();
        classTree.insertItems(new Item[] {new Item(classTree, location.f_id)},
            selectedNode, -1, true);

      }

    }

    /**
     * 選択されたノード下全てに対して郵便番号を設定。
     *
     */
    protected class ZipCodeAction extends NodeAction {

      protected ZipCodeAction() {
        super("郵便番号設定");
      }

      @Override public void run() {

        Shell shell = nodePanel.getShell();

        String zipCode = InputDialog.promptTextWithoutIme(
            shell, "郵便番号設定", "設定する郵便番号を入力", null);
        // A cancelled prompt returns null and a declined confirmation returns false; both exit
        // before the wait cursor and savepoint exist, so nothing is changed.
        if (zipCode == null) {
          return;
        }

        boolean yes = SwtUtils.askRetry(
            shell, "「" + zipCode + "」をすべてのアイテムに設定します");
        if (!yes) {
          return;
        }

        WaitCursor cursor = new WaitCursor(shell);
        Transaction savePt = nodePanel.getSession().setSavePoint();
        try {

          // レコードを取得
          Node node = selectedNode;
          final Location.LocationStore locStore = nodePanel.getSession().getStore(Location.class);
          // All locations are fetched in one getRecordsById call. Each is then changed and
          // written, and the savepoint is committed once after the loop.
          Location[] locations =
              locStore.getRecordsById(null, node.getItemIds().toArray(new Long[0]));

          // 郵便番号を設定
          for (Location loc: locations) {
            loc.loc_zip_code = zipCode;
            loc.write(null);
          }
          savePt.commit();
        } finally {
          // The finally block runs rollback and disposes the wait cursor on every exit path,
          // including a failed write.
          savePt.rollback();
          cursor.dispose();
        }
      }
    }



    /**
     * Exports the addresses under the selected node and its descendants as a report table.
     * updateState keeps it disabled while no node is selected.
     */
    public static class PrintAction extends NodeAction {

      public PrintAction() {
        super("住所を印刷");
      }

      @Override protected void updateState() {
        setEnabled(selectedNode != null);
      }

      @Override public void run() {

        // countAllItems gives the count shown in the prompt, which covers the whole subtree that
        // addNodeRows later walks.
        boolean yes = SwtUtils.askRetry(getPanel().getShell(),
            "対象住所数は " + selectedNode.countAllItems() + " 件です。\n" +
                "印刷しますか？");
        if (!yes) {
          return;
        }

        Session session = getPanel().getSession();

        // レコードストア
        final Location.LocationStore locationStore =
            session.getStore(Location.class);
        final Group2.GroupStore groupStore =
            session.getStore(Group2.class);
        final Household.HouseholdStore householdStore =
            session.getStore(Household.class);

        // レイアウトを作成
        ExcelTable table = new ExcelTable();
        // The title is the node's path joined with "＞", followed by the list suffix.
        table.setTitle(selectedNode.getPath("＞") + " 以下住所リスト");
        table.setColumns(new ExcelColumn[] {
            new ExcelColumn("〒", 5, ExcelColumn.LEFT),
            new ExcelColumn("住所1", -50, ExcelColumn.LEFT),
            new ExcelColumn("住所2", 10, ExcelColumn.LEFT),
            new ExcelColumn("世帯・ｸﾞﾙｰﾌﾟ", -50, ExcelColumn.LEFT)
        });

        WaitCursor cursor = new WaitCursor(getPanel().getShell());
        try {
          // ノードを再帰的に行に反映
          new Object() {
            void addNodeRows(Node node) {
              // ノード自身
              ExcelRow row;
              row = table.addRow();
              row.addCell().setText("--------");
              row.addCell().setText(node.getPath("＞"));
              row.addCell().setText("--------");
              row.addCell().setText("--------");

              // 子アイテム
              for (Item item: node.getItemList()) {
                Location location = locationStore.findRecord(item.id);
                row = table.addRow();
                row.addCell().setText(location.loc_zip_code);
                row.addCell().setText(location.loc_address1);
                row.addCell().setText(location.loc_address2);
                // The fourth cell is chosen by lookup order: a group on the location wins,
                // otherwise the household's member names are used, otherwise an empty cell is
                // written, so every row ends with four cells.
                Group2 group = groupStore.findByLocationId(location.f_id);
                if (group != null) {
                  row.addCell().setText("[ｸﾞﾙｰﾌﾟ] " + group.grp_name);
                  continue;
                }
                Household household = householdStore.findByLocationId(location.f_id);
                if (household != null) {
                  row.addCell().setText("[世帯] " + household.getMemberNames());
                  continue;
                }
                row.addCell().setText("");
              }

              // 再帰
              for (Node child: node.getChildren()) {
                addNodeRows(child);
              }
            }
          }.addNodeRows(selectedNode);
        } finally {
          cursor.dispose();
        }

        // レポート
        ReportDialog.show(getPanel().getShell(), "", new ExcelTable[] {table});

      }

    }

  }

  /**
   * ObjectPanelに表示される情報を担当するオブジェクト。
   *
   */
  public static class TableDelegate extends ObjectItemDelegate {

    /**
     * The default four columns: postal code, two address lines and name. They are used when no
     * saved column arrangement has been set through setVarColArray.
     */
    private static final Class<VarColumn<?,?>>[] columnClasses = new Class[] {
        LocationVarColumn.ZipCode.class,
        LocationVarColumn.Address1.class,
        LocationVarColumn.Address2.class,
        LocationVarColumn.Name.class
    };

    /**
     * Column-set provider. It stores the chosen column combination id per terminal and can turn a
     * column sort into a reorder of the node's items.
     */
    private VarColProvider columnSettings = new LocationVarColProvider() {

      @Override public Class<VarColumn<?,?>>[] getColumnClasses() {
        return columnClasses;
      }

      /** 表示する列組み合わせのID。TerminalPreferenceに格納されるキー */
      private String varColKey = TableDelegate.class.getName() + "varColArray";

      @Override public Long getDefaultId() {
        // Anything stored under the key that is not a Long, including nothing at all, is treated
        // as no default and yields null.
        Object value = TerminalPreference.getByKey(session, varColKey);
        if (value instanceof Long) {
          return (Long)value;
        }
        return null;
      }

      @Override public void setDefaultId(Long id) {
        TerminalPreference.setByKey(session, varColKey, id);
      }

      // A null tracker is replaced so done can always be called. A read-only panel reports false
      // without sorting. Otherwise the current items' ids are sorted by the given columns, and the
      // resulting order is applied to the selected node later through invokeLater on the UI
      // thread.
      @Override public boolean isSortable(ProgressTracker progRoot, final VarColumn<?,?>[] columns) {
        if (progRoot == null) {
          progRoot = new ProgressTracker();
        }

        // ソート順を決定
        if (!TableDelegate.this.panel.isEditable()) {
          progRoot.done();
          return false;
        }
        Long[] sorted = ClassTree.toIds(Arrays.asList(TableDelegate.this.items));
        sortIdsByColumns(progRoot, columns, sorted);

        // Treeに実際に反映
        final Node node = TableDelegate.this.panel.getSelectedNode();
        SwtUtils.invokeLater(new Runnable() {
          public void run() {
            node.getClassTree().sortItems(node, sorted);
          }
        });

        progRoot.done();
        return true;
      }

    };

    @Override public VarColProvider getVarColProvider() {
      // The session is reassigned on every call, so the provider always uses the panel's current
      // session.
      columnSettings.setSession(panel.getSession());
      return columnSettings;
    }

    private VarColArray columnArray;

    @Override public void setVarColArray(VarColArray array) {
      this.columnArray = array;
    }

    private VarColArray getColumnArray() {
      // Lazily falls back to the default columnClasses when no array has been set.
      if (columnArray == null) {
        this.columnArray = new VarColArray(columnClasses);
      }
      return columnArray;
    }

    @Override public void createTableColumns(Table table) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("createTableColumns");
      }
      // The base columns come first, and one table column is then added per entry of the active
      // array, using its title, width and alignment ordinal.
      super.createTableColumns(table);
      VarColArray goodsCols = getColumnArray();
      for (VarColumn column: goodsCols) {
        addColumn(column.getTitle(), column.getWidth(),
            column.getAlignment().ordinal());
      }
    }

    protected Household.HouseholdStore householdStore;
    protected Person.PersonStore memberStore;

    /**
     * Loads both stores on first use only; householdStore being non-null marks that they are
     * ready.
     */
    protected void ensureStores() {
      if (householdStore != null) {
        return;
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace("ItemDelegate.ensureStores");
      }
      Session session = panel.getSession();
      householdStore = (Household.HouseholdStore)session.getStore(Household.class);
      memberStore =  (Person.PersonStore)session.getStore(Person.class);
    }

    /**
     * Parallel to the item array: itemIds[row] is the location id for that table row, which
     * getLocation and getColumnText rely on, so setItemArray must run before either.
     */
    private Long itemIds[];

    @Override public void setItemArray(Item[] items) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("ItemDelegate.setItemArray");
      }
      super.setItemArray(items);
      // Copies each Item's id into a Long array in the same order, keeping row indexes aligned
      // with the items.
      itemIds = new ArrayConverter<ClassTree.Item, Long>(Long.class) {
        @Override public Long convert(Item src) {
          return src.id;
        }
      }.convertToArray(items);
    }


    protected Location getLocation(int row) {
      Session session = panel.getSession();
      return (Location)session.getRecord(itemIds[row]);
    }

    /**
     * Wraps the row's location as a LocationUser; the actions below test for HouseholdUser to tell
     * household rows apart.
     */
    protected LocationUser getRowUser(int row) {
      Location location = getLocation(row);
      return LocationUser.forLocation(location);
    }

    /**
     * セルのテキストを取得。
     */
    @Override public String getColumnText(int row, int col, boolean selectedIndirectly) {

      VarColArray array = getColumnArray();

      if (LOG.isTraceEnabled()) {
        LOG.trace("getColumnText " + array + "," + array.getSession());
      }

      // The column array may be created without a session, so the panel's session is attached on
      // the first cell request.
      if (array.getSession() == null) {
        array.setSession(panel.getSession());
      }

      return array.getCellString(itemIds[row], col);
    }

    /**
    * 先頭カラムにアイコンを表示。
    */
    @Override public Image getColumnImage(int row, int col, boolean selectedIndirectly) {
      // Only the first column carries the mailbox icon; every other column returns no image.
      if (col == 0) {
        return Icons.mailboxIcon;
      }
      return null;
    }

    /**
     * ポップアップ作成。
     */
    @Override public ActionGroup getActionGroup() {
      if (LOG.isTraceEnabled()) {
        LOG.trace("ItemDelegate.getActionGroup");
      }
      // The entries depend on the right-clicked row (one per household member), so the menu is
      // rebuilt by createMenuItems each time it is shown.
      return new ActionGroup() {
        @Override public Menu attach(Control control) {
          final Table table = (Table)control;
          // A one-element array lets the mouse listener record the last click position where the
          // menu listener can read it.
          final Point[] clicked = new Point[1];
          table.addMouseListener(new MouseAdapter() {
            @Override public void mouseDown(MouseEvent e) {
              clicked[0] = new Point(e.x, e.y);
            }
          });
          MenuManager manager = new MenuManager();
          manager.setRemoveAllWhenShown(true);
          manager.addMenuListener(m -> {
            // Entries are built only for a recorded click on an existing row, and createMenuItems
            // returning null yields an empty menu. RowAction entries are bound to the clicked row
            // before being added, while separators are added as they are.
            if (clicked[0] == null) return;
            TableItem target = table.getItem(clicked[0]);
            Object[] entries = createMenuItems(table, clicked[0]);
            if (target == null || entries == null) return;
            int row = table.indexOf(target);
            for (Object entry: entries) {
              if (entry instanceof RowAction) {
                ((RowAction)entry).prepare(table, row);
                m.add((RowAction)entry);
              } else {
                m.add((IContributionItem)entry);
              }
            }
          });
          Menu menu = manager.createContextMenu(table);
          table.setMenu(menu);
          return menu;
        }
      };
    }

    /** 右クリックされた行に対するアクション */
    protected abstract class RowAction extends ItemAction<Object> {
      protected RowAction(String title) {
        super(title);
      }

      void prepare(Control control, int row) {
        this.control = control;
        this.rowIndex = row;
        setEnabled(true);
        updateEnabledState();
      }
    }

    /**
     * ｽﾎﾟｯﾄのアイテムに対応する行のポップアップメニューを作成。
     */
    protected Object[] createMenuItems(Table table, Point point) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("createMenuItems " + point);
      }
      // 対象テーブルアイテムとそのインデックスを取得
      TableItem target = table.getItem(point);
      if (target == null) {
        return null;
      }
      int row = table.indexOf(target);
      // 対応する位置IDを取得
      Location location = getLocation(row);

      // メニューアイテムを列挙
      ArrayList<Object> items = new ArrayList<Object>();
      // Household is checked before group, so a location holding both is treated as a household in
      // both sections.
      final Household household = location.getHousehold();
      Group2 group = location.getGroup();

      if (household != null) {

        // アクション
        items.add(new EditHouseholdAction(row));
        // セパレータ
        items.add(new Separator());
        // 各世帯員に対するアクション
        for (Person person: household.getMembers()) {
          items.add(new EditCustomerAction(person.getCustomer()));
        }

      } else if (group != null) {

        items.add(new EditCustomerAction(group.getCustomer()));

      } else {

        return null;
      }

      // アクション
      items.addAll(Arrays.asList(new Object[] {
          new Separator(),
          new ConvertToGroupAction(),
          new Separator(),
          new SortByAddressAction(),
          new SortByYomiAction()}));

      // セパレータ
      items.add(new Separator());
      if (household != null) {
        // アクション
        items.add(new DeleteHouseholdAction(row));
        // セパレータ
        items.add(new Separator());
        // 各世帯員に対する削除
        for (Person person: household.getMembers()) {
          items.add(new DeleteCustomerAction(person.getCustomer()));
        }
      } else if (group != null) {
        items.add(new DeleteCustomerAction(group.getCustomer()));
      } else {
        return null;
      }

      return items.toArray();
    }

    /**
     * 世帯編集。
     *
     */
    protected class EditHouseholdAction extends RowAction {

      protected EditHouseholdAction(int row) {
        // The label is computed from the row at construction time, before prepare has set
        // rowIndex.
        super("編集 ： " + getRowUser(row).toString());
      }

      @Override public void run() {
        if (LOG.isTraceEnabled()) {
          LOG.trace("EditHouseholdAction.run");
        }
        // 選択行が不正なら処理しない
        if (rowIndex < 0) {
          return;
        }

        Shell shell  = panel.getShell();
        Session session = panel.getSession();

        // 世帯を編集
        LocationUser locUser = getRowUser(rowIndex);
        LocationUser.HouseholdUser householdUser = (LocationUser.HouseholdUser)locUser;
        HouseholdEditorBase.editHousehold(shell, session, householdUser.getHouseholdId());

        // リストを更新
        locUser.refresh();
        panel.refresh(rowIndex);
      }

    }

    /**
     * 顧客編集
     *
     */
    protected class EditCustomerAction extends RowAction {
      private Customer customer;

      protected EditCustomerAction(Customer customer) {
        // The label must be built before super can run, so a helper object's method composes it
        // inline. Example: a customer with a person and code 123 gives "編集 ： [個人] name(123)";
        // without a person it is marked as a group.
        super(new Object() {
          protected String describe(Customer customer) {
            StringBuilder buf = new StringBuilder();
            buf.append("編集 ： ");
            buf.append(customer.getPerson() != null ? "[個人] " : "[ｸﾞﾙｰﾌﾟ] ");
            buf.append(customer.getName() + "(" + customer.cst_code  + ")");
            return buf.toString();
          }
        }.describe(customer));
        this.customer = customer;
      }

      @Override public void run() {
        if (LOG.isTraceEnabled()) {
          LOG.trace("EditCustomerAction.run");
        }
        Shell shell = panel.getShell();
        Session session = panel.getSession();
        CustomerEditPanel.editCustomer(shell, session, customer, false);
        panel.refresh(rowIndex);
      }
    }


    /**
     * グループに変換
     *
     */
    protected class ConvertToGroupAction extends RowAction {

      protected ConvertToGroupAction() {
        super("グループに変換");
      }

      /**
       * Enabled only for a valid household row. The label then names the household, while other
       * rows get the plain disabled label.
       */
      @Override protected void updateEnabledState() {
        if (rowIndex < 0) {
          setText("グループに変換");
          setEnabled(false);
          return;
        }
        LocationUser locUser = getRowUser(rowIndex);
        if (locUser instanceof LocationUser.HouseholdUser) {
          setText("グループに変換 ： " + getRowUser(rowIndex).toString());
          setEnabled(true);
        } else {
          setText("グループに変換");
          setEnabled(false);
        }
      }

      @Override public void run() {

        Shell shell  = panel.getShell();
        Session session = panel.getSession();

        WaitCursor cursor = new WaitCursor(shell);
        try {
          // 世帯を得る
          LocationUser locUser = getRowUser(rowIndex);
          // The row type is checked again in run, so a non-household row exits without changes.
          if (!(locUser instanceof LocationUser.HouseholdUser)) {
            return;
          }
          Household household = ((LocationUser.HouseholdUser)locUser).loadHousehold(session);
          Location location = household.getLocation();

          // 世帯からグループ変換クラスを得る
          PersonGroupBuilder ptg = new PersonGroupConverter.PersonGroupConvertDialog(shell).showDialog(session, household);
          if (ptg == null) {
            return;
          }

          // 確認
          boolean yes = SwtUtils.askRetry(shell, ptg.buildGroupMessage());
          if (!yes) {
            return;
          }

          // グループを作成
          Group2 newGroup;
          // Only createGroup runs under the savepoint; the dialog and the confirmation happen
          // before it is opened.
          Transaction savePt = session.setSavePoint();
          try {
            newGroup = ptg.createGroup();
            savePt.commit();
          } finally {
            savePt.rollback();
          }

          // Swt部をエミュレート
          ClassTree classTree = panel.getClassTree();
          Node selectedNode = panel.getSelectedNode();
          // If creating the group left the household deleted, its location item is removed from
          // the tree. The new group's location is then inserted at the clicked row's index in the
          // selected node.
          if (household.getState() == Record.RecordState.DELETED) {
            classTree.removeItem(location.f_id);
          }
          ClassTree.Item item = classTree.createItem();
          item.id = newGroup.getLocation().f_id;
          classTree.insertItems(new Item[] {item}, selectedNode, rowIndex, true);
        } finally {
          cursor.dispose();
        }
      }
    }

    /**
     * 住所順にソート
     *
     */
    protected class SortByAddressAction extends RowAction {
      protected SortByAddressAction() {
        super("住所順ソート");
      }

      /**
       * Sorting is offered only when the selected node has at least two items.
       */
      @Override protected void updateState() {
        Node selectedNode = panel.getSelectedNode();
        setEnabled(selectedNode.getItemCount() > 1);
      }

      @Override public void run() {

        WaitCursor cursor = new WaitCursor(panel.getShell());

        try {
          // レコードストア
          Node selectedNode = panel.getSelectedNode();
          ClassTree classTree = selectedNode.getClassTree();
          final RecordStore<? extends Record> targetStore = classTree.getTargetStore();
          // The result is not used; the call loads every item's location into the store so that
          // findRecord inside the comparator can find each one.
          targetStore.getRecordsById(null,  selectedNode.getItemIds().toArray(new Long[0]));
          if (LOG.isTraceEnabled()) {
            LOG.trace("sort items");
          }

          classTree.sortItems(selectedNode, new Comparator<ClassTree.Item>() {
            @Override public int compare(ClassTree.Item o1,
                ClassTree.Item o2) {
              Location l1 = (Location)targetStore.findRecord(o1.id);
              Location l2 = (Location)targetStore.findRecord(o2.id);
              int comp = compareText(l1.loc_address1, l2.loc_address1);
              if (comp != 0) {
                return comp;
              }
              return compareText(l1.loc_address2, l2.loc_address2);
            }
            // Nulls sort before any text and two nulls are equal. Example: address1 "A" for both,
            // address2 null against "B", gives -1, so the null row comes first.
            private int compareText(String t1, String t2) {
              if (t1 != null) {
                if (t2 == null) {
                  return 1;
                } else {
                  return t1.compareTo(t2);
                }
              } else {
                if (t2 == null) {
                  return 0;
                } else {
                  return -1;
                }
              }
            }
          });
        } finally {
          cursor.dispose();
        }
      }
    }

    /**
     * 読み順にソート
     *
     */
    protected class SortByYomiAction extends RowAction {
      protected SortByYomiAction() {
        super("読み順ソート");
      }

      @Override protected void updateState() {
        Node selectedNode = panel.getSelectedNode();
        setEnabled(selectedNode.getItemCount() > 1);
      }

      @Override public void run() {

        WaitCursor cursor = new WaitCursor(panel.getShell());

        try {
          // レコードストア
          Node selectedNode = panel.getSelectedNode();
          ClassTree classTree = selectedNode.getClassTree();
          if (LOG.isTraceEnabled()) {
            LOG.trace("sort items");
          }

          Session session = panel.getSession();
          Location.LocationStore locStore = session.getStore(Location.class);
          // Readings for all item ids are fetched in one call into a map keyed by location id,
          // which the comparator then reads for each pair.
          final Map<Long, String> yomiMap = locStore.getYomiMap(new HashSet<Long>(selectedNode.getItemIds()));

          Comparator<Item> comparator = new Comparator<Item>() {
            @Override public int compare(Item o1, Item o2) {
              return yomiMap.get(o1.id).compareTo(yomiMap.get(o2.id));
            }
          };

          classTree.sortItems(selectedNode, comparator);
        } finally {
          cursor.dispose();
        }
      }
    }

    /**
     * 顧客削除
     */
    protected class DeleteCustomerAction extends RowAction {
      private Customer customer;

      protected DeleteCustomerAction(Customer customer) {
        super(new Object() {
          protected String describe(Customer customer) {
            StringBuilder buf = new StringBuilder();
            buf.append("削除 ： ");
            buf.append(customer.getPerson() != null ? "[個人] " : "[ｸﾞﾙｰﾌﾟ] ");
            buf.append(customer.getName() + "(" + customer.cst_code  + ")");
            return buf.toString();
          }
        }.describe(customer));
        this.customer = customer;
      }

      /**
       * Checks getDeleteError first, then asks for confirmation, then deletes. Any of these can
       * end the action without change.
       */
      @Override public void run() {
        if (LOG.isTraceEnabled()) {
          LOG.trace("DeleteCustomerAction.run");
        }
        Shell shell = panel.getShell();
        Session session = panel.getSession();

        // 削除不可のエラーが起きたら削除できない
        String error = customer.getDeleteError();
        if (error != null) {
          SwtUtils.showNotice(shell, "この顧客は削除できません\n※" + error);
          return;
        }

        // 確認
        boolean yes = SwtUtils.askRetry(shell,
            "「" +customer.cst_code + " " +customer.getName() + "」を削除して良いのですね？");
        if (!yes) {
          return;
        }

        // 削除を試みる
        try {
          // A DbException ends the action with a notice, leaving the tree untouched.
          customer.deleteWithOwner(this);
        } catch (DbException dbEx) {
          SwtUtils.showNotice(shell, "削除できません");
          return;
        }

        // アイテムパネルから削除
        // もしアイテムが削除されていなければ再描画
        ClassTree ct = panel.getClassTree();
        // The row index is used as an index into the selected node's items, so table rows and node
        // items must stay in the same order.
        Item item = panel.getSelectedNode().getItems().get(rowIndex);
        // The item id is a location id. If deleting the customer also removed the location record,
        // the tree item goes; otherwise only the row is redrawn.
        if (session.getRecord(item.id) == null) {
          ct.removeItem(item.id);
        } else {
          panel.refresh(rowIndex);
        }
      }
    }

    /**
     * 世帯削除
     */
    protected class DeleteHouseholdAction extends RowAction {

      protected DeleteHouseholdAction(int row) {
        super("削除 ： " + getRowUser(row).toString());
      }

      @Override public void run() {
        if (LOG.isTraceEnabled()) {
          LOG.trace("DeleteHouseholdAction.run");
        }
        // 選択行が不正なら処理しない
        if (rowIndex < 0) {
          return;
        }

        Shell shell  = panel.getShell();
        Session session = panel.getSession();

        // 対象位置を取得
        Location location = getLocation(rowIndex);
        if (location ==null) {
          return;
        }

        // 対応する世帯を取得
        Household household = location.getHousehold();
        if (household == null) {
          return;
        }

        // 世帯員一覧を取得
        Person[]  members = household.getMembers();

        // 各メンバーを削除できるかどうかチェック
        for (Person member: members) {
          Customer customer = member.getCustomer();
          String error = customer.getDeleteError();
          if (error != null) {
            SwtUtils.showNotice(shell, "世帯のうち " + member.psn_name + " さんが削除できません\n※" + error);
            return;
          }
        }

        // 確認
        String message;
        if (members.length == 0) {
          message = "この世帯を削除しますか？";
        } else {
          message = "世帯と、そこに含まれる " + members.length + " 人の構成員をすべて削除しますか？";
        }
        boolean yes = SwtUtils.askRetry(shell, message.toString());
        if (!yes) {
          return;
        }

        // トランザクション開始
        Transaction savept = session.setSavePoint();
        try {

          // メンバがいる場合
          if (members.length > 0) {
            // 構成員を削除
            for (Person member: members) {
              // 構成員を削除
              Customer customer = member.getCustomer();
              // A failure on any member returns from inside the try, so the finally rollback runs
              // without the commit.
              try {
                customer.deleteWithOwner(this);
              } catch (DbException dbEx) {
                SwtUtils.showNotice(shell, "削除できません");
                return;
              }
            }
          } else {
            // 世帯を削除
            household.deleteCascade(null);
          }
          savept.commit();
        } catch (DbException ex) {
          SwtUtils.showNotice(shell, "削除できません：" + ex.getMessage());
          return;
        } finally {
          savept.rollback();
        }

        // アイテムパネルから削除
        ClassTree ct = panel.getClassTree();
        // This is reached only after a commit, and the item is removed by the clicked row's
        // position in the selected node.
        Item item = panel.getSelectedNode().getItems().get(rowIndex);
        ct.removeItem(item.id);
      }
    }


  }

  /**
   * Modal window around an AreaEditor. It adds help, select-all, the selection menu, search and
   * close buttons, and keeps the savepoint that covers all edits made while it is open.
   */
  public static class AreaDialog extends SizedDialog {

    // エディタ
    protected AreaEditor editor;
    protected ClassTree classTree;

    // パネル
    protected CustomerInfoGroup helpPanel = new CustomerInfoGroup(); // ヘルプ領域
    /**
     * Receives every table selection through editorItemSelectionEvent.
     */
    public AddressMenu selectionPanel = new AddressMenu();

    // ボタン
    @FieldMarker
    public Button searchButton; // 検索

    // 位置ストア
    protected Location.LocationStore locationStore;

    // トランザクション
    protected Transaction savePoint;

    /**
     * Binds the layout: the editor fills the middle, help and the info group sit bottom left, and
     * select-all, the selection menu, search and close sit bottom right. Button actions are bound
     * to the methods named in the UDButton arguments.
     */
    public AreaDialog(Control parent) {
      super(parent, "地域編集", DialogShell.ModalType.PRIMARY_MODAL, true);
      editor = new AreaEditor();

      new Binder().bind(content, this, new MarginItem(new BorderAttachments.VerticalAttachments(null, editor.getLayoutItem(),
          new BorderAttachments.HorizontalAttachments(
              new ItemGroup(new Item2[] {new UDButton(null, "ヘルプ", "help"), helpPanel.getLayoutItem()}),
              null, // 中央
              new ItemGroup(new Item2[] {new UDButton(null, "全選択", "selectAll"),
                  selectionPanel.getLayoutItem(),
                  new UDButton("searchButton", "検索(&S)", "search"),
                  new UDButton(null, "閉じる(&C)", "close")}))))

      );
    }

    /**
     * 初期化。コントロールを決定し、すべて作成を終えた後に呼び出すこと。
     * @param session セッション
     * @param classTree 編集するツリー
     */
    public void init(Session session, ClassTree classTree) {

      // 位置ストア
      locationStore = (Location.LocationStore)session.getStore(Location.class);
      // Location selections from anywhere in the session, such as the search dialog, are routed to
      // locationSelection.
      locationStore.addListener(RecordSelectionEvent.class, this, "locationSelection");

      // リスナ設定
      editor.itemPanel.addListener(ItemSelectionEvent.class, this, "editorItemSelectionEvent");

      // 変更用のセーブポイントを作成する
      savePoint = session.setSavePoint();

      // 初期化
      this.classTree = classTree;

      editor.init(session, getShell());
      editor.setClassTree(classTree);
      selectionPanel.init(session, getShell());

      // ヘルプパネル
      helpPanel.init(session, getShell());

      // すべてのコントロールが配置されたらこのメソッドを呼ぶこと
      applyValue(session);
    }

    // ============= ハンドラ

    /**
     * ヘルプ
     */
    @MethodAnnotation
    public void help(org.eclipse.swt.events.SelectionEvent sev) {
      new HelpPage("window/customer/AreaTree.html").show();
    }

    /**
     * 選択アイテム変更
     */
    @MethodAnnotation
    public void editorItemSelectionEvent(ItemSelectionEvent event) {
      // Passes the node, selected ids and selection on so the selection menu always matches the
      // table.
      selectionPanel.setSelection(event.node, event.ids, event.selection);
    }

    /**
     * Sessionをコミットし、破棄する。
     */
    @Override protected void saveChanges() {
      try {
        // The editor is detached from the tree before the commit. The finally rollback runs
        // whether or not the commit completes.
        editor.setClassTree(null);
        savePoint.commit();
      } finally {
        savePoint.rollback();
      }
    }

    /**
     * 閉じる(&C)
     */
    @MethodAnnotation
    public void close(SelectionEvent sev) {
      close();
    }

    /**
     * 全選択
     */
    @MethodAnnotation
    public void selectAll(SelectionEvent sev) {
      editor.itemPanel.selectAll();
    }

    /**
     * 検索ダイアログ
     */
    protected LocationSearchDialog searchDialog;

    @MethodAnnotation
    public void search(SelectionEvent selEv) {

      // すでに表示されている場合は表示しない
      if (searchDialog != null) {
        return;
      }

      // 位置検索ダレーグ表示
      searchDialog = new LocationSearchDialog(searchButton);
      // 終了するときのリスナ
      searchDialog.addListener(DialogBase.ClosedEvent.class, this, "searchDialogClosing");

      // 表示
      searchDialog.open(value);
    }

    /**
     * 検索ダレーグが終了するタイミング
     */
    @MethodAnnotation
    public void searchDialogClosing() {
      searchDialog = null;
    }

    /**
     * 地域検索ダイアログで位置選択
     */
    @MethodAnnotation
    public void locationSelection(RecordSelectionEvent<Location> event) {

      // Only a single, unique location is handled; any other selection is ignored.
      if (!event.isUnique()) return;
      if (event.multiple) return;

      Location location = event.getRecord();
      if (LOG.isTraceEnabled()) {
        LOG.trace("locationSelection:" + location);
      }

      // The tree and table are moved to the location first, then the matching customer is
      // announced.
      this.editor.showTreeItem(location.f_id);

      Customer.CustomerStore custStore = location.getSession().getStore(Customer.class);

      // 世帯に所属する場合
      Household household = location.getHousehold();
      if (household != null) {

        // 世帯から世帯員一覧を得る
        Person person[] = household.getMembers();

        if (LOG.isTraceEnabled()) {
          LOG.trace("household:" + household + ",person:" + person.length);
          for (Person p: person) {
            LOG.trace("  " + p.psn_name);
          }
        }

        // 世帯員が１人もいない場合は処理終了
        if (person.length == 0) {
          return;
        }

        // 先頭の世帯員に対応する顧客を得る
        Customer customer = custStore.findByPersonId(person[0].f_id);
        if (LOG.isTraceEnabled()) {
          LOG.trace("customer:" + customer.cst_code);
        }

        // 顧客選択イベントを発行
        if (customer != null) {
          // Fired with a null source, unlike memberSelection, which passes the editor.
          custStore.fireSelection(null, customer);
        }
        return;
      }

      // グループに所属する場合
      Group2 group = location.getGroup();
      if (group != null) {

        // グループと対応する顧客を得る
        if (LOG.isTraceEnabled()) {
          LOG.trace("group:" + group);
        }
        // For a group the customer is found by group id, and the event is fired only when one
        // exists. A location with neither a household nor a group is shown in the tree without
        // firing anything.
        Customer customer = custStore.findByGroupId(group.f_id);
        if (customer != null) {
          // 顧客選択イベントを発行
          custStore.fireSelection(null, customer);
        }
        return;
      }
    }



  }
}
