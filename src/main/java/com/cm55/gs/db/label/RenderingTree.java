/*
 * Holds either a root element with the processor that draws it, or an error raised while building
 * the tree. The error is thrown when the root is requested, so failures surface at drawing time.
 */
package com.cm55.gs.db.label;

import com.cm55.third.elem.Element;

/**
 * テンプレートにデータを適用して得られた要素ツリー。
 * ルート要素はラベル種別のビュークラスのインスタンスである。
 */
public class RenderingTree {

  private final Element root;
  private final LabelDesign.LabelProcessor platform;

  /** テンプレートの誤り。描くときに知らせる */
  private RuntimeException error;

  public RenderingTree(Element root, LabelDesign.LabelProcessor platform) {
    this.root = root;
    this.platform = platform;
  }

  /**
   * Leaves root and platform null, so getPlatform returns null here without throwing.
   */
  RenderingTree(RuntimeException error) {
    this(null, null);
    this.error = error;
  }

  /** ルート要素。テンプレートが誤っていればその例外 */
  public Element getRoot() {
    if (error != null) throw error;
    return root;
  }

  /** このツリーを描画する処理系 */
  public LabelDesign.LabelProcessor getPlatform() {
    return platform;
  }
}
