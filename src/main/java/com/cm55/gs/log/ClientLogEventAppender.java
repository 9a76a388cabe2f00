/*
 * Forwards each log4j event on this machine to every registered receiver by reflection.
 * addListener finds a one-argument method on the target or on one of its superclasses and stores
 * it in a static map that every instance of the appender shares. append turns the event into one
 * LogListener and calls each stored method. removeListener drops a target, and receivers may be
 * added or removed from any thread at any time.
 */
package com.cm55.gs.log;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 自端末のログを登録された受信者に渡すlog4jアペンダ。
 * 受信者は、{@link LogListener}一つを引数とする名前で指定したメソッドで受け取る。
 */
public class ClientLogEventAppender extends AppenderSkeleton {

  /**
   * Keyed by the receiver object itself, so lookups use its equals and hashCode. Insertion order
   * is kept, which fixes the order in which receivers are called, and every access locks on the
   * map.
   */
  private static final Map<Object, Method> listeners = new LinkedHashMap<>();

  public static void addListener(Object target, String methodName) {
    // Walks from the target's class up through each superclass, so a method declared privately in
    // a parent is also found; the first class declaring a match wins.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        // The parameter must be exactly LogListener; a method taking LogEntry or Object does not
        // match, and the search goes on upward.
        Method m = c.getDeclaredMethod(methodName, LogListener.class);
        m.setAccessible(true);
        synchronized (listeners) {
          // Registering the same target again replaces its method but keeps its original place in
          // the call order.
          listeners.put(target, m);
        }
        return;
      } catch (NoSuchMethodException e) {
        // 親クラスを探す
      }
    }
    throw new IllegalArgumentException("no method " + methodName + "(LogListener) in " + target.getClass());
  }

  public static void removeListener(Object target) {
    synchronized (listeners) {
      listeners.remove(target);
    }
  }

  @Override
  protected void append(LoggingEvent event) {
    Map<Object, Method> copy;
    synchronized (listeners) {
      if (listeners.isEmpty()) return;
      // Copied under the lock and called outside it, so a receiver can add or remove listeners
      // during the call without disturbing this loop, and other threads are not held while
      // receivers run.
      copy = new LinkedHashMap<>(listeners);
    }
    // Built once and passed to every receiver, so they all get the same object.
    LogListener entry = new LogListener(event);
    for (Map.Entry<Object, Method> e: copy.entrySet()) {
      try {
        e.getValue().invoke(e.getKey(), entry);
      } catch (Exception ex) {
        // 受信者の失敗はログ出力を止めない
        System.err.println("log listener failed: " + ex);
      }
    }
  }

  @Override
  public boolean requiresLayout() {
    // No layout is needed because receivers get the event's fields rather than formatted text.
    return false;
  }

  @Override
  public void close() {
  }
}
