/*
 * Turns the raw fixed-length text from a handheld terminal file into typed rows and grid columns.
 * read decodes the whole input and cuts each line into fields by the subclass's ColumnSpec list.
 * It hands each field to the row's matching public setter by reflection, then looks up goods by
 * JAN and marks lines already stored for this file number as processed. Subclasses supply the
 * record layout, createRow and accept, and the column objects read the shared rows list at display
 * time.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.pot.PotData;
import com.cm55.gs.orm.Session;
import com.cm55.ui.GridControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * POT（ハンディ端末）から受け取った固定長データを行に分解した表。
 * 各行は列定義に従って切り出され、列名に対応する行のsetterに渡される。
 * JANコードから商品を求め、既に受け入れた行は処理済みとする。
 *
 * @param <L> 行の型
 * @param <O> 受け入れた結果の型
 */
public abstract class DataGridBase<L extends PotLine, O> implements Serializable {

  private static final long serialVersionUID = 1L;

  /** POTデータの文字コード */
  private static final String ENCODING = "Windows-31J";

  /** 列定義。名前は行のsetterの名前、幅は文字数 */
  public static class ColumnSpec implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String name;
    public final int width;
    public ColumnSpec(String name, int width) {
      this.name = name;
      this.width = width;
    }
  }

  /** デポ番号付きデータ */
  public static abstract class DepotBase<L extends PotLine, O> extends DataGridBase<L, O> {
    private static final long serialVersionUID = 1L;
    protected DepotBase(Session session, int fileNo, int recordLength, Class<L> rowClass, ColumnSpec[] specs) {
      super(session, fileNo, recordLength, rowClass, specs);
    }
  }

  /** 期限付きデータ */
  public static abstract class LimitBase<L extends PotLine, O> extends DataGridBase<L, O> {
    private static final long serialVersionUID = 1L;
    protected LimitBase(Session session, int fileNo, int recordLength, Class<L> rowClass, ColumnSpec[] specs) {
      super(session, fileNo, recordLength, rowClass, specs);
    }
  }

  /**
   * The session is transient and so is not serialized; a deserialized grid has null here.
   */
  protected transient Session session;

  /** POTデータのファイル番号（{@link PotData#FILENO_1}など） */
  protected final int fileNo;

  /** 一行の文字数 */
  protected final int recordLength;

  protected final Class<L> rowClass;

  protected final ColumnSpec[] specs;

  /**
   * Never cleared, so each read call appends to the rows already present.
   */
  protected List<L> rows = new ArrayList<>();

  protected DataGridBase(Session session, int fileNo, int recordLength, Class<L> rowClass, ColumnSpec[] specs) {
    this.session = session;
    this.fileNo = fileNo;
    this.recordLength = recordLength;
    this.rowClass = rowClass;
    this.specs = specs;
  }

  /** 空の行を作る */
  protected abstract L createRow();

  /** 有効な行を受け入れ、結果を返す */
  public abstract O accept();

  /** 受け入れ前の検査。問題があればそのメッセージ */
  public String validate() {
    return null;
  }

  protected String getTitle() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  protected String getStatusText() {
    // e.g. 10 rows with 7 valid give 全10行、有効7行.
    return "全" + getRowCount() + "行、有効" + getValidCount() + "行";
  }

  public int getRowCount() {
    return rows.size();
  }

  public L getRow(int index) {
    return rows.get(index);
  }

  public int getValidCount() {
    int count = 0;
    for (L row : rows) if (row.isValid()) count++;
    return count;
  }

  //////////////////////////////////////////////////////////////////////////
  // 読み込み
  //////////////////////////////////////////////////////////////////////////

  public DataGridBase<L, O> readFile(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      return read(in);
    }
  }

  /** データを読み込み、行を作る。長さの足りない行と空行は読み飛ばす */
  public DataGridBase<L, O> read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // The whole stream is buffered before decoding, so multi-byte characters are never split at a
    // buffer edge.
    for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    PotData.PotDataStore potDataStore = session.getStore(PotData.class);
    // Splitting on an optional CR before LF handles both line endings; lengths below are in
    // decoded characters, not bytes, so a full-width character counts as one.
    for (String line : new String(bytes.toByteArray(), ENCODING).split("\r?\n")) {
      if (line.trim().isEmpty() || line.length() < recordLength) continue;
      // Lines longer than recordLength are cut; e.g. with a recordLength of 32, a 34-character
      // line keeps its first 32.
      line = line.substring(0, recordLength);
      L row = createRow();
      row.line = line;
      // Fields are taken back to back: in PotTableData's layout, deleted is 0–1, date 1–11, time
      // 11–19 and janCode 19–32.
      int pos = 0;
      for (ColumnSpec spec : specs) {
        set(row, spec.name, line.substring(pos, pos + spec.width));
        pos += spec.width;
      }
      if (row.janCode != null && !row.janCode.isEmpty()) {
        // Only the first matching goods is loaded; all matching ids stay in candidateIds.
        row.candidateIds = goodsStore.findIdsByJan(row.janCode);
        if (row.candidateIds.length > 0) row.goods = goodsStore.findRecord(row.candidateIds[0]);
      }
      // processed is true when the store already holds this exact cut line under this file number.
      row.processed = potDataStore.exists(fileNo, line);
      rows.add(row);
    }
    return this;
  }

  /** 列名に対応するsetterに値を渡す */
  private static void set(PotLine row, String name, String value) {
    // e.g. janCode becomes setJanCode; name must be non-empty.
    String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    try {
      // getMethod finds only public methods, here ones taking one String, so each setter must be
      // public with that signature.
      Method method = row.getClass().getMethod(setter, String.class);
      method.invoke(row, value);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException("no setter " + setter + " in " + row.getClass().getName(), ex);
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // 表示列
  //////////////////////////////////////////////////////////////////////////

  protected ArrayList<GridControl.Column> getColumns() {
    // A fresh list is returned on each call, so a subclass can add columns such as dateColumn or
    // timeColumn, which are not in the default set.
    return new ArrayList<>(Arrays.asList(lineColumn, timestampColumn, janCodeColumn, goodsColumn));
  }

  protected GridControl.Column lineColumn = new GridControl.RightAlignedColumn("行", "12345") {
    // Row numbers shown are one-based.
    @Override protected String getCellText(int row) { return String.valueOf(row + 1); }
  };

  protected GridControl.Column dateColumn = new GridControl.TextColumn("日付", "2000/00/00") {
    @Override protected String getCellText(int row) { return String.valueOf(rows.get(row).date); }
  };

  protected GridControl.Column timeColumn = new GridControl.TextColumn("時刻", "00:00:00") {
    @Override protected String getCellText(int row) { return String.valueOf(rows.get(row).time); }
  };

  protected GridControl.Column timestampColumn = new GridControl.TextColumn("日時", "2000/00/00 00:00:00") {
    @Override protected String getCellText(int row) { return rows.get(row).date + " " + rows.get(row).time; }
  };

  protected GridControl.Column janCodeColumn = new GridControl.TextColumn("JAN", "4901234567890") {
    @Override protected String getCellText(int row) { return rows.get(row).janCode; }
  };

  protected GridControl.Column goodsColumn = new GridControl.TextColumn("商品", "あいうえおかきくけこさしすせそ") {
    @Override protected String getCellText(int row) {
      L data = rows.get(row);
      // The processed check comes first, so an already accepted line shows as processed even when
      // its goods is known.
      if (data.processed) return "（処理済）";
      if (data.goods == null) return "（該当商品無し）";
      return data.goods.getFullName();
    }
  };
}
