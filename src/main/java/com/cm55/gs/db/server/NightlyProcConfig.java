/*
 * Serializable bean holding processingHour, default 0, and targetToday, default false, both shown
 * by toString.
 */
package com.cm55.gs.db.server;

import com.cm55.util.Bean;

import java.io.Serializable;

@Bean
public class NightlyProcConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  public int processingHour = 0;
  
  public boolean targetToday = false;

  @Override
  public String toString() {
    return "processingHour:" + processingHour + ", targetToday:" + targetToday;
  }
}
