/*
 * Scrolls a child Canvas inside a Composite by placing it at zero or negative coordinates, with
 * Sliders along the bottom and right edges. Resizing the composite, or calling setCanvasSize,
 * moveCanvas or setOrigin, runs layoutScrollbars. That method decides which sliders are needed,
 * pulls back a canvas scrolled past its end, and sizes each slider to the canvas and the visible
 * area. Dragging a slider goes the other way, through scrollToX and scrollToY, so that canvas
 * offset is always the negated slider selection.
 */
package com.cm55.ui;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Slider;

/**
 * スクロールバー付きのキャンバス。
 */
public class ScrolledCanvas extends Composite {

  private final static Logger log = LogFactory2.getLogger(ScrolledCanvas.class);
  /**
   * キャンバス
   */
  protected Canvas canvas;

  /**
   * 横スクロールバー、Compositeの下
   */
  protected Slider hScrollbar;
  /**
   * Preferred slider height, measured once in the constructor and reserved at the bottom when the
   * horizontal slider shows.
   */
  protected int hScrollbarHeight;

  /**
   * 縦スクロールバー、Compositeの右
   */
  protected Slider vScrollbar;
  protected int vScrollbarWidth;

  /**
   * Placeholder maximum for both sliders until the first layout replaces it with the canvas
   * dimensions.
   */
  private static final int SCROLL_RANGE = 100;

