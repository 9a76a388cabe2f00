/*
 * A ColumnFunc for customer columns; its nested Code variant, labelled as the customer code,
 * passes a shift of zero to the base class.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ColumnFuncName;
import com.cm55.util.Bean;

@Bean
public class CustomerColumnFunc extends ColumnFunc {

  private static final long serialVersionUID = 1L;
  
  protected CustomerColumnFunc(int shift) {
    super(shift);
  }  
  
  
  @Bean
  @ColumnFuncName(name="顧客コード")
  public static class Code extends CustomerColumnFunc {
    private static final long serialVersionUID = 1L;
    public Code() {super(0);}
  }
}
