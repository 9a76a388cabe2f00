/*
 * Edits receipt settings in a dialog with two named choices: a spinner for the number of receipt
 * copies, and the header/footer panel. initialize loads the stored ReceiptSetting and fills the
 * spinner. save writes the spinner value back, stores the setting, then calls the header/footer
 * panel's getOutput. The dialog's output is save's result, so null signals a failed save.
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.db.Preference;
import com.cm55.gs.dev.rp.ReceiptSetting;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MethodItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class ReceiptSettingPanel extends BasePanel {
  
  public static class ReceiptSettingDialog extends BasePanel.BaseDialog<ReceiptSettingPanel, Boolean> {
    
    public ReceiptSettingDialog(Control parent) {
      super(parent, "レシート設定", new ReceiptSettingPanel());
    }

    @Override
    protected Boolean getOutput() {
      return panel.save();
    }
  }
  private static final Logger log = LogFactory2.getLogger(ReceiptSettingPanel.class);
  
  /** ヘッダーフッターパネル */
  private HeadFootPanel receiptPanel;
  
  /** レシート設定 */
  private ReceiptSetting receiptSetting;
  
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/register/ReceiptSetting.html");
  }

  public ReceiptSettingPanel() {
    // ヘッダーとフッター
    addChild(receiptPanel = new HeadFootPanel());
    
    // The MethodItem name "copiesSpinner" matches the public @FieldMarker field of that name,
    // which initialize and save use.
    Item2 settingItem = new TextItem(null, "レシート設定",  
        new PairedGroup(new Item2[] {
            new LabelItem(null, "レシート発行枚数："),
            new MethodItem("copiesSpinner", null)
        })
    );
    
    panelItem = new ControllerItem(this, 
        new MultiChoiceDefinition(null, null, 
            new MultiChoiceDefinition.NamedItem("レシート設定", settingItem), 
            new MultiChoiceDefinition.NamedItem("ヘッダ・フッタ", receiptPanel.getItem())
        )
    );
  }
  
  @FieldMarker
  public Spinner copiesSpinner;
  
  @Override
  protected void initialize() {
    // receiptSetting is assigned only here, so save must not run before initialize.
    receiptSetting = Preference.getPreference(session, ReceiptSetting.class, true);
    // Minimum and maximum are set before the selection so the spinner clamps the stored copy count
    // into 1 to 10; a stored 0 would show as 1, and 15 as 10.
    copiesSpinner.setMinimum(1);
    copiesSpinner.setMaximum(10);
    copiesSpinner.setSelection(receiptSetting.receiptCopies);
  }
  
  public Boolean save() {    
    // レシート設定を保存
    receiptSetting.receiptCopies = copiesSpinner.getSelection();
    // A failure to store the receipt setting is shown and the dialog stays open.
    try {
      Preference.setPreference(session, receiptSetting);
    } catch (Exception ex) {
      SwtUtils.showProblem(getShell(), "レシート設定を保存できませんでした");
      return null;
    }
    // Reached only after the copies setting was stored, so a failed save never calls getOutput;
    // its result is not used.
    receiptPanel.getOutput();
    return Boolean.TRUE;
  }  
}
