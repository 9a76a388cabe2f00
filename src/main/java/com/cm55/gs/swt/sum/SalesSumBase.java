/*
 * A base panel that puts a class-tree selector on the left (weight 20) and a ModelSumPanel on the
 * right (weight 80), with a LevelPanel above the sum panel and a warning label below it. A node
 * selection or a level change pushes into the ClassTreeSummary and resets the sum panel.
 * Subclasses either call the public constructor or call setup themselves, and they must call
 * setModel before any event arrives, because the listeners use model directly.
 */
package com.cm55.gs.swt.sum;

import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.RightAligned;
import com.cm55.gs.bl.sales.ClassTreeSummary;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.TreeNodeSelectPanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Label;

/**
 * 売上集計を表示する。
 */
public class SalesSumBase extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(SalesSumBase.class);
  private LevelPanel levelPanel;
  protected TreeNodeSelectPanel nodeSelectPanel;
  protected ModelSumPanel<ClassTreeSummary> sumPanel;
  protected ClassTreeSummary model;
  
  @FieldMarker public Label warningLabel;
  
  /**
   * Leaves every panel null; a subclass using this constructor must call setup before the panel is
   * used.
   */
  protected SalesSumBase() {
  }
  
  public SalesSumBase(
      TreeNodeSelectPanel nodeSelectPanel_, 
      Item2 exportButtonItem) {
    setup(nodeSelectPanel_, exportButtonItem);
  }
  
  protected void setup(
      TreeNodeSelectPanel nodeSelectPanel_, 
      Item2 exportButtonItem) {
    addChild(levelPanel = new LevelPanel());    
    addChild(nodeSelectPanel = nodeSelectPanel_);
    Item2 topItem = new ControllerItem(this,
      new RightAligned(levelPanel.toItem()));
    Item2 bottomItem = new ControllerItem(this,
      new LabelItem("warningLabel", ""));

    addChild(sumPanel = 
      new ModelSumPanel<ClassTreeSummary>(topItem, bottomItem, exportButtonItem));
    panelItem = new ControllerItem(this,
        new WeightedColumnGroup(new Item2[] {
        new TextItem(null, "分類選択", nodeSelectPanel.toItem()), 
        sumPanel.toItem()
      }, new int[] {20, 80}));    
  }
  
  /**
   * 集計対象のモデルを設定する。
   */
  protected SalesSumBase setModel(ClassTreeSummary model) {
    // Returns this so that construction and setModel can be chained.
    this.model = model;
    sumPanel.setModel(model);
    return this;
  }
  
  @Override
  protected void bindComponents() {
    warningLabel.setForeground(ColorDefs.RED);
    nodeSelectPanel.addListener(TreeNodeSelectPanel.NodeSelectionEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(TreeNodeSelectPanel.NodeSelectionEvent e) {
        if (log.isTraceEnabled())
          log.trace("nodeSelectPanel event " + e);
        model.setClassTree(e.classTree);
        if (e.selectedNodes.length > 0)
          model.setSelectedNode(e.selectedNodes[0]);
        // The current level is applied again on each node selection, so a new node keeps the
        // chosen level.
        model.setLevel(levelPanel.getLevel());
        sumPanel.reset();
        // The check runs on the model's tree after reset; a duplicatable tree shows the red
        // double-count warning.
        if (model.getClassTree().ctr_duplicatable) {
          warningLabel.setText("※重複可能分類です。合計値が重複しているため正しくありません");
        } else {
          warningLabel.setText("");
        }
      }
    });
    
    levelPanel.addListener(LevelPanel.LevelChanged.class, new Object() {
      @MethodAnnotation
      public void processEvent(LevelPanel.LevelChanged e) {
        model.setLevel(e.level);
        sumPanel.reset();
      }
    });
  }

}
