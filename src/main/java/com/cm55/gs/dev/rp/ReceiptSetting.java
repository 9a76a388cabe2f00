/*
 * Holds, as a serializable bean, how many copies of each receipt are printed; the default is one.
 */
package com.cm55.gs.dev.rp;

import com.cm55.util.Bean;

import java.io.Serializable;

@Bean
public class ReceiptSetting implements Serializable {
  private static final long serialVersionUID = 1L;
  
  /** レシートの印刷部数 */
  public int receiptCopies = 1;
  
}
