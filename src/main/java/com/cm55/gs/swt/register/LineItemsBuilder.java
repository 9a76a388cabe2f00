/*
 * Splits text at newline characters and wraps each line in a label item, returning them together
 * as one item list; blank lines produce no label because StringTokenizer skips empty tokens.
 */
package com.cm55.gs.swt.register;

import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class LineItemsBuilder {

  public static Item2 toItems(String lines) {
    ArrayList<Item2> items = new ArrayList<>();    
    StringTokenizer st = new StringTokenizer(lines, "\n");
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      items.add(new LabelItem(null, s));
    }
    return new ItemList(items.toArray(new Item2[0]));
  }

}
