/*
 * Stores a table of numbers for a chart: rows are samples, columns are the positions of the
 * domain, and each cell or row value set holds one number per entry of the ValueDefs. Writers
 * address rows by index, and getRowHolder pads the row list with empty RowHolders up to that
 * index; readers get null or zero for anything never written. Cell arrays are sized by
 * domain.count(), and each ValueSet is sized by valueDefs.count() and indexed by ValueDef.index.
 * Column totals are cached lazily and dropped whenever setValue or addValue changes a ValueSet, or
 * when prepare is called. Once the row limit is passed the chart is marked full, and further
 * writes through getRowHolder throw OverflowException.
 */
package com.cm55.gs.bl.chart;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.cm55.util.ArrayConverter;

public class SampleChart<D,S> extends DomainChart<D> {

  /**
   * Shared boxed zero returned for missing values when callers pass nullToZero.
   */
  private static final Double ZERO = new Double(0);


  /**
   * Same object passed to the superclass; RowHolder and getTotal read it to size per-column
   * arrays.
   */
  private Domain<D> domain;

	private final ValueDefs valueDefs;

	/**
	 * The list index is the sample index; some entries may be empty holders created only as
	 * padding.
	 */
	private List<RowHolder> rows = new ArrayList<RowHolder>();

	/**
	 * Cached per-column ValueSets of totals, of length domain.count(); null until getTotal needs
	 * it.
	 */
	private ValueSet[] totals;

  /**
   * 領域と値定義を指定して作成
   * @param title タイトル
   * @param domain 領域
   * @param valueDefs 値定義
   */
  public SampleChart(String title, Domain<D> domain, ValueDefs valueDefs) {
    super(title, domain);
		this.valueDefs = valueDefs;
    this.domain = domain;
  }

  /**
   * 指定したサンプルをセットする
   * @param sample サンプル
   */
  public void setSample(int row, S sample) {
    getRowHolder(row, true).object = sample;
  }

  public void addRow(RowHolder rowHolder) {
		// Refuses a new holder once 100 rows exist, and does so without marking the chart full.
		if (rows.size() >= Limits.MAX_ROWS) throw new OverflowException();
  	rows.add(rowHolder);
  }

	/**
	 * 指定したサンプル（行）の値に加算する
	 * @param row サンプル（行）
	 * @param valueDef 値の種類
	 * @param value 値
	 */
	public void addValue(int row, ValueDef valueDef, double value) {
		RowHolder rowData = getRowHolder(row, true);
		rowData.addRowValue(valueDef, value);
	}

	public void setValue(int row, ValueDef valueDef, double value) {
		RowHolder rowData = getRowHolder(row, true);
		rowData.addRowValue(valueDef, value);
	}

	public void addValueByIndex(int row, int valueIndex, double value) {
		RowHolder rowHolder = getRowHolder(row, true);
		// Creates the row ValueSet on first use, then stores the value at the raw index, replacing
		// any earlier value.
		if (rowHolder.rowValues == null) rowHolder.rowValues = new ValueSet();
		rowHolder.rowValues.setValueAt(valueIndex, value);
	}

	/**
	 * 指定したサンプル（行）の指定した領域（列）に対して、指定した値をセットします。
	 * セルがまだ作成されていなければ作成をしつつ設定します。
	 * @param row 行
	 * @param col 列
	 * @param valueDef 系列
	 * @param value 値
	 */
	public void addCellValue(int row, int col, ValueDef valueDef, double value) {
		RowHolder rowHolder = getRowHolder(row, true);
		rowHolder.addCellValue(col, valueDef, value);
	}

	public void addCellValueByIndex(int row, int col, int valueIndex, double value) {
		RowHolder rowHolder = getRowHolder(row, true);
		rowHolder.addCellValueByIndex(col, valueIndex, value);
	}


  /**
   * 行データを取得
   * @param row 行インデックス
   * @param creation 作成するか否か
   *
   * @return 行データ
   */
  private RowHolder getRowHolder(int row, boolean creation) {
    if (creation) {
    	if (full) throw new OverflowException();
    	// Row index MAX_ROWS itself is still accepted; only a higher index marks the chart full
    	// and throws.
    	if (row > Limits.MAX_ROWS) {
    		full = true;
    		throw new OverflowException();
    	}

      while (rows.size() <= row) rows.add(new RowHolder());
      return rows.get(row);
    } else {
      // The read path never creates rows; an index past the end gives null, so callers can return
      // zero or null.
      if (row >= rows.size()) return null;
      return rows.get(row);
    }
  }

	public Double getCellValue(int row, int col, ValueDef valueDef, boolean nullToZero) {
		RowHolder rowHolder = getRowHolder(row, false);
		if (rowHolder == null) {
			if (nullToZero) return ZERO;
			return null;
		}
		return rowHolder.getCellValue(col, valueDef, nullToZero);
	}

	public Double getRowValue(int row, ValueDef valueDef, boolean nullToZero) {
		RowHolder rowData = getRowHolder(row, false);
		if (rowData == null) {
			if (nullToZero) return ZERO;
			return null;
		}
		return rowData.getRowValue(valueDef, nullToZero);
	}

