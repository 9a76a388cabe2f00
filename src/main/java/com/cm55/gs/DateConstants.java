/*
 * Declares one shared EDate constant, built from the values 1900, 1, 1, for classes that implement
 * or reference this interface.
 */
package com.cm55.gs;

import com.cm55.util.EDate;

public interface DateConstants {
  
  /** EDateなどの最小日*/
  public static final EDate MIN_DATE = new EDate(1900, 1, 1);
}
