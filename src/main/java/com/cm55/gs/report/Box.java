/*
 * Holds the size and the raw position text shared by all laid-out boxes; width and height arrive
 * as strings and are parsed to doubles, while the position string is read by the enclosing
 * container.
 */
package com.cm55.gs.report;

import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.TypeMarker;
import com.cm55.util.bean.BeanAttribute;

/**
 * ボックスクラス
 */
@TypeMarker
public abstract class Box extends ReportElement {
  private static final Logger log=LogFactory2.getLogger(Box.class);
  
  protected Double width;
  protected Double height;
  protected String position;
  
  @BeanAttribute(attributeName="width")
  public void setWidthStr(String value) {
    // A non-numeric value makes parseDouble throw NumberFormatException; a size whose attribute is
    // never set stays null.
    width = Double.parseDouble(value);
  }
  
  @BeanAttribute(attributeName="height")
  public void setHeightStr(String value) {
    height = Double.parseDouble(value);
  }
  
  @BeanAttribute
  public void setPosition(String string) {
    this.position = string;
  }
  
  public String getPosition() {return position;}
  
  public Double getWidth() {return width;}
  public Double getHeight() {return height;}
}
