/*
 * Backs up the server system to a zip file in a local folder the user picks. backupSystem asks for
 * the folder, builds a timestamped name and confirms with the user. It then runs two progress
 * dialogs in order: the first has the server write the backup into a storage file and waits for
 * it, and the second copies that file to the local file chunk by chunk through saveTempToFile and
 * copyInChunks. The server storage file is deleted after the copy step, whether the copy succeeds
 * or fails.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.orm.AsyncResult;
import com.cm55.gs.service.ServerContext;
import com.cm55.gs.service.StorageFile;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

public class SystemBackup {

  private static final Logger log = LogFactory2.getLogger(SystemBackup.class);

  /**
   * サーバ内のシステムをバックアップし、指定されたローカルフォルダに保存する。
   * @param shell ウィンドウ
   * @param client サーバ
   */
  public static void backupSystem(final Shell shell, final ServerContext client) {
    client.getPersistence();

    // 保存先を選択させる
    DirectoryDialog dlg = new DirectoryDialog(shell);
    dlg.setMessage("バックアップの保存先フォルダを指定してください");
    final String localDestFolder = dlg.open();
    // A null result means the folder dialog was cancelled, so nothing is done.
    if (localDestFolder == null) return;
    // 尋ねる
    ETimestamp timestamp = new ETimestamp();

    // The pattern uses only digits and hyphens; for example, the time 14:05:09 appears as
    // 14-05-09, followed by .zip.
    String backupFilename = timestamp.format(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")) + ".zip";

    final File localDestFile = new File(new File(localDestFolder), backupFilename);

    boolean yes = SwtUtils.askRetry(shell, "サーバマシン内の本システムのバックアップを取得し、\nこの端末の「" + localDestFile.toString() + "」として格納します。\n" + "\n" + "この操作には少々時間がかかります。実行しますか？");

    if (!yes) return;

    final ServerContext intf = AppConfig.server;

    final StorageFile temp = intf.getSettings().getStorage();
    try {
    new ProgressDialog(shell, "サーバ内バックアップ中").run(new Task<String>() {
      public String execute(final ProgressTracker info) {
        if (log.isTraceEnabled()) log.trace("call backupSystem");
        // バックアップ作成
        final AsyncResult taskHandle = intf.getSettings().createTaskHandle(temp);

        // Server progress events are forwarded to the dialog's tracker, so the dialog follows the
        // server-side task.
        taskHandle.addListener(ProgressTracker.Event2.class, new Object() {
          @MethodAnnotation
          public void processEvent(ProgressTracker.Event2 e) {
          System.out.println("progressInfo "+e);
            info.report(e);
          }
        });

        if (log.isTraceEnabled()) log.trace("before getResult");
        taskHandle.getResult();
        if (log.isTraceEnabled()) log.trace("after getResult");
        return null;
      }
    });
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      SwtUtils.showNotice(shell, "バックアップ中に通信エラーが発生しました");
      return;
    }
    try {
      new ProgressDialog(shell, "バックアップファイル取得中").run(new Task<Object>() {
        public Object execute(ProgressTracker info) {
          temp.open();
          saveTempToFile(info, temp, localDestFile);
          temp.close();
          return null;
        }
      });
    }
    catch (RuntimeException e) {
      // A failed copy removes the partial local file.
      localDestFile.delete();
      SwtUtils.showNotice(shell, "バックアップファイル転送中にエラーが発生しました");
    } finally {
      temp.delete();
    }
  }

  private static void saveTempToFile(ProgressTracker info, StorageFile temp, File localFile) {
    // A null tracker is replaced so that the copy can report progress and call done without
    // checks.
    if (info == null) {
      info = new ProgressTracker();
    }
    try {
      FileOutputStream fout= new FileOutputStream(localFile);

      try {
        copyInChunks(info, temp, fout);
      } catch (IOException ex) {
        fout.close();
        localFile.delete();
        throw ex;
      } finally {
        fout.close();
      }
    } catch (IOException ex) {
      // The IOException is rethrown unchecked so that it reaches the RuntimeException handler in
      // backupSystem, which deletes the local file and notifies the user.
      throw new RuntimeException(ex);
    } finally {
      info.done();
    }
  }

  /**
   * 一時ファイルから指定foutへ一定サイズずつ逐次転送する。
   * @param progRoot
   * @param temp
   * @param fout
   */
  private static void copyInChunks(ProgressTracker progRoot, StorageFile temp, FileOutputStream fout) throws IOException {

    // Each read moves at most 1 MiB, and the counter total is fileSize divided by this with the
    // remainder dropped. For 2,621,440 bytes the loop reads at offsets 0, 1,048,576 and 2,097,152,
    // and the last read is 524,288 bytes.
    final int MOVE_CHUNK = 1024*1024;

    // 一時ファイルのサイズを取得する
    long fileSize = temp.length();

    // カウンタ数は、ファイルサイズからチャンクサイズを割った数だけ
    ProgressTracker counter = progRoot.createChild(null, (int)(fileSize / MOVE_CHUNK));

    // 逐次転送
    for (long position = 0; position < fileSize; position += MOVE_CHUNK) {
      // このチャンクで転送するサイズを求める
      int getSize = (int)Math.min(MOVE_CHUNK, fileSize - position);
      // ファイルから読みだす。
      byte[] bytes = temp.readBytes(position, getSize);
      // A short read aborts the copy with an IOException instead of writing a truncated chunk.
      if (bytes.length != getSize) {
        throw new IOException("invalid file size");
      }
      // 出力ファイルへ出力
      fout.write(bytes);
      // カウンタを1増分する
      counter.inc();
    }
  }
}