  /**
   * コンストラクタ．
   */
  public ScrolledCanvas(Composite parent, int style) {
    super(parent, style);

      if(log.isTraceEnabled()) {
      log.trace("ScrolledCanvas");
    }

    hScrollbar = new Slider(this, SWT.HORIZONTAL|SWT.NO_FOCUS);
    // Arguments are selection, minimum, maximum, thumb, increment and page increment.
    hScrollbar.setValues(0, 0, SCROLL_RANGE, 10, 1, 10);
    hScrollbarHeight = hScrollbar.computeSize(SWT.DEFAULT, SWT.DEFAULT, false).y;
    if(log.isTraceEnabled()) {
      log.trace("hsHeight " + hScrollbarHeight);
    }
    hScrollbar.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        scrollToX(hScrollbar.getSelection());
      }
    });

    vScrollbar = new Slider(this, SWT.VERTICAL | SWT.NO_FOCUS);
    vScrollbar.setValues(0, 0, SCROLL_RANGE, 10, 1, 10);
    vScrollbarWidth = vScrollbar.computeSize(SWT.DEFAULT, SWT.DEFAULT, false).x;
    if(log.isTraceEnabled()) {
      log.trace("vsWidth " + vScrollbarWidth);
    }
    vScrollbar.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        scrollToY(vScrollbar.getSelection());
      }
    });

    canvas = new Canvas(this, 0);
    // Starts at 500 by 500 at the origin until setCanvasSize changes it.
    canvas.setBounds(0,0, 500, 500);

    addControlListener(new ControlAdapter() {

      public void controlResized(ControlEvent e) {
        layoutScrollbars(e);
      }

    });

    setFont(getFont());
  }

  public Canvas getCanvas() {
    return canvas;
  }

  /**
   * The event is never read, which is why setCanvasSize and moveCanvas can pass null.
   */
  protected void layoutScrollbars(ControlEvent e) {

    Rectangle avail = getClientArea();
    if(log.isTraceEnabled()) {
      log.trace("resize " + avail);
    }

    Rectangle cb = canvas.getBounds();
    if(log.isTraceEnabled()) {
      log.trace("cb " + cb);
    }

    // キャンバスのクライアント領域
    // クライアント領域に対してキャンバスの方が小さければ、水平・垂直の両方とも表示する必要はない
    if (cb.width <= avail.width && (cb.height) <= avail.height) {

      if(log.isTraceEnabled()) {
        log.trace("no scrollbar");
      }

      // 場所を更新
      if (cb.x != 0 || cb.y != 0) {
        // Everything fits, so any earlier scroll offset is dropped and the canvas returns to the
        // origin.
        canvas.setBounds(0, 0, cb.width, cb.height);
      }

      // スクロールバーを非表示
      hScrollbar.setVisible(false);
      vScrollbar.setVisible(false);
      return;
    }



    boolean hOverflow, vOverflow;

    hOverflow = vOverflow = false;
    // Showing one slider takes room from the other axis, so that axis is tested again with the
    // slider's size added. Example: client 300x200, sliders 15, canvas 290x250: the width fits and
    // the height overflows, then 300 < 290+15 makes the width overflow too.
    if (avail.width < cb.width) {
      hOverflow = true;
      if (avail.height < cb.height + hScrollbarHeight) vOverflow = true;
    } else {
      if (avail.height < cb.height) {
        vOverflow = true;
        if (avail.width < cb.width + vScrollbarWidth)
          hOverflow = true;
      }
    }
    if(log.isTraceEnabled()) {
      log.trace("hOverflow " + hOverflow + ", vOverflow " + vOverflow);
    }
    // スクロールバーを表示するとクリップ領域が決まる。
    Rectangle cArea = new Rectangle(avail.x, avail.y, avail.width, avail.height);

    // 水平スクロールバーを表示すると、垂直方向のクリップ領域が狭まる。
    if (hOverflow) cArea.height -= hScrollbarHeight;

    // 垂直スクロールバーを表示すると、水平方向のクリップ領域が狭まる。
    if (vOverflow) cArea.width -= vScrollbarWidth;

    if(log.isTraceEnabled()) {
      log.trace("cArea " + cArea + ", hOverflow:" + hOverflow + ", vOverflow:"
          + vOverflow);
    }

    // キャンバスの位置を調整
    boolean adjusted = false;
    // After a resize the canvas may sit further left than needed. Its right edge is moved back to
    // the clip area's right edge, but the canvas never moves right of the origin.
    if (cb.x < 0) {
      // どんなにキャンバスを移動しても、キャンバス右端がクライアント領域より右に来ることはない
      if ((cb.x + cb.width) < (cArea.x + cArea.width)) {
        // Example: a canvas 500 wide at x -200, with a clip area 400 wide at x 0, ends at 300, so
        // x becomes min(0, 400-500) = -100. A canvas 350 wide would go to min(0, 50) = 0.
        cb.x = Math.min(0, cArea.x + cArea.width - cb.width);
        adjusted = true;
      }
    }

    if (cb.y < 0) {

      // キャンバス先端がクリップ領域に来るようにある程度まで移動
      if ((cb.y + cb.height) < (cArea.y + cArea.height)) {
        cb.y = Math.min(0, cArea.y + cArea.height - cb.height);
        adjusted = true;
      }
    }
    if(adjusted) {
      canvas.setBounds(cb.x, cb.y, cb.width, cb.height);
    }

    // 水平スクロールバーを設定
    if (hOverflow) {
      // 左端から垂直スクロールバーの手前までの幅
      int displayRight = vOverflow ? (avail.width - vScrollbarWidth) : avail.width;
      // Runs along the bottom and stops short of the vertical slider, leaving the corner empty.
      Rectangle bounds = new Rectangle(avail.x,
          avail.y + avail.height - hScrollbarHeight,
          displayRight, hScrollbarHeight);

      // 水平スクロールバー表示を更新
      hScrollbar.setBounds(bounds);

      // 表示領域を把握して、範囲・スライドバー幅などを表示
      hScrollbar.setValues(-cb.x, 0, cb.width, cArea.width, 100, cArea.width);

      if(log.isTraceEnabled()) {
        log.trace("hScrollbar bounds " + bounds);
      }
    }
    hScrollbar.setVisible(hOverflow);

    // 垂直スクロールバーを設定
    if (vOverflow) {
      // 上端から水平スクロールバーまでの高さ
      int displayBottom = hOverflow ? avail.height - hScrollbarHeight : avail.height;
      Rectangle bounds = new Rectangle(
          avail.x + avail.width - vScrollbarWidth,
          avail.y, vScrollbarWidth,displayBottom);

      // スクロールバー表示を更新
      vScrollbar.setBounds(bounds);

      // Selection is the canvas's negated offset, the range is the canvas size, and thumb and page
      // step equal the visible size; the horizontal slider is set the same way with widths.
      // Example: height 500 at y -100 with 400 visible gives selection 100, which is the largest
      // reachable selection.
      vScrollbar.setValues(-cb.y, 0, cb.height, cArea.height, 100, cArea.height);

      if(log.isTraceEnabled()) {
        log.trace("vScrollbar bounds " + bounds);
      }
    }
    vScrollbar.setVisible(vOverflow);
  }

  public void setCanvasSize(Point size) {
    assert(size.x >= 0 && size.y >= 0);
    canvas.setSize(size);
    layoutScrollbars(null);
  }

  public Point getCanvasSize() {
     return canvas.getSize();
  }

  public void setOrigin(Point p) {
    // p is a scroll offset, so it is negated into the canvas position moveCanvas expects.
    moveCanvas(new Point(-p.x, -p.y));
  }

  /**
   * キャンバス領域をpositionとする。
   * @param position
   */
  public void moveCanvas(Point position) {
    // Checked only when assertions are enabled; the layout that follows pulls an over-scrolled
    // canvas back into range.
    assert(position.x <= 0 && position.y <= 0);
    Point size = canvas.getSize();
    canvas.setBounds(position.x, position.y, size.x, size.y);
    layoutScrollbars(null);
  }

  /** 水平スクロールバーで指示された位置にスクロール */
  protected void scrollToX(int selection) {

    if(log.isTraceEnabled()) {
      log.trace("hScrollTo " + selection);
    }

    Rectangle cb = canvas.getBounds();
    // Only x changes and no relayout follows, because the slider already holds this selection.
    cb.x = -selection;
    canvas.setBounds(cb);
  }

  /** 垂直スクロールバーで指示された位置にスクロール */
  protected void scrollToY(int selection) {

    if(log.isTraceEnabled()) {
      log.trace("vScrollTo " + selection);
    }

    Rectangle cb = canvas.getBounds();
    cb.y = -selection;
    canvas.setBounds(cb);
  }
}
