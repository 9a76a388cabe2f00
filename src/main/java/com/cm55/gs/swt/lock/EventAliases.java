/*
 * Declares three basic operations (registering a listener by method name, registering a plain
 * listener, and posting an event) and maps a set of alternative names onto them as default
 * methods. Each alias that takes a method name ends in addNamedListener, each two-argument one in
 * addListener, and postEvent, publish and dispatchEvent all end in post.
 */
package com.cm55.gs.swt.lock;

import com.cm55.util.EventBus2;

/**
 * 登録・送信の別名。パネルとウィンドウ（共に{@link EventBus2}）が持つ。addListener(型, 対象, メソッド名)、fire、
 * fireEvent は{@link EventBus2}にある。
 */
public interface EventAliases {
  /**
   * Implementers must supply these three; the defaults below only forward their arguments
   * unchanged.
   */
  void addNamedListener(Class eventType, Object target, String method);
  void addListener(Class eventType, Object target);
  void post(Object event);
  default void listen(Class eventType, Object target, String method) { addNamedListener(eventType, target, method); }
  default void subscribe(Class eventType, Object target, String method) { addNamedListener(eventType, target, method); }
  default void subscribe(Class eventType, Object target) { addListener(eventType, target); }
  default void subscribeMethod(Class eventType, Object target, String method) { addNamedListener(eventType, target, method); }
  default void addHandler(Class eventType, Object target, String method) { addNamedListener(eventType, target, method); }
  default void addEventListener(Class eventType, Object target, String method) { addNamedListener(eventType, target, method); }
  default void addEventListener(Class eventType, Object target) { addListener(eventType, target); }
  default void addEventHandler(Class eventType, Object target, String method) { addNamedListener(eventType, target, method); }
  default void postEvent(Object event) { post(event); }
  default void publish(Object event) { post(event); }
  default void dispatchEvent(Object event) { post(event); }
}
