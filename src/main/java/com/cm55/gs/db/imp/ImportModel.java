/*
 * Adds per-row state, warnings and the registering step to the data model. Subclasses set
 * duplicates and warnings in checkDuplicates, describe name reading conversion through
 * prepareYomiConversion, and write a single row in importRow. importRows calls importRow for
 * ENABLED rows only. RowState drives both the import count and the toggling, and INHIBITED rows
 * cannot be toggled.
 */
package com.cm55.gs.db.imp;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerColumnFunc;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 確認・ふりがな付け・取り込みまでを行うインポートモデル。
 * <p>
 * 各行は読込の有効・無効と警告を持ち、{@link #importRows(ProgressTracker)}は有効な行だけを
 * {@link #importRow(ImportRow)}で登録する。
 */
public abstract class ImportModel<R extends ImportModel.ImportRow<?>> extends ImportDataModel<R> {

  /** 既存レコードとの重複可能性を調べ、各行に設定する */
  public abstract void checkDuplicates(ProgressTracker progress);

  /** ふりがな付けの要求を作る */
  public abstract ImportResult prepareYomiConversion();

  /** 一行を登録する */
  protected abstract void importRow(R row);

  /** 行の状態。INHIBITEDの行は読込に必要な値がなく、有効にできない */
  public enum RowState {
    /**
     * New rows start as ENABLED; setEnabled switches only between ENABLED and DISABLED.
     */
    ENABLED, DISABLED, INHIBITED;
  }

  /**
   * 顧客コード列の値が既存の顧客か、ファイル内の前の行で使われていれば、その行に警告を付ける。
   */
  protected void checkCodeDuplicates(ProgressTracker progress) {
    if (progress == null) progress = new ProgressTracker();
    ProgressTracker counter = progress.createChild(null, rows.length);
    Customer.CustomerStore customerStore = session.getStore(Customer.class);
    Set<Integer> seen = new HashSet<>();
    for (R row : rows) {
      counter.inc();
      Integer code = row.getInteger(CustomerColumnFunc.Code.class);
      // Rows with an empty or non-numeric code are skipped.
      if (code == null) continue;
      // The first row with a given code is checked against stored customers, and later rows with
      // the same code get only the in-file warning. Example: codes 10 and 10 give a store check on
      // the first row and a duplicate warning on the second.
      if (!seen.add(code)) {
        row.addWarning("顧客コード" + code + "が他の行にもあります");
      } else if (customerStore.findByCode(code) != null) {
        row.addWarning("顧客コード" + code + "は既に使われています");
      }
    }
    progress.done();
  }

  /** 有効な行をすべて登録する */
  public void importRows(ProgressTracker progress) {
    if (progress == null) progress = new ProgressTracker();
    ProgressTracker counter = progress.createChild(null, rows.length);
    for (R row : rows) {
      // The counter advances for every row, enabled or not, so progress reaches the full count.
      counter.inc();
      if (row.state == RowState.ENABLED) importRow(row);
    }
    progress.done();
  }

  /** 登録される（有効な）行の数 */
  public int getImportCount() {
    int count = 0;
    if (rows == null) return 0;
    for (R row : rows) {
      if (row.state == RowState.ENABLED) count++;
    }
    return count;
  }

  // =============================================================================
  // 確認画面
  // =============================================================================

  /** データ列の数（テンプレートの表示列） */
  public int getDataColumnCount() {
    return getVisibleColumnCount();
  }

  /** 既定の列幅を割り振る列数 */
  public int getLayoutColumns() {
    // Never below 1, even when there are no display columns.
    return Math.max(1, getDataColumnCount());
  }

  public int getColumnShift(int col) {
    return getColumnAlign(col);
  }

  public boolean isEnabled(int index) {
    return rows[index].state == RowState.ENABLED;
  }

  /** 読込の有効・無効を切り替える。INHIBITEDの行は変わらない */
  public void setEnabled(int index, boolean enabled) {
    R row = rows[index];
    if (row.state == RowState.INHIBITED) return;
    row.state = enabled ? RowState.ENABLED : RowState.DISABLED;
  }

  public boolean hasWarning(int index) {
    // Built through getWarnings, so a subclass override of that method changes this result too.
    return getWarnings(index).size() > 0;
  }

  public List<String> getWarnings(int index) {
    R row = rows[index];
    List<String> list = new ArrayList<>(row.warnings);
    if (row.duplicateIds != null && row.duplicateIds.length > 0) {
      // Example: two possible duplicate records give this message with the count 2.
      list.add("同じ名前の登録が" + row.duplicateIds.length + "件あります");
    }
    return list;
  }

  // =============================================================================
  // 行
  // =============================================================================

  public static class ImportRow<M extends ImportModel<?>> extends ImportDataModel.DataRow {

    /** 重複の可能性がある既存レコードのID */
    protected Long[] duplicateIds;

    /** 読込の状態 */
    protected RowState state = RowState.ENABLED;

    protected final List<String> warnings = new ArrayList<>();

    /** この行のモデル（型付き） */
    protected final M model;

    protected ImportRow(M model, int cellCount) {
      super(model, cellCount);
      this.model = model;
    }

    public M getModel() {
      return model;
    }

    public RowState getState() {
      return state;
    }

    public Long[] getDuplicateIds() {
      return duplicateIds;
    }

    public void addWarning(String warning) {
      warnings.add(warning);
    }
  }

  // =============================================================================
  // ふりがな付けの要求
  // =============================================================================

  /**
   * ふりがな付けの要求。誤りがあればgetError()がそれを返す。
   * getConvertSources()の名前のよみを同じ順でsetConvertResults()に渡す。
   */
  public static abstract class ImportResult {

    /**
     * By default there is no error, no warnings and nothing to convert, and results are ignored;
     * subclasses override what they need.
     */
    public String getError() {
      return null;
    }

    public String[] getWarningMessages() {
      return new String[0];
    }

    public String[] getConvertSources() {
      return new String[0];
    }

    public void setConvertResults(String[] results) {
    }
  }
}
