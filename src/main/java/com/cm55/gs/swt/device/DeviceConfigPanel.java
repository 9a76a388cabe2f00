/*
 * Base for a device-settings page that names the config class it edits, loads a config into its
 * widgets and writes edits back.
 */
package com.cm55.gs.swt.device;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.swt.lock.BasePanel;

public abstract class DeviceConfigPanel<T extends DeviceConfig> extends BasePanel {

  abstract public Class<T> getConfigClass();
  
  abstract public void setConfig(T config);
  
  /**
   * パネルで加えられた変更を設定に反映させる。設定が無ければfalseを返す。
   */
  abstract public boolean commitOutput();

  
}
