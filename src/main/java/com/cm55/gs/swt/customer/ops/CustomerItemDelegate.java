/*
 * Item-table delegate for customer trees: it builds the table columns, cell text and icons, and
 * the per-item actions. setItemArray keeps a parallel array of item ids, and the column, text and
 * icon methods index it by table row. The column set comes from setVarColArray or, if none was
 * given, from the five default customer columns. The anonymous provider stores the chosen
 * column-set id per terminal, and its sort hook reorders the selected node's items.
 */
package com.cm55.gs.swt.customer.ops;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.gui.varcol.CustomerVarColProvider;
import com.cm55.gs.gui.varcol.CustomerVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColProvider;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.tree.ActionGroup;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;
import org.eclipse.swt.widgets.Table;
import com.cm55.gs.swt.customer.CustomerEditPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.util.ArrayConverter;
import com.cm55.util.ArrayUtil;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.graphics.Image;

public class CustomerItemDelegate extends ObjectItemDelegate {

  private static final Logger log = LogFactory2.getLogger(CustomerItemDelegate.class);

  // 表示されるカラム
  @SuppressWarnings("unchecked")
  private static final Class<VarColumn<?, ?>>[] columnClasses = (Class<VarColumn<?, ?>>[]) new Class<?>[] {CustomerVarColumn.Name.class, CustomerVarColumn.Code.class,
      CustomerVarColumn.ZipCode.class, CustomerVarColumn.Address1.class, CustomerVarColumn.Address2.class};

  public CustomerItemDelegate() {
    if (log.isTraceEnabled()) log.trace("ItemDelegate creation!");
  }

  /**
   * getVarColProvider gives this provider the panel's session before returning it, and the
   * preference lookups below rely on that session.
   */
  private VarColProvider varColumns = new CustomerVarColProvider() {

    @Override
    public Class<VarColumn<?, ?>>[] getColumnClasses() {
      return columnClasses;
    }

    private String varColArrayKey = CustomerItemDelegate.class.getName() + "varColArray";

    @Override
    public Long getDefaultId() {
      // A missing entry or a value that is not a Long gives null, so a first-time user has no
      // default column set.
      Object value = TerminalPreference.getByKey(session, varColArrayKey);
      // 始めての場合
      if (!(value instanceof Long)) return null;
      return (Long) value;
    }

    @Override
    public void setDefaultId(Long value) {
      TerminalPreference.setByKey(session, varColArrayKey, value);
    }

    // This hook does the sort itself. A read-only panel returns false and sorts nothing. Otherwise
    // a copy of itemIds is sorted by the given columns, the node reorder is queued, and true is
    // returned. A null tracker is replaced so that done() can be called on both paths.
    @Override
    public boolean isSortable(ProgressTracker progRoot, VarColumn<?, ?>[] columns) {
      if (progRoot == null) progRoot = new ProgressTracker();

      // 編集モードでない場合
      if (!panel.isEditable()) {
        progRoot.done();
        return false;
      }

      // 顧客IDのコピーを作成する
      Long[] sorted = ArrayUtil.copy(itemIds);
      
      // IDをソートする
      sortIdsByColumns(progRoot, columns, sorted);

      // ソートされたIDをもとにノードの並び替えを行う
      final ClassTree.Node node = panel.getSelectedNode();
      // The reorder runs through SwtUtils.invokeLater and not inline. sorted and node are
      // effectively final, which lets the Runnable capture them.
      SwtUtils.invokeLater(new Runnable() {
        @Override
        public void run() {
          node.getClassTree().reorderItems(node, sorted);
        }
      });

      progRoot.done();
      return true;
    }

  };

  /**
   * 変数カラムを提供する
   */
  @Override
  public VarColProvider getVarColProvider() {
    varColumns.setSession(panel.getSession());
    return varColumns;
  }

  // 欄
  private VarColArray varColArray;

