/*
 * A blank-row placeholder within a function group. It carries no data, shows the same fixed label
 * as both its titles, keeps the inherited no-op setMainFuncs and writes itself as an empty
 * funcSeparator element.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.XmlElement;
import com.cm55.util.Bean;
import com.cm55.util.TypeMarker;

import java.io.PrintWriter;

@TypeMarker
@Bean
@XmlElement(tagName="funcSeparator")
public class FuncSeparator extends GroupElement implements Cloneable {

  private static final long serialVersionUID = 1L;

  public FuncSeparator() {
    
  }

  public String getTitle() { return "※空白行"; }

  @Override public String getDetailedTitle() {
    return "※空白行";
  }

  public void check() {
    
  }

  @Override public void output(PrintWriter out, int level) {
    String indent = indent(level);
    out.println(indent + "<funcSeparator/>");
  }
}
