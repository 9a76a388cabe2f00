/*
 * Holds the root node of a tree and supplies JFace content and label providers for it. The content
 * provider treats the model object as an input that is not displayed, whose only child is the
 * root. Every other element is cast to TreeNode. A viewer given the model as its input therefore
 * shows the root as its single top-level item.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.TreeNode;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;

public class TreeModelBase<T extends TreeNode<T>> {
  
  /** ルートノード */
  protected T root;
  
  protected TreeModelBase() {}
  
  /** コンストラクト */
  public TreeModelBase(T root) {
    this.root = root;
  }
  
  public T getRootNode() {
    return root;
  }
  
  public ITreeContentProvider createContentProvider() {
    return new TreeContentProvider();
  }
  
  public LabelProvider createLabelProvider() {
    return new LabelProvider();
  } 

  public static class TreeContentProvider implements ITreeContentProvider {

    @SuppressWarnings("unchecked")
    public boolean hasChildren(Object element) {
      // The model itself always reports a child, namely its root.
      if (element instanceof TreeModelBase) return true;
      
      TreeNode<?> node = (TreeNode<?>)element;
      if (node.getChildCount() > 0) return true;
      return false;
    }

    @SuppressWarnings("unchecked")
    public Object getParent(Object element) {
      // The model is the top of the viewer hierarchy, so it has no parent.
      if (element instanceof TreeModelBase) return null;
      
      TreeNode<?> node = (TreeNode<?>)element;
      return node.getParent();
    }

    /**
     * Returns an array of objects that are children of element.
     * @param element
     *            the element whose children are to be retrieved
     * @return an array of child elements
     */
    @SuppressWarnings("unchecked")
    public Object[] getChildren(Object element) {
      // Any element that is not the model must be a TreeNode, or the cast below fails.
      if (element instanceof TreeModelBase) return new Object[] { ((TreeModelBase<?>)element).root };
      TreeNode<?> node = (TreeNode<?>)element;
      return node.createArray();
    }

    public Object[] getElements(Object inputElement) {
      // Top-level elements are the children of the input, so a model input yields just its root.
      return getChildren(inputElement);
    }

    /** Dispose */
    public void dispose() {
    }

    /** Input changed */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
  }
}
