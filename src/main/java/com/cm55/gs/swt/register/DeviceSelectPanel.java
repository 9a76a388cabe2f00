/*
 * Lets the user choose the receipt printer and the customer display for the register, each through
 * its own DeviceSettingsPanel laid out side by side. setup loads the current terminal record,
 * reads its stored printer and display selections, and hands each selection to its sub-panel along
 * with the device configurations that sub-panel may offer. getOutput checks that both sub-panels
 * report a selection, then puts the same two selection objects back into the terminal's
 * preferences and writes the record. The nested dialog wraps the panel and returns that result, so
 * setup must run before getOutput, because dbServer and both selections are set there.
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.cd.CustomerDisplaySelection;
import com.cm55.gs.dev.cd.dmd.DMD110Config;
import com.cm55.gs.dev.cd.vfd.VFD2002EConfig;
import com.cm55.gs.dev.rp.ReceiptPrinterSelection;
import com.cm55.gs.dev.rp.escpos.EscPosConfig;
import com.cm55.gs.dev.rp.os.OSPrConfig;
import com.cm55.gs.dev.rp.tmt88.TMT88Config;
import com.cm55.gs.dev.rp.tsp100.TSP100Config;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.device.DeviceSettingsPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.TextItem;
import com.cm55.ui.WaitCursor;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

/**
 * レジの機器を選択するパネル
 */
public class DeviceSelectPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(DeviceSelectPanel.class);

  private DeviceSettingsPanel printerPanel;
  private DeviceSettingsPanel displayPanel;

  public DeviceSelectPanel() {
    // The fields are assigned inside the call, so the instance registered as a sub-panel is the
    // same one whose item is laid out below.
    addSubPanel(printerPanel = new DeviceSettingsPanel());
    addSubPanel(displayPanel = new DeviceSettingsPanel());

    Item2 printerItem = new TextItem(null, "レシートプリンタ", printerPanel.getPanelItem());
    Item2 displayItem = new TextItem(null, "カスタマディスプレイ", displayPanel.getPanelItem());
    // The two labelled items are stacked in one ItemList inside a horizontal attachment that has
    // nothing on either side.
    panelItem = new ControllerItem(this,
      new BorderAttachments.HorizontalAttachments(null, new ItemList(new Item2[] { printerItem, displayItem }), null));
  }

  private Terminal dbServer;
  private ReceiptPrinterSelection printerSelection;
  private CustomerDisplaySelection displaySelection;

  @Override
  protected void setup() {

    // サーバ
    dbServer = Terminal.loadCurrent(session);


    // レシートプリンタ

    // 選択情報取得
    printerSelection = dbServer.getPref(ReceiptPrinterSelection.class);

    // 設定
    printerPanel.setSelection(printerSelection, new DeviceConfig [] {
      new OSPrConfig(),
      new TMT88Config(),
      new EscPosConfig(),
      new TSP100Config()
    });

    // カスタマディスプレイ

    // 選択情報取得
    displaySelection = dbServer.getPref(CustomerDisplaySelection.class);

    // 設定
    displayPanel.setSelection(displaySelection, new DeviceConfig [] {
      new DMD110Config(),
      new VFD2002EConfig()
    });
  }

  @Override protected HelpPage getHelpPage() {
    return new HelpPage("window/register/DeviceSelection.html");
  }

  private final void reset() {
  }

  /**
   * 現在選択されている内容で決定する
   */
  public Object getOutput() {
    // The wait cursor is disposed in finally, so it is removed even when the check below returns
    // early; it covers only the check, not the save.
    WaitCursor waitCursor = new WaitCursor(getShell());
    try {
      // 選択されていなければキャンセル
      if (printerPanel.getSelection() == null || displayPanel.getSelection() == null) return null;
    } finally {
      waitCursor.dispose();
    }

    // 選択されたデバイスを保存する
    dbServer.setPref(printerSelection);
    dbServer.setPref(displaySelection);

    // 保存
    dbServer.write(null);

    // The guard avoids walking the preference map when trace logging is off.
    if (log.isTraceEnabled()) {
      for (Object object: dbServer.getPrefMap().values()) {
        log.trace("prefMap: " + object);
      }
    }
    // Any non-null object means the selection was saved; only null tells the caller nothing was
    // stored.
    return new Object();
  }

  public static class DeviceSelectDialog
      extends DialogBase<DeviceSelectPanel, Object> {

    public DeviceSelectDialog(Control parent) {
      super(parent, "レジ用機器選択", new DeviceSelectPanel());
      skipBounds = true;
      // The shell is packed after the panel is built, so the dialog's size comes from its
      // content's preferred size.
      getShell().pack();
    }

    @Override
      protected void setInput(Object input) {
    };

    @Override
    protected Object getOutput() {
      // A null result here means the panel saved nothing.
      return panel.getOutput();
    }
  }
}
