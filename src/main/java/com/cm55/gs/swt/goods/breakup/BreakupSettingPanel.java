/*
 * Edits the two automatic-breakup flags of one SetParent record with two check buttons shown
 * inside a dialog. The dialog's setInput calls loadParent, which keeps the record and copies its
 * flags onto the buttons. Its getOutput calls readParent, which writes the button states back onto
 * that same record and returns it. loadParent must therefore run before readParent.
 */
package com.cm55.gs.swt.goods.breakup;

import com.cm55.ui.TextItem;
import com.cm55.ui.Item2;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemList;
import com.cm55.util.FieldMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 入荷時や陳列時に自動的に分割するかどうかを編集する。
 */
public class BreakupSettingPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(BreakupSettingPanel.class);
  
  public static class BreakupSettingDialog extends BasePanel.DialogBase<BreakupSettingPanel, SetParent> {
    public BreakupSettingDialog(Control parentControl) {
      super(parentControl, "設定編集", new BreakupSettingPanel());
    }
    
    @Override
    protected void applyValue(Session session) {
      // The shell is resized to fit its contents before the base class applies the value.
      getShell().pack();
      super.applyValue(session);
    }

    @Override
    protected void setInput(SetParent parent) {
      panel.loadParent(parent);
    }

    @Override
    protected SetParent getOutput() {
      return panel.readParent();
    }
  }
  
  /**
   * Selection mirrors spr_breakup_on_incoming of the loaded record; storeCheck mirrors
   * spr_breakup_on_store in the same way.
   */
  @FieldMarker public Button incomingCheck;
  @FieldMarker public Button storeCheck;
  
  /**
   * Record given to loadParent; readParent changes and returns this same object, so the caller's
   * record is modified as well.
   */
  private SetParent parentSet;
  
  public BreakupSettingPanel() {
    
    // The first argument of each CommandButton is the same string as a @FieldMarker field name
    // below.
    Item2 buttonItem = new ItemList(new Item2[] {
        new CommandButton("incomingCheck", "入荷時自動分割", null),
        new CommandButton("storeCheck", "店頭陳列時自動分割", null)
    });
    
    panelItem = new ControllerItem(this,
        new TextItem(null, "設定", buttonItem));
  }

  @Override
  protected void initControls() {
  }
  
  private final void reset() {
  }
  
  public void loadParent(SetParent parent) {
    this.parentSet = parent;
    incomingCheck.setSelection(parent.spr_breakup_on_incoming);
    storeCheck.setSelection(parent.spr_breakup_on_store);
  }
  
  public SetParent readParent() {
    parentSet.spr_breakup_on_incoming = incomingCheck.getSelection();
    parentSet.spr_breakup_on_store = storeCheck.getSelection();
    return parentSet;
  }

}
