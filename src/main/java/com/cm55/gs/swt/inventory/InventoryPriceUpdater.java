/*
 * Replaces every stock's unit price after the user confirms a warning. The work runs through
 * PriceUpdater inside a progress dialog, and a notice follows when run returns.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.stock.PriceUpdater;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.widgets.Shell;

/**
 * 在庫金額の強制更新。
 * すべての在庫の単価を、本日の標準仕入単価と運賃で置き換える。
 */
public class InventoryPriceUpdater {

  public static void forceUpdate(Shell shell, Session session) {
    boolean yes = SwtUtils.askRetry(shell, "すべての在庫の金額を、本日の標準仕入単価で更新します。\n"
        + "この操作は元に戻せません。業務中には行わないでください。\n");
    // Declining the prompt returns before anything is changed.
    if (!yes) return;

    new ProgressDialog(shell, "在庫金額更新中").run(new Task<Object>() {
      public Object execute(ProgressTracker info) {
        new PriceUpdater(session).update(info);
        return null;
      }
    });
    // Reached only after the progress dialog's run returns.
    SwtUtils.showNotice(shell, "在庫金額を更新しました");
  }
}
