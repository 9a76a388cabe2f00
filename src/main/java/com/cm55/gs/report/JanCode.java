/*
 * A box holding a JAN code string; check() requires the code together with both width and height,
 * since each of them is null until its attribute is set.
 */
package com.cm55.gs.report;

import com.cm55.third.tree.Tag;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.TypeMarker;
import com.cm55.util.bean.BeanAttribute;

@TypeMarker
@Tag(
  tagName="janCode"
)
public class JanCode extends Box {

  private static final Logger log = LogFactory2.getLogger(JanCode.class);

  protected String code;
  
  public JanCode() {
    if (log.isTraceEnabled()) log.trace("JanCode");
  }

  
  @BeanAttribute
  public void setCode(String code) {
    if (log.isTraceEnabled()) log.trace("Text.setString " + code);
    this.code = code;
  }
  
  public void check() {
    // Width and height are null unless the width and height attributes were given.
    if (width==null||height==null||code==null) throw new LayoutException("No Code, Width, Height");
  }

  public String getCode() {return code;}
  
}
