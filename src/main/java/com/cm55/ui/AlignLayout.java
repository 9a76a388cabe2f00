/*
 * Lays out only the first child of a composite, giving it its cached preferred size inside the
 * client area minus the margins and placing it by the SWT values in hAlign and vAlign. computeSize
 * and layout share the cached prefSize through calcPrefSize, which measures again only when SWT
 * passes changed=true or nothing is cached yet. FILL stretches the child along that axis, and any
 * value that matches no case falls back to centering.
 */
package com.cm55.ui;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class AlignLayout extends Layout {

  private static final Logger log = LogFactory2.getLogger(AlignLayout.class);

  public int hAlign = SWT.CENTER;
  public int vAlign = SWT.CENTER;
  public int marginWidth;
  public int marginHeight;

  public AlignLayout() {}

  public AlignLayout(int alignH, int alignV) {
    this.hAlign = alignH;
    this.vAlign = alignV;
  }

  @Override
  protected Point computeSize(Composite parent, int wHint, int hHint, boolean changed) {
    if (log.isTraceEnabled()) {
      log.trace("computeSize "+wHint+","+hHint+","+changed);
    }
    // The width and height hints are ignored; with no children the result is just twice each
    // margin.
    calcPrefSize(parent.getChildren(), changed);
    return new Point(prefSize.x + 2*marginWidth, prefSize.y + 2*marginHeight);
  }

  @Override
  protected void layout(Composite parent, boolean changed) {
    if (log.isTraceEnabled()) {
      log.trace("layout "+changed);
    }
    Control[] controls = parent.getChildren();
    if (controls.length == 0) {
      return;
    }

    calcPrefSize(controls, changed);

    // 親Compositeの内部サイズ
    Rectangle controlRect = parent.getClientArea();

    // Controlの展開可能領域
    controlRect = new Rectangle(controlRect.x + marginWidth, controlRect.y + marginHeight, controlRect.width - marginWidth * 2,
        controlRect.height - marginHeight * 2);

    // Controlの表示サイズ
    int w = Math.min(prefSize.x,  controlRect.width);
    // The child is clipped to the available area. For example, client area (0,0,200,100) with
    // margins 10 and 5 gives (10,5,180,90), so a 50x20 child keeps 50x20.
    int h = Math.min(prefSize.y, controlRect.height);

    if (log.isTraceEnabled()) {
      log.trace("controlRect:"+controlRect);
      log.trace("controlW/H "+w+","+h);
    }
    // 水平位置、幅を決定
    int x;
    switch (hAlign) {
    case SWT.FILL:
      x = controlRect.x;
      w = controlRect.width;
      break;
    case SWT.LEFT:
      x = controlRect.x;
      break;
    case SWT.RIGHT:
      x = (controlRect.x + (controlRect.width - w));
      break;
    // With the example above, centering gives x = 10 + (180-50)/2 = 75, while RIGHT would give 10
    // + 130 = 140.
    default:
      // デフォルトはセンタリング
      x = (controlRect.x + ((controlRect.width - w) / 2));
      break;
    }

    // 垂直位置を決定
    int y;
    switch (vAlign) {
    case SWT.FILL:
      y = controlRect.y;
      h = controlRect.height;
      break;
    case SWT.TOP:
      y = controlRect.y;
      break;
    case SWT.BOTTOM:
      y = (controlRect.y + (controlRect.height - h));
      break;
    // Vertical centering in the same example gives y = 5 + (90-20)/2 = 40.
    default:
      // デフォルトはセンタリング
      y = (controlRect.y + (controlRect.height - h) / 2);
      break;
    }

    // 位置、サイズ設定
    controls[0].setBounds(x, y, w, h);
  }

  /**
   * 自己の好みのサイズを算出
   */
  protected Point prefSize;

  /**
   * A null prefSize marks the cache stale. The first child is measured with SWT.DEFAULT hints and
   * its own changed flag forced true, and an empty child list caches (0,0).
   */
  private void calcPrefSize(Control[] controls, boolean changed) {
    if (log.isTraceEnabled()) {
      log.trace("calcSize "+changed);
      for (Control c : controls) {
        log.trace(" control:"+ c);
      }
    }
    if (changed) prefSize = null;
    if (prefSize != null) return;

    if (controls.length == 0) {
      prefSize = new Point(0,0);
    } else {
      prefSize = controls[0].computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
    }
    if (log.isTraceEnabled()) {
      log.trace("  prefSize:"+prefSize);
    }
  }

}
