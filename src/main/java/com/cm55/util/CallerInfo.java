/*
 * Finds the innermost stack frame outside Thread, this class and the classes the caller names, to
 * report who called into those classes. test prints each frame with its index.
 */
package com.cm55.util;

public class CallerInfo {

  private static final Logger log = LogFactory2.getLogger(CallerInfo.class);

  public static void test() {
    
    System.out.println("-------");
    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
    for (int i = 0; i < elements.length; i++) {
      StackTraceElement e = elements[i];
      System.out.println(""+i+":"+", file:"+e.getFileName()+", class:"+e.getClassName()+", line:"+e.getLineNumber()+", method"+e.getMethodName());
    }
    
  }

  public static StackTraceElement findCaller(Class<?>... calledClasses) {
    String threadClassName = Thread.class.getName();
    String thisClassName = CallerInfo.class.getName();
    String[] calledClassNames = new String[calledClasses.length];
    for (int i = 0; i < calledClasses.length; i++) {
      calledClassNames[i] = calledClasses[i].getName();
    }
    
    // getStackTrace lists frames innermost first, starting with Thread's own, so the first frame
    // not skipped is the nearest outside caller. Null comes back when all frames are skipped.
    outer:
    for (StackTraceElement e: Thread.currentThread().getStackTrace()) {
      String className = e.getClassName();
      if (className.equals(threadClassName)) continue;
      if (className.equals(thisClassName)) continue;
      for (String calledClassName: calledClassNames) {
        if (className.equals(calledClassName)) continue outer;
      }
      return e;
    }
    return null;
  }
  
  public static String describeCaller(Class<?>... calledClasses) {
    StackTraceElement e = findCaller(calledClasses);
    if (e == null) return null;
    return "class:" + e.getClassName()+", line:"+e.getLineNumber()+", method:"+e.getMethodName();
  }
  
}
