/*
 * Builds a two-column GridBagLayout form from items taken in pairs: the first of each pair goes
 * into a narrow left column, the second into a right column that takes all extra width.
 */
package com.cm55.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;

import com.cm55.ui2.Margin;
import com.cm55.ui2.TwoColumnForm;
import com.cm55.ui2.Spacing;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 2カラムの格子を作る。
 * 左カラムは格子幅が小さいほう。
 */
class GridFormLayout extends SpacedItem implements TwoColumnForm {

  static private final Logger log = LogFactory2.getLogger(GridFormLayout.class);

  private Item[] items;

  /**
   * コンストラクタ。
   * @param spacing セル間のスペース
   * @param margin マージン
   * @param items 2の整数倍の数のウィジェット
   */
  public GridFormLayout(final Spacing spacing, final Margin margin, Item... items) {
    this.spacing = spacing;
    this.margin = margin;
    // The assert only runs with assertions enabled; otherwise an odd count drops the last item,
    // e.g. 5 items give 2 rows and the fifth is never realized.
    assert(items.length % 2 == 0);
    this.items = items;
    for (Item item: items) if (item != null) item.setParent(this);
  }
  
  @Override
  public Component realize() {
    if (log.isTraceEnabled()) log.trace("realize parent");
    
    //////  親コンテナを作る
    Container parentContainer = new JComponent() {};
    // 行数
    int rowCount = items.length / 2;
    
    {
      // GridBagLayoutを作り、コンテナにセット
      GridBagLayout layout = new GridBagLayout();
      
      // 左エリア設定
      final GridBagConstraints leftConst = new GridBagConstraints();
      leftConst.gridx = 0;
      leftConst.gridwidth = 1;
      leftConst.gridheight = 1;
      // Zero weight and no fill keep each left cell at its preferred size; the right inset
      // spacing.hSpacing is the gap between the columns.
      leftConst.weightx = 0.0;
      leftConst.weighty = 0.0;
      leftConst.fill = GridBagConstraints.NONE;
      leftConst.anchor = GridBagConstraints.WEST;
      leftConst.insets.right= spacing.hSpacing;
      
      // 右エリア設定
      final GridBagConstraints rightConst = new GridBagConstraints();
      rightConst.gridx = 1;
      rightConst.gridwidth = 1;
      rightConst.gridheight = 1;
      // The only horizontal weight, so the right column absorbs all extra width and each right
      // item is stretched across it.
      rightConst.weightx = 1.0;
      rightConst.weighty = 0.0;      
      rightConst.fill = GridBagConstraints.HORIZONTAL;
      rightConst.anchor = GridBagConstraints.WEST;
      parentContainer.setLayout(layout);
      
      // 各行
      for (int y = 0; y < rowCount; ++y) {
        leftConst.gridy = y;
        parentContainer.add(items[y * 2 + 0].realize(), leftConst);        
        rightConst.gridy = y;        
        parentContainer.add(items[y * 2 + 1].realize(), rightConst);        
        // Set after the first row is added, so the first row has no top inset and each later row
        // is spaced by vSpacing; GridBagLayout keeps its own copy of the constraints, so this
        // affects only later rows.
        leftConst.insets.top = spacing.vSpacing;
        rightConst.insets.top = spacing.vSpacing;
      }      
    }
    return parentContainer;
  }
  
}
