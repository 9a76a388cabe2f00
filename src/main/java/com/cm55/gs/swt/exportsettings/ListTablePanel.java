/*
 * Abstract panel that shows a List<T> in a JFace table. The viewer input is an array of row
 * numbers, and the label provider maps each number back to items and asks the subclass for column
 * text. Rows can be moved by drag and drop within the same panel: dragStart puts the selected
 * indices in SourceDataHolder, and the drop listener reads them back and passes them to dropItems.
 * setList must come before reset; insertItems, removeSelected and dropItems change the list in
 * place and call reset so the row numbers match its size.
 */
package com.cm55.gs.swt.exportsettings;

import com.cm55.gs.swt.transfer.SourceDataHolder;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;

public abstract class ListTablePanel<T> extends BasePanel {

  private final static Logger log = LogFactory2.getLogger(ListTablePanel.class);

  /**
   * Only text transfer is registered; the row indices themselves travel through SourceDataHolder.
   */
  private static Transfer[] transfers = new Transfer[] { TextTransfer.getInstance()};

  @FieldMarker public DataTable listTable;

  private TableViewer tableViewer;

  private Table table;

  /**
   * The list given to setList is used directly, so every insert, removal and move here also
   * changes the caller's list.
   */
  private List<T> items;

  public ListTablePanel() {
    panelItem = new ControllerItem(this,
        new Bind("listTable", DataTable.class)
        );
  }

  /**
   * For example, three items give the input [0, 1, 2]; items must already be set.
   */
  public void reset() {
    // 行番号の配列をテーブルの入力とする
    Integer[] numbers = new Integer[items.size()];
    for (int i = 0; i < numbers.length; i++) numbers[i] = i;
    tableViewer.setInput(numbers);
  }

  public void setList(List<T> list) {
    this.items = list;
    reset();
  }

  /** 指定行の要素 */
  public T getElement(int index) {
    return items.get(index);
  }

  @Override
  protected void initialize() {
    bindListTable(listTable);
    tableViewer = listTable.getTableViewer();
    table = tableViewer.getTable();

    // The row-number array set in reset is returned as the viewer's elements.
    tableViewer.setContentProvider(new IStructuredContentProvider() {
      @Override
      public Object[] getElements(Object inputElement) {
        if (inputElement == null) return new Object[0];
        return (Object[])inputElement;
      }
      @Override
      public void dispose() {
      }
      @Override
      public void inputChanged(Viewer viewer, Object old_object, Object new_object) {
      }      
      
    });
    tableViewer.setLabelProvider(new ITableLabelProvider() {
      @Override
      public String getColumnText(Object element, int column) {
        // Each element is a row number that indexes into items.
        int row = (Integer)element;
        return ListTablePanel.this.getColumnText(items.get(row), column);
      }
      @Override
      public Image getColumnImage(Object element, int column) {
        return null;
      }
      @Override
      public void addListener(ILabelProviderListener ilabelproviderlistener) {
      }
      @Override
      public void removeListener(ILabelProviderListener ilabelproviderlistener) {
      }
      @Override
      public void dispose() {
      }
      @Override
      public boolean isLabelProperty(Object obj, String s) {
        return false;
      }
    });

    table.setHeaderVisible(true);

    // The table is both drag source and drop target, using move only.
    DragSource source = new DragSource(tableViewer.getTable(), DND.DROP_MOVE);
    source.setTransfer(transfers);
    source.addDragListener(new DragListener());

    DropTarget dropTarget = new DropTarget(tableViewer.getTable(), DND.DROP_MOVE);
    dropTarget.setTransfer(transfers);
    dropTarget.addDropListener(new DropListener());
    
    // Selection changes are passed on as SelectionRange events through selectionChanged.
    listTable.bindEvent(DataSelectionEvent.class, this, "selectionChanged");
  }

  protected class DragListener implements DragSourceListener {
    @Override
    public void dragStart(DragSourceEvent e) {
      if (log.isTraceEnabled()) log.trace("table dragStart ");
      int[] indices = table.getSelectionIndices();
      // With nothing selected the drag is refused.
      if (indices.length == 0) {
        e.doit = false;
        return;
      }
      e.doit = true;
      // The source panel is stored with the indices so canDrop and dropItems can check where a
      // drag came from.
      SourceDataHolder.setSourceAndData(ListTablePanel.this, indices);
    }
    @Override
    public void dragSetData(DragSourceEvent event) {
      if (log.isTraceEnabled()) log.trace("table dragSetData");
      event.data = "TEST";
    }
    @Override
    public void dragFinished(DragSourceEvent event) {
      if (log.isTraceEnabled()) log.trace("table dragFinished");
      // Clearing after every drag stops a later drop from reading old indices.
      SourceDataHolder.clear();
    }
  }

