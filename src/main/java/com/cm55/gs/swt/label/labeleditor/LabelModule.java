/*
 * Binds a Guice Provider of Realizer, qualified by the name "SWT", to one anonymous provider
 * instance for injection points that request that named provider.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.Realizer;
import com.cm55.third.inject.BindingModule;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

public class LabelModule extends BindingModule {

  protected void configure() {
    bind(new TypeLiteral<Provider<Realizer>>() {}).annotatedWith(Names.named("SWT")).toInstance(new Provider<Realizer>() {
      @Override
      public Realizer get() {
        return null;
      }
    });
  }
}
