/*
 * Popup selector listing the ClassTree objects that treeObtainer fetches for the session. The
 * constructor looks up the ClassTree store, then recreate loads the trees under the root and
 * registers itself by name as the store's IdEvent listener, so every IdEvent from the store reruns
 * it; onDispose removes that listener.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.orm.IdEvent;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Shell;

public class NodeTreeViewer extends PopupSelector<ClassTree> {
  
  private static final Logger logger = LogFactory2.getLogger(NodeTreeViewer.class);

  protected Session session;
  
  protected ClassTree.ClassTreeStore nodeSession;
  
  protected ClassTree.ClassTreeList treeObtainer;
  
  public NodeTreeViewer(Shell shell, Session session, ClassTree.ClassTreeList treeObtainer) {
    super(shell);
    this.session = session;
    this.treeObtainer = treeObtainer;
    nodeSession = (ClassTree.ClassTreeStore) session.getStore(ClassTree.class);
    recreate();
  }

  @MethodAnnotation
  public void recreate() {
    final ClassTree[] objs = treeObtainer.obtain(session);
    // This loop only logs each tree, and only at trace level.
    if (logger.isTraceEnabled()) {
      for (ClassTree obj: objs){
        logger.trace("" + obj);
      }
    }
    addElements(getRoot(), objs);
    nodeSession.addListener(IdEvent.class, this, "recreate");
  }
  
  @Override
  protected void onDispose() {
    nodeSession.removeListener(IdEvent.class, this);
  }
  
}
