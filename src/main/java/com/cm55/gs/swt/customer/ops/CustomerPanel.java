/*
 * Customer tree window built from a non-editable upper panel and an editable lower panel, shown
 * together in a split view inside a selection dialog. The panels get customer-specific tree menus
 * and item delegates through factories. The dialog wires the customer info, sort chooser and
 * operations controls to the session in start. It routes lower-panel selections to the operations,
 * sort choices to item reordering, and store selection events to the split view. The handlers are
 * bound by method-name strings, so renaming one silently breaks its listener.
 */
package com.cm55.gs.swt.customer.ops;

import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.table.TableRef;
import com.cm55.gs.db.br.ClassTree.TableTreeObtainer;
import com.cm55.gs.db.br.ClassTree.TreeObtainer;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SortMenuPanel.SortResult;
import com.cm55.gs.swt.browse.tree.ItemPanel;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;
import com.cm55.gs.swt.lock.tree.action.NodeActionsFactory;
import com.cm55.gs.swt.lock.tree.item.ItemDelegateFactory;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.tree.TreeAndItemPanel;
import com.cm55.gs.swt.browse.tree.TreePanel;
import com.cm55.gs.swt.tree.ViewEditPanel;
import com.cm55.gs.swt.tree.ViewEditPanel.ViewEditDialog;
import com.cm55.gs.swt.customer.CustomerInfoGroup;
import com.cm55.gs.swt.customer.CustomerSearch.CustomerSearchFrame;
import com.cm55.gs.swt.customer.sort.CustomerSortChooser;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客ウィンドウ
 */
public class CustomerPanel extends TreeAndItemPanel {

  private static final Logger log = LogFactory2.getLogger(CustomerPanel.class);
  
  @Override
  protected void create(boolean editMode) {
    super.create(editMode);

    //ツリーに関するデリゲータを登録する
    setNodeManager(new NodeActionsFactory() {
      @Override
      public NodeActions createNodeActions(ClassTree tree) {
        return new CustomerMenuDelegate();
      }
    });

    //アイテム/エディタに関するデリゲータを登録する
    setItemManager(new ItemDelegateFactory() {
      // The map keeps one delegate per ItemPanel, so each panel keeps its own column array and
      // item ids across calls. The node argument is ignored.
      protected Map<Object,ObjectItemDelegate>delegates = new HashMap<>();
      
      @Override
      public ObjectItemDelegate getItemDelegate(ItemPanel panel, ClassTree.Node e) {
        ObjectItemDelegate delegate = delegates.get(panel);
        if (delegate == null) {
          delegate = new CustomerItemDelegate();
          delegates.put(panel, delegate);
        }
        return delegate;
      }
    });
  }

  /**
   * 非編集モードのパネル
   */
  public static class CreateModePanel extends CustomerPanel {
    /**
     * create(false) builds the read-only variant used as the upper panel.
     */
    public CreateModePanel() {
      create(false);
    }
  }

  /**
   * 編集モードのパネル
   */
  public static class EditModePanel extends CustomerPanel {
    /**
     * create(true) builds the editable variant, whose delegates allow sorting and extra actions.
     */
    public EditModePanel() {
      create(true);
    }
  }
  
  /**
   * 顧客選択ウィンドウを開く。
   */
  public static void open(Control parent, Session session) {
    new CustomerSelectionPanel(parent).start(session);
  }
  
  /**
   * 顧客選択パネルです。
   */
  public static class CustomerSelectionPanel extends ViewEditDialog {
    
    @Override
    protected HelpPage createHelp() {
      return new HelpPage("window/customer/CustClassTree.html");
    }
    
    private CreateModePanel upperPanel = new CreateModePanel();
    private EditModePanel lowerPanel = new EditModePanel();
    private ViewEditPanel splitPanel;
    
    /**
     * Both tree obtainers must exist before the split panel is built, and init receives the
     * finished split panel.
     */
    public CustomerSelectionPanel(Control parent) {
      super(parent);
      TreeObtainer upperTrees = createUpperTreeObtainer();
      TreeObtainer lowerTrees = createLowerTreeObtainer();
      splitPanel = new ViewEditPanel(upperPanel, upperTrees, lowerPanel, lowerTrees);
      init(splitPanel);
    }
    
    /**
     * The upper obtainer filters on the buf table, and the lower obtainer passes an empty table
     * list. Both are limited to Customer records.
     */
    private static final TableTreeObtainer upperFilter = new TableTreeObtainer(new TableRef[] {TableRegistry.buf}, Customer.class);
    private static final TableTreeObtainer lowerFilter = new TableTreeObtainer(new TableRef[] {}, Customer.class);
    
    /**
     * 上部ツリーを選択するためのオブテイナを生成する。
     */
    protected TreeObtainer createUpperTreeObtainer() {
      TreeObtainer obtainer = new TreeObtainer() {
        public ClassTree[] obtain(Session session) {
          
          // Copying through an ArrayList returns a new array holding the same trees as
          // upperFilter.obtain.
          ArrayList<ClassTree> filtered = new ArrayList<>(Arrays.asList(upperFilter.obtain(session)));
          return filtered.toArray(new ClassTree[0]);
        }
  
        public Class<? extends Record> getRecordClass() {
          return Customer.class;
        }
      };
      return obtainer;
    }
    