  @Override
  public void setVarColArray(VarColArray varColumns) {
    this.varColArray = varColumns;
  }

  // 欄を取得する
  private VarColArray getColumnArray() {
    // The default column array is built lazily, only when setVarColArray has not supplied one.
    if (varColArray == null) varColArray = new VarColArray(columnClasses);
    return varColArray;
  }

  // 項目配列
  private Long itemIds[];

  // 項目配列を内部に取り込む。
  @Override
  public void setItemArray(ClassTree.Item items[]) {
    if (log.isTraceEnabled()) log.trace("setItemArray " + items.length);
    super.setItemArray(items);
    // itemIds[i] is items[i].id, so a table row number maps straight to a customer id. For
    // example, row 2 shows the record whose id is items[2].id.
    itemIds = new ArrayConverter<ClassTree.Item, Long>(Long.class) {
      @Override
      public Long convert(ClassTree.Item item) {
        return item.id;
      }
    }.convertToArray(items);
  }

  // カラムを作成する。
  @Override
  public void createTableColumns(Table table) {
    super.createTableColumns(table);
    if (log.isTraceEnabled()) log.trace("createTableColumns");
    VarColArray goodsCols = getColumnArray();
    // The alignment is passed as its enum ordinal, so the order of the alignment constants matters
    // here.
    for (VarColumn column : goodsCols) addColumn(column.getTitle(), column.getWidth(), column.getAlignment().ordinal());
  }

  // セルの文字列を取得する
  @Override
  public String getColumnText(int row, int column, boolean duplicated) {
    if (log.isTraceEnabled()) log.trace("setColumnText " + row + "," + column + "," + duplicated);
    VarColArray goodsCols = getColumnArray();
    if (log.isTraceEnabled()) log.trace("getColumnText " + goodsCols + "," + goodsCols.getSession());
    // The column array may have no session, either when freshly created or when supplied from
    // outside, so one is attached on the first cell request.
    if (goodsCols.getSession() == null) {
      goodsCols.setSession(panel.getSession());
    }
    return goodsCols.getCellString(itemIds[row], column);
  }

  // インデクス00にアイコンを表示する。
  @Override
  public Image getColumnImage(int row, int column, boolean duplicated) {
    // Only column 0 gets an icon. duplicated selects the red variants, and a non-null group
    // selects the group variants. For example, a duplicated customer that has a group gets
    // personGroupRedIcon.
    if (column == 0) {
      Customer customer = (Customer) panel.getSession().getRecord(itemIds[row]);
      if (duplicated) {
        if (customer.getGroup() != null) {
          return Icons.personGroupRedIcon;
        } else {
          return Icons.personRedIcon;
        }
      } else {
        if (customer.getGroup() != null) {
          return Icons.personGroupIcon;
        } else {
          return Icons.personIcon;
        }
      }
    } else {
      return null;
    }
  }
  
  /**
   * 顧客用アイテムのアクション
   */
  protected class CustomerEditAction extends ItemAction<Customer> {
    
    @Override
    protected String getLabel(Customer value) {
      return "顧客編集："+value.getName();
    }
 
    /**
     * The row is refreshed only while rowIndex is still below items.length, so an out-of-range
     * index is never passed to refresh.
     */
    public void run() {
      if (target == null) return;
      //得意先編集ウィンドウを実行する。
      CustomerEditPanel.editCustomer(panel.getShell(), panel.getSession(), target, true);
      if (rowIndex < items.length) panel.refresh(rowIndex);
    }
  }

  @Override
  public ActionGroup getActionGroup() {
    // Editable panels add ExtraAction after the edit action, and read-only panels offer only
    // customer editing.
    if (panel.isEditable()) {
      return new ActionGroup(
        new Object[] {
          new CustomerEditAction(),
          new ExtraAction()
        }
      );
    } else {
      return new ActionGroup(
        new Object[] {
          new CustomerEditAction(),
        }
      );
    }
  }
}
