/*
 * Turns a table of strings into row objects and maps displayed columns to raw columns through an
 * optional template. setData stores the table and its width, and load must follow to build rows
 * whose cells are trimmed copies, with blanks as null. Without a template every raw column is
 * shown, titled by its number, with widths kept here; with one, the count, titles, widths and
 * alignment come from its displayed virtual columns. Changes from load, setTemplate and the
 * template's own events are posted to listeners as DataModelEvent.
 */
package com.cm55.gs.db.imp;

import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.File;

/**
 * 読み込んだ表データ（xls/csv/html）と取り込み設定（{@link ImportTemplate}）を保持するデータモデル。
 * <p>
 * ファイルの各行は{@link #newRow(int)}で作られる行オブジェクトとなり、その物理列の値を持つ。
 * テンプレートが設定されると、表示列・列見出し・列幅はテンプレートの仮想列に従う。
 */
public abstract class ImportDataModel<R extends ImportDataModel.DataRow> {

  private static final Logger log = LogFactory2.getLogger(ImportDataModel.class);

  /** 読み込んだ生データ */
  protected String[][] data;

  /** 生データの列数（最も長い行の列数） */
  protected int columnCount;

  /** テンプレートの列の他に各行が持つセルの数 */
  protected int extraColumnCount;

  /** 行 */
  protected R[] rows;

  /** 取り込み設定 */
  protected ImportTemplate template;

  protected Session session;

  /** 読み込んだファイル */
  protected File file;

  /** テンプレートがないときの列幅 */
  private int[] columnWidths = new int[0];

  private final EventBus2 eventBus = new EventBus2();

  // =============================================================================
  // データ
  // =============================================================================

  /** 読み込んだ表データを設定する。行はまだ作られない（{@link #load(Session)}で作る） */
  public void setData(String[][] data) {
    // A null table is treated as empty, so the later loops need no null check.
    if (data == null) data = new String[0][];
    this.data = data;
    int count = 0;
    for (String[] line : data) {
      // Null lines are skipped; for lines of 3 and 5 cells plus a null line, the count is 5.
      if (line != null && line.length > count) count = line.length;
    }
    columnCount = count;
    // Widths are reset to zero for each new table.
    columnWidths = new int[count];
  }

  /** 設定された表データから行を作成する */
  public void load(Session session) {
    this.session = session;
    // Without setData first, load builds no rows.
    int size = data == null ? 0 : data.length;
    rows = newRowArray(size);
    for (int i = 0; i < size; i++) {
      // Each row gets room for the widest line plus the extra cells, so shorter lines leave their
      // trailing cells null.
      R row = newRow(columnCount + extraColumnCount);
      String[] line = data[i];
      if (line != null) {
        for (int col = 0; col < line.length; col++) {
          row.cells[col] = normalize(line[col]);
        }
      }
      rows[i] = row;
    }
    // Keeps the template's column count in step with the new table.
    if (template != null) template.setColumnCount(columnCount);
    if (log.isTraceEnabled()) log.trace("load rows:" + size + ", columns:" + columnCount);
    // The columns may have changed, so listeners are told to rebuild them.
    fireChanged(true);
  }

