/*
 * Combines several SampleChart series over one shared domain, and tags each series with the graph
 * type to draw it as. Adding a series checks that it uses the very same domain object. The
 * combined chart becomes full as soon as any added series is full.
 */
package com.cm55.gs.bl.chart;

import java.util.ArrayList;
import java.util.List;

public class MultiChart<D> extends ChartBase {

	/** 領域 */
	private Domain<D> domain;

	/** 個々のデータ */
	private List<Series> series = new ArrayList<>();

	/**
	 * タイトルを指定して作成
	 * @param title タイトル
	 */
	public MultiChart(String title, Domain<D> domain) {
		super(title);
		this.domain = domain;
	}

	/**
	 * 領域を取得
	 */
	public Domain<D> getDomain() {
		return domain;
	}

	/**
	 * サンプル系列を加える
	 * @param model サンプルモデル
	 * @param kind チャートタイプ
	 */
	public void addSeries(SampleChart model, ChartType kind) {
		// Compares by reference, so a domain that is equal but a separate object is refused.
		if (domain != model.getDomain()) throw new IllegalArgumentException("RangeChart of different domain");
		series.add(new Series(model, kind));
		if (model.isFull()) full = true;
	}

	@Override
	public boolean isEmpty() {
		boolean dataExists = false;
		// The chart is empty when it has no series or when every series model is empty.
		for (Series data : series)
			if (!data.model.isEmpty()) dataExists = true;
		return !dataExists;
	}

	/** サンプルモデル数を取得 */
	public int getSeriesCount() {
		return series.size();
	}

	/** 個々のデータを取得 */
	public Series getSeries(int index) {
		return series.get(index);
	}

	/** チャートの個々の系列 */
	public class Series {

		/** データモデル */
		public final SampleChart model;

		/** チャートタイプ */
		public final ChartType kind;

		/**
		 * Only the enclosing chart creates series, through addSeries.
		 */
		private Series(SampleChart model, ChartType kind) {
			this.model = model;
			this.kind = kind;
		}
	}
}
