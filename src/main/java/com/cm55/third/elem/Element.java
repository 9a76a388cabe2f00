/*
 * Node of an element tree read from a label template, holding a name, attributes, text, child
 * nodes and a link to its parent. add() is the only way a child enters the list, and it sets the
 * child's parent at the same time. Numeric attributes are parsed on each read: getInt rounds the
 * result of getDouble.
 */
package com.cm55.third.elem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ラベルテンプレートを解釈した要素ツリーの節。
 * 名前、属性、テキスト、子要素を持つ。
 * ルート要素は、ラベルの種別ごとのサブクラス（ビュークラス）で作成される。
 */
public class Element {

  /** 要素名 */
  protected String name;

  /** 属性 */
  protected final Map<String, String> attributes = new LinkedHashMap<String, String>();

  /** 要素内テキスト */
  protected String text = "";

  /** 子要素 */
  protected final List<Element> children = new ArrayList<Element>();

  /** 親要素、ルートならnull */
  protected Element parent;

  public Element() {
  }

  public Element(String name) {
    this.name = name;
  }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public String getText() { return text; }

  /**
   * Text is kept non-null, so callers can use getText() without a null check; setText(null) stores
   * the empty string.
   */
  public void setText(String text) { this.text = text == null ? "" : text; }

  public Element getParent() { return parent; }

  public void setAttribute(String key, String value) {
    // Attributes are kept in a LinkedHashMap, so setting an existing key replaces its value but
    // keeps its first position in toString output.
    attributes.put(key, value);
  }

  /** 属性値、無ければnull */
  public String getAttribute(String key) {
    return attributes.get(key);
  }

  /** 属性値、無ければデフォルト */
  public String getAttribute(String key, String defaultValue) {
    String value = attributes.get(key);
    return value == null ? defaultValue : value;
  }

  /** 数値属性、無いか空ならデフォルト */
  public double getDouble(String key, double defaultValue) {
    String value = attributes.get(key);
    // A missing value, or one made only of spaces, gives the default; e.g. width="  " with default
    // 10 returns 10.0.
    if (value == null || value.trim().length() == 0) return defaultValue;
    try {
      return Double.parseDouble(value.trim());
    } catch (NumberFormatException ex) {
      // The message names the element and key, e.g. 'Not a number: box.width=abc', so a template
      // error can be traced to its attribute.
      throw new RuntimeException("Not a number: " + name + "." + key + "=" + value);
    }
  }

  /** 整数属性、無いか空ならデフォルト */
  public int getInt(String key, int defaultValue) {
    // Rounds rather than truncates: "2.6" gives 3 and "2.4" gives 2. The default also passes
    // through this rounding, which leaves a whole number unchanged.
    return (int)Math.round(getDouble(key, defaultValue));
  }

  public void add(Element child) {
    // Sets parent before appending, so a child's getParent() is correct as soon as it is in the
    // list; adding the same child twice lists it twice.
    child.parent = this;
    children.add(child);
  }

  public List<Element> getChildren() {
    // Callers get a read-only view that still reflects later add() calls; changes must go through
    // add().
    return Collections.unmodifiableList(children);
  }

  @Override
  public String toString() {
    return "<" + name + " " + attributes + ">" + text + children;
  }
}
