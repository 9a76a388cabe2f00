package com.cm55.gs.service;

/**
 * サーバの入口。
 */
public interface RemoteService {

  /**
   * 指定バージョンのクライアント用のサーバコンテキストを返す。端末数の制限で受け付けられなければnull。
   */
  ServerContext findContext(String versionName);
}
