/*
 * Stacks a classification chooser above a NodePanel and links them once the session is set.
 * Choosing a classification loads its ClassTree into the NodePanel, and node selection changes in
 * the NodePanel are passed on to this panel's listeners as NodeHolder events.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TreeNodePanel extends BasePanel {
  private static final Log log = LogFactory.getLog(TreeNodePanel.class);
  
  private ClassSelectionPanel treeViewer;

  protected NodePanel nodePanel;
  
  public TreeNodePanel(NodePanel nodePanel, ClassTree.Obtainer viewTrees) {
    init(nodePanel, viewTrees);
  }

  protected void init(
    NodePanel nodePanel, ClassTree.Obtainer viewTrees) {

    treeViewer = new ClassSelectionPanel(viewTrees);
    addChild(treeViewer);
    this.nodePanel = nodePanel;
    addChild(nodePanel);
    
    panelItem = new ControllerItem(this, new VerticalAttachments(
      treeViewer.getPanelItem(),
      nodePanel.getPanelItem(), null
    )); 
    
  }
  
  
  @Override
  protected void onSessionSet() {

    // 分類ツリーが変化
    treeViewer.addListener(ClassSelectionPanel.ClassSelectionChange.class, new Object() {

      @com.cm55.util.MethodAnnotation
      public void processEvent(ClassSelectionPanel.ClassSelectionChange e1) {                
        // Each new classification replaces the tree the node panel shows.
        nodePanel.setClassTree(e1.classTree);
      }

    });      

    // ノードの選択が変化
    nodePanel.addListener(NodePanel.NodeSelectEvent.class, new Object() {

      @MethodAnnotation
      public void processEvent(NodePanel.NodeSelectEvent e) {                
        // Only a single selected node is passed on; a null array, an empty one or several nodes
        // give a NodeHolder whose node is null.
        if (e.nodes != null && e.nodes.length==1) {
          fireEvent(new NodeHolder(e.nodes[0]));
        } else {
          fireEvent(new NodeHolder(null));
        }
      }

    });     
    
  }

  public static class NodeHolder {
    
    public Node node;
    
    /**
     * Private, so only this panel creates holders.
     */
    private NodeHolder(Node n) {
      this.node = n;
    }
    
  }

  private final void clear() {}

  
}