    /**
     * 下部ツリーを選択するためのオブテイナを生成する。
     */
    protected TreeObtainer createLowerTreeObtainer() {
      TreeObtainer obtainer = new TreeObtainer() {
        public ClassTree[] obtain(Session session) {
          ArrayList<ClassTree> filtered = new ArrayList<>(Arrays.asList(lowerFilter.obtain(session)));
          return filtered.toArray(new ClassTree[0]);
        }

        public Class<? extends Record> getRecordClass() {
          return Customer.class;
        }
      };
      return obtainer;
    }

    private CustomerInfoGroup operationMenu;
    private CustomerSortChooser customerDetail;
    
    private CustomerActions customerActions;
    
    @Override
    protected Item2 createExtraItem() {
      
      operationMenu = new CustomerInfoGroup();
      customerDetail = new CustomerSortChooser();
      customerActions = new CustomerActions();
      
      return new ControllerItem(this, new BorderAttachments.HorizontalAttachments(
        new ItemGroup(new Item2[] {
          operationMenu.getItem(),
          customerDetail.getItem()
        }),
        null, 
        new ItemGroup(new Item2[] {
          new UDButton(null, "全選択", "selectAll"),
          customerActions.getItem(),
          new UDButton("searchCustomerButton", "顧客検索(&S)", "searchCustomer")
        })
      ));
    }
  
    /**
     * This depends on createExtraItem having already created the three components. Listeners are
     * registered before super.start, so events raised during start can reach them.
     */
    @Override
    public void start(Session session) {
      operationMenu.setup(session, getShell());
      customerDetail.setup(session, getShell());
      customerActions.setup(session, getShell());
            
      //顧客ソートが変更
      customerDetail.listen(SortResult.class, this, "sortSelection");
      
      //顧客選択イベントを受け取るようにする
      customerStore = (CustomerStore)session.getStore(Customer.class);
      // customerSelected is bound by name, so the method must keep that name and its public
      // signature.
      customerStore.addListener(RecordSelectionEvent.class, this, "customerSelected");
      
      //下部アイテムの選択を受け取る
      lowerPanel.itemPanel.listen(ItemPanel.ItemSelectionEvent.class, this, "editorItemSelectionEvent");
      
      //開始する
      super.start(session);
    }
    
    /**
     * 顧客:「全選択」
     */
    @MethodAnnotation
    public void selectAll(SelectionEvent e) {
      lowerPanel.itemPanel.selectAll();
    }
    
    /**
     * 下段アイテムが選択された場合に呼び出される。
     */
    @MethodAnnotation
    protected void editorItemSelectionEvent(ItemPanel.ItemSelectionEvent e) {
      // The lower panel's current node and ids become the targets of the customer operations.
      customerActions.setSelection(e.node, e.ids, e.selection);
    }
    
    private CustomerStore customerStore;
    @FieldMarker
    public Button searchCustomerButton;
    private CustomerSearchFrame searchDialog;
    
    /**
     * 顧客：「顧客検索」
     */
    @MethodAnnotation
    public void searchCustomer(SelectionEvent e) {
      // Only one search dialog exists at a time. The ClosedEvent handler clears the reference so
      // that the next click opens a new dialog.
      if (searchDialog != null) return;   
      searchDialog = new CustomerSearchFrame(searchCustomerButton);
      searchDialog.listen(DialogBase.ClosedEvent.class, this, "searchDialogClosing");
      searchDialog.open(value);
    }
    
    /**
     * 「カスタマ・サーチ・ダイアログ」がクローズしている
     */
    @MethodAnnotation
    public void searchDialogClosing() {
      searchDialog = null;
    }
    
    /**
     * 顧客が選択された場合に呼び出される
     */
    @MethodAnnotation
    public void customerSelected(RecordSelectionEvent<Customer> e) {
      if (log.isTraceEnabled()) log.trace("goodsSelected");
      // Only a single, unique selection is followed. Selections sent from an ItemPanel are
      // followed only while the split panel is interlocked.
      if (!e.isUnique()) return;
      if (e.multiple)  return;
      if (e.sender instanceof ItemPanel && !splitPanel.isInterlocked()) return;
      splitPanel.selectId(e.getRecord().f_id);
    }
   
    /**
     * 顧客ソートが選択された場合
     */
    @MethodAnnotation
    public void sortSelection(SortResult e) {
      if (log.isTraceEnabled()) log.trace("sortSelection "+e);
     // The finally block disposes the wait cursor even on the early return when no node is
     // selected.
     WaitCursor cursor = new WaitCursor(lowerPanel.getShell()); 
     try {
       Session session = lowerPanel.treePanel.getSession();
        Node node = lowerPanel.itemPanel.getSelectedNode();
        if (node == null) return;
        Long[] ids = node.getIds();
        
        CustomerStore customerStore = session.getStore(Customer.class);
        Customer[] customers = customerStore.getRecordsById(null, ids);
        // The comparator receives the session before sorting. The items are compared through the
        // customers that customerStore looks up by each item's id.
        e.comparator.setSession(session);
        node.getClassTree().sortItems(node, new Comparator<Item>() {
          public int compare(Item item1, Item item2) {
            Customer customer1 = customerStore.findRecord(item1.id);
            Customer customer2 = customerStore.findRecord(item2.id);
            return e.comparator.compare(customer1, customer2);
          }
        });
     } finally {
       cursor.dispose();
     }
    }

  }
 
}
