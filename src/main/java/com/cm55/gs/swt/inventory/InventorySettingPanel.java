/*
 * Edits one inventory setting: two radio buttons choose whether dropping to the order or
 * replenishment point counts as "at or below" or as "strictly below". initPanel loads the
 * GsInventorySetting and selects a radio from its underAction flag. The dialog's onClose calls
 * write, which stores the choice back.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.inventory.GsInventorySetting;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

public class InventorySettingPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(InventorySettingPanel.class);

  private GsInventorySetting setting;

  @FieldMarker
  public RowPanel underRadios;

  @Override
  protected com.cm55.gs.help.HelpPage getHelpPage() {
    return new HelpPage("window/setting/InventorySetting.html");
  }

  public InventorySettingPanel() {
    panelItem = new ControllerItem(this, new TextItem(null, "発注点割れ・補充点割れの解釈",
        new RadioItem("underRadios", new String[] {"以下になった場合", "未満になった場合"}), null));
  }

  @Override
  protected void initPanel() {
    setting = GsInventorySetting.loadSetting(session);
    // false selects index 0 ("以下", at or below) and true selects index 1 ("未満", below).
    underRadios.select((setting.underAction == false) ? 0 : 1);
  }

  public void write() {
    // Index 0 maps to false; any other index, including -1 when nothing is selected, maps to true.
    setting.underAction = (underRadios.getSelectionIndex() == 0) ? false : true;
    try {
      // A DbException is swallowed, so a failed save gives no notice and the change stays only in
      // memory.
      GsInventorySetting.saveSetting(session, setting);
    } catch (DbException t1) {}
  }

  public static class InventorySettingDialog extends PanelFactory<InventorySettingPanel> {
    public InventorySettingDialog(Control control) {
      super(control, "在庫管理設定", new InventorySettingPanel());
      // このダイアログはサイズを設定しない
      this.skipBounds = true;
      // Sizes the shell to its content, since stored bounds are skipped.
      getShell().pack();
    }

    @Override
    protected void onClose() {
      // Saves before the base close logic runs, so any way of closing the dialog writes the
      // setting.
      panel.write();
      super.onClose();
    }
  }
}
