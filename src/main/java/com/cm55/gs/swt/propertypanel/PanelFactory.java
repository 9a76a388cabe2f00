/*
 * Maps a property's annotation type to a panel class and constructs that panel for the property.
 * The table is a flat array of class pairs, copied into a map when the class loads. The shown
 * pairs map PropertyInfo to UserColumnPanel.
 */
package com.cm55.gs.swt.propertypanel;

import com.cm55.gs.props.ObjectProperties.PropertyAccessor;
import com.cm55.gs.props.PropertyInfo;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.usercolumn.UserColumnPanel;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class PanelFactory {

  private static final Logger log = LogFactory2.getLogger(PanelFactory.class);
  
  /**
   * Needs an even length: index i is an annotation class and i+1 is its panel class. An odd length
   * would overrun on the last key during static initialization.
   */
  private static Object[] classPairs = new Object[] {
    PropertyInfo.class, UserColumnPanel.class
  };

  private static final Map<Class<? extends Annotation>, Class<? extends BasePanel>> map = new HashMap<>();
  
  static {
    for (int i = 0; i < classPairs.length; i += 2) {
      map.put((Class)classPairs[i], (Class)classPairs[i+1]);
    }
  }
  
  public static BasePanel createPanel(PropertyAccessor property) {
    Class<? extends Annotation> annClass = property.getAnnotation().annotationType();
    if (log.isTraceEnabled()) {
      log.trace("getPanelFor annClass:" + annClass);
      for (Map.Entry<Class<? extends Annotation>, Class<? extends BasePanel>> e: map.entrySet()) {
        log.trace(" entry " + e.getKey() +"," + e.getValue());
      }
    }
    
    // An annotation with no entry yields null, which callers must handle.
    Class<? extends BasePanel> clazz = map.get(annClass);    
    if (clazz == null) return null;
    
    try {
      // The panel class needs a public constructor taking a PropertyAccessor. Any reflection
      // failure, including an exception from that constructor, surfaces as an InternalError
      // without the original cause.
      Constructor cons = clazz.getConstructor(PropertyAccessor.class);
      return (BasePanel)cons.newInstance(property);
    } catch (Exception e) {
      throw new InternalError();
    }
  }
  
}
