package com.cm55.util;

import java.io.File;
import java.net.URISyntaxException;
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

  /**
   * The file of a location URL, with its escapes (%20 for a space and the like) decoded; a URL
   * that is no valid URI, as one holding a raw space, is taken as it is written.
   */
  public static File toFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException ex) {
      return new File(url.getFile());
    }
  }
}
