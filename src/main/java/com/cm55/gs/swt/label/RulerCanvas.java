/*
 * Shows a scrollable, scaled view of a drawing sized in millimetres, framed by a top and a left
 * ruler marked in mm, cm and 10 cm. setDrawing converts the drawing's size to pixels using the
 * display DPI and the drawing's scale, resets scrolling and calls onResize. onResize decides which
 * sliders are needed, places them and clamps the scroll offsets. Slider moves and left-button
 * drags only update scrollX and scrollY and redraw. paint then draws the rulers and the content
 * shifted by those offsets.
 */
package com.cm55.gs.swt.label;

import com.cm55.ui.ColorDefs;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Slider;

public class RulerCanvas extends Composite {

  private static final Logger LOG = LogFactory2.getLogger(RulerCanvas.class);

  private Slider horBar, verBar;
  /**
   * Preferred slider thickness, measured once in the constructor and taken from the client area
   * whenever that bar is shown.
   */
  private int horBarHeight;

  private int verBarWidth;

  private Drawing drawing;

  private Point screenDpi;

  /**
   * Zoom factor taken from the drawing, or 1.0 when there is no drawing.
   */
  private double scale;

  /**
   * Drawing size in pixels, or null when the drawing reports no size in that direction; a null
   * size keeps its slider visible but disabled.
   */
  private Integer contentWidth;
  private Integer contentHeight;

  /**
   * Thickness in pixels of both ruler strips; content starts this far from the top-left corner.
   */
  int rulerSize = 20;

  /**
   * Pixel offset of the view into the content, kept at or above zero.
   */
  private int scrollX;

  private int scrollY;

  /** 1インチあたりのmm数 */
  public static final float MM_PER_INCH = 25.399F;

  public RulerCanvas(Composite parent) {
    this(parent, SWT.BORDER | SWT.NO_BACKGROUND);
    // The display DPI is taken from the parent, and every mm-to-pixel conversion in setDrawing and
    // the rulers uses it.
    this.screenDpi = parent.getDisplay().getDPI();
  }

