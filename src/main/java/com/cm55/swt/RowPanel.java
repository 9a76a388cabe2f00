/*
 * Places the non-null items side by side in one row using a GridLayout. The column count equals
 * the number of items actually created, and every cell fills its share of the space.
 */
package com.cm55.swt;

import com.cm55.ui2.Row;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * item+を水平に連ねて表示する。gridLayoutを用いる。
 */
class RowPanel extends BaseComposite implements Row {

  protected WidgetBase items[];
  
  public RowPanel(WidgetBase ...items) {
    this.items = items;
    addChildren(items);
  }
  
  @Override
  public Composite createControl(Composite parent, boolean isolated) {
    // このpanelを表現するComposite
    Composite composite = isolated ? new Composite(parent, SWT.NONE) : parent;
      
    // itemを追加する
    int nItems = 0;      
    for (int i = 0; i < items.length; i++) {
      // Null items are skipped and not counted: items {a, null, b} give a two-column grid.
      if (items[i] == null) continue;
      Control itemControl = items[i].createControl(composite, true);

      // FILL_BOTH makes each item fill its cell and take extra space in both directions.
      GridData gridData = new GridData(GridData.FILL_BOTH);
      itemControl.setLayoutData(gridData);
      nItems++;
    }
      
    // それを横一列に並べるgridLayout
    GridLayout layout = new GridLayout(nItems, true);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;
      
    layout.horizontalSpacing = spacing.hSpacing;      
    layout.verticalSpacing = spacing.vSpacing;
      
    composite.setLayout(layout);
      
    return composite;
      
  }
  
}
