/*
 * Lays out up to five child items in border regions (top, left, center, right, bottom) with an SWT
 * FormLayout. createControl first creates a control for each non-null item, then attaches each
 * control to the container edges or to its neighbours. Margins inset the outer edges and spacings
 * separate neighbours. Only the center is squeezed from all four sides; the other regions keep
 * part of their preferred size.
 */
package com.cm55.swt;

import com.cm55.ui2.Section;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class BorderPanel extends BaseComposite<Composite> implements Section {

  private static final Logger log = LogFactory2.getLogger(BorderPanel.class);

  public BorderPanel(WidgetBase topItem, WidgetBase leftItem, WidgetBase centerItem, WidgetBase rightItem, WidgetBase bottomItem) {
    this.centerItem=centerItem;
    this.leftItem=leftItem;
    this.rightItem=rightItem;
    this.topItem=topItem;
    this.bottomItem=bottomItem;
    addChildren(topItem, leftItem, centerItem, rightItem, bottomItem);
  }

  public WidgetBase centerItem;
  public WidgetBase leftItem;
  public WidgetBase rightItem;
  public WidgetBase topItem;
  public WidgetBase bottomItem;

  @Override
  public Composite createControl(Composite parent, boolean isolated) {
    if (log.isTraceEnabled()) log.trace("realize "+parent+", "+isolated);

    // When not isolated, the parent itself becomes the container and its layout is replaced by the
    // FormLayout set below.
    Composite composite = isolated ? new Composite(parent, SWT.NONE) : parent;

    Control centerControl = null;
    Control leftControl = null;
    Control rightControl = null;
    Control topControl = null;
    Control bottomControl = null;
    // All child controls must exist before any FormData is built, because attachments to a
    // neighbour take the neighbour's Control object.
    if (centerItem != null) centerControl = centerItem.createControl(composite, true);
    if (leftItem != null) leftControl = leftItem.createControl(composite, true);
    if (rightItem != null) rightControl = rightItem.createControl(composite, true);
    if (topItem != null) topControl = topItem.createControl(composite, true);
    if (bottomItem != null) bottomControl = bottomItem.createControl(composite, true);

    // Each outer edge uses the same margin on both sides, horizontally or vertically, and
    // neighbours are separated by one spacing value per axis.
    int leftMargin = margin.width;
    int rightMargin = margin.width;
    int topMargin = margin.height;
    int bottomMargin = margin.height;

    int hSpacing = spacing.hSpacing;
    int vSpacing = spacing.vSpacing;

    composite.setLayout(new FormLayout());

    // The center stretches between whatever surrounds it: with a left control and hSpacing 5, its
    // left edge sits 5 pixels right of the left control; with no left control, it sits leftMargin
    // pixels from the container's left edge.
    if (centerControl != null) {
      FormData f = new FormData();
      if (leftControl == null) {
        f.left = new FormAttachment(0, leftMargin);
      } else {
        f.left = new FormAttachment(leftControl, hSpacing);
      }
      if (rightControl == null) {
        // A negative offset from the 100% position pulls the edge inward, so a rightMargin of 4
        // ends the center 4 pixels short of the right edge.
        f.right = new FormAttachment(100, -rightMargin);
      } else {
        f.right = new FormAttachment(rightControl, -hSpacing);
      }
      if (topControl == null) {
        f.top = new FormAttachment(0, topMargin);
      } else {
        f.top = new FormAttachment(topControl, vSpacing);
      }
      if (bottomControl == null) {
        f.bottom = new FormAttachment(100, -bottomMargin);
      } else {
        f.bottom = new FormAttachment(bottomControl, -vSpacing);
      }
      centerControl.setLayoutData(f);
    }

    // The left control has no right attachment, so FormLayout gives it its preferred width;
    // vertically it fits between top and bottom like the center.
    if (leftControl != null) {
      FormData f = new FormData();
      f.left = new FormAttachment(0, leftMargin);
      if (topControl == null) {
        f.top = new FormAttachment(0, topMargin);
      } else {
        f.top = new FormAttachment(topControl, vSpacing);
      }
      if (bottomControl == null) {
        f.bottom = new FormAttachment(100, -bottomMargin);
      } else {
        f.bottom = new FormAttachment(bottomControl, -vSpacing);
      }
      leftControl.setLayoutData(f);
    }
    // The right region mirrors the left: it is anchored only to the right edge and keeps its
    // preferred width.
    if (rightControl != null) {
      FormData f = new FormData();
      f.right = new FormAttachment(100, -rightMargin);
      if (topControl == null) {
        f.top = new FormAttachment(0, topMargin);
      } else {
        f.top = new FormAttachment(topControl, vSpacing);
      }
      if (bottomControl == null) {
        f.bottom = new FormAttachment(100, -bottomMargin);
      } else {
        f.bottom = new FormAttachment(bottomControl, -vSpacing);
      }
      rightControl.setLayoutData(f);
    }
    // Top and bottom span the full width between the side margins and ignore the side regions;
    // with no opposite attachment they keep their preferred height.
    if (topControl != null) {
      FormData f = new FormData();
      f.top = new FormAttachment(0, topMargin);
      f.left = new FormAttachment(0, leftMargin);
      f.right = new FormAttachment(100, -rightMargin);
      topControl.setLayoutData(f);
    }
    if (bottomControl != null) {
      FormData f = new FormData();
      f.bottom = new FormAttachment(100, -bottomMargin);
      f.left = new FormAttachment(0, leftMargin);
      f.right = new FormAttachment(100, -rightMargin);
      bottomControl.setLayoutData(f);
    }
    return composite;
  }
}
