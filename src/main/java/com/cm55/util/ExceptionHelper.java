/*
 * Follows a throwable's cause chain to its innermost cause, stopping when a cause is null or is
 * the throwable itself.
 */
package com.cm55.util;

/**
 * 例外のユーティリティ
 */
public class ExceptionHelper {

  /**
   * 原因の連鎖をたどった元の例外。原因を持たなければそのまま返す。
   * リフレクション呼出しや非同期実行で包まれた例外から，実際に起きた例外を取り出す。
   */
  public static Throwable unwrap(Throwable th) {
    while (th.getCause() != null && th.getCause() != th) th = th.getCause();
    return th;
  }
}