  protected class DropListener extends ViewerDropAdapter {
    
    protected Integer targetRow;
  
    
    protected DropListener() {
      super(tableViewer);
    }
    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
      if (log.isTraceEnabled()) log.trace("validateDrop " + target + ",  " + operation + ", " + transferType);
      // The target is the row number under the pointer, or null over empty space; it is kept for
      // performDrop, which runs after validation.
      targetRow = (Integer)target;
      
      Object source = SourceDataHolder.source();
      Object data = SourceDataHolder.getData();
      
      return canDrop(source,  targetRow, data);    
    }
    @Override
    public boolean performDrop(Object _data) {
      if (log.isTraceEnabled()) log.trace("performDrop");
      
      Object source = SourceDataHolder.source();
      Object data = SourceDataHolder.getData();
      // The transferred text is ignored; the indices come from SourceDataHolder.
      dropItems(source, targetRow, data);
      return true;
    }
  }
  
  /**
   * First row and row count of a selection, fired to listeners on each selection change.
   */
  public class SelectionRange {
    public final int first;
    public final int count;
    private SelectionRange(int first, int count) {
      this.first  = first;
      this.count = count;
    }
  }
  
  @MethodAnnotation
  public void selectionChanged(DataSelectionEvent e) {
    fireEvent(new SelectionRange(e.first, e.count));
  }
  
  
  
  
  /**
   * A null row appends. Example: row 2 with two elements puts them at 2 and 3, row ends at 4, and
   * rows 2 to 3 are selected.
   */
  public void insertItems(Integer row, T[] array) {
    if (row == null) row = items.size();
    int result = row;
    for (T in: array) {
      items.add(row++, in);
    }
    reset();
    listTable.setSelection(result, row-1);
  }
  
  /**
   * Removing from the last index down keeps earlier indices valid when they are ascending; adding
   * at 0 keeps the returned elements in list order.
   */
  public List removeSelected() {
    List<T> removed = new ArrayList<T>();
    int[] indices = getSelectionIndices();
    for (int i = indices.length-1; i >= 0; i--) {
      T element = items.remove(indices[i]);
      removed.add(0, element);
    }
    reset();
    return removed;
  }  
  
  public T getItem(int row) {
    return items.get(row);
  }

  public int[] getSelectionIndices() {
    return listTable.getSelectionIndices();
  }
  
  public void redraw() {
    tableViewer.refresh();
  }
    
  // ///////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // サブクラスでオーバライドするもの
  //
  // ///////////////////////////////////////////////////////////////////////////////////////////////////////

  protected abstract void bindListTable(DataTable bindTable);

  protected abstract String getColumnText(Object element, int column);

  /**
   * By default only drops from this same panel are accepted.
   */
  protected boolean canDrop(Object source, Integer targetRow, Object data) {
    if (source == this) return true;
    return false;
  }
      
  /**
   * Example: items A B C D E, sources [1, 3], target 4. D goes, target 3; B goes, target 2,
   * leaving A C E. Removed is D, B; each is inserted at 2, giving A C B D E, and rows 2 to 3 are
   * selected.
   */
  protected void dropItems(Object source, Integer dstIndex, Object data) {
    if (source != this) return;
    int[] srcIndices = (int[])data;
    // A null target means the end; it is decremented once per removed row and ends at the
    // shortened size.
    if (dstIndex == null) dstIndex = items.size();
    List<T> removedElements = new ArrayList<T>();
    for (int si =  srcIndices.length-1; si >= 0; si--) {
      int index = srcIndices[si];
      // 移動先より前の要素を取り除いた分、移動先をずらす
      if (index < dstIndex) dstIndex--;
      T element = items.remove(index);
      removedElements.add(element);
    }
  
    if (log.isTraceEnabled()) log.trace("removedElements " + removedElements.size() + ", dstIndex " + dstIndex);
    for (int i = 0; i < removedElements.size(); i++) {
      items.add(dstIndex, removedElements.get(i));
    }
    reset();
    listTable.setSelection(dstIndex, dstIndex+removedElements.size()-1);
  }  
  
}
