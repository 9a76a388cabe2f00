package com.cm55.gs.swt.maker;

import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.ui.ProgressDialog;
import com.cm55.ui.SwtUtils;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.widgets.Shell;

/**
 * メーカー整理。
 * 同じ名称のグループを持つメーカーを調べて一覧を見せ、確認後に一つのメーカーへまとめる。
 * 調査とまとめの処理は{@link com.cm55.gs.bl.maker.MakerRetirement}が行う。
 */
public class MakerRetirement {

  /**
   * Runs the duplicate search under a progress dialog and stops with a notice when nothing is
   * found. Otherwise it asks for confirmation with the summary, then merges inside a transaction.
   */
  public static void show(Shell shell, final Session session) {

    // 重複メーカーの調査
    final com.cm55.gs.bl.maker.MakerRetirement retirement = new ProgressDialog(shell, "重複メーカー調査中").run(
      new ProgressDialog.Task<com.cm55.gs.bl.maker.MakerRetirement>() {
        @Override
        public com.cm55.gs.bl.maker.MakerRetirement execute(ProgressTracker monitor) {
          return new com.cm55.gs.bl.maker.MakerRetirement(monitor, session);
        }
      });

    // An empty slot array means there are no duplicate names, so nothing is asked and no
    // transaction is opened.
    if (retirement.getSlots().length == 0) {
      SwtUtils.showNotice(shell, "名称の重複するメーカーはありません");
      return;
    }

    // 確認
    if (!SwtUtils.askYesNo(shell, "以下のメーカーが重複しています。それぞれ一つのメーカーにまとめますか？\n\n" +
        retirement.getSummary())) return;

    // まとめる
    Transaction transaction = session.beginTransaction();
    try {
      // commit is reached only when retire returns normally, and the success notice below is shown
      // only when both retire and commit return.
      retirement.retire();
      transaction.commit();
    } finally {
      // After a commit the rollback has nothing left to undo.
      transaction.rollback();
    }
    SwtUtils.showNotice(shell, "メーカーをまとめました");
  }
}
