/*
 * Holds a table read from a goods list file and shows it through an optional Template that maps
 * data columns to visible columns and column functions. Without a template the raw data columns
 * are shown directly and their widths are kept locally. Setting or changing the template reruns
 * JAN matching, which gives each row a JanAttribute from the goods store and from a duplicate
 * count within the list. Listeners get a GoodsListEvent after each rematch and each status
 * refresh. Row statuses set by callers, together with the JAN kinds, feed getStats and the
 * processors for new and continuing rows.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus2;
import com.cm55.util.MethodAnnotation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 読み込んだ商品リスト（xls/csv/txt/html の表）。各行は表の一行で、読込設定（{@link Template}）の列の機能に
 * 従って値を取り出す。JANコード列があれば、行ごとにJANの登録状況（{@link JanAttribute}）を持つ。
 * 行の状態は新規・継続（NORMAL）、無視、廃番、処理済のいずれか。変更は{@link GoodsListEvent}で知らせる。
 */
public class GoodsList extends EventBus2 {

  /** 行の状態 */
  public enum RowStatus {
    /** 新規・継続 */
    NORMAL("○"),
    /** 無視 */
    IGNORED(""),
    /** 廃番 */
    DISCONTINUE("×"),
    /** 処理済 */
    PROCESSED("■");

    public final String mark;

    RowStatus(String mark) {
      this.mark = mark;
    }
  }

  /** JANの登録状況 */
  public enum JanKind {
    /** 登録なし */
    ABSENCE("×"),
    /** 一つの商品に登録あり */
    REGISTERED("○"),
    /** 複数の商品に登録あり */
    MULTIPLE("◎"),
    /** リスト内でJANが重複 */
    DUPLICATED("？");

    public final String mark;

    JanKind(String mark) {
      this.mark = mark;
    }
  }

  /** リストが変わった。structureChangedなら列の構成も変わった */
  public static class GoodsListEvent {
    public final boolean structureChanged;

    public GoodsListEvent(boolean structureChanged) {
      this.structureChanged = structureChanged;
    }
  }

  /** 処理対象の行数 */
  public static class Stats {
    /** 新規（JAN登録なし）の行数 */
    public int newCount;
    /** 継続（JAN登録あり）の行数 */
    public int continueCount;
    /** 廃番の行数 */
    public int discontinueCount;

    @Override
    public String toString() {
      return "新規：" + newCount + " 件、継続：" + continueCount + " 件、廃番：" + discontinueCount + " 件";
    }
  }

  /** 一行のJANの登録状況 */
  public static class JanAttribute {
    public final String janCode;
    /** 登録されている商品のID */
    public final Long[] ids;
    private final JanKind kind;

    /**
     * Duplication inside the list outranks the store lookup, so a duplicated JAN is DUPLICATED
     * even when exactly one goods record holds it. Otherwise the number of matching ids decides:
     * none gives ABSENCE, one gives REGISTERED and more gives MULTIPLE.
     */
    JanAttribute(String janCode, Long[] ids, boolean duplicated) {
      this.janCode = janCode;
      this.ids = ids;
      if (duplicated) kind = JanKind.DUPLICATED;
      else if (ids.length == 0) kind = JanKind.ABSENCE;
      else if (ids.length == 1) kind = JanKind.REGISTERED;
      else kind = JanKind.MULTIPLE;
    }

    public JanKind getKind() {
      return kind;
    }
  }

  /** セル */
  public static class Cell {
    /** 値。無ければ空文字列 */
    public final String text;

