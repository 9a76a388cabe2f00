/*
 * Builds a label's element tree from a design in three steps. Placeholders in the template are
 * replaced by values read from the model, the result is parsed as XML, and the DOM is copied into
 * elements. The root element is an instance of the design's view class. Errors from expansion,
 * blank output or parsing are kept in the returned RenderingTree and thrown only when its root is
 * read. Property lookup walks maps, lists, arrays, no-argument methods and public fields by
 * reflection.
 */
package com.cm55.gs.db.label;

import com.cm55.third.elem.Element;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * ラベルデザインのテンプレートにデータを適用し、要素ツリーを生成する。
 * <p>
 * テンプレートはXMLであり、その中の ${a.b.c} はモデルからたどった値に置き換えられる。
 * 各段は、Mapならキー、配列・リストなら番号、そうでなければ getB()/isB()/b() メソッド、あるいは公開フィールドである。
 * 値がnullの場合は空文字列になる。
 * </p>
 * <pre>{@code
 * <label width="33" height="22">
 *   <text x="0" y="0" size="2">${record.fullName}</text>
 *   <barcode x="0" y="11" width="33" height="8.5">${nonpluCode}</barcode>
 * </label>
 * }</pre>
 */
public class Layout {

  /**
   * Captures everything between ${ and the first closing brace, so a path cannot itself contain }.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

  private final LabelDesign design;

  public Layout(LabelDesign design) {
    this.design = design;
  }

  /** このデザインの処理系 */
  public LabelDesign.LabelProcessor getPlatform() {
    return design.getProcessors();
  }

  /**
   * モデルをテンプレートに適用して要素ツリーを作成する
   * @param model データモデル
   * @return 要素ツリー
   */
  public RenderingTree render(Object model) {
    String xml;
    try {
      xml = expand(design.getTemplate(), model);
    } catch (RuntimeException ex) {
      // 設計の書式やモデルの値の誤りも、描く時に知らせる
      return new RenderingTree(ex);
    }
    // A template that expands to blank text becomes an error, rather than being handed to the
    // parser.
    if (xml.trim().length() == 0) return new RenderingTree(new RuntimeException("No template"));
    Document document;
    try {
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception ex) {
      return new RenderingTree(new RuntimeException("Template error: " + ex.getMessage(), ex));
    }
    LabelDesign.LabelProcessor platform = getPlatform();
    Element root;
    try {
      // Needs a no-argument constructor on the view class. Unlike template errors, a failure here
      // is thrown at once instead of being kept in the tree.
      root = platform.getViewClass().getDeclaredConstructor().newInstance();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    fill(root, document.getDocumentElement());
    return new RenderingTree(root, platform);
  }

  /** DOM要素の名前、属性、テキスト、子要素を写す */
  private void fill(Element element, org.w3c.dom.Element node) {
    element.setName(node.getTagName());
    NamedNodeMap attrs = node.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Node attr = attrs.item(i);
      element.setAttribute(attr.getNodeName(), attr.getNodeValue());
    }
    // Text and CDATA children are joined across any child elements and then trimmed. Comments and
    // other node kinds are dropped.
    StringBuilder text = new StringBuilder();
    NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node child = nodes.item(i);
      if (child instanceof org.w3c.dom.Element) {
        // Only the root uses the view class; every child is a plain Element.
        Element childElement = new Element();
        fill(childElement, (org.w3c.dom.Element)child);
        element.add(childElement);
      } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(child.getNodeValue());
      }
    }
    element.setText(text.toString().trim());
  }

  /** ${...} をモデルの値で置き換える */
  static String expand(String template, Object model) {
    Matcher m = PLACEHOLDER.matcher(template);
    StringBuffer buf = new StringBuffer();
    while (m.find()) {
      Object value = resolve(model, m.group(1).trim());
      // Values are XML-escaped so that text such as a name containing & or < cannot break the
      // parse. quoteReplacement keeps $ and backslashes in values literal for appendReplacement.
      // Null becomes empty text.
      m.appendReplacement(buf, Matcher.quoteReplacement(escape(value == null ? "" : value.toString())));
    }
    m.appendTail(buf);
    return buf.toString();
  }

  /** 「.」区切りのパスをたどる。途中でnullになればnull */
  static Object resolve(Object model, String path) {
    Object current = model;
    // For record.fullName, record is read from the model first and then fullName from that result.
    // Each segment is trimmed, so spaces around dots are allowed.
    for (String name: path.split("\\.")) {
      // A null part way down ends the walk with null, which expand prints as empty text, instead
      // of throwing.
      if (current == null) return null;
      current = property(current, name.trim());
    }
    return current;
  }

  private static Object property(Object object, String name) {
    // Map lookup comes first, so on a map a numeric segment is a string key, and a key shadows any
    // getter.
    if (object instanceof Map) return ((Map<?, ?>)object).get(name);
    // 配列とリストは番号で参照する（例：data.extraLines.0）
    if (name.matches("\\d+")) {
      int index = Integer.parseInt(name);
      // Indexes past the end give null rather than an exception. A numeric name on something that
      // is neither a list nor an array falls through to method lookup.
      if (object instanceof List) return index < ((List<?>)object).size() ? ((List<?>)object).get(index) : null;
      if (object.getClass().isArray()) return index < Array.getLength(object) ? Array.get(object, index) : null;
    }
    String cap = name.length() == 0 ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    // Tries getX, then isX, then a method named exactly x. Only public no-argument methods are
    // found, and the first one found is invoked.
    for (String methodName: new String[] { "get" + cap, "is" + cap, name }) {
      try {
        Method method = object.getClass().getMethod(methodName);
        // 非公開クラス（内部クラスなど）で宣言された公開メソッドも呼べるようにする
        if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) method.setAccessible(true);
        return method.invoke(object);
      } catch (NoSuchMethodException ex) {
        // 次の形を試す
      } catch (Exception ex) {
        // An exception thrown inside the method itself is wrapped here and does not fall through
        // to the next form.
        throw new RuntimeException("Can't read " + name + " of " + object.getClass().getSimpleName(), ex);
      }
    }
    try {
      Field field = object.getClass().getField(name);
      // Static fields are ignored, so they end in the no-property error below.
      if (!Modifier.isStatic(field.getModifiers())) return field.get(object);
    } catch (NoSuchFieldException ex) {
      // 下で例外とする
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
    throw new RuntimeException("No property " + name + " in " + object.getClass().getSimpleName());
  }

  /**
   * Replaces <, >, & and " with entities so a value can sit in element text or a double-quoted
   * attribute; for example a&b becomes a&amp;b.
   */
  private static String escape(String s) {
    StringBuilder b = new StringBuilder();
    for (char c: s.toCharArray()) {
      switch (c) {
      case '<': b.append("&lt;"); break;
      case '>': b.append("&gt;"); break;
      case '&': b.append("&amp;"); break;
      case '"': b.append("&quot;"); break;
      default: b.append(c);
      }
    }
    return b.toString();
  }
}
