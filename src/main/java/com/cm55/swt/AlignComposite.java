/*
 * Container that places one WidgetBase item inside an SWT Composite using AlignLayout.
 * createControl turns the packed alignment code into SWT horizontal and vertical alignment values,
 * installs the layout with fixed 5-pixel margins, then creates the item's control inside.
 * AlignLayout sizes the composite to the first child's preferred size plus margins. On layout, it
 * clips that size to the margin-reduced client area and positions the child by the chosen
 * alignment. The nested subclasses only preset the alignment code.
 */
package com.cm55.swt;

import com.cm55.ui2.Alignment;
import com.cm55.ui2.Margin;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * ダミーコンポジットです。
 * 中に入れたアイテムを整列させます。
 */
class AlignComposite extends BaseComposite<Composite> implements Alignment
{
	private static final Logger log = LogFactory2.getLogger(AlignComposite.class);

	/** 下位4ビットが水平、次の4ビットが垂直の整列指定 */
	public int alignment;
	
	/**
	 * The single child, registered through addChildren and realized inside the composite by
	 * createControl.
	 */
	public WidgetBase item;

	public AlignComposite(int alignment, WidgetBase item) {
		this.alignment = alignment;
		this.item = item;
		addChildren(item);
	}
	
	public static class DefaultAlign extends AlignComposite {
		public DefaultAlign(WidgetBase item) {
			super(CENTER, item);
		}
	}
	
	public static class LeftAlign extends AlignComposite {
		public LeftAlign(WidgetBase item) {
			super(LEFT, item);
		}
	}
	
	public static class RightAlign extends AlignComposite {
		public RightAlign(WidgetBase item) {
			super(RIGHT, item);
		}
	}
	
	public static class TopAlign extends AlignComposite {
		public TopAlign(WidgetBase item) {
			super(TOP, item);
		}
	}

	public static class BottomAlign extends AlignComposite {
		public BottomAlign(WidgetBase item) {
			super(BOTTOM, item);
		}
	}
	
	public static class BottomLeftAlign extends AlignComposite {
		public BottomLeftAlign(WidgetBase item) {
			super(BOTTOM_LEFT, item);
		}
	}
	
	public static class BottomRightAlign extends AlignComposite {
		public BottomRightAlign(WidgetBase item) {
			super(BOTTOM_RIGHT, item);
		}
	}
	
	public static class TopLeftAlign extends AlignComposite {
		public TopLeftAlign(WidgetBase item) {
			super(TOP_LEFT, item);
		}
	}

  public static class TopRightAlign extends AlignComposite {
    public TopRightAlign(WidgetBase item) {
      super(TOP_RIGHT, item);
    }
  }
	
	@Override
	public Composite createControl(Composite parent, boolean own) {
		if (log.isTraceEnabled()) log.trace("Realize " + parent + "," + own);
		// With own false, the caller's composite receives the layout itself, replacing any layout
		// it had.
		if (own) parent = new Composite(parent, SWT.NONE);
		AlignLayout layout = new AlignLayout();
		Margin margin = new Margin(5,5);
		layout.marginWidth = margin.width;
		layout.marginHeight = margin.height;
		// 水平整列
		switch (alignment & HORIZONTAL) {
		case LEFT:
			layout.hAlign = SWT.LEFT;
			break;
		case RIGHT:
			layout.hAlign = SWT.RIGHT;
			break;
		// A horizontal part equal to 3 stretches the item across the width; values with no case
		// fall back to centering.
		case 3:
			layout.hAlign = SWT.FILL;
			break;
		default:
			layout.hAlign = SWT.CENTER;
			break;
		}
		// 垂直整列指定
		switch (alignment & VERTICAL) {
		case TOP:
			layout.vAlign = SWT.TOP;
			break;
		case BOTTOM:
			layout.vAlign = SWT.BOTTOM;
			break;
		// Likewise, a vertical part equal to 48 fills the height, and unmatched values center.
		case 48:
			layout.vAlign = SWT.FILL;
			break;
		default:
			layout.vAlign = SWT.CENTER;
			break;
		}
		parent.setLayout(layout);
		// The item is always asked to create its own control, which becomes the child that
		// AlignLayout positions.
		item.createControl(parent, true);
		return parent;
	}