  public RulerCanvas(Composite parent, int style) {
    super(parent, style);

    horBar = new Slider(this, SWT.HORIZONTAL | SWT.NO_FOCUS);
    // Initial range only; onResize installs values based on the content size.
    horBar.setValues(0, 0, 100, 10, 1, 10);
    // A hint of -1 is SWT.DEFAULT, so this returns the preferred size, whose thickness is kept.
    Point extent = horBar.computeSize(-1, -1, false);
    horBarHeight = extent.y;

    verBar = new Slider(this, SWT.VERTICAL | SWT.NO_FOCUS);
    verBar.setValues(0, 0, 100, 10, 1, 10);
    extent = verBar.computeSize(-1, -1, false);
    verBarWidth = extent.x;

    if (LOG.isTraceEnabled()) LOG.trace("height/width" + horBarHeight + ", " + verBarWidth);

    addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        paint(e);
      }
    });

    addControlListener(new ControlAdapter() {
      @Override public void controlResized(ControlEvent e) {
        onResize(e);
      }
    });

    horBar.addSelectionListener(new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        scrollHorizontally(horBar.getSelection());
      }
    });

    verBar.addSelectionListener(new SelectionAdapter() {
      @Override public void widgetSelected(SelectionEvent e) {
        scrollVertically(verBar.getSelection());
      }
    });

    MouseMover mover = new MouseMover();

    addMouseListener(new MouseAdapter() {
      @Override public void mouseDown(MouseEvent e) {
        // Only the left button (1) starts or ends a drag.
        if (e.button == 1) mover.start(e);
      }
      @Override public void mouseUp(MouseEvent e) {
        if (e.button == 1) mover.stop(e);
      }
    });

    addMouseMoveListener(new MouseMoveListener() {
      @Override
      public void mouseMove(MouseEvent e) {
        mover.move(e);
      }
    });

    Cursor cursor = new Cursor(null, SWT.CURSOR_HAND);
    setCursor(cursor);
  }

  /**
   * Drag-to-pan state: a started flag and the last pointer position, updated on every move so each
   * step is relative.
   */
  private class MouseMover {
    boolean started;
    int lastX, lastY;

    public MouseMover() {
      this.started = false;
    }

    public void start(MouseEvent e) {
      started = true;
      if (LOG.isTraceEnabled()) LOG.trace("MouseMover.started");
      lastX = e.x;
      lastY = e.y;
    }

    public void move(MouseEvent e) {
      if (!started) return;
      if (drawing == null) return;
      if (LOG.isTraceEnabled()) LOG.trace("MouseMover.moved");
      // The delta is negated so the content follows the pointer: dragging right by 10 px lowers
      // scrollX by 10, clamped below at zero.
      int movex = -(e.x-lastX);
      int movey = -(e.y-lastY);
      scrollX = Math.max(0, scrollX + movex);
      scrollY = Math.max(0, scrollY + movey);
      lastX = e.x;
      lastY = e.y;
      redraw();
    }

    public void stop(MouseEvent e) {
      if (!started) return;
      if (LOG.isTraceEnabled()) LOG.trace("MouseMover.stopped");
      started = false;
    }
  }

  /**
   * getWidth or getHeight may return null, which setDrawing keeps as an unknown size; draw
   * receives the screen position of the content's top-left corner.
   */
  public interface Drawing {
    /**
     * 幅（mm）を取得
     */
    Double getWidth();
    /**
     * 高さ（mm)を取得
     */
    Double getHeight();
    /**
     * スケールを取得
     */
    double getScale();
    /**
     * 描画する
     */
    void draw(GC gc, Point leftTop);
  }

  /**
   * 描画するものをセットする。スクロール位置は初期化される。
   */
  public void setDrawing(Drawing drawing) {
    this.drawing = drawing;
    scrollX = 0;
    scrollY = 0;

    // コンテンツ描画部分のサイズ（ピクセル単位）を計算
    contentWidth = null;
    contentHeight = null;
    if (drawing != null) {
      scale = drawing.getScale();
      // Converts mm to pixels as dpi × scale × mm / 25.399; for example, 96 dpi, scale 1 and 50 mm
      // give round(188.98) = 189.
      if (drawing.getWidth() != null) contentWidth = (int)Math.round(screenDpi.x * scale * (double)(drawing.getWidth())/MM_PER_INCH);
      if (drawing.getHeight() != null) contentHeight = (int)Math.round(screenDpi.y * scale * (double)(drawing.getHeight())/MM_PER_INCH);
    } else {
      scale = 1.0f;
    }

    // 状態をリセットしてレイアウトしなおす
    onResize(null);
  }

  /**
   * リサイズハンドラ。
   */
  public void onResize(ControlEvent e){
    if (LOG.isTraceEnabled()) LOG.trace("resize");

    // Without a drawing both sliders are hidden, and paint only clears the area.
    if (drawing == null) {
      horBar.setVisible(false);
      verBar.setVisible(false);
      return;
    }

    Rectangle area = getClientArea();

    int contentLeft = area.x + rulerSize;
    int contentTop = area.y + rulerSize;
    int contentRight = area.x + area.width;
    int contentBottom = area.y + area.height;
    int contentWidth = contentRight - contentLeft;
    int contentHeight = contentBottom - contentTop;

    // Sliders are decided in order: the horizontal one against the full width, then the vertical
    // one against the height left after the horizontal bar. The horizontal one is checked again
    // because a vertical bar narrows the width. A null content size always needs its slider.
    boolean horScroll = (this.contentWidth == null) || (this.contentWidth > contentWidth);
    if (horScroll) {
      contentHeight -= (horBarHeight);
    }

    boolean verScroll = (this.contentHeight == null) || (this.contentHeight > contentHeight);
    if (verScroll) {
      contentWidth -= (verBarWidth);
    }

    if (!horScroll) {
      horScroll = (this.contentWidth == null) || (this.contentWidth > contentWidth);
    }

    if (LOG.isTraceEnabled()) LOG.trace("needs " + horScroll + ", " + verScroll);

    if (horScroll) {
      horBar.setBounds(
          contentLeft,
          contentBottom - horBarHeight,
          contentRight - contentLeft - (verScroll ? verBarWidth : 0),
          horBarHeight
      );
      horBar.setVisible(true);

        // The slider is shown but disabled when the width is unknown.
        horBar.setEnabled(this.contentWidth != null);
        if (this.contentWidth != null) {
          // Pulls the offset back when the content's end would leave blank space; for example,
          // with content 500, view 300 and scrollX 350, 150 < 300 gives scrollX 200.
          if (scrollX > 0 && this.contentWidth - scrollX < contentWidth) {
            scrollX = Math.max(0, this.contentWidth - contentWidth);
          }
          // The thumb equals the visible width, the step is one fifth of it and a page is the
          // whole view.
          horBar.setValues(scrollX, 0, this.contentWidth, contentWidth, contentWidth/5, contentWidth);
        }
    } else {
      horBar.setVisible(false);
    }

    if (verScroll) {
      verBar.setBounds(
          contentRight - verBarWidth,
          contentTop,
          verBarWidth,
          contentBottom - contentTop - (horScroll ? horBarHeight : 0)
      );
      verBar.setVisible(true);
        verBar.setEnabled(this.contentHeight != null);
        if (this.contentHeight != null) {
          // Same clamp for the vertical offset against the visible height.
          if (scrollY > 0 && this.contentHeight - scrollY < contentHeight) {
            scrollY = Math.max(0, this.contentHeight - contentHeight);
          }
          verBar.setValues(scrollY, 0, this.contentHeight, contentHeight, contentHeight/5, contentHeight);
        }
    } else {
      verBar.setVisible(false);
    }

    // 新しいサイズで再描画する
    redraw();
  }

  /**
   * 横スクロール通知を受け取った時。
   * @param selection スクロール値
   */
  private void scrollHorizontally(int selection) {
    if (LOG.isTraceEnabled()) LOG.trace("horScrollTo " + selection);
    // The slider selection is used directly as a pixel offset, because the slider's maximum is the
    // content size in pixels.
    scrollX = selection;
    redraw();
  }

  /**
   * 縦スクロール通知を受け取った時。
   * @param selection スクロール値
   */
  private void scrollVertically(int selection) {
    if (LOG.isTraceEnabled()) LOG.trace("verScrollTo " + selection);
    scrollY = selection;
    redraw();
  }

  /**
   * 再描画が必要な時。
   */
  private void paint(PaintEvent e) {
    Rectangle area = getClientArea();
    if (drawing == null) {
      e.gc.fillRectangle(area);
      return;
    }
    // Each ruler strip is cleared with the current background before its ticks are drawn: the top
    // strip first, then the left one across the corner.
    e.gc.fillRectangle(new Rectangle(area.x, area.y, area.width, rulerSize));
    new HorizontalRuler(this).drawTicks(e.gc, scrollX, area.x, area.width, screenDpi.x);

    e.gc.fillRectangle(new Rectangle(area.x, area.y, rulerSize, area.height));
    new VerticalRuler(this).drawTicks(e.gc, scrollY, area.y, area.height, screenDpi.y);

    int left = area.x + rulerSize;
    int top = area.y + rulerSize;
    int width = area.width;
    int height = area.height;
    // Clipping keeps scrolled content from painting over the rulers.
    e.gc.setClipping(new Rectangle(left, top, width, height));

    e.gc.setBackground(ColorDefs.LABEL_BACKGROUND);
    // Only the content to the right of and below the scroll offset gets the label background; with
    // an unknown size the whole remaining area is filled.
    if (this.contentWidth != null) width = contentWidth - scrollX;
    if (this.contentHeight != null) height = contentHeight - scrollY;

    // The origin passed to draw is rulerSize minus the scroll; for example, scrollX 30 puts
    // content x 0 at pixel -10.
    e.gc.fillRectangle(left, top, width, height);

    // 描画
    drawing.draw(e.gc, new Point(rulerSize - scrollX, rulerSize - scrollY));
  }

  /**
   * 定規の目盛を描画する
   */
  abstract class TickRuler {

    /**
     * offset is the scroll in pixels, while start and width bound the strip. Ticks at 1 mm, 10 mm
     * and 100 mm are drawn only when the density test passes, and each loop stops once a tick
     * falls beyond start + width.
     */
    public void drawTicks(GC gc, int offset, int start, int width, int dpi) {

      // mmあたりの画面解像度
      double pixelsPerMM = dpi / MM_PER_INCH;
      if (LOG.isTraceEnabled()) LOG.trace("" + pixelsPerMM);

      // First whole mm at or after the scroll offset; for example, offset 100 px at 96 dpi and
      // scale 1 gives 25.399 × 100 / 96 = 26.46, rounded up to 27.
      int start_mm = (int)Math.ceil(MM_PER_INCH * offset / dpi / scale);

      // 1mm
      // 1mm当たりのスクリーンドット数が3ドット以上の時だけ描画
      if (pixelsPerMM >= 3) {
        // The density test uses dpi alone (96 dpi gives about 3.78 px per mm). At mm 27 the pixel
        // is start + round(102.05) - 100 + 20 = start + 22.
        for (int mm = start_mm;; mm++) {
          int pixel = start + (int)Math.round(mm * dpi * scale / MM_PER_INCH)
              - offset + rulerSize;
          if (LOG.isTraceEnabled()) LOG.trace("mm:" + mm + ", pixel:" + pixel);
          if (start + width < pixel) break;
          drawTick(gc, pixel, 2);
        }
      }

      // 1cm
      // 1cm当たりのスクリーンドット数が3ドットを超える時だけ描画
      if (pixelsPerMM * 10 > 3.0) {

        // start_mmの最初のcm数mulcmを求める。
        int mulcm = (start_mm + 9) - ((start_mm + 9) % 10);

        // 10mm毎に目盛を描く
        for (int mm = mulcm;; mm += 10) {
          // mulcm rounds start_mm up to a multiple of 10 (13 gives 22 - 2 = 20, and 20 stays 20),
          // and each step gets a 7 px tick.
          int pixel = start + (int)Math.round(mm * dpi * scale / MM_PER_INCH)
              - offset + rulerSize;
          if (LOG.isTraceEnabled()) LOG.trace("mm:" + mm + ", pixel:" + pixel);
          if (start + width < pixel) break;
          drawTick(gc, pixel, 7);
        }
      }

      // 10cm
      if (pixelsPerMM * 100 > 3.0) {
        // start_mmの最初の10cm数muldecimalを求める。
        int muldecimal = (start_mm + 99) - ((start_mm + 99) % 100);
        for (int mm = muldecimal;;mm+=100) {
          // Same rounding to 100 mm (start_mm 13 gives 100); returning here ends drawTicks because
          // this is the last loop.
          int pixel = start + (int)Math.round(mm * dpi * scale / MM_PER_INCH)
              - offset + rulerSize;
          if (LOG.isTraceEnabled()) LOG.trace("mm:" + mm + ", pixel:" + pixel);
          if (start + width < pixel) return;
          drawTick(gc, pixel, 10);
        }
      }

    }

    /**
     * Subclasses choose the tick orientation: pixel is the position along the ruler and ticklen
     * the length in pixels.
     */
    protected abstract void drawTick(GC gc, int pixel, int ticklen);

  }
}
