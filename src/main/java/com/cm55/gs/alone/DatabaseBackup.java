/*
 * Backs up the server's database into a zip file on this machine in two progress-dialog phases.
 * The user first picks a destination folder and confirms; the file name is taken from the current
 * time. In the first phase the server writes the backup into a server-side storage file, and
 * progress events are forwarded to the dialog until the task result arrives. In the second phase
 * that storage file is opened and copied into the local file in 1 MB chunks. The temporary file is
 * deleted after the second phase whether the copy succeeds or fails.
 */
package com.cm55.gs.alone;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.orm.AsyncResult;
import com.cm55.gs.service.ServerContext;
import com.cm55.gs.service.StorageFile;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.ui.SwtUtils;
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

/**
 * データベースのバックアップを行う。
 * 
 */
public class DatabaseBackup {

  /** ロガー */
  private static final Logger LOG = LogFactory2.getLogger(DatabaseBackup.class);
  
  /**
   * データベースのバックアップを行い、一時ファイルとしてサーバ側において、
   * それを通信の上、ユーザが保存する。
   * 
   * ProgressDialogへ進行状況の連絡を行う。
   * 
   * @param shell 指定シェル
   * @param client クライアント
   */
  public static void backup(final Shell shell, final ServerContext client) {
    
    client.getPersistence();

    // 保存先ファイルを選択
    String localDestFolder;
    {
      // 　保存先フォルダ選択ダイアログを開き、フォルダの選択を行う。シェルを指定。
       DirectoryDialog dlg;
      {
        dlg = new DirectoryDialog(shell);
        dlg.setMessage("バックアップの保存先フォルダを指定してください");
      }
      // open returns null when the dialog is cancelled, which ends the backup below.
      localDestFolder = dlg.open();
    
      // 保存先フォルダが選択されない場合は何もしない
      if (localDestFolder == null) return;
    }
    
    final File localDestFile;
    {
      ETimestamp timestamp = new ETimestamp();
      // Year-month-day-hour-minute-second joined by hyphens, so backup names sort chronologically
      // as plain text.
      String backupFilename = timestamp.format(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")) + ".zip";
      localDestFile = new File(new File(localDestFolder), backupFilename);
    }

    // ユーザの最終確認。
    boolean yes = SwtUtils.askRetry(shell, "サーバマシン内の本システムのバックアップを取得し、\n"
      + "この端末の「" + localDestFile.toString() + "」として格納します。\n"
      + "\n"
      + "この操作には少々時間がかかります。実行しますか？");
    // Returning here or earlier leaves nothing created on the server or locally.
    if (!yes) return;
    
    
    ServerContext intf = AppConfig.server;
    
    // サーバ側に一時ファイルを作成する。
    final StorageFile temp = intf.getSettings().getStorage();

    // ProgressDialog経由でサーバ側にバックアップを依頼。
    try {
      // run blocks until execute returns. A RuntimeException from it is caught below, which prints
      // the trace and shows a generic communication-error notice.
      new ProgressDialog(shell, "サーバ内バックアップ中").run(new com.cm55.ui.ProgressDialog.Task<String>() {
        public String execute(final ProgressTracker info) {
          
          if (LOG.isTraceEnabled()) LOG.trace("call backupSystem");
          // バックアップを開始し、バックアップ進行状況を受け取る。
          AsyncResult taskHandle = intf.getSettings().createTaskHandle(temp);
          // Each Event2 from the server task is printed and passed straight to the dialog's
          // tracker as it arrives.
          taskHandle.addListener(ProgressTracker.Event2.class,  new Object() {
            @MethodAnnotation
            public void processEvent(ProgressTracker.Event2 e) {
              System.out.println("progressInfo " + e);
              info.report(e);
            }
          });
          
          // バックアップ完了を待機する。
          if (LOG.isTraceEnabled()) LOG.trace("before getResult");
          // Blocks until the server task finishes. The result value is discarded, because only
          // completion matters before the transfer starts.
          taskHandle.getResult();
          if (LOG.isTraceEnabled()) LOG.trace("after getResult");
          return null;
        }
      });
    } catch (RuntimeException ex) {
      
      // バックアップ取得中にエラー発生、それだけしか言えない。
      ex.printStackTrace();
      SwtUtils.showNotice(shell, "バックアップ中に通信エラーが発生しました");
      return;
    }

    // ProgressDialog経由でサーバのバックアップファイルを端末側に転送する。
    try {
    
      // ProgressDialogを呼び出し、転送する。
      new ProgressDialog(shell, "バックアップファイル取得中").run(new com.cm55.ui.ProgressDialog.Task<Object>() {

        // If transferFile throws, temp.close is skipped, but the finally block of the outer try
        // still deletes temp.
        public Object execute(ProgressTracker info) {

          // 一時ファイルを開く
          temp.open();
          
          // 転送を行う。
          transferFile(info, temp, localDestFile);
          temp.close();
          return null;
        }
      });
    } catch (RuntimeException e) {

      // Removes a partly written local file after any RuntimeException, not only the IOExceptions
      // that transferFile already cleans up.
      localDestFile.delete();
      
      // 取得中にエラー発生、それだけしか言えない。
      SwtUtils.showNotice(shell, "バックアップファイル転送中にエラーが発生しました");
      return;
    } finally {

      // 一時ファイルを削除
      temp.delete();
    }
  }
  
  /**
   * 一時ファイルを転送します。
   * @param info 進行状況
   * @param temp サーバ側の一時ファイル
   * @param localFile 転送先ファイル
   */
  private static void transferFile(ProgressTracker info, StorageFile temp, File localFile) {
    
    // info未指定の場合は新規に生成
    if (info == null) info = new ProgressTracker();
    
    // すべてのIOExceptionは内部的なエラーとしてRuntimeExceptionにしてしまう。
    try {
      
      // 転送先ファイルを作成する。
      FileOutputStream fout = new FileOutputStream(localFile);
      // On an IOException the stream is closed and the partial file deleted before the exception
      // is rethrown. The finally block then closes the stream again.
      try {
        copyChunks(info, temp, fout);
        
      } catch (IOException ex) {
        
        // エラーが発生した場合は出力ファイルを削除する。
        fout.close();
        localFile.delete();
        throw ex;
      } finally {

        // 転送ファイルを閉じる。
        fout.close();
      }
    } catch (IOException ex) {
      // Wrapped so the failure can leave the ProgressDialog task, which declares no checked
      // exceptions, and reach backup's catch.
      throw new RuntimeException(ex);
    } finally {
      // done is called on success and on failure, so the tracker is finished on every path.
      info.done();
    }
  }
  
  /**
   * Reads the storage file by absolute position and writes each chunk in order. A 3 MB file gives
   * three reads of 1048576 bytes and three progress steps. An empty file runs no loop and leaves
   * an empty local file.
   */
  private static void copyChunks(ProgressTracker progRoot, StorageFile temp, FileOutputStream fout) throws IOException {
    
    // ファイルを一定単位で転送する。
    // サーバ側で読み込んだファイルを転送する。

    /** 一度の転送サイズ */
    final int MOVE_CHUNK = 1024 * 1024;

    // サーバ側のファイルのサイズを得る。
    // 転送バイト数
    long fileSize = temp.length();
    
    // 進行状況モニタを生成。転送回数の分だけ進行ゲージを生成。
    ProgressTracker counter = progRoot.createChild(null, (int)(fileSize / MOVE_CHUNK));
    // The position is a long, so files over 2 GB are read correctly. The step count is floored, so a 2.5 MB file
    // gives 2 steps but 3 chunks.
    for (long position = 0; position < fileSize; position += MOVE_CHUNK) {

      // 本回の実際の転送バイト数を計算。最後の転送だけは転送サイズが小さい。
      int getSize = (int) Math.min(MOVE_CHUNK, fileSize - position);

      // ファイルから指定サイズだけ読み出し
      byte[] bytes = temp.readBytes(position, getSize);
      // A short read aborts the copy, and transferFile then deletes the partial local file.
      if (bytes.length != getSize) throw new IOException("invalid file size");
      
      // 出力先ファイルに書き込む。
      fout.write(bytes);
      
      // 進行状況モニタを進める。
      counter.inc();
    }      
  }

}
