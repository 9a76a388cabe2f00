/*
 * Dispatches posted events to listener methods found by reflection. Registration walks the
 * target's class and then its superclasses for a method of the given name that takes no argument,
 * or one argument that accepts the event type. The match becomes an Invoker filed under the
 * EventLink for exactly that type. post snapshots the links and runs every invoker of each link
 * whose type the event is an instance of, either inline or through the TaskRunner set by
 * setExecutor. Targets are held strongly, or weakly when added with addChildListener, and cleared
 * weak targets are pruned during later adds and removes.
 */
package com.cm55.util;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * EventBus実装受信登録は、クラス毎のinvokersを蓄積する。 publish時は、対応するクラスを順にたどって呼び出す。
 */
public class EventBus2 implements EventBus {

  private static final Logger log = LogFactory2.getLogger(EventBus2.class);

  /**
   * One EventLink per distinct event type, in order of first registration. It is created lazily by
   * addInvoker, so null means nothing was ever registered.
   */
  protected List<EventLink> links;

  /**
   * When null, post dispatches inline on the caller's thread while holding this bus's lock;
   * otherwise the dispatch Runnable is handed to this runner.
   */
  protected TaskRunner executor;

  public synchronized void setExecutor(TaskRunner dispatcher) {
    this.executor = dispatcher;
  }

  @Override
  public synchronized void addListener(Class eventType, Object target) {
    // Defaults the handler name to processEvent and holds the target strongly.
    addNamedListener(eventType, target, "processEvent");
  }

  @Override
  public synchronized void addNamedListener(Class eventType, Object targetObject, String targetMethod) {
    addLink(eventType, targetObject, targetMethod, false);
  }

  /** addNamedListener()と同じ */
  public synchronized void addListener(Class eventType, Object targetObject, String targetMethod) {
    addNamedListener(eventType, targetObject, targetMethod);
  }

  @Override
  public synchronized void addChildListener(Class eventType, Object targetObject, String targetMethod) {
    addLink(eventType, targetObject, targetMethod, true);
  }

