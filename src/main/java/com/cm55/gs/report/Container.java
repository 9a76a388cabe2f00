/*
 * Base for boxes that hold other boxes: the constructor prepares the child list, and output writes
 * an opening tag, then each child one level deeper, then the closing tag.
 */
package com.cm55.gs.report;

import com.cm55.third.tree.Node;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.TypeMarker;

import java.io.PrintStream;

/**
 * ボックスをもつボックスの基底クラス
 */
@TypeMarker
public abstract class Container extends Box {
  private static final Logger log=LogFactory2.getLogger(Container.class);
  
  public Container() {
    initChildren();
  }
  public final void output(PrintStream out, int level) {

    String tagName = getTagName();
    // Two spaces per level, so level 2 indents by four spaces.
    String indent = indentation(level);
    out.println(indent + "<" + tagName + getTagAttributes() + ">");
    
    for (Node child:children) {
      Box box = (Box)child;
      box.output(out, level+1);
    }
    
    out.println(indent + "</" + tagName + ">");

  }

}
