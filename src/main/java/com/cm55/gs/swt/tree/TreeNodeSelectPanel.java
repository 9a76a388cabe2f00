/*
 * Wraps a read-only tree view in a TreeNodePanel, with a right-aligned label below it showing the
 * total item count of the selected nodes. Each NodeSelectEvent from the tree view updates the
 * label and is fired again as a NodeSelectionEvent that carries the view's ClassTree. Subclasses
 * supply setupSubclass. It runs during binding, after the label is aligned and before the
 * selection listener is attached.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.tree.node.NodeSelectEvent;
import com.cm55.gs.swt.lock.tree.node.TreeViewPanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;

/**
 * ClassTreeのノードを選択し、選択ノードのアイテム件数を表示するパネル。
 */
public abstract class TreeNodeSelectPanel extends BasePanel {
  
  private static final Log log = LogFactory.getLog(TreeNodeSelectPanel.class);
  
  protected TreeNodePanel classPanel;
  protected TreeViewPanel nodeTreePanel;

  
  @FieldMarker public Label2 countLabel;

  
  /**
   * The event this panel fires. The constructor is private, so only this class creates instances.
   * selectedNodes is an empty array, not null, when nothing is selected.
   */
  public static class NodeSelectionEvent {
    
    public final ClassTree classTree; 
    public final Node selectedNodes[];
    
    private NodeSelectionEvent(ClassTree classTree, Node selectedNodes[]) {
      this.classTree = classTree;
      this.selectedNodes = selectedNodes;
    }
    
    @Override
    public String toString() {
      return "TreeNodeSelectPanel.Event "+classTree+","+selectedNodes.length;
    }
  }
  
  public TreeNodeSelectPanel(ClassTree.Obtainer obtainer) {
    addSubPanel(
      classPanel = new TreeNodePanel(
        nodeTreePanel = new TreeViewPanel(), obtainer
      )
    );
    panelItem =
      new ControllerItem(this,
        new BorderAttachments.Vertical(null, 
          classPanel.getPanelItem(),
          new NamedLabel("countLabel", "")
        )
      );
  }
  
  @Override
  protected void bindComponents() {
    countLabel.setAlignment(SWT.RIGHT);
    setupSubclass();
    // The handler is given by name and must match the nodeSelection method below.
    nodeTreePanel.addListener(
        NodeSelectEvent.class, this, "nodeSelection");
  }
  
  /** サブ・クラス向けのsetup手続き */
  protected abstract void setupSubclass();
  
  private final void doNothing() { }
  
  public Node[] getSelectedNodes() {
    return nodeTreePanel.getSelectedNodes();
  }

  /** ノード選択時に件数を表示し、選択イベントを通知する */
  @MethodAnnotation public void nodeSelection(NodeSelectEvent event) {
    if (log.isTraceEnabled()) log.trace("nodeSelection");
    // A null and an empty selection are handled the same way: the label is cleared and the event
    // carries an empty array, so listeners never receive null.
    if (event.selectedNodes == null || event.selectedNodes.length == 0) {
      countLabel.setText("");
      fireEvent(new NodeSelectionEvent(nodeTreePanel.getClassTree(), new Node[0]));
      return;
    }
    
    int count = 0;
    // Adds up getItemCount over every selected node. For example, nodes holding 3 and 5 items show
    // "8 件".
    for (Node node: event.selectedNodes) count+= node.getItemCount();
    countLabel.setText(count + " 件");
    fireEvent(new NodeSelectionEvent(nodeTreePanel.getClassTree(), event.selectedNodes));
  }
}
