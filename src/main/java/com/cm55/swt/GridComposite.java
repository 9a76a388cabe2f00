/*
 * Column container that stacks its items vertically in a one-column SWT GridLayout, using the
 * inherited margin and spacing. createControl either builds a fresh composite or lays out the
 * given one. It then creates each item's control in array order, so the first item sits at the
 * top, and makes every child fill and grab the horizontal space.
 */
package com.cm55.swt;

import com.cm55.ui2.Column;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class GridComposite extends BaseComposite implements Column
{
  private static final Logger log = LogFactory2.getLogger(GridComposite.class);
	
	protected WidgetBase items[];
	
	public GridComposite(WidgetBase...items) {
		this.items = items;
		addChildren(items);
	}
	
	@Override
	public Composite createControl(Composite parent, boolean own) {
	  if (log.isTraceEnabled()) log.trace("realize " + parent + "," + own);
		if (own) parent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = margin.width;
		layout.marginHeight = margin.height;
		
		layout.horizontalSpacing = spacing.hSpacing;
		layout.verticalSpacing = spacing.vSpacing;
		parent.setLayout(layout);
		
		for (int i = 0; i < items.length; i++) {
			Control c = items[i].createControl(parent, true);
			GridData gd = new GridData();
			gd.horizontalAlignment = SWT.FILL;
			gd.grabExcessHorizontalSpace = true;
			c.setLayoutData(gd);
		}
		return parent;
	}
}
