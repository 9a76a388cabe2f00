/*
 * Provides a panel with a single text area and a dialog wrapper that fills it with an initial
 * string and returns the entered text. TextInputPanel forwards its input to setInput and reads its
 * output through getValidatedText. That method wraps the text in a TextInputResult, runs
 * checkResult on it, and returns null after showing a notice when an error was set.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

/**
 * テキストのみ入力
 */
public class TextInputDialog extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(TextInputDialog.class);

  @FieldMarker
  public SizedBase textArea;


  public static class TextInputPanel extends DialogBase<TextInputDialog, String> {

    public TextInputPanel(Control parent, String title) {
      super(parent, title, new TextInputDialog());
      // The listener is registered by the method name string "checkText", so renaming checkText
      // means changing this string as well.
      panel.addChildListener(TextInputResult.class, this, "checkText");
    }
    @Override
    protected void setInput(String input) {
      panel.setInput(input);
    }
    @Override
    protected String getOutput() {
      return panel.getValidatedText();
    }

    @MethodAnnotation
    public void checkText(TextInputResult result) {
    }
  }

  public TextInputDialog() {
    // The Bind name "textArea" names the public textArea field, which receives the SizedBase
    // control used by setInput and getValidatedText.
    panelItem = new ControllerItem(this,
      new TextItem(null, "",
        new Bind("textArea", SizedBase.class)
      )
    );
  }

  @Override
  protected void initControls() {
  }

  public void setInput(String input) {
    textArea.setText(input);
  }

  public String getValidatedText() {
    String text = textArea.getText();
    TextInputResult result = new TextInputResult(text);
    checkResult(result);
    String err = result.error;
    // Any non-null error set on the result during checkResult cancels the output: the notice shows
    // the message and the caller receives null instead of the text.
    if (err != null) {
      SwtUtils.showNotice(getShell(), err);
      return null;
    }
    return text;
  }

  protected String validateText(String text) {
    return null;
  }

  public class TextInputResult {
    public final String text;
    /**
     * Left mutable so that code handling the result during checkResult can record a message. A
     * null value means the text is accepted.
     */
    public String error;
    private TextInputResult(String text) {
      this.text = text;
    }
  }

}
