/*
 * A menu entry that links a display title to a MenuAction by name. funcName is what is written out
 * and parsed, while the action itself is transient and is looked up again through setMainFuncs.
 * output writes both attributes escaped for XML.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.XmlElement;
import com.cm55.util.Bean;
import com.cm55.util.TypeMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.bean.BeanAttribute;

import java.io.PrintWriter;
import java.util.Map;

/**
 * 機能を保持する。
 */
@TypeMarker
@Bean
@XmlElement(tagName = "funcHolder")
public class FuncHolder extends GroupElement implements Cloneable {

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private static final Logger logger = LogFactory2.getLogger(FuncHolder.class);

  protected String title;
  protected String funcName;

  protected transient MenuAction function;

  /**
   * Empty strings and no action until the setters and setMainFuncs fill them.
   */
  private FuncHolder() {
    title = "";
    funcName = "";
    function = null;
  }

  public FuncHolder(String title, MenuAction func) {
    // A null title falls back to the action's default title, so func must be non-null.
    if (title == null) title = func.getDefaultTitle();
    this.title = title;
    funcName = func.getName();
    this.function = func;
  }

  @Override
  public void setMainFuncs(Map<String, MenuAction> mainFuncMap) {
    // A name missing from the map leaves function null.
    function = mainFuncMap.get(funcName);
  }

  public String getTitle() {
    String newTitle;
    // Needs function to be set. ROOT entries show the plain title and all others get a "*" prefix,
    // e.g. title X becomes "*X".
    if (function.getPermission() == MenuAction.Permission.ROOT) newTitle = title;
    else
      newTitle = "*" + title;// ROOT以外には印を付ける
    return newTitle;
  }

  /**
   * タイトルに詳細表示（ボタンタイトル）をつける。
   */
  @Override
  public String getDetailedTitle() {
    if (function == null) return title;
    return title + "　（" + function.getDefaultTitle() + "）";
  }

  @BeanAttribute(attributeName="title")
  public void setTitle(String title) {
    this.title = title;
  }

  @BeanAttribute(attributeName="funcName")
  public void setFuncName(String funcName) {
    this.funcName = funcName;
  }

  public MenuAction getFunction() {
    return function;
  }

  @Override
  public void output(PrintWriter out, int level) {
    String indent = indent(level);
    // Values are escaped as XML attribute text.
    out.println(indent + "<funcHolder title=\"" + escapeAttr(title) + "\" funcName=\"" + escapeAttr(funcName) + "\"/>");
  }

  static String escapeAttr(String s) {
    if (s == null) return s;
    // & is replaced first so the entities added by later replacements are not escaped again; e.g.
    // a<"b" becomes a&lt;&quot;b&quot;. null is returned as is, and string concatenation prints it
    // as "null".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public void check() {}
}
