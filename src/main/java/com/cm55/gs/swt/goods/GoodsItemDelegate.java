/*
 * Supplies the rows, columns, icons and context actions for goods items shown in a class-tree
 * table. setItemArray keeps the shown items' ids in itemIds, which the cell text, the preloading
 * and the sorting all index by row. The variable columns come from varColArray, which is built on
 * first use from columnClasses unless one was set. The column provider stores its default id per
 * terminal and sorts by the chosen columns in place of the table's own sort. The actions create,
 * copy, edit and delete goods inside a transaction, then update the tree or open the edit dialog.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.util.SortComparator;
import com.cm55.gs.gui.varcol.GoodsVarColProvider;
import com.cm55.gs.gui.varcol.GoodsVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColProvider;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.tree.ActionGroup;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.WaitCursor;
import com.cm55.util.ArrayConverter;
import com.cm55.util.ArrayUtil;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * GUI部品への商品アイテムの表示を担当する
 */
public class GoodsItemDelegate extends ObjectItemDelegate {

  /** ロガー */
  private static final Logger LOG = LogFactory2.getLogger(GoodsItemDelegate.class);

  /**
   * These are the default variable columns, used both by the provider and whenever no column array
   * has been set.
   */
  @SuppressWarnings("unchecked")
  private static final Class<VarColumn<?, ?>>[] columnClasses = new Class[]{
    GoodsVarColumn.Name.class, GoodsVarColumn.Code.class, GoodsVarColumn.Maker.class, GoodsVarColumn.Jan.class,
    GoodsVarColumn.Staple.class, GoodsVarColumn.Inventory.class,
    GoodsVarColumn.PurchasePrice.class, GoodsVarColumn.SalesPrice.class
  };

  /** カラムプロバイダ */
  private VarColProvider varColProvider = new GoodsVarColProvider() {
    @Override
    public Class<VarColumn<?,?>>[] getColumnClasses() {
      return columnClasses;
    }

    // The preference key is this class's name plus a fixed suffix.
    private String varColArrayKey = GoodsItemDelegate.class.getName()+"varColArray";

    @Override
    public Long getDefaultId() {
      // Returns null when nothing is stored under the key or when the stored value is not a Long.
      Object idArray = TerminalPreference.getByKey(session, varColArrayKey);
      if (!(idArray instanceof Long)) return null;
      return (Long)idArray;
    }
    @Override
    public void setDefaultId(Long id) {       
      TerminalPreference.setByKey(session, varColArrayKey, id);
    }
    
    @Override
    public boolean isSortable(ProgressTracker tracker, VarColumn<?, ?>[] column) {
      // A null tracker is replaced with a local one, so done() can be called on every path without
      // a check.
      if (tracker == null) tracker = new ProgressTracker();
      // When the panel is not editable, nothing is sorted and false is returned.
      if (!panel.isEditable()) {
        tracker.done();
        return false;
      }
      
      // 並べ替え            
      Long[] sorted = ArrayUtil.copyArray(itemIds);
      // The ids are sorted on a copy, so itemIds keeps the current row order until the tree itself
      // is reordered.
      sortIdsByColumns(tracker, column, sorted);
      // The node is captured now, so the posted reorder applies to the node selected at call time
      // rather than whatever is selected when the UI thread runs it.
      final ClassTree.Node node = panel.getSelectedNode();
      SwtUtils.invokeLater(new Runnable() { public void run() {
        node.getTree().sortItemsByIds(node, sorted);
      }});
      tracker.done();
      return true;
    }
  };
  
  @Override
  public VarColProvider getVarColProvider() {
    // The session is set again on every call, so the provider always uses the panel's current
    // session.
    varColProvider.setSession(panel.getSession());
    return varColProvider;    
  }
    
  /** 商品ID配列 */
  protected Long[] itemIds;

  private VarColArray varColArray;
  
