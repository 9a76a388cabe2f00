/*
 * Holds one chosen DeviceConfig of any subclass, which is serialized along with it.
 */
package com.cm55.gs.dev;

import com.cm55.util.Bean;

import java.io.Serializable;

/**
 * 端末で使う装置の選択。選ばれていなければdeviceConfigはnull
 */
@Bean
public abstract class PrinterOrDeviceSelection implements Serializable {

  private static final long serialVersionUID = 1L;

  public DeviceConfig deviceConfig;
}
