/*
 * SWT Text wrapper that buffers text until its control exists and forwards the widget's modify,
 * verify, focus, key and traverse events to overridable hooks. A settingText flag brackets
 * programmatic setText so the modify and verify hooks skip those changes, while markModified still
 * runs. By default, Enter moves focus to the next control, gaining focus selects all text, and a
 * user edit fires a ModifiedEvent through modifyText.
 */
package com.cm55.swt;

import com.cm55.ui2.TextInput;
import com.cm55.ui.SwtUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Text の制御
 */
public class TextControl extends ControlWrapper<Text> implements TextInput
{
	/** スタイル */
	protected int style = SWT.BORDER;
		
	/** ＩＭＥモードを設定するフラグ */
	protected int layoutFlags = 0;
	
	/** フォーカスを得たときに全選択されるか */
	protected boolean selectAllOnFocus = true;
	
	/** ENTERキーで次のコントロールに移動させるか */
	protected boolean traverseEnabled = true;
	
	/** contorlが生成される前にsetValueされたなら、ここに程まる */
	private String text;
	
	/** setText中か */
	private boolean settingText;
	
	@Override
	public Text getControl() {
		return super.getControl();
	}
	
	@Override
	public Text createControl(Composite parent, boolean own) {
		// style is only read here, so it must be set before this call.
		control = new Text(parent, style);
		// Applies text passed to setText before the control existed; a buffered null is skipped.
		if (text != null) control.setText(this.text);
		control.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// markModified runs for programmatic changes too; only the subclass hook is
				// suppressed while settingText is true.
				markModified();
				if (!settingText) TextControl.this.modifyText(e);
			}
		});
		
		control.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// SWT calls verify listeners before the text changes, so a verifyText override can
				// refuse an edit by setting e.doit to false.
				if (!settingText) TextControl.this.verifyText(e);
			}
		});
		
		control.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				if (selectAllOnFocus) control.selectAll();
					// Runs whether or not selectAllOnFocus is set.
					TextControl.this.focusGained(e);
			}
			public void focusLost(FocusEvent e) {
				TextControl.this.focusLost(e);
			}
		});
		control.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				TextControl.this.keyPressed(e);
			}
			public void keyReleased(KeyEvent e) {
				TextControl.this.keyReleased(e);
			}
		});
	
		// ENTERキーで次のコントロールへ移動する
		control.addTraverseListener(new TraverseListener()
		{

			@Override
			public void keyTraversed(TraverseEvent event)
			{
				// Turning RETURN into TAB_NEXT makes SWT move focus as if Tab were pressed, and
				// this event then skips the keyTraversed hook.
				if (event.detail == SWT.TRAVERSE_RETURN && traverseEnabled) {
					event.detail = SWT.TRAVERSE_TAB_NEXT;
					return;
				}
				TextControl.this.keyTraversed(event);
			}
		});
		
		// layoutFlags is only read here, so it must be set before createControl.
		SwtUtils.bindImeInputMode(control, layoutFlags);
		return control;
	}
	
  public void setForeground(Color color) {
    control.setForeground(color);
  }

  public void setBackground(Color color) {
    control.setBackground(color);
  }
	
	protected void keyTraversed(TraverseEvent e) {}
	
	public Text getWidget() {
		return control;
	}
	
	public void setText(String s) {
		// コントロールができていない場合は
		// コントロール作成のときにセット
		if (control == null) {
			// Before creation only the value is kept, and null is not converted here.
			this.text = s;
			return;
		}
		
		// Reset in finally so that an exception from setText cannot leave the hooks suppressed.
		settingText = true;
		try {
			if (s == null) s = "";
			control.setText(s);
		} finally {
			settingText = false;
		}
		
		layout();
	}
	
	/**
	 * This and the other direct control accessors need createControl to have run first.
	 */
	public String getText() {
		return control.getText();
	}
	
	/** 編集可能か否か */
	public void setEditable(boolean b) {
		control.setEditable(b);
	}
	
	/** 編集可能か否か */
	public boolean getEditable() {
		return control.getEditable();
	}

	public void setValue(Object o) {
		// Any non-String value throws a ClassCastException.
		setText((String)o);
	}
	
	public Object getValue() {
		return getText();
	}
	
	public int getCharCount() {
		return control.getCharCount();
	}

	@Override
	public void selectAll()	{
	  control.selectAll();
	}

	public int getSelectionCount() {
		return control.getSelectionCount();
	}

	protected void verifyText(VerifyEvent e) {}	
	
	protected void modifyText(ModifyEvent e) {
		fireEvent(new ModifiedEvent(this));
	}
	
	protected void focusGained(FocusEvent e) {}
	
	protected void focusLost(FocusEvent e) {}
	
	protected void keyPressed(KeyEvent e) {}
	
	protected void keyReleased(KeyEvent e) {}
	
	protected void beep() {
		SwtUtils.beep(control);
	}
	
	public void setSelection(int start) {
		control.setSelection(start);
	}
	
	public void setSelection(int start, int end) {
		control.setSelection(start, end);
	}
	
	public void setSelection(Point p) {
		control.setSelection(p);
	}
	
	public static class ModifiedEvent {
		public TextControl source;
		private ModifiedEvent(TextControl source) {
			this.source = source;
		}
	}
}
