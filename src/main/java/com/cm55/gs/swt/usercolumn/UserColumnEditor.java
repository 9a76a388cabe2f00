/*
 * Edits one user column definition, covering its title, its display position taken from three
 * radio choices, and its lookup flag. setDefinition loads a record, or defaults, into the widgets
 * and remembers that record. getDefinition writes the widget values back into the same record, or
 * into a new one from the session store when none was given. UserColumnEditorDialog connects the
 * two as its input and output.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.ui.NamedLabel;

import com.cm55.ui.TextItem;

import com.cm55.ui.CommandButton;

import com.cm55.gs.db.usercol.UserColDef;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * ユーザ列定義エディタ
 */
public class UserColumnEditor extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(UserColumnEditor.class);

  /** タイトル */
  @FieldMarker
  public NameTextField titleText;

  /** ラジオボタン */
  @FieldMarker
  public RowPanel shiftRadios;
  
  /** ルックアップ指定 */
  @FieldMarker
  public Button lookupCheck;

  private UserColDef current;

  public UserColumnEditor() {
    this.panelItem = new ControllerItem(this, 
        new TextItem(null, "", new PairedGroup(new Item2[] {
            new NamedLabel(null, "タイトル"), new Bind("titleText", NameTextField.class),
            new NamedLabel(null, "表示"), new RadioItem("shiftRadios", new String[] {"左詰","中央","右詰"}),
            new NamedLabel(null, "ルックアップ"), new CommandButton("lookupCheck", "ルックアップする", null)
            })));
  }

  @Override
  protected void setUp() {}
  
  /** 編集対象をセットする */
  public void setDefinition(UserColDef definition) {
    // A null definition means a new column: the title is cleared, the first radio choice is
    // selected and lookup is unchecked.
    if (definition == null) {
      titleText.setText("");
      shiftRadios.select(0);
      lookupCheck.setSelection(false);
    } else {
      titleText.setText(definition.ucd_title);
      shiftRadios.select(definition.ucd_shift);
      lookupCheck.setSelection(definition.ucd_lookup);
    }
    // The record is kept by reference, so getDefinition later writes into the very object the
    // caller passed in.
    this.current = definition;
  }

  /** 対象を取得する */
  public UserColDef getDefinition() {
    // A record is only created here, on demand, which makes the session required only when editing
    // starts from null.
    if (current == null) {
      UserColDef.UserColDefStore store = session.getStore(UserColDef.class);
      this.current = store.newRecord();
    }
    current.ucd_title = titleText.getText();
    current.ucd_shift = shiftRadios.getSelectionIndex();
    current.ucd_lookup = lookupCheck.getSelection();
    return current;
  }
  
  public static class UserColumnEditorDialog extends BasePanel.DialogBase<UserColumnEditor, UserColDef> {
    public UserColumnEditorDialog(Control ctrl) {
      super(ctrl, "ユーザ定義列", new UserColumnEditor());
      // The shell is packed to fit its content instead of using stored bounds.
      skipBounds = true;
      getShell().pack();
    }
    @Override
    protected void setInput(UserColDef t) {
      panel.setDefinition(t);
    }
    @Override
    protected UserColDef getOutput() {
      return panel.getDefinition();
    }
  }
}
