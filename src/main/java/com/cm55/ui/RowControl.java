/*
 * Wraps a ScrollingRowList as a BaseControl and forwards each call to it, under a few different
 * names: follow is the list's auto-scroll, appendLine adds a row, and selectRow makes the row the
 * top one. createControl must run first, since it creates the list.
 */
package com.cm55.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;

/**
 * 行のリストを表示するコントロールです。
 */
public class RowControl extends BaseControl {

	final static private Logger LOG = LogFactory2.getLogger(RowControl.class);

	protected ScrollingRowList grid;

	@Override
	public Control createControl(Composite parent) {
		grid = createGrid(parent);
    return grid;
	}

	public void setFollow(boolean value) {
		grid.setAutoScroll(value);
	}

	public boolean isFollow() {
		return grid.isAutoScroll();
	}

	public void setMaxRows(int value) {
		grid.setMaxRows(value);
	}

	public int getMaxRows() {
		return grid.getMaxRows();
	}

  /**
   * クリアします。
   */
  public void clear() {
    grid.clear();
  }

	public void appendLine(String s) {
		grid.addRow(s);
	}

	/**
	 * Override point for a subclass to supply its own ScrollingRowList.
	 */
	protected ScrollingRowList createGrid(Composite parent) {
		return new ScrollingRowList(parent);
	}

	public void selectRow(int row) {
		grid.makeRowTop(row);
	}

	public int getRowCount() {
		return grid.getRowCount();
	}

	public String getRow(int row) {
		return grid.getRow(row);
	}

	public String[] getRows() {
		return grid.getRows();
	}

	/**
	 * コントロールがスクロールジェスチャされた時の処理です。
	 */
	@Override
	protected void onScroll(int count) {
		// A scroll gesture moves the list by the given count of rows.
		grid.scrollByRows(count);
	}

	public void redraw() {
		grid.redraw();
	}

}