  @Override
  public void setItemArray(ClassTree.Item[] items) {
    if (LOG.isTraceEnabled()) LOG.trace("setItemArray "+items.length);
    super.setItemArray(items);
  
    // Each tree item is mapped to its id in the same order, so itemIds[row] is the id for table
    // row row.
    itemIds = new ArrayConverter<ClassTree.Item, Long>(Long.class) {
      @Override
      public Long convert(ClassTree.Item value) { return value.id; }
    }.convertToArray(items);
  }

  @Override
  public void setVarColArray(VarColArray columns) {
    this.varColArray = columns;
  }
   
  private VarColArray getColArray() {
    // Falls back to columnClasses when setVarColArray has supplied nothing, so this method never
    // returns null.
    if (varColArray == null) {
      varColArray = new VarColArray(columnClasses);
    }
    return varColArray;  
  }

    
  public GoodsItemDelegate() {
    if (LOG.isTraceEnabled()) LOG.trace("ItemDelegate creation!"); 
  }

  @Override
  public void cacheItemData(int index, int count) {
    if (LOG.isTraceEnabled()) LOG.trace("mayCacheItemData "+index+","+count);
    VarColArray cols = getColArray();
    if (cols == null) return;
        
    Set<Long> ids = new HashSet<Long>(count);
    // Collects the ids for rows index through index+count-1; for example, index 20 and count 10
    // preload rows 20 to 29. The set removes duplicate ids.
    for (int i = 0; i < count; i++) ids.add(itemIds[i+index]);
    // The session is attached lazily, before the first preload or cell lookup.
    if (cols.getSession() == null) cols.setSession(panel.getSession());
    cols.preload(ids);
  }

  @Override
  public void createTableColumns(Table table) {
    super.createTableColumns(table);
    VarColArray goodsCols = getColArray();
    for (VarColumn<?, ?> col:goodsCols) {
      // Adds one table column per variable column after the base columns, passing the alignment
      // enum's ordinal as the alignment value.
      addColumn(col.getTitle(), col.getWidth(), col.getAlignment().ordinal());
    }
  }
  
  @Override
  public String getColumnText(int row, int column, boolean parentDuplicated) {
    VarColArray cols = getColArray();
    if (LOG.isTraceEnabled()) LOG.trace("getColumnText "+cols+","+cols.getSession());
    if (cols.getSession() == null) cols.setSession(panel.getSession());
    // The row selects the goods id and the column index is passed unchanged to the column array,
    // which produces the cell text.
    return cols.getCellString(itemIds[row], column);
  }
  
  @Override
  public Image getColumnImage(int row, int column, boolean parentDuplicated) {
    // Only the first column has an icon; the red variant is chosen when parentDuplicated is true.
    if (column ==  0) {
      if (parentDuplicated) return Icons.goodsRedIcon;
      else return Icons.goodsIcon;
    }
    return null;
  }
  
  @Override
  public ActionGroup getActionGroup() {
    // A non-editable panel offers only the edit action.
    if (panel.isEditable()) {
      return new ActionGroup(new Object[] { new NewAction(), new EditAction(), new CopyAction(), new DeleteAction(), new Separator(), new ReloadAction() });
    } else {
      return new ActionGroup(new Object[] { new EditAction() });
    }
  }

  @SuppressWarnings("serial")
  protected class NewAction extends ItemAction {
    protected NewAction() {
      super("新規商品作成");
    }

