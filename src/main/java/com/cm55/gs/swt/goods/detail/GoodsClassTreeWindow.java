/*
 * Builds the goods class tree window, a tree-and-item panel whose node actions depend on the tree
 * handler type and whose items use one GoodsItemDelegate per item panel. GoodsSearchPanel pairs a
 * view variant and an edit variant over one tree obtainer and adds help, select-all, search and
 * operation buttons. Its start method sets up the sub-panels and registers listeners before
 * starting the dialog. Afterwards a goods record selection moves the tree to that goods' class,
 * and item selections in the edit panel feed the operation panel. Finished operations refresh the
 * item list, and a sort result reorders the selected node's items.
 */
package com.cm55.gs.swt.goods.detail;

import com.cm55.gs.bl.pricing.TreeObtainers;
import com.cm55.gs.bl.maker.tree.MakerTreeBase;
import com.cm55.gs.bl.supplier.tree.SupplierGroupTree;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SortMenuPanel;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.tree.OperationPanel;
import com.cm55.gs.swt.tree.TreeAndItemPanel;
import com.cm55.gs.swt.browse.tree.ItemPanel;
import com.cm55.gs.swt.lock.tree.item.ItemDelegateFactory;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;
import com.cm55.gs.swt.tree.ViewEditPanel;
import com.cm55.gs.swt.lock.tree.action.NodeActionsFactory;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsItemDelegate;
import com.cm55.gs.swt.goods.GoodsNodeActions;
import com.cm55.gs.swt.goods.GoodsSearchPanel.GoodsSearchWindow;
import com.cm55.gs.swt.goods.GoodsSortPanel;
import com.cm55.gs.swt.goods.counting.extract.ExtractSearchDialog;
import com.cm55.gs.swt.goods.staple.StapleTreeNodeDelegate;
import com.cm55.gs.swt.inventory.DepotNodeActions;
import com.cm55.gs.swt.maker.MakerSearch;
import com.cm55.gs.swt.maker.MakerTreePanel;
import com.cm55.gs.swt.supplier.SupplierTreeLabelProvider;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品分類ツリーを構成するウィンドウ
 */
public class GoodsClassTreeWindow extends TreeAndItemPanel {

  /**
   * Builds the panel for view or edit mode and then installs the node-actions and item-delegate
   * factories; the ViewWindow and EditWindow constructors call it.
   */
  @Override
  protected void create(boolean editMode) {
    super.create(editMode);
    setNodeManager(new NodeActionsFactory() {

      @Override
      public NodeActions createNodeActions(ClassTree classTree) {
        // The handler type picks the node actions: maker, supplier group, depot and staple trees
        // each get their own class, while goods target handlers and any other handler get
        // GoodsNodeActions.
        ClassTree.ClassTreeHandler treeHandler = classTree.getHandler();
        if (treeHandler instanceof MakerTreeBase) {
          return new MakerTreePanel();
        } else if (treeHandler instanceof SupplierGroupTree) {
          return new SupplierTreeLabelProvider();
        } else if (treeHandler instanceof Depot.DepotTreeHandler) {
          return new DepotNodeActions();
        } else if (treeHandler instanceof StapleKind.StapleTreeHandler) {
          return new StapleTreeNodeDelegate();
        } else if (treeHandler instanceof Goods.GoodsTargetHandler) {
          return new GoodsNodeActions();
        } else
          return new GoodsNodeActions();
      }
    });
    setItemManager(new ItemDelegateFactory() {

      // Caches one delegate per item panel; the map key is the panel object, so the node argument
      // never affects which delegate is returned.
      protected Map<Object, ObjectItemDelegate> delegates = new HashMap<>();

      @Override
      public ObjectItemDelegate getItemDelegate(ItemPanel treePanel, Node node) {

        // For example, two calls with the same panel and different nodes return the same
        // GoodsItemDelegate, while a second panel gets a new one of its own.
        ObjectItemDelegate delegate = delegates.get(treePanel);
        if (delegate != null)
          return delegate;
        delegate = new GoodsItemDelegate();
        delegates.put(treePanel, delegate);
        return delegate;
      }
    });

  }

  private static final Logger log = LogFactory2.getLogger(GoodsClassTreeWindow.class);

  /**
   * Variant built with create(false), used as the view side of GoodsSearchPanel.
   */
  public static class ViewWindow extends GoodsClassTreeWindow {

    public ViewWindow() {
      create(false);
    }
  }

  /**
   * Variant built with create(true); GoodsSearchPanel listens to its item panel and applies
   * select-all, sorting and refreshes to it.
   */
  public static class EditWindow extends GoodsClassTreeWindow {

    public EditWindow() {
      create(true);
    }
  }

  /**
   * Builds a GoodsSearchPanel under the given control and starts it with the session, and start
   * does the listener wiring.
   */
  public static void open(Control parentControl, Session session) {
    new GoodsSearchPanel(parentControl).start(session);
  }

