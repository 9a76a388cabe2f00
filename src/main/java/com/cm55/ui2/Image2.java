package com.cm55.ui2;

/** イメージを表す。 */
public interface Image2 {
  
}
