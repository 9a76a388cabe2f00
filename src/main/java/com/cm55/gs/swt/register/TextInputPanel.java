/*
 * Asks for one entry of free text in a modal dialog, showing a multi-line prompt above a
 * RegisterEdit field whose enter, escape and 万券 keys come from the stored key assignments. When
 * the field fires an event, textEditEvent turns it into a string and calls onTextSelected.
 * TextInputDialog overrides that hook to record the string and close, and show returns it.
 * inputText creates and shows the dialog in one call.
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.KeyCode;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.TextItem;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * 汎用的にテキストを入力する。
 *
 */
public class TextInputPanel extends BasePanel {
  
  private static final Log log = LogFactory.getLog(TextInputPanel.class);
  
  /**
   * コンストラクタ。
   * @param prompt 質問文。改行ごとに一行のラベルになる
   * @param singleEnter 入力したらすぐに決定するのか
   */
  public TextInputPanel(String prompt, boolean singleEnter) {
    // Each newline-separated line of the prompt becomes its own label; StringTokenizer skips blank
    // lines.
    ArrayList<Item2>items = new ArrayList<>();
    StringTokenizer st = new StringTokenizer(prompt, "\n");
    while (st.hasMoreTokens()) items.add(new LabelItem(null, st.nextToken()));    
    panelItem = new ControllerItem(this, 
        new BorderAttachments.VerticalAttachments(null, 
            new TextItem(null, "", new ItemList(items.toArray(new Item2[0]))), 
            new Bind("textEdit", RegisterEdit.class)
        )
     );
    // Stored for bindTextEdit, which runs later from initialize.
    this.singleEnter = singleEnter;
  }
  
  /**
   * TextInputDialog binds this field directly into its layout.
   */
  public Item2 panelItem;

  /** テキスト入力 */
  @FieldMarker
  public RegisterEdit textEdit;
  
  @Override
  protected void initialize() {
    bindTextEdit();
  }
  
  private final void bindTextEdit() {
    Preference.PreferenceStore prefStore = (Preference.PreferenceStore)session.lookup(Preference.class);
    this.keyDefinitions = prefStore.getOrCreateInstance(KeyDefinitions.class, true);    
    // Non-numeric mode, so the field takes general text rather than numbers only.
    RegisterEdit.RegisterEditorConfig mode = new RegisterEdit.RegisterEditorConfig().setNumeric(false);
    // The enter keys are the keys assigned to ENTER and ENTER2.
    mode.setEnterKeys(new KeyCode[] {keyDefinitions.getKey(RegisterFunction.ENTER), keyDefinitions.getKey(RegisterFunction.ENTER2)});
    if (singleEnter) {
      mode.setEnterKeys(new KeyCode[] {keyDefinitions.getKey(RegisterFunction.ENTER), keyDefinitions.getKey(RegisterFunction.ENTER2)});
    }
    textEdit.setConfig(mode);
    // ESCAPE uses its assignment as it is, while MANKEN on the next line falls back to INSERT when
    // it has none.
    textEdit.escapeKey = keyDefinitions.getKey(RegisterFunction.ESCAPE);
    textEdit.mankenKey = keyDefinitions.getKeyOrDefault(RegisterFunction.MANKEN, KeyCode.INSERT);
    // The listener name must match textEditEvent below.
    textEdit.addListener(RegisterEdit.RegisterEditEventFired.class, this, "textEditEvent");
  }

  @MethodAnnotation
  protected void textEditEvent(RegisterEdit.RegisterEditEventFired e) {
    // Empty input reports null, a text event reports its text, and a function key reports an empty
    // string, so a caller can tell the three apart; any other event type trips the assertion when
    // assertions are enabled and is otherwise ignored.
    if (e instanceof RegisterEdit.RegisterEditEventEmpty) {
      onTextSelected(null);
    } else if (e instanceof RegisterEdit.RegisterEditEventNumber) {
      RegisterEdit.RegisterEditEventNumber te = (RegisterEdit.RegisterEditEventNumber)e;
      onTextSelected(te.text);
    } else if (e instanceof RegisterEdit.RegisterEditEventFunction) {
      onTextSelected("");
    } else assert false;
  }
  
  /**
   * 入力選択された。
   * @param text テキスト
   * 
   */
  protected void onTextSelected(String text) {
  }
  
  protected KeyDefinitions keyDefinitions;
  
  /** 入力したらすぐに決定するのか */
  protected boolean singleEnter;

  /**
   * 入力ダイアログ。
   */
  public static class TextInputDialog extends SizedDialog {
    
    public TextInputPanel panel;
    
    /**
     * Stays null unless onTextSelected runs before show returns.
     */
    protected String result;
    /**
     * コンストラクタ。親コントロールを指定する。
     */
    public TextInputDialog(Control parent, String title, String prompt, boolean singleEnter) {
      super(parent, title, DialogShell.ModalType.PRIMARY_MODAL, true);
      skipBounds = true;
      // The anonymous subclass stores the text in result and closes the dialog.
      panel = new TextInputPanel(prompt, singleEnter) {
        @Override
        protected void onTextSelected(String text) {
          if (log.isTraceEnabled()) log.trace("TextInputPanel selected " + text);
          TextInputDialog.this.result = text;
          TextInputDialog.this.close();
        }
        
      };
      new Binder().bind(content, this, new MarginItem(panel.panelItem));
      getShell().pack();
    }
    
    /**
     * 表示する。
     * @param font フォント
     * @param session セッション
     * @return 入力文字列
     */
    public String show(Font font, Session session) {
      // The panel gets its session first, because bindTextEdit reads key assignments through it;
      // the shell is packed again after the font is applied so its size fits the new font.
      panel.setup(session, getShell());
      DialogUtil.applyFont(getShell(), font);
      getShell().pack();      
      super.applyValue(null);
      // Null if the dialog closed without an event from the text field.
      return result;
    }
  }
  
  /**
   * 入力させる。
   * @param session セッション
   */
  public static String inputText(Control parent, String title, String prompt, Font font, Session session, boolean singleEnter) {
    // A new dialog is built for each call.
    return new TextInputDialog(parent, title, prompt, singleEnter).show(font, session);
  }
}
