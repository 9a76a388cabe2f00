/*
 * Wraps a JFace TreeViewer that a subclass builds in createTreeViewer. createControl adds a
 * selection listener that posts TreeSelectionEvent with the selected elements, then returns the
 * viewer's control. The setters and queries forward to the viewer and need createControl to have
 * run first, because treeViewer is null until then. listen and addListener both register a named
 * listener.
 */
package com.cm55.gs.swt.input;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cm55.ui.BaseControl;

/**
 * JFace のツリービューアを置くコントロール。内容と表示はプロバイダで与える。選択が変わると
 * {@link TreeSelectionEvent}を送る。Binder の Bind で作られる。
 */
public abstract class AbstractTreeField<V extends TreeViewer> extends BaseControl {

  /** 選択が変わった */
  public static class TreeSelectionEvent {
    public final Object[] selected;

    public TreeSelectionEvent(Object[] selected) {
      this.selected = selected;
    }
  }

  /** ツリーのスタイル */
  protected int style = SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;

  protected V treeViewer;

  /** ビューアを作る */
  protected abstract V createTreeViewer(Composite parent);

  @Override
  protected Control createControl(Composite parent) {
    treeViewer = createTreeViewer(parent);
    // Every selection change, including one that clears the selection, posts the current elements.
    treeViewer.addSelectionChangedListener(e -> post(new TreeSelectionEvent(getSelectedElements())));
    return treeViewer.getControl();
  }

  public V getTreeViewer() {
    return treeViewer;
  }

  public void setContentProvider(IContentProvider provider) {
    treeViewer.setContentProvider(provider);
  }

  public void setLabelProvider(IBaseLabelProvider provider) {
    treeViewer.setLabelProvider(provider);
  }

  public void setInput(Object input) {
    treeViewer.setInput(input);
  }

  public void expandAll() {
    treeViewer.expandAll();
  }

  public Object[] getSelectedElements() {
    // An empty selection gives an empty array.
    return ((IStructuredSelection)treeViewer.getSelection()).toArray();
  }

  /** 要素を選んで見えるようにする */
  public void selectNodes(Object[] elements) {
    // The true flag asks the viewer to reveal the selected elements.
    treeViewer.setSelection(new StructuredSelection(elements), true);
  }

  /** 要素が見えるように開く */
  public void showNode(Object element) {
    treeViewer.reveal(element);
  }

  /**
   * listen and addListener are aliases of addNamedListener.
   */
  public void listen(Class eventType, Object target, String method) {
    addNamedListener(eventType, target, method);
  }

  public void addListener(Class eventType, Object target, String method) {
    addNamedListener(eventType, target, method);
  }
}
