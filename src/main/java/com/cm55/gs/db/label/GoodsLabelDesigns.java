/*
 * Holds the label designs used for goods labels, adding nothing to LabelDesigns.
 */
package com.cm55.gs.db.label;

import com.cm55.util.Bean;

@Bean
public class GoodsLabelDesigns extends LabelDesigns {
  private static final long serialVersionUID = 1L;

}
