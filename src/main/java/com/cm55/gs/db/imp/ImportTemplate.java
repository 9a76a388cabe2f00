/*
 * Holds a named import layout as an ordered list of virtual columns, each tied to one physical
 * column of the read data and carrying a display flag, a width and its assigned column functions.
 * The list order is the screen order, while each column's physical number is fixed, so moving a
 * column only reorders the list. Two views are cached in transient fields, the displayed-column
 * list and a map from function class to column. Each is dropped when its source changes and is
 * rebuilt lazily, which also covers deserialization, where transient fields come back null.
 * Changes to the name, functions, visibility or order are posted as TemplateEvent subclasses on a
 * lazily created event bus.
 */
package com.cm55.gs.db.imp;

import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;
import com.cm55.util.EventBus;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Bean
public abstract class ImportTemplate implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Logger log = LogFactory2.getLogger(ImportTemplate.class);

  /**
   * Never null, since setName stores null as the empty string.
   */
  private String name = "";

  // =============================================================================
  // 列に対する操作
  // =============================================================================

  private List<VirtualColumn> virtualColumns = new ArrayList<VirtualColumn>();

  /**
   * The columns of virtualColumns whose display flag is set, in list order; null means
   * ensureDisplayedColumns must rebuild it before use.
   */
  private transient List<VirtualColumn> displayedColumns = new ArrayList<VirtualColumn>();

  /**
   * Maps each function class to the column holding it; null until the first lookup and reset to
   * null whenever functions change.
   */
  private transient Map<Class<? extends ColumnFunc>, VirtualColumn> columnByFuncClass;

  private transient EventBus2 eventBus;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    // A null name becomes the empty string, and NameChangedEvent is posted even when the name is
    // unchanged.
    if (name == null) name = "";
    this.name = name;
    fireEvent(new NameChangedEvent(this, name));
  }

  // =============================================================================
  // 仮想列に対する操作
  // =============================================================================

  /**
   * Ｘｌｓの仮想列の数を設定する。
   */
  void setColumnCount(int colCount) {
    if (log.isTraceEnabled()) log.trace("setReadDataColCount " + colCount);
    // Growing appends to displayedColumns directly, so the list must exist first.
    ensureDisplayedColumns();
    if (virtualColumns.size() < colCount) {
      while (virtualColumns.size() < colCount) {
        // New columns take the current size as their physical number, so growing from 3 to 5 adds
        // physical columns 3 and 4. Shrinking drops every number at or above colCount, so the
        // physical numbers stay exactly 0 to size-1 whatever the screen order.
        VirtualColumn column = new VirtualColumn(this, virtualColumns.size());
        virtualColumns.add(column);
        if (column.isDisplay()) displayedColumns.add(column);
      }
      return;
    }
    if (virtualColumns.size() > colCount) {
      // Shrinking removes the columns whose physical column number is colCount or more. Neither
      // branch fires an event.
      for (int i = virtualColumns.size() - 1; i >= 0; --i) {
        VirtualColumn column = virtualColumns.get(i);
        if (column.getPhysicalColumn() < colCount) continue;
        virtualColumns.remove(i);
        if (displayedColumns != null) displayedColumns.remove(column);
      }
      return;
    }
  }

  public int getColumnCount() {
    return virtualColumns.size();
  }

  public VirtualColumn getColumn(int index) {
    return virtualColumns.get(index);
  }

  /**
   * 表示中の列数。
   */
  public int getDisplayedColumnCount() {
    ensureDisplayedColumns();
    return displayedColumns.size();
  }

  /**
   * 表示中の列のうちのindex番目の仮想列を取得する。
   */
  public VirtualColumn getDisplayedColumn(int index) {
    ensureDisplayedColumns();
    return displayedColumns.get(index);
  }

  public VirtualColumn getColumnByFunc(Class<? extends ColumnFunc> funcClass) {
    // Returns null when no column holds a function of exactly this class; the keys are runtime
    // classes, so a subclass does not match its parent.
    return buildColumnByFunc().get(funcClass);
  }

  private Map<Class<? extends ColumnFunc>, VirtualColumn> buildColumnByFunc() {
    if (columnByFuncClass != null) return columnByFuncClass;

    // If two columns held the same class, the column later in the list would win, because put
    // overwrites.
    columnByFuncClass = new HashMap<Class<? extends ColumnFunc>, ImportTemplate.VirtualColumn>();
    for (VirtualColumn column : virtualColumns) {
      for (ColumnFunc func : column.getFuncs()) {
        columnByFuncClass.put(func.getClass(), column);
      }
    }
    return columnByFuncClass;
  }

  public boolean hasFunc(Class<? extends ColumnFunc> funcClass) {
    if (getColumnByFunc(funcClass) != null) return true;
    return false;
  }

  public boolean lacksFunc(Class<? extends ColumnFunc> funcClass) {
    return !hasFunc(funcClass);
  }

  // =============================================================================
  // 列の表示・非表示
  // =============================================================================

  // -----------------------------------------------
  // 与えられたcolの列のスクリーン上の番号を返す。　not found ならassert false + -1を返す
  // -----------------------------------------------
  private int indexOf(VirtualColumn column) {
    // Matches by identity rather than equals, so it finds this exact column object.
    for (int i = virtualColumns.size() - 1; i >= 0; --i) {
      if (virtualColumns.get(i) == column) return i;
    }
    assert false;
    return -1;
  }

  // -----------------------------------------------------------
  // 表示列をリセットして再構築する。表示状態や列の並びが変わったときに呼び出す
  // -----------------------------------------------------------
  private void resetDisplayedColumns() {
    // Clearing first forces a full rebuild from virtualColumns, which picks up both new display
    // flags and a new order.
    displayedColumns = null;
    ensureDisplayedColumns();
  }

  // -----------------------------------------------------------
  // 表示列が構築済みか確認し、そうでなければここで構築する
  // -----------------------------------------------------------
  private void ensureDisplayedColumns() {
    if (displayedColumns != null) return;
    displayedColumns = new ArrayList<ImportTemplate.VirtualColumn>();
    for (VirtualColumn column : virtualColumns) {
      if (column.isDisplay()) displayedColumns.add(column);
    }
  }

  /** 全列を表示する */
  public void showAllColumns() {
    ensureDisplayedColumns();
    // Equal sizes mean every column is already shown, so nothing changes and no event fires.
    if (displayedColumns.size() == virtualColumns.size()) return;
    for (VirtualColumn column : virtualColumns) {
      column.display = true;
    }
    resetDisplayedColumns();
    fireChanged();
  }

  /**
   * 関数が割り当てられている列のみを表示するよう、各VirtualColumnのdisplayを更新する。
   */
  public void updateDisplayFromFuncs() {
    boolean changed = false;
    for (VirtualColumn column : virtualColumns) {
      // Display becomes true exactly when the column has at least one function. Only a real change
      // triggers the rebuild and the single ChangedEvent.
      if ((column.funcList.size() > 0) != column.display) {
        column.display = (column.funcList.size() > 0);
        changed = true;
      }
    }
    if (!changed) return;
    resetDisplayedColumns();
    fireChanged();
  }

  /** 全列を非表示とする */
  public void hideAllColumns() {
    ensureDisplayedColumns();
    // Nothing is displayed already, so no event fires.
    if (displayedColumns.size() == 0) return;
    for (VirtualColumn column : virtualColumns) {
      column.display = false;
    }
    resetDisplayedColumns();
    fireChanged();
  }

  // -----------------------------------------------------------------------------
  // 仮想列
  // -----------------------------------------------------------------------------
  @Bean
  public class VirtualColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    // -----------------------------------------------
    // 表示されるか
    // -----------------------------------------------
    private boolean display = true;

    // -----------------------------------------------
    // 割り当てられている関数
    // -----------------------------------------------
    private List<ColumnFunc> funcList = new ArrayList<ColumnFunc>();

    // -----------------------------------------------
    // 表示幅。-1→未設定、それ以外は幅
    // -----------------------------------------------
    private int width = -1;

    // -----------------------------------------------
    // 読み込みデータ上の物理列番号
    // -----------------------------------------------
    private final int physicalColumn;

    /**
     * Back reference used to check function classes; readObject sets it again after
     * deserialization.
     */
    private ImportTemplate template;

    private VirtualColumn(ImportTemplate template, int physicalColumn) {
      this.template = template;
      this.physicalColumn = physicalColumn;
    }

    public int getPhysicalColumn() {
      return physicalColumn;
    }

    public void setDisplay(boolean display) {
      // Returns early when nothing changes, so listeners get ChangedEvent only when the flag
      // actually flips.
      if (this.display == display) return;
      this.display = display;
      resetDisplayedColumns();
      fireChanged();
    }

    public boolean isDisplay() {
      return display;
    }

    /**
     * func を設定する。
     * 但し、 <li>同じクラスのfuncが他の列に設定されていれば削除する。
     * <li>同じグループの関数であれば現在設定されている関数に追加し、そうでなければ置き換える。
     * 
     * @param func 設定する関数
     */
    public void addFunc(ColumnFunc func) {
      if (log.isTraceEnabled()) log.trace("VirtualColumn.addFunc " + func);
      if (log.isTraceEnabled()) log.trace("Column.setFunc " + func);

      // funcのクラスが、あらかじめ定義されたクラスに含まれるか
      boolean ok = false;
      // The function's class must be exactly one of the template's declared classes, and this
      // check runs only when assertions are enabled.
      for (Class<? extends ColumnFunc> funcClass : template.getFuncClasses()) {
        if (func.getClass() == funcClass) {
          ok = true;
          break;
        }
      }
      assert ok;

      // 同じfuncが既に設定されていれば何もしない。変更前の列についてもなにもしない
      if (funcList == null) funcList = new ArrayList<ColumnFunc>();
      // Identity check: adding the very same instance again leaves every column untouched and
      // fires no event.
      for (int i = 0; i < funcList.size(); ++i) {
        if (funcList.get(i) == func) return;
      }

      // 新たな列に対する操作が連係可能か調べる。だめなら混ぜない。
      if (funcList.size() > 0) {
        // Decides between appending and replacing. A column holding a group 1 function gets
        // another group 1 function appended, but a group 2 or ungrouped function replaces the
        // whole list with a fresh one. Only the first entry is compared, since the list holds one
        // group at a time.
        if (funcList.get(0).isUngrouped() || func.isUngrouped()) {
          funcList = new ArrayList<ColumnFunc>();
        } else {
          if (!funcList.get(0).sharesGroupWith(func)) {
            funcList = new ArrayList<ColumnFunc>();
          }
        }
      }

      // 同クラスが古い列に設定されていればそれを削除
      removeFuncOfClass(func.getClass());
      // 対になるクラスも
      if (func.getPairedFunc() != null) {
        removeFuncOfClass(func.getPairedFunc());
      }

      // このＶＲに指定
      funcList.add(func);

      // 他のＶＲで同Funcがセットされていれば削除する。
      for (int colIndex = getColumnCount() - 1; colIndex >= 0; --colIndex) {
        VirtualColumn column = getColumn(colIndex);
        if (column == this) continue;
        for (int funcIndex = column.funcList.size() - 1; funcIndex >= 0; --funcIndex) {
          if (column.funcList.get(funcIndex) == func) {
            column.funcList.remove(funcIndex);
            break;
          }
        }
      }

      // Only this column and its new function array are reported in the event.
      fireFuncsChanged(this, getFuncs());

    }

    public void clearFuncs() {
      // Installs a fresh empty list, then posts an event with an empty array, which also drops the
      // function-class cache.
      funcList = new ArrayList<ColumnFunc>();
      fireFuncsChanged(this, new ColumnFunc[0]);
    }

    /**
     * Removes at most one function of exactly that class, searching columns from last to first and
     * stopping at the first hit.
     */
    private void removeFuncOfClass(Class<? extends ColumnFunc> removeFuncClass) {
      for (int colIndex = getColumnCount() - 1; colIndex >= 0; --colIndex) {
        VirtualColumn column = getColumn(colIndex);
        for (int funcIndex = column.funcList.size() - 1; funcIndex >= 0; --funcIndex) {
          if (column.funcList.get(funcIndex).getClass() == removeFuncClass) {
            column.funcList.remove(funcIndex);
            return;
          }
        }
      }
    }

    /**
     * Returns a new array on each call, so a caller changing it does not touch funcList; a null
     * funcList yields an empty array.
     */
    public ColumnFunc[] getFuncs() {
      if (log.isTraceEnabled()) log.trace("getFuncs " + funcList);
      if (funcList == null) return new ColumnFunc[0];
      return funcList.toArray(new ColumnFunc[0]);
    }

    public String getFuncNames() {
      StringBuilder s = new StringBuilder();
      for (ColumnFunc f : getFuncs()) {
        // Names are joined with the Japanese comma, so functions named A and B give "A、B", and no
        // functions give an empty string.
        if (s.length() > 0) s.append("、");
        s.append(f.getName());
      }
      return s.toString();
    }

    public void setWidth(int width) {
      if (log.isTraceEnabled()) {
        log.trace("Column.setWidth " + width);
      }
      // -1 means no width has been set; any other value is stored as given, with no range check.
      this.width = width;
    }

    public int getWidth() {
      return width;
    }

    public boolean moveLeft() {
      // Moves one place toward the front, so [A, B, C] with B moving left becomes [B, A, C]. The
      // first column returns false without firing an event.
      int order = indexOf(this);
      if (order <= 0) return false;

      virtualColumns.remove(order);
      virtualColumns.add(order - 1, this);

      resetDisplayedColumns();
      fireChanged();
      return true;
    }

    public boolean moveRight() {
      int order = indexOf(this);
      // The last column cannot move right, so it returns false without firing an event.
      if (virtualColumns.size() - 1 <= order) return false;

      virtualColumns.remove(order);
      virtualColumns.add(order + 1, this);

      resetDisplayedColumns();
      fireChanged();
      return true;
    }

    @Override
    public String toString() {
      return "Column display:" + display + ", width:" + width + ", readDataCol:" + physicalColumn
          + ", " + funcList;
    }

    public String getColumnLabel() {
      // The label is one-based and taken from the physical column, so it follows the data column
      // rather than the screen position: physical column 0 shows as 1.
      return "" + (getPhysicalColumn() + 1);
    }

  }

  // =============================================================================
  // 型
  // =============================================================================

  public abstract Class<? extends ColumnFunc>[] getFuncClasses();

  /**
   * Names come in the same order as getFuncClasses. Each class needs the ColumnFuncName
   * annotation, or this throws a NullPointerException.
   */
  public String[] getFuncNames() {
    Class<? extends ColumnFunc> classes[] = getFuncClasses();
    String names[] = new String[classes.length];
    for (int i = 0; i < names.length; ++i) {
      names[i] = classes[i].getAnnotation(ColumnFuncName.class).name();
    }
    return names;
  }

  // =============================================================================
  // イベント関連
  // =============================================================================

  public static abstract class TemplateEvent {

    /**
     * Template that posted the event.
     */
    public ImportTemplate template;

    private TemplateEvent(ImportTemplate template) {
      this.template = template;
    }
  }

  public static class NameChangedEvent extends TemplateEvent {
    public final String name;

    private NameChangedEvent(ImportTemplate template, String name) {
      super(template);
      this.name = name;
    }
  }

  public static class FuncsChangedEvent extends TemplateEvent {
    public final ColumnFunc funcs[];
    public final VirtualColumn column;

    private FuncsChangedEvent(ImportTemplate template, VirtualColumn column, ColumnFunc[] funcs) {
      super(template);
      this.column = column;
      this.funcs = funcs;
    }

  }

  public static class ChangedEvent extends TemplateEvent {
    private ChangedEvent(ImportTemplate template) {
      super(template);
    }
  }

  /**
   * Drops the function-class cache before posting, so a listener that calls getColumnByFunc sees
   * the new assignment.
   */
  private void fireFuncsChanged(VirtualColumn column, ColumnFunc[] funcs) {
    // 仮想列に対するFuncが変更された可能性あり
    columnByFuncClass = null;
    fireEvent(new FuncsChangedEvent(this, column, funcs));
  }

  private void fireChanged() {
    fireEvent(new ChangedEvent(this));
  }

  // =============================================================================
  // 逆参照
  // =============================================================================
  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Restores the non-transient state, then points each column back at this template. The
    // transient caches and the event bus stay null and are rebuilt on first use.
    in.defaultReadObject();
    for (VirtualColumn column : virtualColumns) {
      column.template = this;
    }
  }

  private EventBus getEventBus() {
    // Created on demand because the field is transient and therefore null after deserialization.
    if (eventBus == null) {
      eventBus = new EventBus2();
    }
    return eventBus;
  }

  public void registerNamedListener(Class clazz, Object listener, String methodName) {
    getEventBus().addChildListener(clazz, listener, methodName);
  }

  public void registerListener(Class clazz, Object listener) {
    getEventBus().removeListener(clazz, listener);
  }

  protected void fireEvent(TemplateEvent event) {
    getEventBus().post(event);
  }

  @Bean
  public static abstract class AList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Templates in insertion order; the indexes used by getTemplate and removeAt refer to this
     * order.
     */
    private List<ImportTemplate> list = new ArrayList<ImportTemplate>();

    /**
     * Transient, so after deserialization describe returns its fixed message until setSaver is
     * called again.
     */
    private transient Describer saver;

    public String[] getNames() {
      // Converts each template to its name, in list order.
      return new ArrayConverter<ImportTemplate, String>(String.class) {
        @Override
        public String convert(ImportTemplate t) {
          return t.getName();
        }
      }.convertCollection(list);
    }

    public ImportTemplate addTemplate(String name) {
      // The subclass supplies the concrete template, and setName posts a NameChangedEvent on it
      // before it joins the list.
      ImportTemplate template = newTemplate();
      template.setName(name);
      list.add(template);
      return template;
    }

    protected abstract ImportTemplate newTemplate();

    public ImportTemplate getTemplate(int index) {
      return list.get(index);
    }

    public int getCount() {
      return list.size();
    }

    public boolean removeAt(int index) {
      // A bad index throws IndexOutOfBoundsException; false comes back only if the stored element
      // was null.
      if (list.remove(index) != null) return true;
      return false;
    }

    public boolean removeTemplate(ImportTemplate template) {
      return list.remove(template);
    }

    // =============================================================================
    // データ保存
    // =============================================================================

    public <T extends AList> T setSaver(Describer<T> describer) {
      this.saver = describer;
      // Unchecked cast that returns this, so the call can be chained as the caller's own AList
      // subtype.
      return (T) this;
    }

    public String describe() {
      // Without a saver, a fixed message string is returned in place of a description.
      if (saver == null) return "セーブできません";
      return saver.describe(this);
    }

  }

  public static interface Describer<T extends AList> {
    public String describe(T alist);
  }

}
