package com.cm55.gs.service;

/**
 * サーバへの接続口。端末クライアント（TerminalMain.run4）を起動する側が渡す。
 */
public interface ServiceConnector {

  /**
   * 指定ホスト・ポートのサーバに接続し、その入口を返す。接続できなければnull。
   */
  RemoteService openBlock(String host, int port);
}