	/**
	 * Layout for a composite with one meaningful child: only children[0] is sized and placed. Its
	 * preferred size is cached in prefSize until a flush.
	 */
	public static class AlignLayout extends Layout
	{
		public int hAlign = SWT.CENTER;

		public int vAlign = SWT.CENTER;

		public int marginWidth;

		public int marginHeight;

		protected Point prefSize;

		public AlignLayout() {}

		public AlignLayout(int hAlign, int vAlign)
		{
			this.hAlign = hAlign;
			this.vAlign = vAlign;
		}

		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flush)
		{
			if (log.isTraceEnabled()) log.trace("computeSize " + wHint + "," + hHint + "," + flush);
			calcSize(composite.getChildren(), flush);
			// Hints are ignored; a child preferring 80 by 20 with 5-pixel margins gives 90 by 30.
			return new Point(prefSize.x + marginWidth * 2, prefSize.y + marginHeight * 2);
		}

		@Override
		protected void layout(Composite composite, boolean flush)
		{
			if (log.isTraceEnabled()) log.trace("layout " + flush);
			Control[] children = composite.getChildren();
			if (children.length == 0) return;
			calcSize(children, flush);
			// Original client rect divided by margins.
			Rectangle clientRect = composite.getClientArea();
			// Example: a client area 200 wide at x 0 with marginWidth 5 gives controlRect x 5 and
			// width 190. A preferred width of 80 stays 80, and centering puts the child at 5 +
			// (190 - 80) / 2 = 60.
			Rectangle controlRect = new Rectangle(clientRect.x + marginWidth,
			    clientRect.y + marginHeight, clientRect.width - marginWidth * 2,
			    clientRect.height - marginHeight * 2);
			// Checks control size.
			int controlW = Math.min(prefSize.x, controlRect.width);
			int controlH = Math.min(prefSize.y, controlRect.height);

			if (log.isTraceEnabled()) {
			  log.trace("controlRect:"+controlRect);
			  log.trace("controlW/H "+controlW+","+controlH);
			}
			
			// Horizontal alignment.
			int ctlX, ctlY;
			// FILL ignores the preferred size and takes the full margin-reduced width; RIGHT puts
			// the child's right edge at the inner edge of the right margin.
			switch (hAlign)
			{
				case SWT.FILL:
					ctlX = controlRect.x;
					controlW = controlRect.width;
				break;
				case SWT.LEFT:
					ctlX = controlRect.x;
				break;
				case SWT.RIGHT:
					ctlX = controlRect.x + controlRect.width - controlW;
				break;
				default:
					ctlX = controlRect.x + (controlRect.width - controlW) / 2;
				break;
			}
			// Vertical alignment
			switch (vAlign)
			{
				case SWT.FILL:
					ctlY = controlRect.y;
					controlH = controlRect.height;
				break;
				case SWT.TOP:
					ctlY = controlRect.y;
				break;
				case SWT.BOTTOM:
					ctlY = controlRect.y + controlRect.height - controlH;
				break;
				default:
					ctlY = controlRect.y + (controlRect.height - controlH) / 2;
				break;
			}

			// Any children after the first are left wherever they were.
			children[0].setBounds(ctlX, ctlY, controlW, controlH);
		}

		private void calcSize(Control[] children, boolean flush)
		{
			if (log.isTraceEnabled()) {
				log.trace("calcSize "+flush);
				for (Control c:children) log.trace(" control:"+c);
			}
			// Without flush, a cached size is reused even if the child has changed since.
			if (flush) prefSize = null;
			// This class can support one control only.
			if (prefSize != null) return;
			if (children.length == 0) prefSize = new Point(0, 0);
			else prefSize = children[0].computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			if (log.isTraceEnabled()) log.trace("  prefSize:"+prefSize);
		}
	}
}
