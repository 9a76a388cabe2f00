/*
 * Fixed, ordered list of value definitions that also stamps each definition with its owner and
 * position, so ValueSets can index by ValueDef.index.
 */
package com.cm55.gs.bl.chart;

import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Iterator;

/**
 * 値の定義
 */
public class ValueDefs implements Iterable<ValueDef> {

	private static final Logger LOG = LogFactory2.getLogger(ValueDefs.class);

	/** 値定義の配列 */
	private ValueDef[] values;

	/**
	 * 値定義を指定して作成
	 * @param values 値定義
	 */
	public ValueDefs (ValueDef... values) {
		this.values = values;
		int i = 0;
		// Indexes follow the argument order starting at 0; a ValueDef passed to a second ValueDefs
		// takes that list's owner and index.
		for (ValueDef value: values) {
			value.owner = this;
			value.index = i++;
		}
	}

	/**
	 * 名称の配列を取得
	 */
	public String[] getNames() {
		return new ArrayConverter<ValueDef, String>(String.class) {
			@Override
			public String convert(ValueDef value) {
				return value.name;
			}
		}.convertToArray(values);
	}

	/** 指定したインデックスにある値定義を取得 */
	public ValueDef get(int index) {
		return values[index];
	}

	/** 値の数を取得 */
	public int count() {
		return values.length;
	}

	@Override
	public Iterator<ValueDef> iterator() {
		return new Iterator<ValueDef>() {

			int index = 0;
			@Override
			public boolean hasNext() {
				// Walks the array in order; next does not check hasNext, so calling it past the
				// end throws ArrayIndexOutOfBoundsException.
				if (index < values.length) return true;
				return false;
			}

			@Override
			public ValueDef next() {
				return values[index++];
			}

			@Override
			public void remove() {
				// The list is fixed, so removal through the iterator is refused.
				throw new UnsupportedOperationException();
			}

		};
	}

	/**
	 * １つの値を持つクラス
	 */
	public static class NamedValueDefs extends ValueDefs {

		/**
		 * 名称を指定して作成
		 */
		public NamedValueDefs(String value) {
			// A single definition, which gets index 0.
			super(new ValueDef(value));
		}

		/**
		 * 名称と単位を指定して作成
		 */
		public NamedValueDefs(String name, String unit) {
			super(new ValueDef(name, unit));
		}

	}


}
