/*
 * Builds a Text inside a Composite with a FillLayout, so the text fills an area whose preferred
 * size the Composite decides. That size is computed once and cached. Edits mark the control
 * modified and post TextChangedEvent unless they come from setText. style, rowMultiplier and
 * fieldFlags are read by createControl, so they must be set before it runs.
 */
package com.cm55.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * サイズを指定可能な文字列入力コントロールです。
 */
public class SizedBase extends BaseControl {

	protected int style = SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP;
	protected Composite composite;
	protected Text textControl;
	protected int rowMultiplier = 1;
	protected Point cachedSize;
	protected int fieldFlags = 0;

	@Override
	public Control createControl(Composite parent) {
		composite = new Composite(parent, 0) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				// After the first computation the same Point is returned for any hints, so later
				// changes to rowMultiplier, font or text do not change the size.
				if (cachedSize != null) return cachedSize;
				Point p = super.computeSize(wHint, hHint, changed);
				// Only the height is scaled. For example, a single-line height of 20 with
				// rowMultiplier 3 gives 60.
				// An empty text measures a few characters on one line, so the area has room for 5 lines of
				// 40 characters at least.
				GC gc = new GC(textControl);
				Point least = textControl.computeSize(
						(int)gc.getFontMetrics().getAverageCharacterWidth() * 40, textControl.getLineHeight() * 5);
				gc.dispose();
				cachedSize = new Point(Math.max(p.x, least.x), Math.max(p.y * rowMultiplier, least.y));
				return cachedSize;
			}
		};
		composite.setLayout(new FillLayout());

		textControl = new Text(composite, style);
		textControl.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// notifyModified runs even for changes made by setText; only the event posting in
				// modifyText checks settingText.
				notifyModified();
				SizedBase.this.modifyText(e);
			}
		});
		SwtUtils.bindImeInputMode(textControl, fieldFlags);

		return composite;
	}

	private boolean settingText;

	private final void modifyText(ModifyEvent e) {
		if (settingText)
			return;
		post(new TextChangedEvent(this));
	}

	/**
	 * settingText is cleared in finally so an exception from the Text cannot leave events
	 * suppressed. A null becomes an empty string, and unlike TextInput the modified state is not
	 * cleared here.
	 */
	public void setText(String s) {
		settingText = true;
		try {
			if (s == null) s = "";
			textControl.setText(s);
		} finally {
			settingText = false;
		}
	}

	public String getText() {
		return textControl.getText();
	}

	public void append(String s) {
		textControl.append(s);
	}

	public void setEditable(boolean value) {
		textControl.setEditable(value);
	}

	public boolean getEditable() {
		return textControl.getEditable();
	}

	public static class TextChangedEvent {
		public SizedBase textArea;

		private TextChangedEvent(SizedBase t) {
			this.textArea = t;
		}
	}

}
