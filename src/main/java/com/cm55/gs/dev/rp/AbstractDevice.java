package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;

/**
 * コマンドを装置に直接送るレシートプリンタの基底
 */
public abstract class AbstractDevice<T extends DeviceConfig> extends ConfigurablePrinter<T> {

  /** キャッシュドロワーを開く */
  public abstract void openDrawer();
}
