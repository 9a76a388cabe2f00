/*
 * Chooses the customer display for the current terminal. It reads the terminal's stored display
 * selection and wraps a real device in a ReceiptFormatter when the configuration is present and
 * passes its own check. Otherwise it falls back to a simulator panel built on the given shell.
 */
package com.cm55.gs.dev.cd;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.cd.dmd.DMD110Config;
import com.cm55.gs.dev.cd.dmd.Dmd110SimPanel;
import com.cm55.gs.dev.cd.dmd.PrinterOutput;
import com.cm55.gs.dev.cd.dmd.ReceiptFormatter;
import com.cm55.gs.dev.cd.vfd.VFD2002EConfig;
import com.cm55.gs.dev.cd.vfd.VFD2002EDevice;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Shell;

/**
 * CustomerDisplayのファクトリ。<br/>
 * 選択設定からCustomerDisplayを生成する。設定されていなければシミュレータを生成する。
 *
 */
public class CustomerDisplayFactory {

  /**
   * 設定に応じてCustomerDisplayを生成する
   * @param shell シェル
   * @param s セッション
   * @return 設定されたCustomerDisplay、設定がなければシミュレータ
   */
  public static CustomerDisplay create(Shell shell, Session s) {
    Terminal terminal = Terminal.loadCurrent(s);
    CustomerDisplaySelection pref = terminal.getPref(CustomerDisplaySelection.class);
    DeviceConfig deviceConfig = pref.deviceConfig;
    // A config whose checkError() returns non-null is handled like having no config, so a
    // misconfigured device falls through to the simulator.
    if (deviceConfig!=null && deviceConfig.checkError()==null) {
      if (deviceConfig instanceof VFD2002EConfig) {
        VFD2002EConfig vfdConfig = (VFD2002EConfig) deviceConfig;
        VFD2002EDevice vfdDev = new VFD2002EDevice(vfdConfig);
        return new ReceiptFormatter(vfdDev);
      } else if (deviceConfig instanceof DMD110Config){
        DMD110Config config=(DMD110Config)deviceConfig; 
        PrinterOutput output = new PrinterOutput(config.printerName);
        return new ReceiptFormatter(output);
      }
    }
    // Reached when there is no config, when the config reports an error, or when its class is
    // neither of the two handled types.
    return Dmd110SimPanel.createFormatter(shell);
  }
}