  public void setFile(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  public Session getSession() {
    return session;
  }

  /** 行があるか */
  public boolean hasData() {
    return rows != null && rows.length > 0;
  }

  public int getRowCount() {
    return rows == null ? 0 : rows.length;
  }

  public R getRow(int index) {
    return rows[index];
  }

  protected abstract R[] newRowArray(int size);

  protected abstract R newRow(int size);

  /** 空白のみのセルはnullとする */
  private static String normalize(String s) {
    if (s == null) return null;
    s = s.trim();
    // Cells that are empty after trimming become null, so code elsewhere tests for null instead of
    // blank.
    if (s.length() == 0) return null;
    return s;
  }

  // =============================================================================
  // テンプレート
  // =============================================================================

  public void setTemplate(ImportTemplate newTemplate) {
    // Setting the same template again would register its listeners twice, so it returns early.
    if (template == newTemplate) return;
    if (template != null) {
      // ImportTemplate.registerListenerは登録を外す
      template.registerListener(ImportTemplate.FuncsChangedEvent.class, this);
      template.registerListener(ImportTemplate.ChangedEvent.class, this);
    }
    template = newTemplate;
    if (template != null) {
      // 読込前のテンプレートの列は変えない
      if (data != null) template.setColumnCount(columnCount);
      // The handler is passed by name, so renaming templateChanged would stop template events from
      // reaching this model.
      template.registerNamedListener(ImportTemplate.FuncsChangedEvent.class, this, "templateChanged");
      template.registerNamedListener(ImportTemplate.ChangedEvent.class, this, "templateChanged");
    }
    fireChanged(true);
  }

  public ImportTemplate getTemplate() {
    return template;
  }

  public boolean hasTemplate() {
    return template != null;
  }

  @MethodAnnotation
  public void templateChanged(ImportTemplate.TemplateEvent e) {
    // Any template change may move columns, so a full column change is posted.
    fireChanged(true);
  }

  /** テンプレートの誤り。使えるときはnull */
  public String checkTemplate() {
    if (template == null) return "読込設定がありません";
    return null;
  }

  /** 取り込みを続けられない誤り。なければnull */
  public String checkError() {
    // Only the template check blocks by default; subclasses can override either method.
    return checkTemplate();
  }

  /** 確認を求める警告。なければnull */
  public String checkWarning() {
    return null;
  }

  /** 指定関数の列に値を持つ行があるか */
  public boolean hasData(Class<? extends ColumnFunc> funcClass) {
    if (template == null || rows == null) return false;
    ImportTemplate.VirtualColumn column = template.getColumnByFunc(funcClass);
    if (column == null) return false;
    int physical = column.getPhysicalColumn();
    for (R row : rows) {
      // Cells are normalised on load, so blank cells do not count as data.
      if (row.cells[physical] != null) return true;
    }
    return false;
  }

  // =============================================================================
  // 表示列
  // =============================================================================

  /** 生データの列数 */
  public int getColumnCount() {
    return columnCount;
  }

  /** 表示する列の数。テンプレートがなければすべての列 */
  public int getVisibleColumnCount() {
    if (template == null) return columnCount;
    return template.getDisplayedColumnCount();
  }

  /** 表示列の物理列番号 */
  public int getPhysicalColumn(int visibleCol) {
    // Without a template, the display and raw column numbers are the same.
    if (template == null) return visibleCol;
    return template.getDisplayedColumn(visibleCol).getPhysicalColumn();
  }

  public String getColumnTitle(int visibleCol) {
    // Titles are 1-based numbers without a template, so column 0 shows "1".
    if (template == null) return "" + (visibleCol + 1);
    ImportTemplate.VirtualColumn column = template.getDisplayedColumn(visibleCol);
    String names = column.getFuncNames();
    if (names.length() == 0) return column.getColumnLabel();
    // When functions are assigned, the label and the function names are joined by a colon.
    return column.getColumnLabel() + ":" + names;
  }

  public int getColumnWidth(int visibleCol) {
    // This array is used only without a template; with one, the width is kept in its virtual
    // column.
    if (template == null) return columnWidths[visibleCol];
    return template.getDisplayedColumn(visibleCol).getWidth();
  }

  public void setColumnWidth(int visibleCol, int width) {
    if (template == null) {
      columnWidths[visibleCol] = width;
      return;
    }
    template.getDisplayedColumn(visibleCol).setWidth(width);
  }

  /** 列の揃え。0:左、1:中央、2:右。列の最初の関数に従う */
  public int getColumnAlign(int visibleCol) {
    if (template == null) return 0;
    ColumnFunc[] funcs = template.getDisplayedColumn(visibleCol).getFuncs();
    if (funcs.length == 0) return 0;
    // Only the first function's shift decides the alignment, even when a column carries several
    // functions.
    return funcs[0].shift;
  }

  // =============================================================================
  // イベント
  // =============================================================================

  /** モデルの変更。columnsChangedがfalseならセルの内容のみの変更 */
  public static class DataModelEvent {
    /**
     * Posted as true by load, by setTemplate and on template changes, each of which may alter the
     * column layout.
     */
    public final boolean columnsChanged;

    public DataModelEvent(boolean columnsChanged) {
      this.columnsChanged = columnsChanged;
    }
  }

  /**
   * The listener's method is given by name and called through the event bus.
   */
  public void addListener(Class<?> eventType, Object listener, String methodName) {
    eventBus.addListener(eventType, listener, methodName);
  }

  public void removeListener(Class<?> eventType, Object listener) {
    eventBus.removeListener(eventType, listener);
  }

  protected void fireChanged(boolean columnsChanged) {
    eventBus.post(new DataModelEvent(columnsChanged));
  }

  // =============================================================================
  // 行
  // =============================================================================

  /** 読み込んだ一行。物理列ごとのセルと、その後ろに追加セルを持つ */
  public static class DataRow {

    protected final ImportDataModel<?> model;

    /**
     * The first columnCount cells mirror the file line; any extra cells come after them.
     */
    protected final String[] cells;

    protected DataRow(ImportDataModel<?> model, int cellCount) {
      this.model = model;
      this.cells = new String[cellCount];
    }

    /** 表示列visibleColの値 */
    public String getString(int visibleCol) {
      // The display column is mapped to a raw column through the model on each call, so it follows
      // template changes.
      return cells[model.getPhysicalColumn(visibleCol)];
    }

    /** 表示列colの表示文字列 */
    public String getCellText(int col) {
      return getString(col);
    }

    /** 関数の割り当てられた列の値。列がなければnull */
    public String getString(Class<? extends ColumnFunc> funcClass) {
      int index = cellIndexOf(funcClass);
      // A missing template, or one with no column for the function, gives -1, which reads as null.
      if (index < 0) return null;
      return cells[index];
    }

    /** 関数の列の値を整数として得る。空か数値でなければnull */
    public Integer getInteger(Class<? extends ColumnFunc> funcClass) {
      String s = getString(funcClass);
      if (s == null) return null;
      try {
        // Only commas are removed, so "1,234" gives 1234, while "12.5" or a value too large for
        // int gives null.
        return Integer.valueOf(s.replace(",", ""));
      } catch (NumberFormatException ex) {
        return null;
      }
    }

    /** 関数の列の値を実数として得る。空か数値でなければnull */
    public Double getDouble(Class<? extends ColumnFunc> funcClass) {
      String s = getString(funcClass);
      if (s == null) return null;
      try {
        // "1,234.5" gives 1234.5; text that is not a number gives null.
        return Double.valueOf(s.replace(",", ""));
      } catch (NumberFormatException ex) {
        return null;
      }
    }

    /** 関数の列の値を置き換える。列がなければ何もしない */
    public void setValue(Class<? extends ColumnFunc> funcClass, String value) {
      int index = cellIndexOf(funcClass);
      if (index < 0) return;
      // Stored values are normalised the same way as loaded cells, so a blank value becomes null.
      cells[index] = normalize(value);
    }

    private int cellIndexOf(Class<? extends ColumnFunc> funcClass) {
      // Reads the model's current template, so the mapping follows setTemplate.
      ImportTemplate template = model.template;
      if (template == null) return -1;
      ImportTemplate.VirtualColumn column = template.getColumnByFunc(funcClass);
      if (column == null) return -1;
      return column.getPhysicalColumn();
    }
  }
}
