/*
 * Search-field panel whose pop-up dialog is the goods search window.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.swt.SearchPanel;

import org.eclipse.swt.widgets.Control;

/**
 * 商品を選択するため表示画面である。
 */
public class GoodsSelectorPanel extends SearchPanel<GoodsSearchPanel.GoodsSearchWindow> {

  public GoodsSelectorPanel() {}

  public GoodsSelectorPanel(String name) {
    super(name);
  }

  @Override
  protected GoodsSearchPanel.GoodsSearchWindow createDialog(Control parent) {
    return new GoodsSearchPanel.GoodsSearchWindow(parent);
  }

}
