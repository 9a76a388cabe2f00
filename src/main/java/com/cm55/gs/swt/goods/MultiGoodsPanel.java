/*
 * Collects several goods into a list and shows the selected one in an ExistingGoodsEditPanel.
 * goodsIds is the shared state. The entry panel, the extract dialog and the clipboard button
 * append to it through indexOfOrAddGoods, which skips ids already present. The VirtualTable holds
 * no rows itself and asks fillTable for each index. The VarColSettingPanel chooses the columns
 * and, through columnArrayHolder, sorts goodsIds by them. selectRow keeps currentGoods, the view
 * panel and the Goods store's change event in step with the table selection.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.gui.varcol.GoodsVarColProvider;
import com.cm55.gs.gui.varcol.GoodsVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColProvider;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsEntryPanel.GoodsEntryEvent;
import com.cm55.gs.swt.goods.counting.extract.GoodsExtractDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.VarColSettingPanel;
import com.cm55.gs.swt.tree.VarColSettingPanel.SelectionChange;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.widget.table.VirtualTable;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/** 
 * 商品情報パネル
 */
public class MultiGoodsPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(MultiGoodsPanel.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/goods/MultiInfo.html");
  }

  private VarColSettingPanel columnSelector;
  @FieldMarker
  public VirtualTable goodsTable;
  private GoodsInfoPanel infoButton;
  private GoodsEntryPanel selectPanel;
  private GoodsEditPanel.ExistingGoodsEditPanel viewPanel;
  /**
   * Ordered goods ids without duplicates; index i is table row i. clearList and sorting replace
   * the list object rather than clearing it.
   */
  private ArrayList<Long> goodsIds = new ArrayList<>();
  /**
   * The goods last handed to viewPanel; null when nothing is selected.
   */
  private Goods currentGoods;

  public MultiGoodsPanel() {
    {
      {
        // The child panels are added first, because their panel items are placed in the layout
        // below.
        this.addChild(columnSelector = new VarColSettingPanel());
        this.addChild(infoButton = new GoodsInfoPanel());
        this.addChild(selectPanel = new GoodsEntryPanel());
        this.addChild(viewPanel = new GoodsEditPanel.ExistingGoodsEditPanel());
        
        Item2 listItem = 
          new TextItem(null, "商品リスト",
            new VerticalAttachments(
              columnSelector.getPanelItem(),
              new Bind("goodsTable", VirtualTable.class),
              new HorizontalAttachments(
                infoButton.getPanelItem(),
                selectPanel.getPanelItem(),
                new ItemGroup(
                  new UDButton(null, "商品抽出", "extract"),
                  new UDButton(null, "ｸﾘｯﾌﾟﾎﾞｰﾄﾞ取得","getGoodsClip"),
                  new UDButton(null, "ｸﾘｯﾌﾟﾎﾞｰﾄﾞへ", "putGoodsClip"),
                  new UDButton(null, "クリア","clearList")
                )
              )
            )
          ); 

        Item2 viewItem = new TextItem(null, "複数商品情報", viewPanel.getPanelItem());
        // The list and the detail view share the space with weights 30 and 70.
        this.panelItem = new ControllerItem(this,
          new WeightedRowGroup(
            new Item2[] {listItem, viewItem},
            new int[] {30, 70}));
        
      }        
    }
  }
    
  /**
   * Column classes that columnArrayHolder offers to the column selector.
   */
  private static final Class<VarColumn<?, ?>>[] columnClasses = new Class[] {
    GoodsVarColumn.Name.class, GoodsVarColumn.Code.class, GoodsVarColumn.Maker.class,
    GoodsVarColumn.Jan.class, GoodsVarColumn.Maker.class
  };
  
  /**
   * カラム配列の保持・取得について周辺関係を提供
   */
  private VarColProvider columnArrayHolder = new GoodsVarColProvider() {
    
    @Override
    public Class<VarColumn<?, ?>>[] getColumnClasses() {
      return columnClasses;
    }

    // The key is GoodsListPanel's class name plus "varColArray"; the default column-array id is
    // saved under it in TerminalPreference.
    private String arrayKey = GoodsListPanel.class.getName() + "varColArray";
    @Override public Long getDefaultId() {
      Object obj = TerminalPreference.getByKey(session, arrayKey);
      // Anything stored under the key that is not a Long, including nothing at all, yields null.
      if (obj instanceof Long) return (Long)obj;
      return null;
    }
    
    @Override public void setDefaultId(Long newDefaultId) {
      TerminalPreference.setByKey(session, arrayKey, newDefaultId);
    }
    
    /**
     * カラムでソートする。
     * IDリストを同期的にソートし更新する。
     */
    @Override
    public boolean isSortable(ProgressTracker progRoot,  final VarColumn<?, ?>[] column) {
      // A missing tracker is replaced so that done() below can be called unconditionally.
      if (progRoot == null) progRoot = new ProgressTracker();
      
      // goodsIdsのコピーをソートする。
      final Long[] idArray = goodsIds.toArray(new Long[0]);
      // Sorting a copy leaves goodsIds unchanged while sorting runs, so the table keeps reading
      // the old order until the swap.
      sortIdsByColumns(progRoot, column, idArray);
      
      // ソート済みのIDリスト配列をUIスレッドでgoodsIdsに戻す。
      SwtUtils.invokeLater(new Runnable() {
        public void run() {  
          goodsIds = new ArrayList<>(Arrays.asList(idArray));
          goodsTable.setSelection(new int[0]);
          selectRow(-1);
          goodsTable.redraw();
        }
      });
      // done is signalled right after the swap is scheduled, which may be before it has run on the
      // UI thread.
      progRoot.done();
      return true;  
    }  
  };
  
  private VarColArray columnArray;
  
  @Override
  protected void initControls() {
    // The table shows no columns until the selector fires SelectionChange into
    // columnArraySelection.
    goodsTable.removeAllColumns();
    columnSelector.addListener(SelectionChange.class, this, "columnArraySelection");
    columnArrayHolder.setSession(session);
    // The provider gets its session before it is handed to the selector, because getDefaultId and
    // setDefaultId read and write preferences through it.
    columnSelector.setHandler(columnArrayHolder);
    goodsTable.addListener(FillItemEvent.class, this, "fillTable");
    goodsTable.addListener(DataSelectionEvent.class, this, "selectionChanged");
    selectPanel.addListener(GoodsEntryEvent.class, this, "goodsEntry");
    selectPanel.setFocus();
  }

  @MethodAnnotation
  public void selectionChanged(DataSelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("selectionChanged "+ e);
    selectRow(e.first);
  }
  
  private void selectRow(int row) {
    if (log.isTraceEnabled()) log.trace("selectionChanged "+ row);
    Goods newGoods;
    // A negative row means no selection, so the view is emptied.
    if (row < 0) {
      newGoods = null;
    } else {
      newGoods = (Goods) session.findGoods(goodsIds.get(row));
    }
    // Compared by reference: re-selecting the same object fires no event.
    if (newGoods == currentGoods) return;
    currentGoods = newGoods;

    viewPanel.setRecord(newGoods);
    if (currentGoods != null) {
      GoodsStore goodsStore = session.getStore(Goods.class);
      // Only a non-null selection is announced on the Goods store; clearing the selection just
      // empties viewPanel.
      goodsStore.fireChangedRecord(this, newGoods);
    }    
  }
    
  @MethodAnnotation
  public void columnArraySelection(SelectionChange e) {
    if (log.isTraceEnabled()) log.trace("columnArraySelection");
    goodsTable.removeAllColumns();
    goodsTable.setHeaderVisible(true);
    // fillTable reads cell text from whichever column array was selected here last.
    columnArray = e.selection;
    columnArray.setSession(session);
    for (int i = 0; i < columnArray.size(); i++) {
      VarColumn<?,?> column = columnArray.get(i);
      // Alignment is passed to the table as its enum ordinal.
      goodsTable.addColumn(column.getTitle(), column.getWidth(), column.getAlignment().ordinal());
    }    
    goodsTable.redraw();
  }
    
  @MethodAnnotation
  public void fillTable(FillItemEvent e) {
    if (log.isTraceEnabled()) log.trace("fillTable "+ e);
    // e.index is the table row and is mapped to a goods id through goodsIds; columnArray turns
    // that id into one string per column.
    e.cell.setText(columnArray.getRowStrings(goodsIds.get(e.index)));
  }
  
  @MethodAnnotation
  public void goodsEntry(GoodsEntryEvent e) {
    try {
      // A goods already in the list is selected where it is, instead of being added a second time.
      int index = indexOfOrAddGoods(e.goods.f_id);
      // The item count is set again on each entry so that a newly appended row becomes visible.
      goodsTable.setItemCount(goodsIds.size());
      goodsTable.setSelection(index);
      if (log.isTraceEnabled()) log.trace("goodsEntry "+ index);
      selectRow(index);
    } finally {
      // finally returns focus to the entry field even if adding fails, so the next goods can be
      // entered at once.
      selectPanel.setFocus();
    }
  }
  
  @MethodAnnotation
  public void extract(SelectionEvent e) {
    try {
      Long[] ids = new GoodsExtractDialog(getShell()).selectGoodsIds(session);
      // A cancelled or empty extraction leaves the list unchanged.
      if (ids == null || ids.length == 0) return;
      
      // 既存
      int oldSize = goodsIds.size();
      for (Long id: ids) {
        indexOfOrAddGoods(id);
      }
      // Only when something new was appended is the first new row, at the old size, selected; for
      // example, 3 ids plus 2 new ones select row 3.
      if (oldSize < goodsIds.size()) {
        goodsTable.setItemCount(goodsIds.size());
        goodsTable.setSelection(oldSize, oldSize);
        selectRow(oldSize);
      }
      
    } finally {
      selectPanel.setFocus();
    }
  }
  
  private int indexOfOrAddGoods(Long goodsId) {
    // indexOf is a linear scan, so each addition costs time in proportion to the list length.
    int oldIndex = goodsIds.indexOf(goodsId);
    if (oldIndex >= 0) return oldIndex;
      
    int newIndex = goodsIds.size();
    goodsIds.add(goodsId);
    return newIndex;
  }
  
  @MethodAnnotation
  public void getGoodsClip(SelectionEvent e) {
    try {
      Goods[] selectingGoods = GoodsClipboard.getGoods(session);
      // An empty clipboard leaves the list as it is.
      if (selectingGoods.length == 0) return;

      int oldSize = goodsIds.size();
      for (Goods goods: selectingGoods) {
        indexOfOrAddGoods(goods.f_id);
      }
      if (oldSize < goodsIds.size()) {
        goodsTable.setItemCount(goodsIds.size());
        goodsTable.setSelection(oldSize, oldSize);
        selectRow(oldSize);
      }
      
    } finally {
      selectPanel.setFocus();
    }
  }

  @MethodAnnotation
  public void putGoodsClip(SelectionEvent e) {
    // An empty list is not put to the clipboard, so the clipboard keeps its previous contents.
    if (goodsIds.size() == 0) return;
    GoodsClipboard.getInstance().setGoodsIds(session, goodsIds.toArray(new Long[0]));
  }
  

  @MethodAnnotation
  public void clearList(SelectionEvent e) {
    try {
      // A new empty list replaces the old one; item count 0, no selection and selectRow(-1) then
      // clear both the table and the view.
      goodsIds = new ArrayList<Long>();
      goodsTable.setItemCount(goodsIds.size());
      goodsTable.setSelection(new int[0]);
      selectRow(-1);
    } finally {
      selectPanel.setFocus();
    }
  }
  
  
  public static class MultiGoodsWindow extends PanelFactory<MultiGoodsPanel> {
    public MultiGoodsWindow(Control parentControl) {
      super(parentControl, "商品連続情報", new MultiGoodsPanel());
    }  
  }
  
  /**
   * Same panel shown as a page window, with an empty title.
   */
  public static class MultiGoodsPage extends BasePanelWindow<MultiGoodsPanel> {
    public MultiGoodsPage(Control parentControl) {
      super(parentControl, "", new MultiGoodsPanel());
    }
  }
  

}
