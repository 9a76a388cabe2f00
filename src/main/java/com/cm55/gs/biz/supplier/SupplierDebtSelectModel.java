/*
 * Keeps one row per supplier, in the store's sorted order. Each row holds close and pay dates
 * derived from a shared base date, plus the result of a debt calculation over those dates. setDate
 * recomputes the month-end defaults and every row's dates, and drops their results. The check
 * paths run a SupplierDebtCalculator for the row; these are check, checkAll, recheckSupplier,
 * refresh and the date setters.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

/**
 * 仕入先債務選択用モデル。
 * <p>
 * 全仕入先の、債務状況を表すモデル。
 * 
 */
public class SupplierDebtSelectModel {

	private final static Logger log = LogFactory2.getLogger(SupplierDebtSelectModel.class);

	/**
	 * 基準日
	 */
	private EDate date;

	/**
	 * Defaults used when a supplier has no close/pay settings: the last day of the month before
	 * the base date, and the last day of the base date's own month.
	 */
	private EDate monthEnd;
	private EDate followingMonthEnd;
	
	/**
	 * DBセッション
	 */
	private Session session;

	/**
	 * 行データ
	 */
	private SupplierDebtRow rows[];

	public SupplierDebtSelectModel(Session session) {
		if (log.isTraceEnabled()) log.trace("SuppDebtSelectModel");
		this.session = session;
		Supplier.SupplierStore supp = session.getStore(Supplier.class);
		rows = new ArrayConverter<Supplier, SupplierDebtRow>(SupplierDebtRow.class) {
			public SupplierDebtRow convert(Supplier source) {
				return new SupplierDebtRow(source);
			}
		}.convertToArray(supp.findAllSorted());
		// setDate loops over rows, so it must run after rows is built.
		setDate(new EDate());
	}

	/**
	 * 基準日を変更する。
	 * 
	 */
	public void setDate(EDate date_) {
		this.date = date_;
		monthEnd = this.date.withDay(1).addDays(-1);
		followingMonthEnd = monthEnd.withDay(1).addMonths(2).addDays(-1);
		
		
		if (log.isTraceEnabled()) log.trace("setToday " +date+", "+monthEnd+", "+followingMonthEnd);
		for (SupplierDebtRow row: rows) {
			row.resetDates(false);
		}
	}

	public EDate getDate() {
		return date ;
	}

	public int getRowCount() {
		return rows.length;
	}

	public SupplierDebtRow getRow(int row) {
		return rows[row];
	}

	/**
	 * 全情報を再取得する。
	 * 
	 */
	public void checkAll(ProgressTracker info) {
		if (info == null)
			info = new ProgressTracker();
		// One child unit per row, and each row gets its own child tracker. A null tracker is
		// replaced, so callers may pass none.
		ProgressTracker progArray = info.createChild(null, rows.length);
		for (SupplierDebtRow slot: rows) {
			slot.check(progArray.createChild(null, 1));
		}
		info.done();
	}

	/**
	 * 指定した仕入先に対応する位置を見つけて、再計算する。
	 */
	public int recheckSupplier(Supplier supplier) {
		for (int row = 0; row < rows.length; row++) {
			// Matched by object identity, so the Supplier must be the same instance the row was
			// built from; otherwise the method returns -1.
			if (rows[row].supplier == supplier) {
				rows[row].check(null);
				return row;
			}
		}
		return -1;
	}

	public class SupplierDebtRow {

		private SupplierDebtRow(Supplier supplier_) {
			this.supplier = supplier_;
		}

		public void refresh() {
			resetDates(true);
		}

		private void resetDates(boolean recheck) {

			// Any earlier result is dropped, because the dates it was computed for are about to
			// change.
			checkResult = null;

			// 起算日を設定
			Supplier.ClosePayDate[] closePayDates = supplier.getClosePayDates();

			/* 異例なことだが、締日支払日が未設定の場合は、月末締め、翌月末支払いとしておく */
			if (closePayDates.length == 0) {
				// 月末を締め日とする
				closeDate = monthEnd;
				payDate = followingMonthEnd;
			}
			else {

				int nearestIndex = -1;

				int nearestDistance = Integer.MAX_VALUE;

				// 基準日に最も近い時点を探す
				for (int i = 0; i < closePayDates.length; i++) {
					// Close day 0 means month end. Otherwise a day before the base day falls in
					// the base month, and a day on or after it falls in the previous month. With
					// base day 20, close day 15 gives the 15th of this month and close day 25
					// gives the 25th of last month.
					Supplier.ClosePayDate cp = closePayDates[i];
					EDate closeDate;
					
					// 範囲は前月末日から今月末日
					if (cp.closeDate == 0) {
						closeDate = date.withDay(1).addDays(-1);
					} else if (cp.closeDate < date.getDay()) {
						closeDate = date.withDay(cp.closeDate);
					} else {
						closeDate = date.addMonths(-1).withDay(cp.closeDate);
					}
					
					// Keeps the candidate with the smallest daysTo distance, and ties keep the
					// earlier entry. The field closeDate, not the loop local, is what the pay date
					// below is based on.
					if (closeDate.daysTo(date) < nearestDistance) {
						nearestIndex = i;
						nearestDistance = closeDate.daysTo(date);
						this.closeDate = closeDate;
					}
				}

				// Pay day 0 means the end of the base date's month. Example of the last branch:
				// close 20, pay 10 gives the 10th of the month after the close date.
				if (closePayDates[nearestIndex].payDate == 0) {
					payDate =  date.withDay(1).addMonths(1).addDays(-1);
				}
				else if (closePayDates[nearestIndex].closeDate != 0
						&& closePayDates[nearestIndex].closeDate < closePayDates[nearestIndex].payDate) {
					// A payment day after a mid-month closing day is paid in the closing month; otherwise
					// (including month-end closing) in the next month.
					payDate = closeDate.withDay(closePayDates[nearestIndex].payDate);
				}
				else {
					payDate = closeDate.withDay(closePayDates[nearestIndex].payDate).addMonths(1);
				}
        
			}

			if (recheck)
				check(null);
			if (log.isTraceEnabled()) log.trace("resetDates "+recheck+", "+closeDate+", "+payDate);
		}

		/**
		 * 基準とする仕入れ先データ。指定されてからは一定
		 */
		public final Supplier supplier;

		/**
		 * 起算日
		 */
		private EDate closeDate;

		/**
		 * 支払い日
		 */
		private EDate payDate;

		/**
		 * 起算日を取得する。
		 */
		public EDate getCloseDate() {
			return closeDate;
		}

		public EDate getPayDate() {
			return payDate;
		}

		public void setCloseDate(EDate closeDate) {
			this.closeDate = closeDate;
			check(null);
		}

		public void setPayDate(EDate payDate) {
			this.payDate = payDate;
			check(null);
		}

		/**
		 * 確認結果。
		 */
		private SupplierDebtCalculator.Result checkResult;

		/**
		 * 確認動作を発動させる
		 */
		public void check(ProgressTracker info) {

			if (info == null)
				info = new ProgressTracker();

			if (log.isTraceEnabled()) log.trace("check enter "+supplier.getName());

			checkResult = null;
			// checkResult was cleared just above, so if the calculation fails no stale result
			// remains.
			SupplierDebtCalculator calc = new SupplierDebtCalculator(info.createChild(supplier.getName(), 1), supplier, closeDate, payDate, true);
			checkResult = calc.getResult();

			info.done();
			if (log.isTraceEnabled()) log.trace("check exit");
		}

		public SupplierDebtCalculator.Result getCheckResult() {
			return checkResult;
		}

	}

}
