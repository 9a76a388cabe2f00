/*
 * Walks the @XmlElement annotations depth-first from a root class and builds one XmlRuleHolder per
 * slash-joined tag path, each holding an ElementRule for the class found at that path; callers
 * fetch them with getHolder. At parse time a rule's begin creates the node, sets its attributes
 * and pushes it on the Digester stack. Its end pops the node and hands it to the object beneath,
 * so nodes are built bottom-up into their parents. Every rule uses the Digester given to the
 * constructor.
 */
package com.cm55.third.xml;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

import com.cm55.util.bean.BeanAttributes;

/**
 * ルートのXmlNodeクラスから，@XmlElementのtagNameとchildrenをたどって要素パターンごとの規則を作る。
 * <p>
 * 各要素について，そのクラスを無引数コンストラクタ（非公開でもよい）で作り，
 * 属性を@BeanAttributeの付いたsetXXX(String)で設定し，要素の終わりで親のaddChild()に渡す。
 * ルート要素のオブジェクトがDigester.parse()の結果になる。
 * 規則の無いパターン，知らない属性は例外になる。
 */
public class XmlRuleBuilder {

  private final Digester digester;
  private final Map<String, XmlRuleHolder> holders = new HashMap<String, XmlRuleHolder>();

  public XmlRuleBuilder(Digester digester, Class<? extends XmlNode> rootClass) {
    this.digester = digester;
    build(null, rootClass);
  }

  /** パターンの規則。無ければnull */
  public XmlRuleHolder getHolder(String pattern) {
    return holders.get(pattern);
  }

  private void build(String parentPattern, Class<? extends XmlNode> clazz) {
    XmlElement element = clazz.getAnnotation(XmlElement.class);
    if (element == null) throw new RuntimeException("No @XmlElement for " + clazz.getName());
    // A root tag "menu" with a child tag "item" gives the patterns "menu" and "menu/item".
    String pattern = parentPattern == null ? element.tagName() : parentPattern + "/" + element.tagName();
    // 子が親と同じクラスを含むような循環はしない
    if (holders.containsKey(pattern)) return;
    XmlRuleHolder holder = new XmlRuleHolder(pattern);
    ElementRule rule = new ElementRule(clazz);
    // begin and end push and pop through the Rule's digester, so it must be set before parsing.
    rule.setDigester(digester);
    holder.addRule(rule);
    holders.put(pattern, holder);
    for (Class<? extends XmlNode> child : element.children()) build(pattern, child);
  }

  /** 要素のオブジェクトを作り，属性を設定し，親に加える規則 */
  private static class ElementRule extends Rule {

    private final Class<? extends XmlNode> clazz;
    /** 外部属性名から内部プロパティ名へ */
    private final Map<String, String> attributeMap;

    ElementRule(Class<? extends XmlNode> clazz) {
      this.clazz = clazz;
      // The attribute map is built once per class, here, rather than on each element.
      this.attributeMap = BeanAttributes.buildAttributeMap(clazz);
    }

    @Override
    public void begin(String namespace, String name, Attributes attributes) throws Exception {
      // getDeclaredConstructor with setAccessible lets a non-public no-argument constructor serve;
      // a class without one fails when its element is met.
      Constructor<? extends XmlNode> constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      XmlNode node = constructor.newInstance();
      for (int i = 0; i < attributes.getLength(); i++) {
        String attrName = attributes.getLocalName(i);
        // Without namespace processing the local name can be empty, so the qualified name is used
        // instead.
        if (attrName == null || attrName.length() == 0) attrName = attributes.getQName(i);
        String property = attributeMap.get(attrName);
        if (property == null) throw new RuntimeException("Unknown attribute " + attrName + " of " + name);
        // A property "fontSize" calls the public setFontSize(String); the raw attribute text is
        // passed with no conversion.
        Method setter = clazz.getMethod(
            "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1), String.class);
        setter.invoke(node, attributes.getValue(i));
      }
      // The node stays on the stack while its children are parsed, so their end finds it with
      // peek.
      digester.push(node);
    }

    @Override
    public void end(String namespace, String name) throws Exception {
      XmlNode node = (XmlNode)digester.pop();
      // ルートはDigesterが最初にpushされたオブジェクトとして覚えている
      if (digester.getCount() > 0) ((XmlNode)digester.peek()).addChild(node);
    }
  }
}
