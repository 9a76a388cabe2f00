/*
 * Shows SQL exceptions to the user as a notice on the given shell, prefixed with the module name
 * and the caller's message. For Jaybird exceptions the detail line comes from messages registered
 * with putErrorMessage by error code. If none is registered, it comes from a fixed set of codes
 * built into reportSqlError, and otherwise from the code plus the exception text.
 */
package com.cm55.gs.swt;

import com.cm55.ui.SwtUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.firebirdsql.jdbc.FBSQLException;

/**
 * SQLの例外を報告する共通モジュール
 */
public class SqlErrorReporter {

  protected Shell shell;

  /** モジュール名 */
  protected String name;

  /**
   * コンストラクタ
   * @param shell
   * @param name
   */
  public SqlErrorReporter(Shell shell, String name) {
    this.shell = shell;
    this.name = name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * 例外がSQLの例外であれば報告する
   */
  public boolean handleException(String message, Exception ex) {
    // Exceptions that are not SQLException are not reported and give false, leaving them to the
    // caller.
    if(!(ex instanceof SQLException)) return false;
    return reportSqlError(message, (SQLException)ex);
  }

  /**
   * Registered messages are keyed by error code, and a later put for the same code replaces the
   * earlier one.
   */
  private Map<Integer, String> errorMessages = new HashMap<Integer, String>();

  public void putErrorMessage(int isc, String msg) {
    errorMessages.put(new Integer(isc), msg);
  }

  /**
   * Jaybirdドライバからの異常メッセージを報告する
   */
  public boolean reportSqlError(String message, SQLException ex) {
    ex.printStackTrace();

    // メッセージ作成
    if(message == null) message = "";
    // Registered messages are looked up before the switch, so putErrorMessage can override the
    // built-in text for any of its codes.
    if(ex instanceof FBSQLException) {
      FBSQLException fbex = (FBSQLException)ex;

      // SQLエラーコード
      int errorCode = fbex.getErrorCode();
      // エラーメッセージ一覧より検索
      String submsg = errorMessages.get(new Integer(errorCode));

      // エラーメッセージ一覧になければ
      if (submsg == null) {

        // エラーコードで分岐
        switch (errorCode) {
        case 335544336:
        case 335544345:

          submsg = "他端末で更新中です。errorCode=" + errorCode;
          break;
        case 335544466:

          submsg = "このデータは他から参照されています。errorCode=" + errorCode;
          break;

        case 335544569:
          submsg = "DSQLエラー：プログラムのバグです。errorCode=" + errorCode;
          break;

        case 335544726:

          submsg = "データベースとの接続が切れました。errorCode=" + errorCode;
          break;

          // その他のエラーの場合、エラーコード、例外メッセージを表示
        default:

          submsg = "エラーコード:" + errorCode + "\n"+ ex.getMessage();
          break;
        }

      }

      // 表示
      SwtUtils.showNotice(shell, name + ":" + message + "\n" + submsg);
    }

    else {
      SwtUtils.showNotice(shell, name + ":" + message + "\n" + ex.getMessage());
    }

    return false;
  }
}