    Cell(String text) {
      // Null becomes an empty string, so table rendering never sees null.
      this.text = text == null ? "" : text;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  /** 一行 */
  public class Row {
    private final String[] cells;
    private RowStatus status = RowStatus.NORMAL;
    private JanAttribute janAttribute;

    Row(String[] cells) {
      // A null row is treated as having no cells, so every lookup on it yields null.
      this.cells = cells == null ? new String[0] : cells;
    }

    public GoodsList getGoodsList() {
      return GoodsList.this;
    }

    public RowStatus getStatus() {
      return status;
    }

    public void setStatus(RowStatus status) {
      this.status = status;
    }

    /** 行の状態の記号 */
    public String getKindString() {
      return status.mark;
    }

    /** JANの登録状況。JANコード列が無いか空ならnull */
    public JanAttribute getJanAttribute() {
      return janAttribute;
    }

    /** 読込データの列の値。無ければnull */
    String getRawValue(int dataCol) {
      // Out-of-range columns, null cells and cells that are blank after trimming all read as null;
      // for example "  " gives null and " 49 " gives "49".
      if (dataCol < 0 || dataCol >= cells.length) return null;
      String s = cells[dataCol];
      if (s == null) return null;
      s = s.trim();
      return s.length() == 0 ? null : s;
    }

    /** 読込設定の列のセル */
    public Cell getCell(Template.Column column) {
      return new Cell(getRawValue(column.getReadDataCol()));
    }

    /** 読込設定でその機能を持つ列の値。列が無ければnull */
    public String getValue(ColumnType func) {
      // Without a template no column has a function, so every value is null.
      if (template == null) return null;
      Template.Column column = template.findColumn(func);
      if (column == null) return null;
      return getRawValue(column.getReadDataCol());
    }

    /** JANが一つの商品に登録されていればその商品、それ以外はnull */
    public Goods getGoods() {
      // Only a JAN held by exactly one goods record gives a goods; MULTIPLE, DUPLICATED and
      // ABSENCE all give null.
      if (janAttribute == null || janAttribute.getKind() != JanKind.REGISTERED) return null;
      return session.getRecord(janAttribute.ids[0]);
    }
  }

  protected final Session session;
  protected final File file;
  protected final Row[] rows;
  /** 読込データの列数（最も長い行の列数） */
  protected final int columnCount;
  /** 読込設定の無いときの列幅 */
  private final int[] columnWidths;
  /**
   * Null means the raw data is shown. When set, it decides the visible columns, widths and titles
   * and which column holds the JAN.
   */
  protected Template template;

  public GoodsList(Session session, File file, String[][] data) {
    this.session = session;
    this.file = file;
    // Null data is treated as an empty table.
    if (data == null) data = new String[0][];
    rows = new Row[data.length];
    int count = 0;
    for (int i = 0; i < data.length; i++) {
      rows[i] = new Row(data[i]);
      // The column count is the length of the longest row, so shorter rows read their missing
      // cells as null; rows of 3, 5 and 4 cells give 5 columns.
      if (data[i] != null && data[i].length > count) count = data[i].length;
    }
    columnCount = count;
    columnWidths = new int[count];
  }

  public Session getSession() {
    return session;
  }

  public File getFile() {
    return file;
  }

  public int getRowCount() {
    return rows.length;
  }

  public Row getRow(int index) {
    return rows[index];
  }

  public Cell getCell(int row, int visibleCol) {
    // Without a template the visible index is used as the raw data column.
    if (template == null) return new Cell(rows[row].getRawValue(visibleCol));
    return rows[row].getCell(template.getVisibleColumn(visibleCol));
  }

  /** JAN照合の記号 */
  public String getMatchString(int row) {
    JanAttribute attr = rows[row].getJanAttribute();
    return attr == null ? "" : attr.getKind().mark;
  }

  // =============================================================================
  // 読込設定と列
  // =============================================================================

  public Template getTemplate() {
    return template;
  }

  /** 読込設定を設定し、JANの照合をやり直す */
  public void setTemplate(Template newTemplate) {
    // Setting the same template again does nothing, so its listeners are not added twice.
    if (template == newTemplate) return;
    template = newTemplate;
    if (template != null) {
      // The template is given the data width before matching, because column lookups depend on it.
      template.setColumnCount(columnCount);
      template.addMethodListener(Template.ColumnFuncsEvent.class, this, "templateChanged");
      template.addMethodListener(Template.LayoutChangedEvent.class, this, "templateChanged");
    }
    matchJanCodes();
    post(new GoodsListEvent(true));
  }

  @MethodAnnotation
  public void templateChanged(Template.TemplateEvent e) {
    // Listeners added for earlier templates are not removed here, so this check drops their
    // events.
    if (e.template != template) return;
    matchJanCodes();
    post(new GoodsListEvent(true));
  }

  /** 読込データの列数 */
  public int getTotalColumnCount() {
    // Never less than 1, even for an empty table.
    return Math.max(columnCount, 1);
  }

  public int getVisibleColumnCount() {
    if (template == null) return columnCount;
    return template.getVisibleColumnCount();
  }

  public String getColumnTitle(int visibleCol) {
    // Without a template the titles are 1-based numbers, so column 0 is "1". With a template, the
    // column number is followed by ":" and the function description when that description is not
    // empty.
    if (template == null) return "" + (visibleCol + 1);
    Template.Column column = template.getVisibleColumn(visibleCol);
    String funcs = column.getFuncDescription();
    return column.getColumnNumber() + (funcs.length() == 0 ? "" : ":" + funcs);
  }

  /** 列幅。未設定なら0以下 */
  public int getColumnWidth(int visibleCol) {
    if (template == null) return columnWidths[visibleCol];
    return template.getVisibleColumn(visibleCol).getWidth();
  }

  public void setColumnWidth(int visibleCol, int width) {
    if (template == null) {
      // An out-of-range index is ignored in both branches instead of throwing.
      if (visibleCol < columnWidths.length) columnWidths[visibleCol] = width;
      return;
    }
    if (visibleCol < template.getVisibleColumnCount()) template.getVisibleColumn(visibleCol).setWidth(width);
  }

  /** 列の寄せ。0:左、1:中央、2:右。列の最初の機能による */
  public int getColumnShift(int visibleCol) {
    if (template == null) return 0;
    ColumnType[] funcs = template.getVisibleColumn(visibleCol).getFuncs();
    // A column with no function is left-aligned.
    return funcs.length == 0 ? 0 : funcs[0].shift;
  }

  // =============================================================================
  // 状態
  // =============================================================================

  /** 行の状態の変更を知らせる */
  public void refresh() {
    // Posts with structureChanged false, meaning that only row data or statuses changed.
    post(new GoodsListEvent(false));
  }

  /** 処理対象の行数 */
  public Stats getStats() {
    Stats stats = new Stats();
    for (Row row : rows) {
      switch (row.getStatus()) {
        // A NORMAL row counts as new only for ABSENCE and as continuing only for REGISTERED. Rows
        // with no JAN, with several registered goods or with a JAN repeated in the list are
        // counted in neither. DISCONTINUE rows are counted whatever their JAN, and IGNORED and
        // PROCESSED rows are not counted at all.
        case NORMAL:
          JanAttribute attr = row.getJanAttribute();
          if (attr == null) break;
          if (attr.getKind() == JanKind.ABSENCE) stats.newCount++;
          if (attr.getKind() == JanKind.REGISTERED) stats.continueCount++;
          break;
        case DISCONTINUE:
          stats.discontinueCount++;
          break;
        default:
          break;
      }
    }
    return stats;
  }

  /** JAN登録なしの新規行を登録する処理 */
  public AbsentProcessor getAbsentProcessor() {
    return new AbsentProcessor(this);
  }

  /** JAN登録ありの継続行を更新する処理 */
  public RegisteredProcessor getRegisteredProcessor() {
    return new RegisteredProcessor(this);
  }

  /** 各行のJANを照合する。同じJANが複数の行にあれば重複とする */
  private void matchJanCodes() {
    // The first pass counts each JAN over all rows, so duplicates are known before any attribute
    // is built.
    Map<String, Integer> counts = new HashMap<>();
    for (Row row : rows) {
      String jan = row.getValue(ColumnType.JAN_CODE);
      if (jan != null) counts.merge(jan, 1, Integer::sum);
    }
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    // Store lookups are cached per JAN, so each distinct code is queried once and rows with the
    // same JAN share one id array.
    Map<String, Long[]> idsByJan = new HashMap<>();
    for (Row row : rows) {
      String jan = row.getValue(ColumnType.JAN_CODE);
      if (jan == null) {
        // Clearing matters on a rematch: a row whose JAN column went away under a new template
        // must lose its old attribute.
        row.janAttribute = null;
        continue;
      }
      Long[] ids = idsByJan.get(jan);
      if (ids == null) {
        ids = goodsStore.findIdsByJan(jan);
        idsByJan.put(jan, ids);
      }
      // Example: if two rows hold the same JAN, its count is 2 and both rows become DUPLICATED.
      row.janAttribute = new JanAttribute(jan, ids, counts.get(jan) > 1);
    }
  }
}
