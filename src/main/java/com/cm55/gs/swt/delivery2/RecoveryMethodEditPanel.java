/*
 * Edits one recovery-method record in a dialog with a name field and a no-debt-note check button.
 * The edit either updates an existing record or inserts a new one. The nested creator passes the
 * dialog input to loadMethod and takes the dialog result from collectMethod. Whether collectMethod
 * updates or inserts depends only on whether loadMethod was given a non-null record first, because
 * loadedMethod is set nowhere else.
 */
package com.cm55.gs.swt.delivery2;

import com.cm55.ui.CommandButton;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.Item2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.RecoveryMethod.RecoveryMethodStore;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TextUtil;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class RecoveryMethodEditPanel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(RecoveryMethodEditPanel.class);

  /**
   * Dialog wrapper whose input and output both go through the panel, so the panel's own state
   * decides what the dialog returns.
   */
  static public class RecoveryMethodEditCreator extends DialogBase<RecoveryMethodEditPanel, RecoveryMethod> {

    public RecoveryMethodEditCreator(Control parent) {
      super(parent, "回収方法編集", new RecoveryMethodEditPanel());
      resizable = true;
      setWidth(400);
    }
    
    @Override protected void setInput(RecoveryMethod input) {
      panel.loadMethod(input);
    }
    
    @Override protected RecoveryMethod getOutput() {
      return panel.collectMethod();
    }
  }

  /**
   * The string passed to Bind in the constructor matches this field's name.
   */
  @FieldMarker
  public NameTextField nameText; 

  @FieldMarker
  public Button noDebtCheck;

  public RecoveryMethodEditPanel() {
    panelItem = new ControllerItem(
      this, new TextItem(null, "", new PairedGroup(new Item2[] {
        new NamedLabel(null, "名称："), new Bind("nameText", NameTextField.class),
        new NamedLabel(null, "請求書無し："), new CommandButton("noDebtCheck", "請求書無しモード", null)
      }))
    );
  }

  @Override
  protected void initPanel() {

  }

  /**
   * Stays null in new mode, because loadMethod returns early on null input; that makes
   * collectMethod insert a new record instead of writing this one.
   */
  private RecoveryMethod loadedMethod;

  public void loadMethod(RecoveryMethod input) {
    if (input == null) return;
    this.loadedMethod = input;
    nameText.setText(input.rmd_name);
    noDebtCheck.setSelection(input.rmd_no_debt_note);
  }

  public RecoveryMethod collectMethod() {

    // A null result from nullIfBlank stops the save with a notice and returns null, so no record
    // is written or inserted.
    String name = TextUtil.nullIfBlank(nameText.getText());
    if (name == null) {
      SwtUtils.showNotice(getShell(), "名称を入力してください");
      return null;
    }

    // 編集モードの場合
    if (loadedMethod != null) {
      loadedMethod.rmd_name = name;
      loadedMethod.rmd_no_debt_note = noDebtCheck.getSelection();
      // The changes are written into the same object that was loaded, so a caller holding that
      // reference, such as a list row, sees the new values.
      loadedMethod.write(null);
      return loadedMethod;
    }

    // 新規モードの場合
    RecoveryMethodStore methodStore = (RecoveryMethodStore) session.getTable(RecoveryMethod.class);
    RecoveryMethod newMethod = methodStore.newRecord();
    newMethod.rmd_name = name;
    // The number comes from the store's nextNumber and is assigned before insert.
    newMethod.rmd_number = methodStore.nextNumber();
    newMethod.rmd_no_debt_note = noDebtCheck.getSelection();
    newMethod.insert(null);
    return newMethod;

  }
  
}
