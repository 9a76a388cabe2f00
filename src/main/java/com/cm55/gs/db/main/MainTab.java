/*
 * The root of a menu tree: a titled tab holding FuncGroups, which hold FuncHolders and
 * FuncSeparators. parse builds such a tree from XML text with Commons Digester, using rules that
 * XmlRuleBuilder derives from the XmlElement annotations. Only action names come from the XML, so
 * setMainFuncs has to bind each holder to its MenuAction before holder titles are read. output and
 * toString write the tree back as nested mainTab, funcGroup, funcHolder and funcSeparator
 * elements.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.XmlElement;
import com.cm55.third.xml.XmlNode;
import com.cm55.third.xml.XmlRuleBuilder;
import com.cm55.third.xml.XmlRuleHolder;
import com.cm55.util.Bean;
import com.cm55.util.TypeMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.bean.BeanAttribute;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RulesBase;

/**
 * メインタブを表す要素。
 */
@TypeMarker
@Bean
@XmlElement(tagName="mainTab", children=FuncGroup.class)
public class MainTab extends MainStruct {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private static final Logger logger = LogFactory2.getLogger(MainTab.class);

  protected String title;

  protected List<FuncGroup> groups;

  /**
   * Starts with an empty group list and a null title for the setters to fill.
   */
  protected MainTab() {
    this.groups = new ArrayList<>();
  }
  
  public MainTab(String name, FuncGroup... groups) {
    title = name;
    // The varargs are copied into a new mutable list by setGroups.
    setGroups(groups);
  }
  
  public void setMainFuncs(Map<String, MenuAction> mainFuncMap) {
    for (FuncGroup fg : groups)  fg.setMainFuncs(mainFuncMap);
  }

  protected void setGroups(FuncGroup[] groups) {
    this.groups = new ArrayList<FuncGroup>(Arrays.asList(groups));
  }
  
  @Override public void addChild(XmlNode element) {
    // A child that is not a FuncGroup throws ClassCastException here.
    groups.add((FuncGroup)element);
  }

  @Override
  public int childCount() {
    return groups.size();
  }
  
  @Override
  public XmlNode getChild(int index) {
    return groups.get(index);
  }

  @Override
  public Iterable<XmlNode> children() {
    throw new UnsupportedOperationException();
  }
  
  @BeanAttribute(attributeName="title")
  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public FuncGroup[] getGroups() {
    return groups.toArray(new FuncGroup[0]);
  }

  public void output(PrintWriter out, int level) {
    String indent = indent(level);
    out.println(indent + "<mainTab title=\"" + FuncHolder.escapeAttr(title) + "\">");
    for (FuncGroup fg: groups) fg.output(out, level+1);
    out.println(indent + "</mainTab>");
  }

  @Override
  public String toString() {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // Renders the whole tree at level 0, so toString returns the full XML text.
    output(pw, 0);
    pw.close();
    return sw.toString();
  }
  
  public void check() {}
  
  /**
   * Digester parse errors and the RuntimeExceptions from match below propagate to the caller.
   */
  public static MainTab parse(String text) throws Exception {
    Digester digester = new Digester();
    // DOCTYPEを禁止し外部実体を読み込ませない
    digester.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    XmlRuleBuilder parser = new XmlRuleBuilder(digester, MainTab.class);
    // Each element path is matched through the builder's holder. An unknown path, or one with no
    // rules, throws a RuntimeException naming the pattern, so unexpected elements stop parsing
    // instead of being skipped.
    digester.setRules(new RulesBase() {
      public List match(String namespaceURI, String pattern) {
        XmlRuleHolder holder = parser.getHolder(pattern);
        if (holder == null) throw new RuntimeException("Element not found for " + pattern);
        List ruleList = holder.getRules(); 
        if (ruleList.size() == 0) throw new RuntimeException("Element not found for " + pattern);
        return ruleList;
      }
    });
    StringReader reader = new StringReader(text);
    MainTab mainTab = (MainTab)digester.parse(reader);
    reader.close();
    return mainTab;
  }
}
