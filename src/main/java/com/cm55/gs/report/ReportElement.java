/*
 * Base of all report nodes, holding four optional font properties whose null value means inherit
 * from the parent. Each getInherited* method returns the local value if set and otherwise recurses
 * into the parent, so a lookup ends at the nearest ancestor that sets it, at the latest the Report
 * root. output writes a self-closing tag indented two spaces per level, with attributes supplied
 * by subclasses through getTagAttributes.
 */
package com.cm55.gs.report;

import com.cm55.third.tree.Element;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.TextUtil;
import com.cm55.util.TypeMarker;

import java.io.PrintStream;

/**
 * エレメント
 */
@TypeMarker
public abstract class ReportElement extends Element {
  private static final Logger log = LogFactory2.getLogger(ReportElement.class);
 
  protected String fontName;
  protected Double fontSize;
  protected Boolean fontBold;
  protected Boolean fontItalic;

  public void setFontName(String fontName) {
    if (log.isTraceEnabled()) log.trace(getClass() + ".setFontName " +fontName);
    this.fontName = fontName;
  }
  public String getFontName() {return fontName;}

  public void setFontSize(Double fontSize) {
    if (log.isTraceEnabled()) log.trace(getClass()+".setFontSize " + fontSize);
    this.fontSize = fontSize;
  }
  public Double getFontSize() {return fontSize;}
  
  public void setFontBold(Boolean fontBold) {
    this.fontBold = fontBold;
  }
  public Boolean getFontBold() {return fontBold;}
  
  public void setFontItalic(Boolean fontItalic) {
    this.fontItalic = fontItalic;
  }
  public Boolean getFontItalic() {return fontItalic;}
  
  /**
   * 継承フォント名を得る
   */
  public String getInheritedFontName() {
    // Every ancestor on the way up must be a ReportElement, as the cast requires; a Text under a
    // FreeLayout with no fonts set climbs FreeLayout, then Report, and gets the root's font name.
    if (fontName!=null) return fontName;
    return ((ReportElement)parent).getInheritedFontName();
  }
    
  /**
   * 継承フォントサイズを得る
   */
  public double getInheritedFontSize() {
    if (fontSize!=null) return fontSize;
    return ((ReportElement)parent).getInheritedFontSize();
  }
    
  /**
   * 継承フォントボールドを得る
   */
  public boolean getInheritedFontBold() {
    if (fontBold!=null) return fontBold;
    return ((ReportElement)parent).getInheritedFontBold();
  }
  
  /**
   * 継承フォントイタリックを得る
   */
  public boolean getInheritedFontItalic() {
    if (fontItalic!=null) return fontItalic;
    return ((ReportElement)parent).getInheritedFontItalic();
  }

  public void output(PrintStream out, int level) {
    String tagName = getTagName();
    String indent = indentation(level);
    out.println(indent + "<" + tagName + getTagAttributes()+"/>");
  }
  
  /**
   * Subclasses override this to return attribute text placed right after the tag name; empty by
   * default.
   */
  protected String getTagAttributes() {return "";}
  
  static String indentation(int level) {
    return TextUtil.repeatChar(' ',level*2);
  }
}
