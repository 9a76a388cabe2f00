/*
 * Shows a ClassTree in a selection dialog by copying its node hierarchy into ObjectTreeNode
 * wrappers and passing the copy to the inherited setTreeRoot. Setting a tree removes this dialog
 * as a ChangeEvent listener from the old tree and then rebuilds. Each rebuild registers the dialog
 * on the current tree again, so later changes to that tree trigger another rebuild. Disposal
 * removes the listener.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ObjectTreeSelectDialog;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Shell;

/**
 * ClassTreeのノードを1つ選択するダイアログ。
 */
public class ClassTreeSelectDialog extends ObjectTreeSelectDialog<Node> {
  
  protected Session objectMapper;
  protected ClassTree classTree;
  
  public ClassTreeSelectDialog(Shell parent) {
    super(parent);
  }
  
  /** コンストラクト */
  public ClassTreeSelectDialog(Shell parent, ClassTree classTree,
    boolean selectParent) {
    this(parent);
    // selectParent has to be set before setClassTree, because setClassTree rebuilds at once and
    // passes this flag to setTreeRoot.
    this.selectParent = selectParent;
    setClassTree(classTree);
  }
  
  public void setClassTree(ClassTree newTree) {
    if (classTree != null) {
      classTree.removeListener(ClassTree.ChangeEvent.class, this);
    }
    classTree = newTree;
    // A null tree is accepted: recreate then installs a null root and registers no listener.
    this.recreate();
  }
  
  protected boolean selectParent = true;

  @MethodAnnotation
  public void recreate() {
    
    ObjectTreeNode root = null;
    if (classTree != null) {
      root = new ObjectTreeNode(classTree.getRootNode());
      // ClassTreeのノード構造をObjectTreeNodeに写す
      new Object() {
        // Depth-first copy: each child of the wrapped Node becomes a wrapped child in the same
        // order, and then that child's own children are copied.
        public void addChildren(ObjectTreeNode objectNode) {
          Node treeNode = (Node)objectNode.getObject();
          for (int i = 0; i < treeNode.getChildCount(); i++) {
            ObjectTreeNode objectChild
                = new ObjectTreeNode(treeNode.getChild(i));
            objectNode.addChild(objectChild);
            addChildren(objectChild);
          }
        }
      }.addChildren(root);
    }
    
    setTreeRoot(root
      , new ObjectTreeNode.NodeFilter() {

        public boolean accept(Object object) {
          return true;
        }
      }
      , selectParent
    );
    
    if (classTree != null) {
      // The dialog is registered again on every rebuild, with "recreate" as the name of the
      // handler method.
      classTree.addListener(ClassTree.ChangeEvent.class, this, "recreate");
    }
  }

  @Override
  protected void onDispose() {
    if (classTree != null) classTree.removeListener(ClassTree.ChangeEvent.class, this);
  }
  
}
