/*
 * Pairs one element pattern with an ordered list of Digester rules; addRule appends, and getRules
 * returns the list itself, so changes made through it reach the holder.
 */
package com.cm55.third.xml;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.digester.Rule;

/**
 * 一つの要素パターン（"mainTab/funcGroup"など）に適用するDigesterの規則の並び
 */
public class XmlRuleHolder {

  private final String pattern;
  private final List<Rule> rules = new ArrayList<Rule>();

  public XmlRuleHolder(String pattern) {
    this.pattern = pattern;
  }

  public String getPattern() {
    return pattern;
  }

  public void addRule(Rule rule) {
    rules.add(rule);
  }

  public List<Rule> getRules() {
    return rules;
  }
}