  /**
   * 商品分類ツリーを持ち、分類単位の商品の一覧、編集などを行うウィンドウ
   *
   */
  public static class GoodsSearchPanel extends ViewEditPanel.ViewEditDialog {

    /**
     * ビュー用パネル
     */
    protected ViewWindow viewPanel = new ViewWindow();

    /**
     * 編集作業用パネル
     */
    protected EditWindow editPanel = new EditWindow();

    /**
     * ビュー・編集モードを持ち、それぞれのモードに応じたパネルを持っている
     */
    protected ViewEditPanel classTreePanel;

    /**
     * Named by the first UDButton argument in createExtraItem; the maker search factory is
     * anchored on this button.
     */
    @FieldMarker
    public Button searchMakerButton;

    /**
     * メーカー検索ウィンドウ
     */
    protected MakerSearch.MakerSearchFactory makerSearchDialog;

    /**
     * Named by the first UDButton argument in createExtraItem; the goods search window is anchored
     * on this button.
     */
    @FieldMarker
    public Button searchGoodsButton;

    @FieldMarker
    public Button extractGoodsButton;

    /**
     * 商品検索ウィンドウ
     */
    protected GoodsSearchWindow goodsSearchDialog;

    /**
     * Non-null only while an extract dialog is open; extractDialogClosing sets it back to null.
     */
    protected ExtractSearchDialog extractDialog;

    /**
     * 商品基本情報パネル
     */
    protected GoodsInfoPanel goodsBasicPanel;

    protected GoodsSortPanel goodsSubPanel;

    /**
     * Assigned in start, where the goodsSelected listener is registered on this store.
     */
    protected GoodsStore goodsStore;

    /**
     * Created in createExtraItem and set up in start; its OperationDone events lead to
     * endOperationEvent.
     */
    protected GoodsOperationPanel operationPanel;

    /**
     * コンストラクタ
     */
    public GoodsSearchPanel(Control parent) {
      super(parent);
      // One tree obtainer serves both the view and the edit side, so both panels read the same
      // tree source.
      ClassTree.TreeObtainer treeStore = TreeObtainers.createUniqueTreeObtainer(false);
      classTreePanel = new ViewEditPanel(viewPanel, treeStore, editPanel, treeStore);
      init(classTreePanel);
    }

    @Override
    protected Item2 createExtraItem() {
      // start calls setup on these three panels, so they must exist before it runs; each
      // UDButton's third argument matches the name of a handler method below, such as "selectAll".
      goodsBasicPanel = new GoodsInfoPanel();
      goodsSubPanel = new GoodsSortPanel();
      operationPanel = new GoodsOperationPanel();
      return new ControllerItem(this, new HorizontalAttachments(new ItemGroup( //
          new UDButton(null, "ヘルプ", "showHelp"), //
          goodsBasicPanel.getItem(), //
          goodsSubPanel.getItem()//
          ), null,//
          new ItemGroup(//
              new UDButton(null, "全選択", "selectAll"), //
              operationPanel.getItem(), //
              new UDButton("searchMakerButton", "ﾒｰｶｰ検索(&M)", "searchMaker"), //
              new UDButton("searchGoodsButton", "商品検索(&S)", "searchGoods"), //
              new UDButton("extractGoodsButton", "抽出検索(&E)", "extractGoods")//
          )));
    }

    /**
     * ダイアログを開始する
     */
    @Override
    public void start(Session session) {
      // Each sub-panel gets the session and shell before any listener is attached to it.
      goodsBasicPanel.setup(session, getShell());
      goodsSubPanel.setup(session, getShell());
      operationPanel.setup(session, getShell());

      // 自動ソートパネルにリスナーをセット
      goodsSubPanel.addListener(SortMenuPanel.SortResult.class, this, "sortSelection");

      // The store is kept in a field and is the source of the RecordSelectionEvent listener
      // registered next.
      goodsStore = session.getStore(Goods.class);

      // レコード選択イベントを受け取るように設定(ツリーとのリンク)
      goodsStore.addListener(RecordSelectionEvent.class, this, "goodsSelected");
      // 編集パネルのアイテムパネル上のアイテム選択も受け取るようにする(リンク)
      editPanel.itemPanel.addListener(ItemPanel.ItemSelectionEvent.class, this, "editorItemSelectionEvent");

      // 操作終了時、編集パネルのアイテムパネルをリフレッシュする
      operationPanel.addListener(OperationPanel.OperationDone.class, this, "endOperationEvent");

      // Queued instead of run at once; it selects the first node and expands the edit tree one
      // level only when that selection succeeded.
      SwtUtils.invokeLater(new Runnable() {
        @Override
        public void run() {
          if (!classTreePanel.selectFirst())
            return;

          editPanel.expandTreeLevel(1);
        }
      });

      // Called last, after every sub-panel is set up and every listener is registered.
      super.start(session);
    }

