/*
 * Gives out objects by class from one Guice injector, built in the constructor from the given
 * modules. Each get is logged at trace level before and after the lookup.
 */
package com.cm55.third.inject;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

/**
 * 指定したモジュールを構成要素とする{@link Locator}<br>
 */
public class GuiceLocator implements Locator {

  private static final Logger log = LogFactory2.getLogger(Locator.class);
  
  private final Injector injector;

  public GuiceLocator(BindingModule... modules) {
    // The cast works because BindingModule is a Module and Java arrays are covariant.
    injector = Guice.createInjector((Module[]) modules);
  }

  /**
   * 指定クラスのインスタンスを提供する
   */
  @Override
  public <T> T get(Class<T> clazz) {
    if (log.isTraceEnabled()) log.trace("newInstance " + clazz);
    T object = injector.getInstance(clazz);
    if (log.isTraceEnabled()) log.trace("  "+object);
    return object;
  }

}
