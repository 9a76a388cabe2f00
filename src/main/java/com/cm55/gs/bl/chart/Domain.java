/*
 * Holds the ordered values along a chart's category axis, along with a title, and turns each value
 * into a display name through formatObject. SpanDomain and its date, month and year subclasses
 * fill that array with consecutive periods between an inclusive start and end. They also map any
 * date back to its position on the axis through indexOfDate. The value count sets the length of
 * SampleChart's per-column cell arrays and totals.
 */
package com.cm55.gs.bl.chart;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 領域クラス
 */
public class Domain<D> {

	private static final Logger LOG = LogFactory2.getLogger(Domain.class);

	/** タイトル */
	protected String title;

	/** 領域の値 */
	protected D[] objects;

	/** コンストラクタ */
	protected Domain() {

	}

	/**
	 * 領域値の配列を指定して作成
	 */
	public Domain(String title, D[] values) {
		this.title = title;
		this.objects = values;
	}

	/** タイトルを取得 */
	public String getTitle() {
		return title;
	}

	/** ドメインのカウントを取得 */
	public int count() {
		// Number of axis positions; the name array has the same length, and getNamesWithTotal
		// returns one more.
		return objects.length;
	}

	/** ドメイン中のオブジェクトをフォーマットする。デフォルトでtoString() */
	protected String formatObject(D object) {
		// Subclasses can override this to change labels, since both getName and getNames go
		// through it.
		return object.toString();
	}

	/** 領域名を取得 */
	public String getName(int index) {
		return formatObject(objects[index]);
	}

	/** 領域値を取得 */
	public D[] getObjects() {
		return objects;
	}

	/**
	 * 領域の名称の配列
	 */
	public String[] getNames() {
		return new ArrayConverter<D, String>(String.class) {
			@Override
			public String convert(D value) {
				return formatObject(value);
			}
		}.convertToArray(objects);
	}

	/**
	 * Puts the label 合計 in front of the domain names, so the domain name at index i ends up at i+1
	 * in the result.
	 */
	public String[] getNamesWithTotal() {
		List<String> names = new ArrayList<String>(Arrays.asList(getNames()));
		names.add(0, "合計");
		return names.toArray(new String[0]);
	}

	/**
	 * 期間ドメインの基底
	 */
	public static abstract class SpanDomain<T> extends Domain<T> {

		/**
		 * Period domains expose their covered range as dates and turn a date into an axis index;
		 * the index returned is not range-checked against count().
		 */
		public abstract EDate getStart();
		public abstract EDate getEnd();
		public abstract int indexOfDate(EDate date);
	}

	/**
	 * 日付ドメイン
	 */
	public static class DateDomain extends SpanDomain<EDate> {

		/**
		 * Inclusive first and last day; objects holds every day between them in order.
		 */
		private EDate start;
		private EDate end;

		/**
		 * 日付スパンを指定して作成
		 * @param span スパン
		 */
		public DateDomain(String title, DateSpan span) {
			this(title, span.getStart(), span.getEnd());
		}

		/**
		 * 開始日と日数を指定して作成。開始日を含む指定日数分のドメインを作成
		 * @param start 日付範囲開始
		 * @param days 日数
		 */
		public DateDomain(String title, EDate start, int days) {
			assert days > 0;
			this.title = title;
			this.start = start;
			// The start day counts as the first day, so days = 3 gives end = start plus 2 days and
			// three objects.
			this.end = start.plusDays(days - 1);
			fill(days);
		}

		/**
		 * 開始日と終了日を指定して作成。開始日、終了日両方を含むドメインを作成
		 * @param start 日付範囲開始
		 * @param end 日付範囲終了
		 */
		public DateDomain(String title, EDate start, EDate end) {
			assert start.compareTo(end) <= 0;
			this.title = title;
			this.start = start;
			this.end = end;
			// Inclusive on both ends, so a start equal to end gives a single day.
			fill(start.daysUntil(end) + 1);
		}

