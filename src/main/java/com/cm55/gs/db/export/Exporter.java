/*
 * Holds an export setting: a destination plus a selectable list of column layouts, kept as a
 * serialisable bean. The subclass's getTables turns this setting into tables. Writing is split
 * into a format and a placement. The format is a TableWriter: xls, or CSV in Windows-31J. The
 * placement is FileOutput for one file, ZipOutput for one zip entry, or FolderOutput for one file
 * in a folder; the two are joined by setTableWriter before output is called. clone copies the
 * destination and every column layout, so editing a copy leaves the original untouched.
 */
package com.cm55.gs.db.export;

import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.excel.ExcelCell;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * エクスポート設定とその表作成。
 * <p>
 * 出力先（{@link Destination}）と列設定（{@link Columns}）を端末設定として保存し、
 * {@link #getTables(ProgressTracker, Session, Object)}で出力する表を作る。
 * 表は{@link FileOutput}と{@link TableWriter}の組でファイルに書き出される。
 */
@Bean
public abstract class Exporter<D> implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  private static final Logger log = LogFactory2.getLogger(Exporter.class);

  /** 出力先 */
  public Destination destination = new Destination();

  /** 列設定 */
  public Columns columns;

  /** 出力する表を作成する */
  public abstract ExcelTable[] getTables(ProgressTracker progress, Session session, D data);

  /** 列設定についての注意書き。なければnull */
  public String getDescription() {
    return null;
  }

  @Override
  public Object clone() {
    try {
      @SuppressWarnings("unchecked")
      Exporter<D> copy = (Exporter<D>)super.clone();
      // super.clone shares the field objects, so they are replaced with copies; fields that are
      // null stay null.
      if (destination != null) copy.destination = destination.clone();
      if (columns != null) copy.columns = (Columns)columns.clone();
      return copy;
    } catch (CloneNotSupportedException ex) {
      // Object.clone only throws this for a class that is not Cloneable, which this class is, so
      // it is rethrown as an error rather than declared.
      throw new InternalError(ex);
    }
  }

  // =============================================================================
  // 出力先
  // =============================================================================

  @Bean
  public static class Destination implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public enum Type {
      PRINT, EXCEL_FILE, EXCEL_ZIP, EXCEL_FOLDER, CSV_FILE, CSV_ZIP, CSV_FOLDER;
    }

    /**
     * New settings write a single Excel file unless changed.
     */
    public Type type = Type.EXCEL_FILE;

    /** 出力ファイル（FOLDERの場合はフォルダ） */
    public File file;

    public Type getType() {
      return type;
    }

    public void setType(Type type) {
      this.type = type;
    }

    public File getFile() {
      return file;
    }

    public void setFile(File file) {
      this.file = file;
    }

    @Override
    public Destination clone() {
      try {
        // A shallow copy suffices because both fields, an enum and a File, are immutable.
        return (Destination)super.clone();
      } catch (CloneNotSupportedException ex) {
        throw new InternalError(ex);
      }
    }
  }

  // =============================================================================
  // 列設定
  // =============================================================================

  /**
   * 名前付きの列配列（{@link VarColArray}）の一覧と、その中の選択中のもの。
   * 選択がなければ{@link #newVarColArray()}の既定の列となる。
   */
  @Bean
  public static abstract class Columns implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private List<VarColArray> arrays = new ArrayList<>();

    /**
     * -1 means no layout is selected. getCurrentArray also treats any index outside the list as no
     * selection.
     */
    private int currentIndex = -1;

    /** 列として選べる項目の木 */
    protected transient RootNodeHolder columnGroups;

    protected Columns() {
      // initVarColumns runs here, before a subclass's field initialisers and constructor body. An
      // implementation may therefore rely only on static data, as GoodsExporter's does.
      initVarColumns();
    }

    /** 既定の列配列を作る */
    public abstract VarColArray newVarColArray();

    /** columnGroupsを設定する */
    protected abstract void initVarColumns();

    public RootNodeHolder getColumnGroups() {
      return columnGroups;
    }

    /** 出力に使う列配列。選択中のものの複製、なければ既定の列 */
    public VarColArray getVarColArray() {
      VarColArray current = getCurrentArray();
      if (current == null) return newVarColArray();
      // Returns a clone, so the caller can change the result, such as setting a session, without
      // altering the stored layout.
      return (VarColArray)current.clone();
    }

    /** 新しく編集する列配列 */
    public VarColArray createArray() {
      return newVarColArray();
    }

    /** 選択中の列配列。なければnull */
    public VarColArray getCurrentArray() {
      if (currentIndex < 0 || currentIndex >= arrays.size()) return null;
      return arrays.get(currentIndex);
    }

    /** 列配列の名前 */
    public String[] getArrays() {
      String[] names = new String[arrays.size()];
      for (int i = 0; i < names.length; i++) names[i] = arrays.get(i).getName();
      return names;
    }

    public void selectIndex(int index) {
      // No range check is made; an index outside the list later reads as no selection.
      currentIndex = index;
    }

    /** 追加して選択する */
    public void addArray(VarColArray array) {
      arrays.add(array);
      // The added layout becomes selected: with two layouts already present, the index becomes 2.
      currentIndex = arrays.size() - 1;
    }

    /** 選択中のものを置き換える。選択がなければ追加する */
    public void updateArray(VarColArray array) {
      // With nothing selected there is no slot to replace, so the layout is appended and selected
      // instead.
      if (getCurrentArray() == null) {
        addArray(array);
        return;
      }
      arrays.set(currentIndex, array);
    }

    public void removeCurrentArray() {
      if (getCurrentArray() == null) return;
      arrays.remove(currentIndex);
      // Keeps the selection inside the list. Removing index 2 of three selects index 1; removing
      // index 0 of three keeps index 0, now the former second layout; removing the only layout
      // leaves -1.
      if (currentIndex >= arrays.size()) currentIndex = arrays.size() - 1;
    }

    @Override
    public Object clone() {
      try {
        Columns copy = (Columns)super.clone();
        // A fresh list of copied layouts, so the clone and the original never share a list or its
        // elements.
        copy.arrays = new ArrayList<>();
        for (VarColArray array : arrays) copy.arrays.add((VarColArray)array.clone());
        return copy;
      } catch (CloneNotSupportedException ex) {
        throw new InternalError(ex);
      }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // defaultReadObject leaves arrays null if the stream lacks it, so an empty list replaces it.
      // initVarColumns then restores the transient column tree.
      if (arrays == null) arrays = new ArrayList<>();
      initVarColumns();
    }
  }

  // =============================================================================
  // 表の書き出し
  // =============================================================================

  /** 一つの表をストリームに書き出す形式 */
  public interface TableWriter {
    /** ファイルの拡張子（ドットなし） */
    String getExtension();

    void write(String title, ExcelTable table, OutputStream out) throws Exception;
  }

  /** Excel（xls）形式 */
  public static class ExcelWriter implements TableWriter {
    @Override
    public String getExtension() {
      return "xls";
    }

    @Override
    public void write(String title, ExcelTable table, OutputStream out) throws Exception {
      com.cm55.third.excel.ExcelWriter writer = new com.cm55.third.excel.ExcelWriter(out);
      // A null or empty title gives a sheet named "Sheet1".
      writer.createSheet(title == null || title.isEmpty() ? "Sheet1" : title);
      writer.pushBorder(null);
      // Writes the header row of column titles first; each data row then starts with nextRow.
      for (ExcelColumn column : table.getColumns()) writer.write(column.getTitle());
      for (ExcelRow row : table.getRows()) {
        writer.nextRow();
        for (int i = 0; i < row.getCellCount(); i++) {
          ExcelCell cell = row.getCell(i);
          // A missing cell is written as a null value rather than skipped, so the later cells keep
          // their column positions.
          writer.write(cell == null ? null : cell.getValue());
        }
      }
      writer.flush();
    }
  }

  /** CSV形式（Windows-31J、各セルを二重引用符で囲む） */
  public static class CsvWriter implements TableWriter {
    @Override
    public String getExtension() {
      return "csv";
    }

    @Override
    public void write(String title, ExcelTable table, OutputStream out) throws Exception {
      // This writer is flushed but never closed, so the caller's stream stays open. ZipOutput
      // relies on that to close its entry after writing.
      Writer writer = new OutputStreamWriter(out, "Windows-31J");
      List<String> line = new ArrayList<>();
      for (ExcelColumn column : table.getColumns()) line.add(column.getTitle());
      writeLine(writer, line);
      for (ExcelRow row : table.getRows()) {
        line.clear();
        for (int i = 0; i < row.getCellCount(); i++) {
          ExcelCell cell = row.getCell(i);
          Object value = cell == null ? null : cell.getValue();
          // Null values become empty strings; any other value is written with toString.
          line.add(value == null ? "" : value.toString());
        }
        writeLine(writer, line);
      }
      writer.flush();
    }

    private static void writeLine(Writer writer, List<String> cells) throws IOException {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < cells.size(); i++) {
        if (i > 0) buf.append(',');
        String s = cells.get(i);
        // Every cell is quoted and inner quotes are doubled, so ab"c becomes "ab""c".
        buf.append('"').append(s == null ? "" : s.replace("\"", "\"\"")).append('"');
      }
      // Each line, including the header and the last row, ends with CRLF.
      buf.append("\r\n");
      writer.write(buf.toString());
    }
  }

  /** 一つの表を一つのファイルに書き出す */
  public static class SheetExporter<W extends TableWriter> {
    private final W writer;

    public SheetExporter(W writer) {
      this.writer = writer;
    }

    public void export(ProgressTracker progress, String title, ExcelTable table, File file) throws Exception {
      if (log.isTraceEnabled()) log.trace("export " + file);
      // try-with-resources closes the file even if write throws. Progress is marked done only
      // after a successful write.
      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
        writer.write(title, table, out);
      }
      if (progress != null) progress.done();
    }
  }

  /** 出力先ファイルへ書き出す。拡張子がなければ形式の拡張子を付ける */
  public static class FileOutput {
    protected TableWriter tableWriter;

    public void setTableWriter(TableWriter tableWriter) {
      this.tableWriter = tableWriter;
    }

    public void output(Session session, String name, ExcelTable table, File file) throws Exception {
      // setTableWriter must have been called first; the file gets the format's extension through
      // withExtension.
      new SheetExporter<>(tableWriter).export(null, name, table, withExtension(file));
    }

    protected File withExtension(File file) {
      // Any dot in the name counts as an extension: "report" becomes "report.xls", but "v1.2" is
      // kept unchanged.
      if (file.getName().indexOf('.') >= 0) return file;
      return new File(file.getPath() + "." + tableWriter.getExtension());
    }
  }

  /** zipファイルの中に「名前.拡張子」として書き出す */
  public static class ZipOutput extends FileOutput {
    @Override
    public void output(Session session, String name, ExcelTable table, File file) throws Exception {
      // Uses the same dot rule, but appends ".zip" instead of the format's extension.
      if (file.getName().indexOf('.') < 0) file = new File(file.getPath() + ".zip");
      // FileOutputStream replaces any existing file, so each call writes a zip holding only this
      // one entry. Closing the zip stream completes the archive.
      try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
        zip.putNextEntry(new ZipEntry(name + "." + tableWriter.getExtension()));
        tableWriter.write(name, table, zip);
        zip.closeEntry();
      }
    }
  }

  /** フォルダの中に「名前.拡張子」として書き出す */
  public static class FolderOutput extends FileOutput {
    @Override
    public void output(Session session, String name, ExcelTable table, File folder) throws Exception {
      // An existing folder is used as is. Otherwise the folder is created with its parents, and
      // failure throws.
      if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("フォルダを作成できません：" + folder);
      // Writes name plus the format's extension inside the folder, replacing any file of that
      // name.
      new SheetExporter<>(tableWriter).export(null, name, table, new File(folder, name + "." + tableWriter.getExtension()));
    }
  }
}
