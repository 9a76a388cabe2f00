/*
 * Contract for an event bus that registers listeners per event class. Listeners may be plain,
 * named, or child listeners that receive a publisher's events through a named method. post sends
 * an event, and setExecutor supplies the TaskRunner the bus uses.
 */
package com.cm55.util;

public interface EventBus {

  /**
   * 実行器を設定する。
   */
  void setExecutor(TaskRunner exec);

  /**
   * リスナを追加する。
   */
  void addListener(Class eventType, Object listener);

  /**
   * 指定した名前のリスナを追加する。
   */
  void addNamedListener(Class eventType, Object listener, String name);

  /**
   * 通常のリスナに加え、イベント発行元から、子にイベントを伝達するようにする。
   *
   * @param methodName イベント発行先からのイベントを処理するリスナを指定する。
   */
  void addChildListener(Class eventType, Object listener, String methodName);

  /**
   * リスナを削除する。
   */
  void removeListener(Class eventType, Object listener);

  /**
   * イベント転送。
   */
  void post(Object event);

  /**
   * 登録内容を出力する。
   */
  void dump(java.io.PrintStream p);

  /**
   * 生きているリスナの数。
   */
  int getListenerCount();

}