	public ValueDefs getValueDefs() {
		return valueDefs;
	}

  public int getRowCount() {
  	return rows.size();
  }

  /**
   * サンプルの配列を取得します。
   * @param arrayClass サンプルのクラス
   * @return サンプルの配列
   */
  public S[] toArray(Class<S> arrayClass) {
  	return new ArrayConverter<RowHolder,S>(arrayClass) {

			@Override
			public S convert(RowHolder item) {
				return item.object;
			}

  	}.convertCollection(rows);
  }

  /**
   * サンプル項目を取得
   * @param y ｙインデックス
   * @return サンプル項目
   */
  public S getSample(int y) {
    return rows.get(y).object;
  }

	/**
	 * サンプルの値を文字列にフォーマットする
	 * @return 文字列にフォーマットされたサンプル
	 */
	public String formatSample(S object) {
    // Uses StringBuilder.append, so a null sample formats as the text null.
    return new StringBuilder().append(object).toString();
  }

  /**
   * 指定したy値に対応するサンプル項目をフォーマットします
   * @param y ｙ値
   * @return フォーマットしたサンプル項目
   */
  public String formatSampleAt(int y) {
    return formatSample(getSample(y));
  }

  @Override
  public boolean isEmpty() {
  	if (rows.size() == 0) return true;
  	return false;
  }

  /**
   * Unlike addRow, this silently drops the holder when the chart is already full. It marks the
   * chart full only after the list grows past MAX_ROWS, so row 101 is still kept.
   */
  public SampleChart addRowHolder(RowHolder dataHolder) {

  	if (full) return this;

		rows.add(dataHolder);

		if (rows.size() > Limits.MAX_ROWS) full = true;

		return this;
	}

  private void clearTotals() {
  	totals = null;
  }

  /** 表示の前に、列合計の控えを捨てて作り直させる */
  public void prepare() {
    clearTotals();
  }

  public Double getTotal(int col, ValueDef valueDef) {

  	// Created lazily after each clearTotals, with one slot per domain column.
  	if (totals == null) totals = new SampleChart.ValueSet[domain.count()];
  	ValueSet colTotal = totals[col];

  	if (colTotal == null) {
  		colTotal = new ValueSet();
  		totals[col] = colTotal;
  	}
		Double totalValue = colTotal.getValue(valueDef, false);

		// With no cached value, the column is summed over all rows, and missing rows, cells and
		// values count as zero.
		if (totalValue == null) {
			totalValue = ZERO;
			for (RowHolder holder: rows) {
				if (holder == null) continue;
				totalValue += holder.getCellValue(col, valueDef, true);
			}
			colTotal.setValue(valueDef, 0D);
			return totalValue;
		}
		return totalValue;
  }

  public ValueSet getCell(int sampleIndex, int domainIndex) {
  	RowHolder dataHolder = rows.get(sampleIndex);
  	// A row that never received a cell value has no cells array, so null is returned instead of
  	// indexing it.
  	if (dataHolder == null || dataHolder.cellValues == null) return null;
    return dataHolder.cellValues[domainIndex];
  }



  /**
   * サンプルとその値を保持するクラス
   */
	public class RowHolder {

    /** サンプル項目 */
    public S object;

    /** 値配列。値の種類（valueIndex）で索引 */
    public ValueSet rowValues;

    /** 値配列。領域インデックス、値インデックスで索引 */
    public ValueSet[] cellValues;

    /** サンプル項目をセット */
    public void setObject(S object) {
      this.object = object;
    }

    /** サンプル項目を得る */
    public S getObject() {
      return object;
    }

    /** 名前を取得 */
    public String getName() {
      // Delegates to the enclosing chart's formatSample, so overriding that method also changes
      // row names.
      return formatSample(object);
    }

    public void ensureRowValues(ValueDef valueDef, double value) {
    	if (rowValues == null) rowValues = new ValueSet();
    }

    /**
     * サンプル値を加算します。
     * @param valueDef 値の種類
     * @param value 値
     */
    public void addRowValue(ValueDef valueDef, double value) {
      // The row ValueSet is created on the first add; ValueSet.addValue decides whether the value
      // is stored or summed.
      if (rowValues == null) rowValues = new ValueSet();
      rowValues.addValue(valueDef, value);
    }

    public Double getRowValue(ValueDef valueDef, boolean nullToZero) {
    	Double value = null;
    	if (rowValues != null) value = rowValues.getValue(valueDef, nullToZero);
    	// A missing ValueSet and a missing entry are treated alike: zero when asked for, otherwise
    	// null.
    	if (value == null && nullToZero) value = ZERO;
    	return value;
    }

    public void addCellValue(int col, ValueDef valueDef, double value) {
      // Cells are created for every domain column at once, so col must be below domain.count().
      if (cellValues == null) cellValues = new SampleChart.ValueSet[domain.count()];
      if (cellValues[col] == null) cellValues[col] = new ValueSet();
      // setValue replaces any earlier value in this cell and drops the cached column totals.
      cellValues[col].setValue(valueDef, value);
    }

