/*
 * Tree selection dialog whose entries come from a RootNodeHolder's root and whose labels come from
 * the holder.
 */
package com.cm55.gs.swt.popup;

import org.eclipse.swt.widgets.Shell;

import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.swt.dialog.ObjectTreeSelectDialog;

/**
 * ホルダーの根の下の木をポップアップし、一つ選ばせる。表示はホルダーの label、選べるのは accept が真のもの。
 */
public class TreeDialog<T> extends ObjectTreeSelectDialog<T> {

  protected final RootNodeHolder holder;

  public TreeDialog(Shell parentShell, RootNodeHolder holder, boolean expandAll) {
    super(parentShell);
    this.holder = holder;
    setTreeChildren(holder.getRoot(), holder, expandAll);
  }

  @Override
  protected String getLabel(Object object) {
    // holder is assigned only after super returns, so a label requested during the superclass
    // constructor falls back to the default.
    return holder == null? super.getLabel(object):holder.label(object);
  }
}
