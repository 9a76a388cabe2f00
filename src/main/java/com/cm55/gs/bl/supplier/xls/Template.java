/*
 * Describes how the columns of a supplier's spreadsheet are read: one Column per data column, each
 * assigned zero or more ColumnType functions. orderedColumns holds every column in user order, and
 * visibleColumns holds the visible ones in that same order. Visibility and order changes rebuild
 * the visible list and post a LayoutChangedEvent. Function changes post a ColumnFuncsEvent and
 * drop the cached function-to-column map, which getFuncColumnMap rebuilds lazily. The supplier,
 * the map and the listeners are transient, so after deserialization the supplier must be set again
 * and listeners registered again.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Bean
public class Template implements Serializable {
  
  private static final long serialVersionUID = 1L;

  private static final Logger logger = LogFactory2.getLogger(Template.class);

  private String name;
  
  protected List<Column> orderedColumns = new ArrayList<>();
  
  protected List<Column> visibleColumns = new ArrayList<>();
  
  protected transient Supplier supplier;
    
  /**
   * Returns a message when columns exist for both SELLING_PRICE_EXC and SELLING_PRICE_INC;
   * otherwise returns null.
   */
  public String checkPriceConflict() {
    if (findColumn(ColumnType.SELLING_PRICE_EXC)!=null && 
      findColumn(ColumnType.SELLING_PRICE_INC)!=null) return "税込売価と税別売価を同時に指定しています";
    return null;
  }
  
  void setSupplier(Supplier supplier) {
    this.supplier = supplier;
  }
  
  public Supplier getSupplier() {
    return supplier;
  }
  
  public String getName() {
    if (this.name == null) return "";
    return this.name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  Template() {
  }
    
  /**
   * Growing appends columns whose readDataCol is the next index; for example, going from 3 to 5
   * adds columns reading data columns 3 and 4. Shrinking removes from the end of orderedColumns,
   * which after moves may not be the column with the highest readDataCol.
   */
  void setColumnCount(int colCount) {
    if (logger.isTraceEnabled()) logger.trace("setReadDataColCount " + colCount);
    
    if (orderedColumns.size() < colCount) {
      while (orderedColumns.size() < colCount) {
        Column column = new Column(this, orderedColumns.size());
        orderedColumns.add(column);
        if (column.isVisible()) visibleColumns.add(column);
      }
      return;
    }
    
    if (orderedColumns.size() > colCount) {
      while (orderedColumns.size() > colCount) {
        Column column = orderedColumns.remove(orderedColumns.size() - 1);
        visibleColumns.remove(column);
      }
    }
  }
  
  public int getColumnCount() {
    return orderedColumns.size();
  }
  
  public Column getOrderedColumn(int index) {
    return orderedColumns.get(index);
  }
  
  public int getVisibleColumnCount() {
    return visibleColumns.size();
  }
  
  public Column getVisibleColumn(int index) {
    return visibleColumns.get(index);
  }
  
  /**
   * Returns null when no column holds the function.
   */
  public Column findColumn(ColumnType func) {
    return getFuncColumnMap().get(func);
  }

  protected transient Map<ColumnType, Column> funcColumnMap;
  
  public Map<ColumnType, Column> getFuncColumnMap() {
    if (funcColumnMap != null) return funcColumnMap;
    funcColumnMap = new HashMap<ColumnType, Column>();
    // If two columns held the same function, the later one in order would win.
    for (Column column: orderedColumns) {
      for (ColumnType func: column.getFuncs()) {
        funcColumnMap.put(func, column);
      }
    }
    return funcColumnMap;
  }

  /**
   * Matches by identity and searches from the end; returns -1 when the column is absent.
   */
  public int indexOf(Column column) {
    for (int index = orderedColumns.size() - 1; index >= 0; index--) {
      if (orderedColumns.get(index) == column) return index;
    }
    assert (false);
    return -1;
  }
  
  private void rebuildVisibleColumns() {
    visibleColumns = new ArrayList<Column>();
    for (Column column: orderedColumns) {
      if (column.isVisible()) visibleColumns.add(column);
    }
  }
  
  public void showAllColumns() {
    if (visibleColumns.size() == orderedColumns.size()) return;
    for (Column column: orderedColumns) {
      column.visible = true;
    }
    rebuildVisibleColumns();
    fireLayoutChanged();
  }
 
  /**
   * Makes a column visible exactly when it holds at least one function, and fires an event only
   * when some column changed.
   */
  public void syncVisibilityWithFuncs() {
    boolean dirty = false;
    for (Column column: orderedColumns) {
      if (column.funcList.size() > 0 != column.visible) {
        column.visible = column.funcList.size() > 0; dirty = true;
      }
    }
    if (!dirty) return;
    rebuildVisibleColumns();
    fireLayoutChanged();
  }

  public void hideAllColumns() {
    if (visibleColumns.size() == 0) return;
    for (Column column: orderedColumns) {
      column.visible = false;
    }
    rebuildVisibleColumns();
    fireLayoutChanged();
  }

  /**
   * Clearing the map makes the next findColumn rebuild it from the current function lists.
   */
  private void setColumnFuncs(Column column, ColumnType [] funcs) {
    funcColumnMap = null;
    fireEvent(new ColumnFuncsEvent(this, column, funcs));
  }
  
  private void fireLayoutChanged() {
    fireEvent(new LayoutChangedEvent(this));    
  }
  
  public static abstract class TemplateEvent {
    public Template template;
    private TemplateEvent(Template template) {
      this.template = template;
    }
  }
  
  public static class ColumnFuncsEvent extends TemplateEvent {
    public final Column column;
    public final ColumnType [] funcs;
    private ColumnFuncsEvent(Template template, Column column, ColumnType [] funcs) {
      super(template);
      this.column = column;
      this.funcs = funcs;
    }
  }
  
  public static class LayoutChangedEvent extends TemplateEvent {
    private LayoutChangedEvent(Template template) {
      super(template);
    }
  }
  
  private transient EventBus2 listeners;
  /**
   * Both methods create the bus on first use, since it is null after construction and after
   * deserialization.
   */
  public void addMethodListener(Class<?> eventClass, Object target, String methodName) {
    if (listeners == null) listeners = new EventBus2();
    listeners.addChildListener(eventClass, target, methodName);
  }
  public void addListener(Class<?> eventClass, Object target) {
    if (listeners == null) listeners = new EventBus2();
    listeners.addListener(eventClass, target);
  }
  protected void fireEvent(TemplateEvent e) {
    // nothing to notify before any listener has been registered
    if (listeners == null) return;
    listeners.post(e);
  }
  
  /**
   * readDataCol is the fixed zero-based source column in the read data; the column's position in
   * orderedColumns can change separately.
   */
  @Bean public static class Column implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Column ");
      sb.append("visible:");sb.append(visible);
      sb.append(", ");
      sb.append("width:");sb.append(width);
      sb.append(", ");
      sb.append("readDataCol:");sb.append(readDataCol);
      sb.append(", ");
      sb.append(funcList);
      return sb.toString();
    }
    
    protected Template template;
    
    protected boolean visible = true;
        
    /**
     * Holds ColumnType ordinals, so the meaning of a saved template depends on the enum's constant
     * order.
     */
    protected List<Integer> funcList = new ArrayList<Integer>();
    
    protected int width = -1;
    
    private final int readDataCol;

    private Column(Template template, int readDataCol) {
      this.template = template;
      this.readDataCol = readDataCol;
    }
    
    public int getReadDataCol() { return readDataCol; }

    /**
     * Does nothing when the value is unchanged, so no event is posted.
     */
    public void setVisible(boolean visible) {
      if (this.visible == visible) return;
      this.visible = visible;
      template.rebuildVisibleColumns();
      template.fireLayoutChanged();
    }
    
    public boolean isVisible() {
      return visible;
    }

    /**
     * Returns null on success or when this column already holds func; otherwise it returns a
     * message. A column that already has functions accepts func only if func is the same kind as
     * its first function. On success func, and one occurrence of its opposite, are taken from
     * other columns.
     */
    public String addFunc(ColumnType func) {
      assert func != ColumnType.NONE;
      if (logger.isTraceEnabled()) logger.trace("Column.setFunc " + func);
      if (funcList == null) funcList = new ArrayList<Integer>();
      
      for (int index = 0; index < funcList.size(); index++) {
        if (funcList.get(index) !=  func.ordinal()) continue;
        return null;
      }
      
      if (funcList.size() > 0) {
        if (func.isNone()) {
          return "矛盾する設定です。追加できません。";
        }
        ColumnType [] colFuncs = getFuncs();
        if (colFuncs[0].isNone()) {
          return "矛盾する設定です。追加できません。";
        }
        if (!colFuncs[0].isSameKind(func)) {
          return "矛盾する設定です。追加できません。";
        }
      }
      
      // Removes the first occurrence of func found by scanning from the last column backward; the
      // same applies to the opposite below.
      removeFunc(func);
      
      if (func.getOpposite() != null) removeFunc(func.getOpposite());
      
      funcList.add(func.ordinal());
  
      // Every other column then loses one occurrence of func, so func ends up on this column.
      for (int colIndex = template.getColumnCount()-1; colIndex >= 0; colIndex--) {
        Column column = template.getOrderedColumn(colIndex);
        if (column == this) continue;
        for (int col = column.funcList.size() - 1; col >= 0; col--) {
           if (column.funcList.get(col) != func.ordinal()) continue;
           column.funcList.remove(col);
           break;
        }
      }
      
      template.setColumnFuncs(this, getFuncs());
      return null;
    }
    
    /**
     * Leaves visibility unchanged; syncVisibilityWithFuncs brings visibility in line with the
     * function lists.
     */
    public void clearFuncs() {
      funcList = new ArrayList<Integer>();
      template.setColumnFuncs(this, new ColumnType[0]);
    }
    
    /**
     * Removes only one occurrence, the first one found from the last column backward, and that may
     * be on this column.
     */
    private void removeFunc(ColumnType func) {
      for (int colIndex = template.getColumnCount() - 1; colIndex >= 0; colIndex--) {
        Column column = template.getOrderedColumn(colIndex);
        for (int col = column.funcList.size() - 1; col >= 0; col--) {
          if (column.funcList.get(col) != func.ordinal()) continue;
          column.funcList.remove(col);
          return;
        }
      }
    }

    /**
     * Maps each stored ordinal back through ColumnType.values(); a null list is replaced by an
     * empty one.
     */
    public ColumnType [] getFuncs() {
      if (funcList == null) funcList = new ArrayList<Integer>();
      return 
        new ArrayConverter<Integer,ColumnType>(ColumnType.class) {
          @Override
          public ColumnType convert(Integer i) {
            return ColumnType.values()[i];
          }
        }.convertCollection(funcList);
    }
    
    public String getFuncDescription() {
      StringBuilder s = new StringBuilder();
      for (ColumnType func: getFuncs()) {
        if (s.length() > 0) s.append("、");
        s.append(func.desc);
      }
      return s.toString();
    }

    public void setWidth(int width) {
      if (logger.isTraceEnabled()) logger.trace("Column.setWidth "+width);
      this.width = width;
    }
    
    public int getWidth() {
      return width;
    }
    
    /**
     * Swaps the column with its predecessor; for example, index 2 moves to 1. Returns false when
     * it is already first.
     */
    public boolean moveUp() {
      int colOrder = template.indexOf(this);
      if (colOrder <= 0) return false;
      template.orderedColumns.remove(colOrder);
      template.orderedColumns.add(colOrder - 1, this);
      template.rebuildVisibleColumns();
      template.fireLayoutChanged();
      return true;
    }
    
    /**
     * Returns false when the column is already last in orderedColumns.
     */
    public boolean moveDown() {
      int colOrder = template.indexOf(this);
      int colEndOrder = template.orderedColumns.size() - 1;
      if (colEndOrder <= colOrder) return false;
      template.orderedColumns.remove(colOrder);
      template.orderedColumns.add(colOrder + 1, this);
      template.rebuildVisibleColumns();
      template.fireLayoutChanged();
      return true;
    }
    
    /**
     * Returns the one-based column number; readDataCol 0 gives "1".
     */
    public String getColumnNumber() {
      return "" + (getReadDataCol() + 1);
    }
    
  }
}