    @Override
    public void run() {

      // Nothing happens without a selected node, because the new item is added to that node.
      if (panel.getSelectedNode() == null) return;
      if (LOG.isTraceEnabled()) LOG.trace("GoodsNewAction#run");

      if (!SwtUtils.askRetry(panel.getShell(), "新しい商品を作成します")) return;

      Session session = panel.getSession();
      Goods.GoodsStore store = session.getStore(Goods.class);

      Goods goods = null;
      // Inside one transaction, the new goods gets the current date, a generated code and a
      // placeholder name, is written, and then a matching order policy is found or created for its
      // new id.
      Transaction pt = session.beginTransaction();
      try {
        // The wait cursor is disposed whether or not the write fails. Exceptions are printed and
        // rethrown, so no tree update or dialog follows a failure.
        WaitCursor wc = new WaitCursor(panel.getShell());
        try {

          goods = store.newRecord();
          goods.gds_registered_date = new EDate();
          goods.gds_code = store.generateCode();
          goods.gds_name = "(新規商品)";
          goods.write(null);
          OrderPolicy.OrderPolicyStore pStore = session.getStore(OrderPolicy.class);
          pStore.findOrCreate(goods.f_id);
          if (LOG.isTraceEnabled()) LOG.trace("written");
        } catch (RuntimeException ex) {
          ex.printStackTrace();
          throw ex;
        } catch (Error ex) {
          ex.printStackTrace();
          throw ex;
        } finally {
          wc.dispose();
        }        
        pt.commit();
      } catch (RuntimeException ex) {
        ex.printStackTrace();
        throw ex;
      } finally {
        pt.rollback();
      }

      if (LOG.isTraceEnabled()) LOG.trace("new completed");

      // After the write, the new id is appended as an item to the selected node at position -1 and
      // registered with the class tree store. The editor then opens on it, and the panel is
      // refreshed after the dialog returns.
      ClassTree.Node node = panel.getSelectedNode();
      ClassTree tree = node.getTree();
      ClassTree.Item item = tree.createItem();
      item.id = goods.f_id;
      tree.addItems(new ClassTree.Item[]{item}, node, -1, true);
      if (LOG.isTraceEnabled()) LOG.trace("added to node");

      ClassTree.ClassTreeStore ctStore = session.getStore(ClassTree.class);
      ctStore.addRecord(goods);

      new GoodsEditPanel.GoodsEditWindow(panel.getShell()).showAndGetId(panel.getSession(), goods.f_id);
      panel.refresh();
    }
  }

  @SuppressWarnings("serial")
  protected class EditAction extends RecordAction<Goods> {
    protected EditAction() {
      super();
    }

    @Override
    protected String getLabel(Goods record) {
      return "商品編集："+record.gds_name;
    }

    @Override
    public void run() {
      // This action is offered for both editable and non-editable panels, yet it always opens the
      // editable window.
      if (target == null) return;
      try {
        new GoodsEditPanel.GoodsEditWindow(panel.getShell()).showAndGetId(panel.getSession(), target.f_id);
      } catch (Error ex) {
        ex.printStackTrace();
        throw ex;
      } catch (RuntimeException ex) {
        ex.printStackTrace();
        throw ex;
      }
      
      // 編集後に該当行を再表示する
      if (rowIndex < items.length) panel.refresh(rowIndex);
    }
  }

  @SuppressWarnings("serial")
  protected class CopyAction extends RecordAction<Goods> {

    protected CopyAction() {
      super();
    }

    @Override
    protected String getLabel(Goods record) {
      return "商品コピー："+record.gds_name;
    }

    @Override
    public void run() {
      
      // Copying needs a target and the user's confirmation before anything is written.
      if (target == null) return; 
      if (!SwtUtils.askRetry(panel.getShell(), target.getFullName()+" をコピーして新しい商品を作成します")) return;
      
      if (LOG.isTraceEnabled()) LOG.trace("GoodsCopyAction#run");
      
      Session session = panel.getSession();
      Goods.GoodsStore store = session.getStore(Goods.class);
      
      Transaction pt = session.beginTransaction();
      Goods goods = null;
      try {
        WaitCursor wc = new WaitCursor(panel.getShell());
        try {

          if (LOG.isTraceEnabled()) LOG.trace("duplicating");
          // copyGoods produces the new record from target; only the name is changed here, by
          // appending a suffix, before the write.
          goods = store.copyGoods(target);
          goods.gds_name += "(コピー)";
          goods.write(null);
          if (LOG.isTraceEnabled()) LOG.trace("written");
        } catch (RuntimeException ex) {
          ex.printStackTrace();
          throw ex;
        } catch (Error ex) {
          ex.printStackTrace();
          throw ex;
        } finally {
          wc.dispose();
        }        
        pt.commit();
      } catch (RuntimeException ex) {
        ex.printStackTrace();
        throw ex;
      } finally {
        pt.rollback();
      }
      if (LOG.isTraceEnabled()) LOG.trace("copy completed");
     
      ClassTree.Node node = panel.getSelectedNode();
      ClassTree tree = node.getTree();
      ClassTree.Item item = tree.createItem();
      item.id = goods.f_id;
      tree.addItems(new ClassTree.Item[]{item}, node, -1, true);
      if (LOG.isTraceEnabled()) LOG.trace("added to node");
      
      ClassTree.ClassTreeStore ctStore = session.getStore(ClassTree.class);
      ctStore.addRecord(goods);
      
      new GoodsEditPanel.GoodsEditWindow(panel.getShell()).showAndGetId(panel.getSession(), goods.f_id);
      panel.refresh();
    }
  }

