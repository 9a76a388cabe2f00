/*
 * Composite that shows a bounded list of text lines, one per row, beside its own vertical slider.
 * `rows` holds the lines, `topRow` is the first row shown and `visibleRowCount` is how many full
 * rows fit. `updateLayout` recomputes these and the slider after any change of size, rows or row
 * height. `scrollTo` moves `topRow`, copying pixels that stay visible and redrawing only the strip
 * left uncovered. `addRow` drops the oldest lines beyond `maxRows` and, with `autoScroll` on,
 * scrolls so the new line is visible.
 */
package com.cm55.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class ScrollingRowList extends Composite {
	private static final Logger log = LogFactory2.getLogger(ScrollingRowList.class);

	protected Slider scrollBar;
	/**
	 * 0 while the slider is hidden; `getContentArea` subtracts it from the width.
	 */
	protected int scrollBarWidth;
	private List<String> rows = new ArrayList<>();
	protected int topRow;
	protected int visibleRowCount;
	protected int lineHeight;
	protected int rowHeight; // row height
	/**
	 * When true, `addRow` scrolls the view so that the newly added last row is visible.
	 */
	protected boolean autoScroll = true;
	/**
	 * Upper bound on stored lines; `addRow` removes lines from the front until the count is below
	 * it.
	 */
	protected int maxRows = 2000;

	public ScrollingRowList(Composite parent) {
		this(parent, SWT.NO_BACKGROUND | SWT.BORDER);
	}

	public ScrollingRowList(Composite parent, int styles) {
		super(parent, styles);
		scrollBar = new Slider(this, SWT.VERTICAL | SWT.NO_FOCUS);
		// Arguments are selection, minimum, maximum, thumb, increment and page increment. These
		// are the starting values until `updateLayout` sets them from the row count.
		scrollBar.setValues(0, 0, 100, 10, 1, 10);
		scrollBar.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				scrollTo(scrollBar.getSelection());
			}
		});

		addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				updateLayout(e);
			}
		});

		addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				paintRows(e);
			}
		});

		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
			}

		});
		addListener(SWT.MouseWheel, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// The wheel count is negated before scrolling, so a count of 3 becomes
				// `scrollByRows(-3)`, which calls `scrollRowUp` three times.
				scrollByRows(-event.count);
			}
		});

		// Runs the `setFont` override once to measure `lineHeight` from the current font, and
		// `rowHeight` copies it. `updateLayout` and `paintRows` divide by `rowHeight`.
		setFont(getFont());
		rowHeight = lineHeight;
	}

	public void setAutoScroll(boolean value) {
		this.autoScroll = value;
	}

	public boolean isAutoScroll() {
		return autoScroll;
	}

	public void setMaxRows(int value) {
		this.maxRows = value;
	}

	public int getMaxRows() {
		return maxRows;
	}

	/**
	 * Moves one row per step: negative values move up, positive values move down, and 0 does
	 * nothing.
	 */
	public void scrollByRows(int c) {
		for (; c < 0; c++) {
			scrollRowUp();
		}
		for (; c > 0; c--) {
			scrollRowDown();
		}
	}

	public void clear() {
		if (isDisposed())
			return;
		// A fresh list with no rows; `updateLayout` then clamps `topRow` back to 0 and hides the
		// slider.
		rows = new ArrayList<>();
		updateLayout(null);
	}

	public void addRow(String row) {
		if (isDisposed())
			return;

		// A loop rather than a single removal, so lowering `maxRows` through `setMaxRows` trims
		// several lines at the next add. At the default 2000 with 2000 lines stored, one line is
		// removed and one added, keeping the count at 2000.
		while (rows.size() >= maxRows) {
			rows.remove(0);
		}

		rows.add(row);
		updateLayout(null);
		if (autoScroll) {
			makeRowVisible(rows.size() - 1);
		}
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);

		GC gc = new GC(this);
		gc.setFont(getFont());
		// The line height is taken from the extent of a sample holding a full-width character and
		// a letter with a descender.
		Point extent = gc.stringExtent("漢g");
		lineHeight = extent.y;
		// A GC holds a native resource, so it is disposed as soon as the measurement is done.
		gc.dispose();
	}

	public Font getFont() {
		return super.getFont();
	}

	/** 望ましい大きさ。幅は半角120文字とスクロールバー、高さは25行 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		// The preferred width is 120 widths of the digit "0" plus the slider width, and the height
		// is 25 rows. `computeTrim` adds the border, and explicit size hints replace either value.
		int width = gc.stringExtent("0").x * 120 + scrollBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		gc.dispose();
		Rectangle trim = computeTrim(0, 0, width, rowHeight * 25);
		return new Point(wHint != SWT.DEFAULT ? wHint : trim.width, hHint != SWT.DEFAULT ? hHint : trim.height);
	}

	public void setEnabled(boolean value) {
		// Returns early when the state is unchanged, avoiding a needless repaint.
		if (getEnabled() == value)
			return;

		super.setEnabled(value);

		redraw();
	}

	public int getRowCount() {
		return rows.size();
	}

	public String getRow(int i) {
		return rows.get(i);
	}

	public String[] getRows() {
		// Returns a new array, so changing it does not touch the stored lines.
		return rows.toArray(new String[0]);
	}

	public void setRowHeight(int h) {
		// Unchanged heights return early; any new height goes through `updateLayout` to recompute
		// fit and slider.
		if (rowHeight == h)
			return;
		rowHeight = h;
		updateLayout(null);
	}

	public int getRowHeight() {
		return rowHeight;
	}

	protected void updateLayout(ControlEvent e) {
		Rectangle clientArea = getClientArea();
		int left = clientArea.x;
		int top = clientArea.y;
		int right = left + clientArea.width;
		int bottom = top + clientArea.height;
		int totalHeight = rowHeight * rows.size();

		// Integer division counts only whole rows. For example, height 100 with `rowHeight` 15
		// gives 6. Then `topRow` is clamped so the last page stays full: 50 rows with 6 visible
		// allows a top row of at most 44.
		visibleRowCount = clientArea.height / rowHeight;
		topRow = Math.min(topRow, Math.max(0, rows.size() - visibleRowCount));

		// The slider appears only when the rows are taller than the area. Its selection tracks
		// `topRow`, its maximum is the row count and its thumb is one page.
		if (clientArea.height < totalHeight) {
			Point verExtent = scrollBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
			scrollBar.setBounds(right - verExtent.x, top, verExtent.x, clientArea.height);
			scrollBar.setValues(topRow, 0, rows.size(), visibleRowCount, 1, visibleRowCount);
			scrollBarWidth = verExtent.x;
			scrollBar.setVisible(true);
			if (log.isTraceEnabled())
				log.trace("scrollBar visible");
		} else {
			scrollBarWidth = 0;
			scrollBar.setVisible(false);
			if (log.isTraceEnabled())
				log.trace("scrollBar not visible");
		}
		redraw();
	}

	/**
	 * The client area minus the slider width while the slider is showing; `paintRows` uses it for
	 * clipping.
	 */
	protected Rectangle getContentArea() {
		Rectangle result = getClientArea();
		if (scrollBar.isVisible()) {
			result.width -= scrollBarWidth;
		}
		return result;
	}

	public void scrollPageUp() {
		if (rows.size() <= 0)
			return;
		// Targets the row one page above and lets `makeRowVisible` bring it to the top, clamped at
		// row 0.
		int newTopRow = Math.max(0, topRow - visibleRowCount);
		makeRowVisible(newTopRow);
	}

	public void scrollPageDown() {
		if (rows.size() <= 0)
			return;
		// Targets the last row of the next page, which `makeRowVisible` places at the bottom. For
		// example, `topRow` 0 with 6 visible gives row 11 and a new top of 11-6+1 = 6.
		int newBottomRow = Math.min(topRow + visibleRowCount * 2 - 1, rows.size() - 1);
		makeRowVisible(newBottomRow);
	}

	public void scrollRowUp() {
		if (rows.size() <= 0)
			return;
		int newTopRow = Math.max(0, topRow - 1);
		makeRowVisible(newTopRow);
	}

	public void scrollRowDown() {
		if (rows.size() <= 0)
			return;
		// The row just below the view, which `makeRowVisible` places at the bottom, moving the top
		// down by one. When the last row is already visible, nothing moves.
		int newBottomRow = Math.min(topRow + visibleRowCount, rows.size() - 1);
		makeRowVisible(newBottomRow);
	}

	protected void paintRows(PaintEvent e) {
		GC gc = e.gc;
		Rectangle clientArea = getContentArea();
		int client_left = clientArea.x;
		int client_top = clientArea.y;
		int client_right = clientArea.x + clientArea.width;
		if (log.isTraceEnabled()) {
			log.trace("clientArea " + clientArea);
		}

		// クリップ領域
		int clip_left = e.x - client_left;
		int clip_right = e.x + e.width - client_left;
		int clip_top = e.y - client_top;
		int clip_bottom = e.y + e.height - client_top;

		if (log.isTraceEnabled()) {
			log.trace("clipArea " + clip_left + " " + clip_right + " " + clip_top + " " + clip_bottom);
		}

		gc.setBackground(ColorDefs.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		// Clears only the damaged part to the info-background colour before rows are drawn over
		// it.
		gc.fillRectangle(clip_left, clip_top, clip_right - clip_left, clip_bottom - clip_top);

		int offsetTop = Math.max(clip_top, 0);
		int offsetBottom = clip_bottom;

		// Paints only the rows that meet the clip. For example, `topRow` 10, `rowHeight` 15 and a
		// clip from 30 to 45 give `startRow` 12 and `endRow` 12, drawn at y 30.
		int startRow = topRow + offsetTop / rowHeight;
		int endRow = Math.min(rows.size() - 1, topRow + (offsetBottom - 1) / rowHeight);
		int y = (startRow - topRow) * rowHeight;
		for (int row = startRow; row <= endRow; row++) {
			String s = rows.get(row);
			gc.drawString(s, 0, y);
			y += rowHeight;
		}
	}

	protected void scrollTo(int newTopRow) {
		if (topRow == newTopRow)
			return;
		if (log.isTraceEnabled())
			log.trace("newTopRow " + newTopRow);

		Rectangle clientArea = getClientArea();
		int left = clientArea.x;
		int top = clientArea.y;
		int right = left + clientArea.width;
		int bottom = top + clientArea.height;
		// With no height there is nothing to show, so the method returns without changing
		// `topRow`.
		if (bottom <= top)
			return;
		int distance = (newTopRow - topRow);

		// A jump of a page or more leaves nothing to reuse, so the whole area is repainted with
		// the new `topRow`.
		if (Math.abs(distance) >= visibleRowCount) {
			if (log.isTraceEnabled())
				log.trace("redraw all " + distance);
			topRow = newTopRow;
			redraw(left, top, right - left, bottom - top, false);
		} else {
			if (log.isTraceEnabled())
				log.trace("redraw part " + distance);
			int lineHeight = rowHeight;
			// Example: distance 2, row height 15 and area height 90 give `copyOffset` 30 and
			// `copySize` 60. Scrolling down copies pixels 30 to 90 up to 0, then repaints the
			// bottom 30.
			int copyOffset = Math.abs(distance) * lineHeight;
			int copySize = (bottom - top) - Math.abs(distance) * lineHeight;
			GC gc = new GC(this);
			gc.setFont(getFont());
			if (distance > 0) {
				gc.copyArea(left, top + copyOffset, clientArea.width, copySize, left, top);
				redraw(left, top + copySize, clientArea.width, (bottom - top) - copySize, false);
			} else {
				gc.copyArea(left, top, clientArea.width, copySize, left, top + copyOffset);
				redraw(left, top, clientArea.width, copyOffset, false);
			}
			gc.dispose();
			// The redraw calls above only mark areas, and the paint runs later, so setting
			// `topRow` after them still paints the new rows.
			topRow = newTopRow;
		}
	}

	public void makeRowTop(int row) {
		if (log.isTraceEnabled())
			log.trace("makeRowTop " + row);
		if (row == topRow)
			return;
		// When every row fits, there is nothing to scroll.
		if (rows.size() <= visibleRowCount)
			return;
		if (row < topRow) {
			// The slider is moved first so its position matches the view; setting it from code
			// does not fire its selection listener.
			scrollBar.setSelection(row);
			scrollTo(row);
			return;
		}
		// Keeps the last page full. For example, 50 rows with 6 visible turns a request for row 48
		// into row 44.
		if ((row + visibleRowCount) > rows.size())
			row = rows.size() - visibleRowCount;

		scrollBar.setSelection(row);
		scrollTo(row);
	}

	public void makeRowVisible(int row) {
		// Scrolls as little as needed: a row above the view becomes the top, a row below becomes
		// the bottom, and a visible row changes nothing. For example, `topRow` 0 with 6 visible
		// and row 9 gives a new top of 4.
		if (row < topRow) {
			scrollBar.setSelection(row);
			scrollTo(row);
		} else if (topRow + visibleRowCount <= row) {
			int newTopRow = row - visibleRowCount + 1;
			scrollBar.setSelection(newTopRow);
			scrollTo(newTopRow);
		}
	}

}
