/*
 * A titled submenu node in the menu XML tree, holding an ordered list of GroupElement children,
 * which the annotation declares as funcHolder and funcSeparator elements. It is filled by the
 * constructor, or by addChild as the parser reads child elements. setMainFuncs binds each child to
 * its action, and output writes the group back as a funcGroup element with its children indented
 * one level deeper.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.XmlElement;
import com.cm55.third.xml.XmlNode;
import com.cm55.util.Bean;
import com.cm55.util.TypeMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.bean.BeanAttribute;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 機能グループ。事実上サブメニュー
 */
@TypeMarker
@Bean
@XmlElement(tagName="funcGroup", children={FuncHolder.class, FuncSeparator.class})
public class FuncGroup extends MainStruct {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private static final Logger logger = LogFactory2.getLogger(FuncGroup.class);
  
  private String title;

  private List<GroupElement> holders;

  
  // Starts with an empty list; title stays null until setTitle is called.
  public FuncGroup() {
    holders = new ArrayList<>();
  }
  
  public FuncGroup(String title, GroupElement ...slots) {
    this.title = title;
    // Copies the varargs into a new ArrayList, so addSlot and addChild can grow it later.
    this.holders = new ArrayList<GroupElement>(Arrays.asList(slots));  
  }

  public void setMainFuncs(Map<String, MenuAction> mainFuncMap) {
    // Passes the map down to each child; separators keep GroupElement's default, which does
    // nothing.
    for (GroupElement he: holders) {
      he.setMainFuncs(mainFuncMap);
    }
  }

  public String getTitle() {
    return title;
  }

  @BeanAttribute(attributeName="title")
  public void setTitle(String val) {
    title = val;
  }

  @Override public void addChild(XmlNode element) {
    // A child that is not a GroupElement throws ClassCastException here.
    holders.add((GroupElement)element);
  }

  @Override
  public int childCount() {
    return holders.size();
  }

  @Override
  public XmlNode getChild(int index) {
    return holders.get(index);
  }

  @Override
  public Iterable<XmlNode> children() {
    // Children are reached through childCount and getChild instead.
    throw new UnsupportedOperationException();
  }

  public GroupElement[] getSlots() {
    return holders.toArray(new GroupElement[0]);
  }

  
  public void addSlot(GroupElement slot) {
    holders.add(slot);
  }
  
  public void output(PrintWriter out, int level) {
    String indent = indent(level);
    out.println(indent + "<funcGroup title=\"" + FuncHolder.escapeAttr(title) + "\">");
    for (GroupElement slot: holders) slot.output(out, level+1);
    out.println(indent + "</funcGroup>");
  }
  
  public void check() {}
}
