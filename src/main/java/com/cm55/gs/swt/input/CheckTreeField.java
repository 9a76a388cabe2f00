/*
 * Keeps a checkbox tree consistent in three states. Checking or unchecking a node applies the same
 * state to its whole subtree and clears its gray mark. updateParents then recomputes every
 * ancestor from its children, up to the top. User clicks fire a CheckChange event; setChecked and
 * setCheckedElements apply the same rules from code without firing it.
 */
package com.cm55.gs.swt.input;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Composite;

public class CheckTreeField extends AbstractTreeField<CheckboxTreeViewer> {
  private static final Logger logger = LogFactory2.getLogger(CheckTreeField.class);

  @Override
  protected CheckboxTreeViewer createTreeViewer(Composite parent) {
    CheckboxTreeViewer treeViewer = new CheckboxTreeViewer(parent, style);
    treeViewer.addCheckStateListener(new ICheckStateListener() {
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        final Object node = event.getElement();
        // The node's subtree becomes uniform, so the node cannot stay gray.
        treeViewer.setGrayed(node, false);
        if (event.getChecked()) {
          treeViewer.setSubtreeChecked(node, true);
          fireEvent(new CheckChange(node, true));
        } else {
          treeViewer.setSubtreeChecked(node, false);
          fireEvent(new CheckChange(node, false));
        }
        // Ancestors are refreshed after the subtree because their state is derived from the
        // children just changed.
        updateParents(node);
      }
    });
    return treeViewer;
  }

  private static final int NONE = 0;
  private static final int and = 1;
  private static final int ALL = 2;

  /**
   * 親のノードのチェック状態を更新する。
   * 
   * @param node ノード
   */
  private void updateParents(Object node) {
    // Needs a content provider that implements getParent; the loop ends when it returns null at
    // the top.
    final ITreeContentProvider cp = (ITreeContentProvider) treeViewer.getContentProvider();
    
    // 親ノードからトップノードにかけて順番に更新
    Object parent = cp.getParent(node);
    while (parent != null) {
      boolean checked = false;
      boolean noChecked = false;
      
      // 子供全てのチェックあり・なし状態を調べる
      for (Object child : cp.getChildren(parent)) {
        // A gray child counts as both checked and unchecked. Example: one checked and one
        // unchecked child give a checked, gray parent; all unchecked give an unchecked parent that
        // is not gray; one gray child makes the parent gray too.
        if (treeViewer.getGrayed(child)) { checked = true; noChecked = true; }
        else if (treeViewer.getChecked(child)) checked = true;
        else noChecked = true;
      }
      treeViewer.setChecked(parent, checked);
      treeViewer.setGrayed(parent, checked & noChecked); // チェックありとなしが混在する時のみgrayed
      parent = cp.getParent(parent);
    }
  }
  
  /**
   * 指定した要素だけを対象にし、チェック状態を変更する。
   * @param element 要素
   * @param check チェック状態
   */
  public void setChecked(Object element, boolean check) {
    setCheckedElements(new Object[] {element}, check);    
  }
  
  /**
   * 指定した複数の要素をチェック状態を変更する。
   * @param elements 要素
   * @param check チェック状態
   */
  public void setCheckedElements(Object[] elements, boolean check) {
    // Each element and its subtree get the state, then its ancestors are refreshed; no CheckChange
    // is fired here.
    for (Object e: elements) {
      treeViewer.setChecked(e, check);
      treeViewer.setSubtreeChecked(e, check); // 子も同じ状態にする
      updateParents(e);
    }
  }

  /**
   * Event carrying the clicked node and its new checked state.
   */
  public class CheckChange {
    public final Object node;
    public final boolean checked;
    public CheckChange(Object node, boolean checked) {
      this.node = node;
      this.checked = checked;
    }
  }
}
