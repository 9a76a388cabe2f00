/*
 * Static entry points that ask for confirmation with askRetry, then rebuild one kind of index
 * through the given Session. A decline returns at once, before any work is done. The
 * database-index and mail-address rebuilds run directly under a wait cursor. The name and phone
 * rebuilds run as a Task inside a ProgressDialog, which hands them a ProgressTracker.
 * IndexRebuildTask pairs a display label with an entity class, so one run method serves the goods,
 * person and group name indexes.
 */
package com.cm55.gs.swt.maintenance;

import com.cm55.gs.db.br.BrMailIndex;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.PhoneIndex;
import com.cm55.gs.db.br.SearchIndexHolder;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.ui.WaitCursor;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.widgets.Shell;

/**
 * インデックス再構築タスク。
 */
public class IndexRebuilder {
  
  public static void rebuildDatabaseIndexes(Shell shell, Session session) {
    boolean yes = SwtUtils.askRetry(shell, "データベース自体のインデックスを再構築します。\nこの操作は数分で終了しますが、業務中には行わないでください\n");
    if (!yes) return;
    WaitCursor cursor = new WaitCursor(shell);
    try {
      // The drops are committed before creation starts, and the second commit persists the newly
      // created indexes.
      EntityMapping.dropAllIndices(session);
      session.commit();
      EntityMapping.createAllIndices(null, session);
      session.commit();
    } finally {
      // Done in finally so the cursor is restored even when a drop, create or commit throws.
      cursor.dispose();
    }      
  }
  
  // 商品名インデックス再構築
  public static IndexRebuildTask createGoodsNameIndexTask() {
    return new IndexRebuildTask("商品名", Goods.class);
  }
  
  // 個人名インデックス再構築
  public static IndexRebuildTask createPersonNameIndexTask() {
    return new IndexRebuildTask("個人名", Person.class);
  }
  
  // グループ名インデックス再構築
  public static IndexRebuildTask createGroupNameIndexTask() {
    return new IndexRebuildTask("グループ名", Group2.class);
  }
  
  /**
   * Holds the label used in the confirmation text and the single entity class whose search index
   * gets rebuilt.
   */
  public static class IndexRebuildTask {
  
    String name;
    Class clazz;
    
    /**
     * Private, so instances come only from the three factory methods above.
     */
    private IndexRebuildTask(String name, Class clazz) {
      this.name = name;
      this.clazz = clazz;
    }
    
    // インデックス作成タスクを実行する
    public void run(Shell shell, Session session) {
      {
        boolean yes = SwtUtils.askRetry(shell, name+"インデックスの再構築を行います\n"
          +"この操作には１時間以上かかることがあります\n"
          +"業務中には行わないでください。\n");
        if (!yes) return;
      }
     
      new ProgressDialog(shell, "インデックス構築中").run(new Task<Object>() {
        public Object execute(ProgressTracker info) {
          
          SearchIndexHolder.Store store = session.getStore(SearchIndexHolder.class);
          // Rebuilds the search index for this task's class alone and reports progress to info;
          // the commit that follows persists the result.
          store.rebuild(info, new Class[] { clazz });
          
          session.commit();
          
          return null;
        }
      });
    }
  }
  
  /**
   * 電話インデックスを構築する
   */
  public static void rebuildPhoneIndex(Shell shell, Session session) {
    boolean yes = SwtUtils.askRetry(shell, "電話番号インデックスを再構築します。\nこの操作は数分で終了しますが、業務中には行わないでください\n");
    if (!yes) return;

      
    new ProgressDialog(shell, "電話番号インデックス").run(new Task<Object>() {
      public Object execute(ProgressTracker info) {
        PhoneIndex.PhoneIndexStore store = session.getStore(PhoneIndex.class);
        // Progress for the whole phone index is reported through the dialog's tracker.
        store.rebuildAll(info);
        return null;
      }
    });
    
  
    
  }

  /**
   * メールアドレスインデックスの構築
   */
  public static  void rebuildMailAddressIndex(Shell shell, Session session) {
    boolean yes = SwtUtils.askRetry(shell,
        "メールアドレスインデックスを再構築します。\nこの操作は数分で終了しますが、業務中には行わないでください\n");
    if (!yes) return;
    WaitCursor cursor = new WaitCursor(shell);
    try {
      BrMailIndex.BrMailIndexStore store = session.getStore(BrMailIndex.class);
      // rebuildAll takes no tracker, so the wait cursor is the only sign of activity.
      store.rebuildAll();

    } finally {
      cursor.dispose();
    }
  }

  
}
