/*
 * Configures this output device as an RS-232C device and gives it a fixed display name.
 */
package com.cm55.gs.dev.cd.vfd;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.util.Bean;

@Bean
public class VFD2002EConfig extends DeviceConfig.RS232C {

  private static final long serialVersionUID = 1L;

  @Override
  public String getName() {
    return "TechnoVeins VFD-2002E";
  }

}
