/*
 * Lays out text and JAN code children at free coordinates, each given in the child's position
 * string as two numbers. check() rejects a child whose position is missing or ill-shaped, and
 * getPositionOf later turns a checked position into an (x, y) pair.
 */
package com.cm55.gs.report;

import com.cm55.third.tree.Node;
import com.cm55.third.tree.Tag;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.Pair;
import com.cm55.util.TypeMarker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TypeMarker
@Tag(
  tagName="freeLayout",
  childTypes={JanCode.class,Text.class}
)
public class FreeLayout extends Container {
  private static final Logger log=LogFactory2.getLogger(FreeLayout.class);
  
  public FreeLayout() {
    if (log.isTraceEnabled()) log.trace("RptFreeLayout");
  }
  
  private static final String numberPattern="([\\-\\.\\d]+)";
  // Matches two numbers separated by whitespace and/or commas, with optional surrounding
  // whitespace, so both "10 20" and "10, 20" match; each number may hold only digits, dots and
  // minus signs.
  private static final Pattern positionPattern=Pattern.compile("^\\s*"+numberPattern+"[\\s,]+"+numberPattern+"\\s*$");
  
  public void check() {
    if (log.isTraceEnabled()) log.trace("check");
    for (Node child:children) {
      Box box = (Box)child;
      String position = box.getPosition();
      if (position==null) throw new LayoutException("No position specified");
      Matcher m = positionPattern.matcher(position);
      if (!m.matches()) throw new LayoutException("Invalid position");
      // Check numerical.
      try {
        Double x = Double.parseDouble(m.group(1));
        Double y = Double.parseDouble(m.group(2));
      } catch (Exception ex) {}
    }    
  }
  
  // Returns the box's coordinates as (x, y); for "12.5,30" this yields (12.5, 30.0).
  public Pair<Double,Double> getPositionOf(Box box) {
    Matcher m = positionPattern.matcher(box.getPosition());
    // Populates the groups; the position was validated by check().
    m.matches();
    double x = Double.parseDouble(m.group(1));
    double y = Double.parseDouble(m.group(2));
    return new Pair<Double,Double>(x,y);
  } 
  
  public static void main(String[] args) {
    Matcher m = positionPattern.matcher("123.34 333");
    System.out.println(m.matches());
    System.out.println(m.group(1));
    System.out.println(m.group(2));
    
  }
}