  /**
   * Stops at the first matching method, searching the runtime class before its superclasses, so a
   * subclass method hides an inherited one of the same name. A parameter type must be a supertype
   * of eventType: for eventType String, processEvent(Object) matches but processEvent(Integer) is
   * skipped. Throws IllegalArgumentException when nothing matches.
   */
  private void addLink(Class eventType, Object targetObject, String targetMethod, boolean weak) {
    Class targetClass = targetObject.getClass();
    // リスナ対象が属するクラスとそのすべての継承先をたどる
    for (; targetClass != null; targetClass = targetClass.getSuperclass()) {
      // アクセス方法にかかわらずメソッドを検索する
      Method[] methods = targetClass.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
        // メソッド名の一致しないものはパス
        if (!methods[i].getName().equals(targetMethod)) {
          continue;
        }
        // 引数の数を調べる => 0個、もしくはイベントタイプか、イベントタイプのサブクラスが一個
        Class[] param = methods[i].getParameterTypes();
        if (!(param.length == 0 || param.length == 1 && param[0].isAssignableFrom(eventType))) {
          continue;
        }
        // 登録
        addInvoker(eventType, targetObject, methods[i], weak, targetClass);
        // 正常終了
        return;
      }
    }
    // なければエラー
    throw new IllegalArgumentException("No method found which matches " + targetMethod + "(" + eventType.getName() + ")");
  }

  /**
   * Every method registered here must carry MethodAnnotation, or checkAnnotation throws and
   * nothing is added. The invoker joins the link whose type is == eventType, so listeners for a
   * subtype get their own link rather than joining the supertype's.
   */
  private void addInvoker(Class eventType, Object targetObject, Method targetMethod, boolean weak, Class implClass) {
    if (links == null) {
      links = new ArrayList<>();
    }
    // イベントプロセッサアノテーションが無い場合
    if (targetMethod.getAnnotation(MethodAnnotation.class) == null) {
      checkAnnotation(targetObject, targetMethod, implClass);
    }

    // アクセサブルをonに: targetObjectのクラス、メソッドの宣言クラスかメソッドがpublicでない場合、
    // そのままだとアクセス違反になるので、アクセサブルをon
    if (!Modifier.isPublic(targetObject.getClass().getModifiers()) || !Modifier.isPublic(targetMethod.getDeclaringClass().getModifiers())
        || !Modifier.isPublic(targetMethod.getModifiers())) {
      // Needed because Method.invoke otherwise throws IllegalAccessException when the target's
      // class, the declaring class or the method is not public.
      targetMethod.setAccessible(true);
    }

    // すでにあるリンクの中にイベントと同じ型のものがあれば、そこに入れる
    for (int i = 0; i < links.size(); i++) {
      EventLink rec = links.get(i);
      if (rec.getEventType() == eventType) {
        rec.addInvoker(targetObject, targetMethod, weak);
        return;
      }
    }
    // 新規リンクを作成
    EventLink rec = new EventLink(eventType);
    rec.addInvoker(targetObject, targetMethod, weak);
    links.add(rec);
  }

  /**
   * Always throws, naming the method and the caller described by CallerInfo; it is reached only
   * for a method without MethodAnnotation.
   */
  private void checkAnnotation(Object targetObject, Method targetMethod, Class implClass) {
    String message = "Missing @EventProcessor annotation:" + targetMethod.getName() + ", " + CallerInfo.describeCaller(EventBus2.class);
    throw new RuntimeException(message);
  }

  /**
   * Removes the target only from the link for exactly eventType, also dropping cleared weak
   * invokers there; the same object stays registered under other types. Unknown types and targets
   * are ignored.
   */
  @Override
  public synchronized void removeListener(Class eventType, Object target) {
    if (links == null) {
      return;
    }
    // このクラスのリンクリストの要素を調べる
    for (int i = 0; i < links.size(); i++) {
      EventLink rec = links.get(i);

      // クラスタイプが一致するなら
      if (rec.getEventType() == eventType) {

        // 前のターゲットを削除してリターン
        rec.removeInvokers(target);
        return;
      }
    }
    // ここまで来ると登録されていない
  }

  /** post()と同じ */
  public void fire(Object event) {
    post(event);
  }

  /** post()と同じ */
  public void fireEvent(Object event) {
    post(event);
  }

  @Override
  public synchronized void post(Object event) {
    if (links == null) {
      return;
    }
    if (log.isTraceEnabled()) {
      log.trace("dispatchEvent eventLinks:" + links.size());
    }
    // The task reads links when it runs, not when post is called, and copies them first so
    // registrations made by a handler do not disturb the loop. A RuntimeException or Error from a
    // handler propagates out and skips the remaining invokers and links.
    Runnable runnable = new Runnable() {
      public void run() {
        EventLink[] recs = links.toArray(new EventLink[0]);
        for (EventLink rec : recs) {
          // isInstance lets one event reach several links: posting an ArrayList reaches links
          // registered for ArrayList, List and Object, in link order.
          if (rec.getEventType().isInstance(event)) {
            rec.dispatch(event);
          }
        }
      }
    };
    if (executor == null) {
      runnable.run();
    } else {
      executor.execute(runnable);
    }
  }

  @Override
  public synchronized void dump(PrintStream p) {
    if (links == null) {
      return;
    }
    for (int i = 0; i < links.size(); i++) {
      EventLink rec = links.get(i);
      rec.dump(p);
    }
  }

  /**
   * Counts only invokers whose target is still reachable, so weak listeners whose targets were
   * collected drop out without any remove call.
   */
  @Override
  public synchronized int getListenerCount() {
    if (links == null) {
      return 0;
    }
    int count = 0;
    for (EventLink rec : links) {
      count += rec.countLive();
    }
    return count;
  }

  /**
   * イベントタイプごとに、対応するイベントを処理するInvokerがある
   */
  private static class EventLink {
    private Class eventType;
    private ArrayList<Invoker> invokers; // 複数のInvokerを保持する

    private EventLink(Class eventType) {
      this.eventType = eventType;
      this.invokers = new ArrayList<EventBus2.Invoker>();
    }

    private Class getEventType() {
      return (eventType);
    }

    /**
     * If newTarget, compared by identity, is already registered, only its method is replaced and
     * its strong or weak holding is kept, so a target appears at most once per link. Scanning
     * backwards lets cleared invokers be removed by index without skipping entries.
     */
    private void addInvoker(Object newTarget, Method newMethod, boolean weak) {
      // 現在のリストを走査し、もしnewTargetのInvokerが存在すれば、それを置き換えて終了
      for (int i = invokers.size() - 1; i >= 0; i--) {
        Invoker invoker = invokers.get(i);
        Object target = invoker.getTarget();
        if (target == null) {
          invokers.remove(i);
        } else if (target == newTarget) {
          invoker.setMethod(newMethod);
          return;
        }
      }

      // そうでないなら、新たに追加する
      Invoker newInvoker = new Invoker(newTarget, newMethod, weak);
      // 空き（ターゲットがnull）があれば、そこに入れる
      for (int i = invokers.size() - 1; i >= 0; i--) {
        Invoker invoker = invokers.get(i);
        if (invoker.getTarget() == null) {
          invokers.set(i, newInvoker);
          return;
        }
      }
      // 空きがなければ、追加する
      invokers.add(newInvoker);
    }

    private void removeInvokers(Object removeTarget) {
      // 現在のリスト中、targetと同じものがあれば、削除する
      for (int i = invokers.size() - 1; i >= 0; i--) {
        Invoker invoker = invokers.get(i);
        Object target = invoker.getTarget();
        if (target == null || target == removeTarget) {
          invokers.remove(i);
        }
      }
    }

    /**
     * Iterates over a copy so handlers that add or remove listeners on this link do not break the
     * loop.
     */
    private void dispatch(Object event) {
      if (log.isTraceEnabled()) {
        log.trace("EventLinkRecord.dispatch eventClass" + eventType + " event:" + event);
      }
      Invoker[] invokerArray = invokers.toArray(new Invoker[0]);
      for (Invoker invoker : invokerArray) {
        invoker.invoke(event);
      }
    }

    private void dump(PrintStream p) {
      p.println("EventLink " + eventType);
      for (Invoker invoker : invokers) {
        invoker.dump(p);
      }
    }

    private int countLive() {
      int count = 0;
      for (Invoker invoker : invokers) {
        if (invoker.getTarget() != null) {
          count++;
        }
      }
      return count;
    }

  }

  /**
   * Invokerクラスは受信者を格納し、イベントが来るとリフレクションで受信者の指定されたメソッドを実行する。
   * 受信者はstrongかweakで保持される。
   * strongの場合、その受信者はこのクラスで参照されることになり、受信者のメモリは開放されることがない。
   * weakの場合、受信者にstrong参照が無くなると、もはやイベントは送られることがなく、このクラスのインスタンスはGC対象となる。
   */
  private static class Invoker {

    /**
     * Exactly one of strongTarget and weakTarget is set, chosen by the constructor's weak flag;
     * getTarget checks the strong one first.
     */
    private Object strongTarget;
    private WeakReference<Object> weakTarget;
    private Method method;
    /**
     * True when the method takes the event argument; setMethod recomputes it so a replaced method
     * keeps it in step.
     */
    private boolean hasArgs;

    protected void dump(PrintStream p) {
      Object target = getTarget();
      if (target == null) {
        p.println("Invokder " + null);
      } else {
        p.println("Invoker " + System.identityHashCode(target) + " in " + System.identityHashCode(this));
      }
      p.println("  method:" + method);
      p.println("  hasArgs:" + hasArgs);
    }

    // weak:trueなら、受信者をWeakReferenceとして保持する。
    private Invoker(Object target, Method method, boolean weak) {
      assert (target != null && method != null);
      if (!weak) {
        strongTarget = target;
      } else {
        weakTarget = new WeakReference<>(target);
      }
      setMethod(method);
    }

    private void setMethod(Method method) {
      this.method = method;
      hasArgs = method.getParameterTypes().length != 0;
    }

    private Object getTarget() {
      if (strongTarget != null) {
        return strongTarget;
      }
      return (weakTarget.get());
    }

    // ターゲットメソッドをを呼ぶ
    private void invoke(Object event) {
      // A collected weak target is skipped silently.
      Object target = getTarget();
      if (target == null) {
        return;
      }
      if (log.isTraceEnabled()) {
        log.trace("Invoker.invoke event:" + event.getClass() + ", target:" + target.getClass() + ", method:" + method.getName());
      }
      try {
        if (hasArgs) {
          method.invoke(target, event);
        } else {
          method.invoke(target);
        }
      } catch (RuntimeException ex) {
        throw ex;
      } catch (InvocationTargetException ex) {
        // Unwraps the handler's own exception: unchecked exceptions and errors are rethrown as
        // they are, and a checked one is wrapped in RuntimeException.
        Throwable cause = ex.getCause();
        if (cause instanceof RuntimeException) {
          throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
          throw (Error)cause;
        }
        throw new RuntimeException(cause);
      } catch (IllegalAccessException ex) {
        throw new RuntimeException(ex);
      }
    }
  }
}
