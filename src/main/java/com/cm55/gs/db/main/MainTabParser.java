/*
 * Parses mainTab XML text into a MainTab object with Apache Commons Digester. It builds a fresh
 * Digester on every call, so no parser state is shared between calls. Element handling comes from
 * an XmlRuleBuilder rooted at the given class, and any element path it has no rules for stops the
 * parse with an exception.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.XmlNode;
import com.cm55.third.xml.XmlRuleBuilder;
import com.cm55.third.xml.XmlRuleHolder;

import java.io.StringReader;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RulesBase;

/**
 * MainTab に対するDigesterパーサー。スレッド安全
 */
public class MainTabParser {


  /** コンストラクタ。スレッド安全 */
  public MainTabParser() {}



  public MainTab parseMainTab(String text) throws Exception {
    // A new Digester is made per call because a Digester instance keeps its parse state, so it is
    // not stored in a field.
    Digester digester = createDigester(MainTab.class);
    StringReader reader = new StringReader(text);
    return (MainTab) digester.parse(reader);
  }


  /**
   * FuncContainer用のDigesterを生成する。
   * @return　パーサー。
   */
  private Digester createDigester(Class< ? extends XmlNode> rootClass) {

    Digester digester = new Digester();

    final XmlRuleBuilder parser = new XmlRuleBuilder(digester, rootClass);

    digester.setRules(new RulesBase() {
      public List match(String namespaceURI, String pattern) {
        
        XmlRuleHolder holder = parser.getHolder(pattern);
        // A missing holder and an empty rule list are both treated as an unknown element, so a
        // stray or misspelled tag fails the parse instead of being skipped.
        if (holder == null) throw new RuntimeException("Element not found for " + pattern);
        List ruleList = holder.getRules();
        if (ruleList.size() == 0) throw new RuntimeException("Element not found for " + pattern);
        return ruleList;
      }
    });

    return digester;
  }

}