		/** 指定日数分の日付オブジェクトを設定 */
		private void fill(int days) {
			this.objects = new EDate[days];
			EDate date = start;
			// Each step adds one day to the previous value, so objects[i] is start plus i days.
			for (int i = 0; i < days; i++) {
				this.objects[i] = date;
				date = date.plusDays(1);
			}
		}

		/**
		 * 領域の開始
		 */
		public EDate getStart() {
			return start;
		}

		/**
		 * 領域の終了
		 */
		public EDate getEnd() {
			return end;
		}

		@Override
		public int indexOfDate(EDate date) {
			// Day difference from start, so the start day maps to 0 and the next day maps to 1.
			return start.daysUntil(date);
		}

		@Override
		public String toString() {
			return new StringBuilder("Date ").append(start).append(",").append(end).toString();
		}
	}

	/**
	 * 月ドメイン
	 */
	public static class MonthDomain extends SpanDomain<YearMonth> {

		private YearMonth start;

		private YearMonth end;

		/**
		 * 月スパンを指定して作成
		 * @param span スパン
		 */
		public MonthDomain(String title, MonthSpan span) {
			this(title, span.getStart(), span.getEnd());
		}

		/**
		 * 開始月と月数を指定して作成。開始月を含む指定月数分のドメインを作成
		 * @param start 月範囲開始
		 * @param months 月数
		 */
		public MonthDomain(String title, YearMonth start, int months) {
			assert months > 0;
			this.title = title;
			this.start = start;
			// The start month counts as the first, so months = 12 sets end 11 months after start.
			this.end = start.plusMonths(months - 1);
			fill(months);
		}

		/**
		 * 開始月と終了月を指定して作成。開始月、終了月両方を含むドメインを作成
		 * @param start 月範囲開始
		 * @param end 月範囲終了
		 */
		public MonthDomain(String title, YearMonth start, YearMonth end) {
			assert start.compareTo(end) <= 0;
			this.title = title;
			this.start = start;
			this.end = end;
			fill(start.monthsUntil(end) + 1);
		}

		/** 指定月数分の月オブジェクトを設定 */
		private void fill(int months) {
			this.objects = new YearMonth[months];
			YearMonth month = start;
			for (int i = 0; i < months; i++) {
				this.objects[i] = month;
				month = month.plusMonths(1);
			}
		}

		/**
		 * 領域の開始
		 */
		public EDate getStart() {
			// Converts the first month to its starting date, so all span domains report their
			// range as dates.
			return start.getStartDate();
		}

		/**
		 * 領域の終了
		 */
		public EDate getEnd() {
			return end.getEndDate();
		}

		@Override
		public int indexOfDate(EDate date) {
			// Reduces the date to its month first, so every day of a month maps to the same index.
			YearMonth month = new YearMonth(date);
			return start.monthsUntil(month);
		}

		@Override
		public String toString() {
			return new StringBuilder("Month ").append(start).append(",").append(end).toString();
		}
	}

	/** 年ドメイン */
	public static class YearDomain extends SpanDomain<Integer> {
		/**
		 * Inclusive first and last year as plain integers.
		 */
		private Integer start;
		private Integer end;

		/**
		 * 年スパンを指定して作成
		 * @param span スパン
		 */
		public YearDomain(String title, IntSpan span) {
			this.title = title;
			this.start = span.getStart();
			this.end = span.getEnd();
			// Inclusive count: start 10 and end 12 give an array of 3 holding 10, 11 and 12.
			objects = new Integer[end - start + 1];
			int i = 0;
			for (Integer value = start; value <= end; value++) objects[i++] = value;
		}

		@Override
		public EDate getStart() {
			return new EDate(start, 1, 1);
		}

		@Override
		public EDate getEnd() {
			// January 1 of the year after end, minus one day, gives the last day of the end year.
			return new EDate(end + 1, 1, 1).plusDays(-1);
		}

		@Override
		public int indexOfDate(EDate date) {
			// Year difference, so any date in the start year maps to 0.
			return date.getYear() - start;
		}

	}
}
