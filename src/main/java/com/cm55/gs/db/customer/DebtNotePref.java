/*
 * A serializable preference bean that holds a free-text remark to add to invoices; getRemarks
 * turns an unset remark into an empty string so callers need no null check.
 */
package com.cm55.gs.db.customer;

import com.cm55.util.Bean;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Bean
public class DebtNotePref implements Serializable {
  private static final long serialVersionUID = 4236738058323963936L;

  private static final Log log = LogFactory.getLog(DebtNotePref.class);

  /**
   * 請求書に付加する注釈。
   */
  public String remarks;

  public String getRemarks() {
    if (remarks == null) return "";
    return remarks;
  }


}
