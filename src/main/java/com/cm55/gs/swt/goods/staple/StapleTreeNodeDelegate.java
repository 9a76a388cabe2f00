/*
 * Tree node action set whose new, rename and delete actions are all ItemAction instances that
 * differ only in title. Running any of them shows the same notice in the panel's shell and leaves
 * the tree unchanged.
 */
package com.cm55.gs.swt.goods.staple;

import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.gs.swt.tree.NodeActions.NodeAction;
import com.cm55.ui.SwtUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StapleTreeNodeDelegate extends NodeActions {

  private static final Log log = LogFactory.getLog(StapleTreeNodeDelegate.class);

  public StapleTreeNodeDelegate() {
    // Logs a trace entry on construction only.
    if (log.isTraceEnabled())
      log.trace("StapleTreeNodeDelegate");
  }

  @Override
  protected Object newItemAction() {
    return new ItemAction("新規項目");
  }

  @Override
  protected Object renameAction() {
    return new ItemAction("項目編集");
  }

  @Override
  protected Object deleteItemAction() {
    return new ItemAction("項目削除");
  }

  protected static class ItemAction extends NodeAction {
    public ItemAction(String title) {
      super(title);
    }

    /**
     * Every ItemAction, whatever its title, shows this notice and does nothing else.
     */
    public void run() {
      SwtUtils.showNotice(getPanel().getShell(), "仕様変更中：この機能は未作成です");
    }
  }
}