    public void addCellValueByIndex(int col, int valueIndex, double value) {
    	if (cellValues == null) cellValues = new SampleChart.ValueSet[domain.count()];
      if (cellValues[col] == null) cellValues[col] = new ValueSet();
      cellValues[col].setValueAt(valueIndex, value);
    }

    public Double getCellValue(int col, ValueDef valueDef, boolean nullToZero) {
    	Double value = null;
    	if (cellValues != null && cellValues[col] != null) value = cellValues[col].getValue(valueDef, nullToZero);
    	if (value == null && nullToZero) value = ZERO;
    	return value;
    }
  }

	/** 値の降順。null及びゼロは後ろへ */
	private static final Comparator<Double> VALUE_ORDER = new Comparator<Double>() {
		@Override
		public int compare(Double aValue, Double bValue) {
			if (aValue == null && bValue == null) return 0;
			if (aValue != null && bValue != null)
				return -(int)Math.signum(aValue - bValue);
			if (aValue == null || aValue == 0D) return 1;
			return -1;
		}
	};



  private class ValueSet {

  	/**
  	 * One slot per ValueDef, created on the first write; a null slot means no value yet.
  	 */
  	private Double[] values;

  	public void setValue(ValueDef valueDef, double value) {
  		ensureValues();
  		values[valueDef.index] = value;
  		clearTotals();
  	}

  	public void setValueAt(int valueIndex, double value) {
  		ensureValues();
  		values[valueIndex] = value;
  	}

  	public void addValue(ValueDef valueDef, double value) {
  		ensureValues();
  		// The first add stores the value and later adds sum onto it, so adding 2 and then 3 leaves
  		// 5.
  		if (values[valueDef.index] == null) {
  			values[valueDef.index] = value;
  		} else {
  			values[valueDef.index] += value;
  		}
  		// Any changed value may affect a column total, so the whole totals cache is dropped.
  		clearTotals();
  	}

  	private void ensureValues() {
  		if (values == null) values = new Double[valueDefs.count()];
  	}

  	public Double getValue(ValueDef valueDef, boolean nullToZero) {
  		Double value = null;
  		if (values != null) value = values[valueDef.index];
  		if (value == null && nullToZero) value = ZERO;
  		return value;
  	}

  	public String toString() {
  		StringBuilder buf = new StringBuilder();
  		buf.append("SampleValue");
  		for (Double value: values) {
  			buf.append(new StringBuilder(" ").append(value).toString());
  		}
  		return buf.toString();
  	}

  }



	/**
	 * Pairs one sample with the value that extract picked for it.
	 */
	public static class Extraction<T> {

		public final T sample;
		public final Double value;

  	private Extraction(T sample, Double value) {
  		this.sample = sample;
  		this.value = value;
  	}

  }





	/**
	 * 指定したドメインインデックスに対応する抽出データを配列として取得する。
	 * 要素はサンプル項目に対応する。
	 * @param domainIndex ドメインインデックス。負の場合は行の値
	 * @param order 値の降順にソートするか
	 * @return 抽出データ配列
	 */
	public Extraction<S>[] extract(int domainIndex, ValueDef valueDef, boolean order) {

		@SuppressWarnings("unchecked")
		Extraction<S>[] pairs = new Extraction[rows.size()];

		for (int i = 0; i < pairs.length; i++) {
			RowHolder data = rows.get(i);

			// A negative domainIndex selects the row values instead of one column's cell.
			if (domainIndex < 0) {
				pairs[i] = new Extraction<S>(data.object, data.rowValues.getValue(valueDef, false));

			} else {
				pairs[i] = new Extraction<S>(data.object, data.cellValues[domainIndex].getValue(valueDef, false));
			}
		}


		// Sorts by VALUE_ORDER, so the largest values come first and missing values sort after
		// non-zero ones.
		if (order) {
			Arrays.sort(pairs, new Comparator<Extraction>() {

				@Override
				public int compare(Extraction a, Extraction b) {
					return VALUE_ORDER.compare(a.value, b.value);
				}
			});
		}

		return pairs;
	}


	/**
	 * Thrown when rows would go past MAX_ROWS or when a write is attempted on a full chart.
	 */
	public static class OverflowException extends RuntimeException {

	}

	public RowHolder[] getRowHolders(boolean sorted, ValueDef valueDef) {

		@SuppressWarnings("unchecked")
		final RowHolder[] holders = rows.toArray((RowHolder[])Array.newInstance(RowHolder.class, rows.size()));
		if (sorted) Arrays.sort(holders, new Comparator<RowHolder>() {

			@Override
			public int compare(RowHolder a, RowHolder b) {
				// Missing row values count as zero here, so empty rows compare as zero rather than
				// as null.
				return VALUE_ORDER.compare(a.getRowValue(valueDef, true), b.getRowValue(valueDef, true));
			}
		});

		return holders;
	}


}
