package com.cm55.util;

import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

public class CodeLocation {

  private static final Logger log = LogFactory2.getLogger(CodeLocation.class);

  public static URL getCodeLocation() {
    return getLocation(CodeLocation.class);
  }
  
  /**
   * Returns null when the class has no protection domain or code source, as can happen for
   * bootstrap classes.
   */
  @SuppressWarnings("unchecked")
	public static URL getLocation(Class type) {
    
    URL location = null;
    ProtectionDomain pd = type.getProtectionDomain();
    if (pd != null) {
      CodeSource codesource = pd.getCodeSource();
      if (codesource != null) {
        location = codesource.getLocation();
      }
    }

    if (log.isTraceEnabled()) log.trace("whereAmI " + type.getName() + " location:" + location);
    return location;
  }
}
