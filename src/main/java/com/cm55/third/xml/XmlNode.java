/*
 * One parsed XML element; children arrive through addChild and are read back by count, index or
 * iteration.
 */
package com.cm55.third.xml;

/**
 * XMLの要素一つに対応するオブジェクト。実装クラスには@XmlElementを付ける。
 */
public interface XmlNode {

  /** 要素のタグ名 */
  String getTagName();

  /** 子要素を加える。XmlRuleBuilderの規則が子要素の終わりで呼ぶ */
  void addChild(XmlNode child);

  int childCount();

  XmlNode getChild(int index);

  Iterable<XmlNode> children();
}
