/*
 * Wraps one child item in a panel whose single GridBagLayout cell fills all the space it is given,
 * and places the child in that cell at an anchor chosen from the alignment bits. The constructor
 * only stores the alignment and child and makes itself the child's parent; the panel, the
 * constraints and the child's component are built in realize.
 */
package com.cm55.swing;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import com.cm55.ui2.Alignment;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * テーブルセルにおける配置を表現する
 */
public class AlignedItem extends SpacedItem implements Alignment {
  private static final Logger log = LogFactory2.getLogger(AlignedItem.class);
  /**
   * Alignment bit set, split in realize into a horizontal part and a vertical part.
   */
  private int align;
  private Item item;

  /**
   * コンストラクタ。
   * @param align 配置方法
   * @param item 配置するWidget
   */
  public AlignedItem(int align, Item item) {
    this.align = align;
    this.item = item;
    item.setParent(this);
  }

  @Override
  protected Container realize() {
    if (log.isTraceEnabled()) log.trace("realize ");    
    Container container = new Panel();
    container.setLayout(new GridBagLayout());
    
    // Fill keeps its default NONE, so the child keeps its preferred size and only its position
    // inside the cell changes.
    GridBagConstraints constr = new GridBagConstraints();    
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;

    // 下位4ビットが水平方向、その上の4ビットが垂直方向の配置
    int hor = align & HORIZONTAL;
    int ver = align & VERTICAL;

    // The outer switch picks the side and the inner one the height, e.g. RIGHT with TOP gives
    // NORTHEAST; a vertical part that is CENTER or matches nothing gives the middle of that side,
    // e.g. EAST.
    switch (hor) {
      case CENTER: // 中央
        switch (ver) {
          case CENTER: // 中央
            constr.anchor = GridBagConstraints.CENTER;
            break;
          
          case TOP: // 上
            constr.anchor = GridBagConstraints.NORTH;
            break;
            
          case BOTTOM: // 下
            constr.anchor = GridBagConstraints.SOUTH;
            break;
            
          default:
            constr.anchor = GridBagConstraints.CENTER;
            break;
        }
        break;
        
      case LEFT: // 左
        switch (ver) {
          case CENTER: // 中央
            constr.anchor = GridBagConstraints.WEST;
            break;
          
          case TOP: // 上
            constr.anchor = GridBagConstraints.NORTHWEST;
            break;
            
          case BOTTOM: // 下
            constr.anchor = GridBagConstraints.SOUTHWEST;
            break;
            
          default:
            constr.anchor = GridBagConstraints.WEST;
            break;
        }
        break;
        
      
      case RIGHT: // 右
        switch (ver) {
          case CENTER: // 中央
            constr.anchor = GridBagConstraints.EAST;
            break;
          case TOP: // 上
            constr.anchor = GridBagConstraints.NORTHEAST;
            break;
          case BOTTOM: // 下
            constr.anchor = GridBagConstraints.SOUTHEAST;
            break;
          default:
            constr.anchor = GridBagConstraints.EAST;
            break;
        }
        break;
        
      // With an unmatched vertical part this inner switch sets nothing, leaving the anchor at
      // GridBagConstraints' initial CENTER.
      default:
        switch (ver) {
          case CENTER:
            constr.anchor = GridBagConstraints.CENTER;
            break;
            
          case TOP:
            constr.anchor = GridBagConstraints.NORTH;
            break;
            
          case BOTTOM:
            constr.anchor = GridBagConstraints.SOUTH;
            break;
            
        }
        break;
    }
    // Full weights make the cell take all extra space of the panel; without them the cell would
    // shrink to the child and the anchor would have no room to act.
    constr.weightx = 1.0;
    constr.weighty = 1.0;
    if (log.isTraceEnabled()) log.trace("fill:" + constr.fill + ", anchor:" + constr.anchor);
    container.add(item.realize(), constr);
     return container;
  }

}
