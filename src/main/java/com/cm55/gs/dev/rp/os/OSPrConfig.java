/*
 * Print setting for an operating-system printer; its only own behaviour is returning a fixed
 * display name from getName.
 */
package com.cm55.gs.dev.rp.os;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.Bean;

/**
 * OSのプリンタにフォントと余白を指定して印字する設定
 */
@Bean
public class OSPrConfig extends DeviceConfig.PrintSetting {

  private static final long serialVersionUID = 1L;

  @Override
  public String getName() {
    return "OSのプリンタ";
  }
}
