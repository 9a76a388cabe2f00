/*
 * NodeSelector variant that puts a classification chooser beside the select button, so the user
 * first picks a ClassTree and then a node in it. Each classification choice calls setRootNode,
 * which builds a new dialog for that tree, enables the buttons and resets the node choice to none.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class TreeNodeSelector extends NodeSelector {

  private static final Logger logger = LogFactory2.getLogger(TreeNodeSelector.class);
  
  private ClassTree.Obtainer obtainer;
  
  private ClassSelectionPanel treeViewer;
  
  /**
   * The implicit super() builds nothing, so obtainer is stored before initPanel, which reads it to
   * create the chooser.
   */
  public TreeNodeSelector(String textLabel, boolean nothing, ClassTree.Obtainer obtainer) {
    this.obtainer = obtainer;
    initPanel(textLabel, nothing);
  }
  
  @Override
  protected void initPanel(String textLabel, boolean nothing) {
    addChild(treeViewer = new ClassSelectionPanel(obtainer));
    
    Item2 nothingItem = null;
    if (nothing) {
      // The none button is right-aligned here, unlike in the base layout.
      nothingItem = new AlignedItem.RightAligned(new CommandButton("noneButton", "指定無し", "nothing"));
    }
    panelItem = new HorizontalAttachments(
      nothingItem,
      new ItemList(new Item2[] {
        treeViewer.getPanelItem(),
        new HorizontalAttachments(
          new UDButton("selectButton", "項目選択", "selection"),
          new NamedLabel("descLabel", ""),
          null
        )
      }),
      null
    );
    if (textLabel != null) {
      panelItem = new TextItem(null, textLabel, panelItem);
    }
    panelItem = new ControllerItem(this, panelItem);    
  }

  @Override
  protected void onSessionSet() {
    if (logger.isTraceEnabled()) {
      logger.trace("sessionSet");
      for (BasePanel c: children) logger.trace("child " + c);
    }
    // The superclass disables the buttons while no root node is set; setRootNode, called from the
    // listener below, enables them once a classification is chosen.
    super.onSessionSet();    
    treeViewer.addListener(ClassSelectionPanel.ClassSelectionChange.class, new Object() {

      @com.cm55.util.MethodAnnotation
      public void processEvent(ClassSelectionPanel.ClassSelectionChange e1) {        
        setRootNode(e1.classTree);
      }

    });    
  }
  
}