    /**
     * ヘルプ表示
     */
    @MethodAnnotation()
    public void showHelp(SelectionEvent e) {
      new HelpPage("window/goods/GoodsClassTreePanel.html").show();
    }
    
    /** 全選択 */
    @MethodAnnotation()
    public void selectAll(SelectionEvent e) {
      // Selects every item in the edit panel's item panel, not in the view panel.
      editPanel.itemPanel.selectAll();
    }

    /** 編集部でのアイテム選択 */
    @MethodAnnotation()
    public void editorItemSelectionEvent(ItemPanel.ItemSelectionEvent e) {
      // Passes the edit panel's selected node, record ids and selection to the operation panel.
      operationPanel.setSelection(e.node, e.recordIds, e.selection);
    }

    @MethodAnnotation()
    public void endOperationEvent(OperationPanel.OperationDone e) {
      // A finished operation may have changed the goods, so the edit panel's item list is redrawn.
      editPanel.itemPanel.refresh();
    }

    /**
     * メーカー検索
     */
    @MethodAnnotation()
    public void searchMaker(SelectionEvent e) {
      // Only one maker search dialog exists at a time: a second press is ignored until onClosed
      // clears the field.
      if (makerSearchDialog != null)
        return;
      makerSearchDialog = new MakerSearch.MakerSearchFactory(searchMakerButton) {
        @Override
        protected void onClosed() {
          super.onClosed();
          makerSearchDialog = null;
        }
      };
      makerSearchDialog.open(value);
    }

    /**
     * 商品検索
     */
    @MethodAnnotation()
    public void searchGoods(SelectionEvent e) {
      // Same single-instance rule; searchDialogClosing clears the field when the window sends its
      // ClosedEvent.
      if (goodsSearchDialog != null)
        return;
      goodsSearchDialog = new GoodsSearchWindow(searchGoodsButton);
      goodsSearchDialog.addListener(DialogBase.ClosedEvent.class, this, "searchDialogClosing");
      goodsSearchDialog.open(value);
    }

    /**
     * 抽出検索
     */
    @MethodAnnotation()
    public void extractGoods(SelectionEvent e) {
      // Same single-instance rule for the extract dialog, cleared by extractDialogClosing on
      // ClosedEvent.
      if (extractDialog != null)
        return;
      extractDialog = new ExtractSearchDialog(getShell());
      extractDialog.addListener(DialogBase.ClosedEvent.class, this, "extractDialogClosing");
      extractDialog.open(value);
    }

    @MethodAnnotation()
    public void searchDialogClosing() {
      goodsSearchDialog = null;
    }

    @MethodAnnotation()
    public void extractDialogClosing() {
      extractDialog = null;
    }

    /**
     * 商品選択イベントを受け取る。選択された商品の分類をツリーで選択する
     */
    @MethodAnnotation()
    public void goodsSelected(RecordSelectionEvent<Goods> e) {
      if (log.isTraceEnabled())
        log.trace("goodsSelected");

      // Only a unique, single-record event moves the tree. Events sent by an item panel are also
      // ignored unless the tree panel is interlocked, and then the class is selected by the goods'
      // f_id.
      if (!e.isUnique())
        return;
      if (e.multiple)
        return;

      // イベント送信者がツリーの場合
      if (e.sender instanceof ItemPanel && !classTreePanel.isInterlocked())
        return;
      // 商品分類の選択を行う
      classTreePanel.selectId(e.getRecord().f_id);
    }

    /**
     * 自動ソートが指定されたとき
     */
    @MethodAnnotation()
    public void sortSelection(final SortMenuPanel.SortResult e) {
      if (log.isTraceEnabled())
        log.trace("sortSelection " + e);

      // The wait cursor is disposed in finally, which also covers the early return when no node is
      // selected.
      WaitCursor wc = new WaitCursor(editPanel.getShell());
      try {
        Session session = editPanel.treePanel.getSession();

        // 選択された分類ノードを取得
        Node node = editPanel.itemPanel.getSelectedNode();
        if (node == null)
          return;

        // 分類下に属する商品リスト
        Long[] recordIds = node.getRecordIds();

        // 商品リスト
        GoodsStore goodsStore = session.getStore(Goods.class);
        Goods[] goods = goodsStore.findRecords(null, recordIds);
        // The comparator receives the session before sortItems starts calling compare.
        e.comparator.setSession(session);

        // 並び替え
        node.getTree().sortItems(node, new Comparator<Item>() {

          @Override
          public int compare(Item item1, Item item2) {
            // Each comparison looks up both goods by item id and hands them to the chosen
            // comparator, so n items cost two store lookups per comparison.
            Goods goods1 = goodsStore.findRecord(item1.id);
            Goods goods2 = goodsStore.findRecord(item2.id);
            return e.comparator.compare(goods1, goods2);
          };
        });
      } finally {
        wc.dispose();
      }
    }

  }
}