  @SuppressWarnings("serial")
  protected class DeleteAction extends RecordAction<Goods> {
    protected DeleteAction() {
      super();
    }

    @Override
    protected String getLabel(Goods record) {
      return "商品削除："+record.gds_name;
    }

    @Override
    public void run() {
      if (target == null) return;
      
      Shell shell = panel.getShell();
      // A non-null result is text describing what still refers to these goods; the deletion is
      // refused and that text is shown.
      String dependent = target.findDependentIds();
      if (dependent != null) {
        SwtUtils.showNotice(shell, "削除できません。\n"+dependent);
        return;
      }
      
      boolean yes = SwtUtils.askRetry(shell, target.getFullName()+" を削除していいのですか？");
      if (!yes) return;

      Session session = panel.getSession();
      Transaction pt = session.beginTransaction();
      try {
        // The goods are removed from the class tree before the record and its relations are
        // deleted, both in one transaction. A DbException shows a notice and returns, while other
        // exceptions propagate.
        ClassTree.ClassTreeStore tree = ((ClassTree.ClassTreeStore)panel.getSession().getStore(ClassTree.class));
    
        tree.removeRecord(target);
        target.deleteWithRelations(null);
  
        pt.commit();
      } catch (DbException ex) {
        ex.printStackTrace();
        SwtUtils.showNotice(shell, "削除できません");
        return;
      } finally {
        pt.rollback();
      }
    }
  }

  /**
   * Base for actions that reorder the selected node's items with a goods comparator, which each
   * subclass supplies.
   */
  protected abstract class SortAction extends ObjectItemDelegate.ItemAction {
    protected SortAction(String title) {
      super(title);
    }
    protected abstract SortComparator<Goods> getComparator();

    @Override
    protected void updateEnabledState() {
      ClassTree.Node node =  panel.getSelectedNode();
      // Sorting is enabled only when the selected node holds two or more items.
      setEnabled(node.getItemCount() > 1);
    }
    @Override
    public void run() {
      ClassTree.Node node =  panel.getSelectedNode();
      ClassTree tree = node.getTree();

      RecordStore<? extends Record> targetStore = tree.getStore();

      WaitCursor wc = new WaitCursor(panel.getShell());
      try {
        // Fetches the records for the node's id set from the store before sorting; during the
        // sort, the comparator looks up each item's goods with findRecord.
        targetStore.getRecordsByIds(null, (Collection)ClassTree.collectIds(node.getIdSet()));

        final SortComparator<Goods> comparator = getComparator();
        final Long[] ids = node.getIdArray();
        final Goods[] targets = (Goods[])targetStore.getRecordsById(null, ids);
        // The comparator receives the panel's session before any comparison runs.
        comparator.setSession(panel.getSession());
        tree.sortItems(node, new Comparator<ClassTree.Item>() {
          public int compare(ClassTree.Item o1, ClassTree.Item o2) {
            Goods g1 = (Goods)targetStore.findRecord(o1.id);
            Goods g2 = (Goods)targetStore.findRecord(o2.id);
            return comparator.compare(g1, g2);
          }});
      } finally {        
        wc.dispose();
      }
    }
  }
}
