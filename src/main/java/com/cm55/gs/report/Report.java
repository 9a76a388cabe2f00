/*
 * Root of the report tree, wrapping exactly one content box; check() and output both pass through
 * to that single child.
 */
package com.cm55.gs.report;

import com.cm55.third.tree.Tag;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.TypeMarker;

import java.io.PrintStream;

/**
 * Root element with at most one child. Its font defaults end the parent chain walked by ReportElement's
 * getInherited* methods.
 */
@TypeMarker
@Tag(
    tagName="report",
    childTypes={FreeLayout.class}
)
public class Report extends ReportElement {
  private static final Logger log = LogFactory2.getLogger(Report.class);

  public Report() {
    // Each font property is set here, so an inherited lookup that climbs to the root finds a value
    // unless a setter has cleared it.
    fontName = "ＭＳ ゴシック";
    fontSize = 3.0;
    fontBold = false;
    fontItalic = false;
    initChildren();
  }

  public void addChild(Box box) {
    if (log.isTraceEnabled()) log.trace("Report.setBox " + box);
    // A second child is rejected, so children.get(0) elsewhere is always the sole content.
    if (children.size()>0) throw new LayoutException("Multiple content");
    super.addChild(box);
  }

  public void check() throws LayoutException {
    // An empty report fails here before any child is checked.
    if (children.size()==0) throw new LayoutException("No content");
    ReportElement box = (ReportElement)children.get(0);
    box.check();
  }
  
  public final void output(PrintStream out, int level) {

    String tagName = getTagName();
    String indent = indentation(level);
    out.println(indent + "<" + tagName + getTagAttributes() + ">");
    
    if (children.size()>0) {
      Box content = (Box)children.get(0);
      content.output(out, level+1);      
    }
    
    out.println(indent + "</" + tagName + ">");
  }
}
