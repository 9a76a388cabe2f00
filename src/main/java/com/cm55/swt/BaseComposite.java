/*
 * Base for SWT composites holding a margin and a spacing, each 5 by 5 until set. GridComposite
 * reads both in createControl, so the setters must run before it.
 */
package com.cm55.swt;

import com.cm55.ui2.Margin;
import com.cm55.ui2.Spaced;
import com.cm55.ui2.Spacing;

import org.eclipse.swt.widgets.Composite;

abstract class BaseComposite<T extends Composite> extends WidgetBase<T> implements Spaced
{
	protected Margin margin = new Margin(5,5);
	
	protected Spacing spacing = new Spacing(5,5);

	public void setMargin(Margin margin) {
		this.margin = margin;
	}

	public void setSpacing(Spacing spacing) {
		this.spacing = spacing;
	}
}
