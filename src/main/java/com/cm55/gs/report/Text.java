/*
 * A box holding a text string, an optional line limit and an optional horizontal alignment;
 * check() requires only the string.
 */
package com.cm55.gs.report;

import com.cm55.third.tree.Tag;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.TypeMarker;
import com.cm55.util.bean.BeanAttribute;

@TypeMarker
@Tag(
  tagName="text"
)
public class Text extends Box {

  private static final Logger log = LogFactory2.getLogger(Text.class);

  protected String string;
  /**
   * Null unless the maxLines attribute is set.
   */
  protected Integer maxLines;
  protected Position align;
  
  public Text() {
    if (log.isTraceEnabled()) log.trace("Text");
  }

  
  @BeanAttribute
  public void setString(String string) {
    if (log.isTraceEnabled()) log.trace("Text.setString " + string);
    this.string = string;
  }
  public String getString() {return string;}
  
  @BeanAttribute
  public void setMaxLines(Integer maxLines) {
    this.maxLines = maxLines;
  }
  public Integer getMaxLines() {return maxLines;}
  
  @BeanAttribute(attributeName="align")
  public void setAlignStr(String align) {
    // forKeyword accepts all five position keywords, so the null test covers unknown names and the
    // switch then rejects top and bottom, leaving left, center and right; "top" throws "No align
    // named top".
    this.align = Position.forKeyword(align);
    if (this.align == null) throw new LayoutException("No align named " + align);
    switch (this.align) {
    case LEFT:
    case CENTER:
    case RIGHT:
      break;
    default:
      throw new LayoutException("No align named " + align);
    }
  }
  
  public Position getAlign() {return align;}
  
  public void check() {
    if (string==null) throw new LayoutException("No String");
  }


}
