/*
 * Resolves a reflected method to its BCEL Method in the given class's class file and formats it as
 * "Class.method(Source.java:line)". describe calls lookupInfo and, when that returns null because
 * BCEL is missing or the lookup fails, returns a plain reflection-based message instead. main runs
 * lookupInfo on a method of this class and on a method of a nested class.
 */
package com.cm55.third.bcelinfo;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

public class MethodInfo {

  private final JavaClass javaClass;
  private final Method method;
  
  private MethodInfo(JavaClass javaClass, Method method) {
    this.javaClass = javaClass;
    this.method = method;
  }
  
  public String toString() {
    return javaClass.getClassName()+"."+method.getName()+"("+javaClass.getSourceFileName()+":"+(method.getLineNumberTable().getSourceLine(0)-1)+")";    
  }
  
  public static String describe(Class clazz, java.lang.reflect.Method method) {
    MethodInfo methodInfo = lookupInfo(clazz, method);
    if (methodInfo == null) {
      return clazz.getName()+"."+method.getName()+": No info found, or bcel doesn't exists";
    }
    return methodInfo.toString();
  }
  private static MethodInfo lookupInfo(Class clazz, java.lang.reflect.Method method) {
    
    try {
      // Returns null early when BCEL classes cannot be loaded by name.
      Class.forName("org.apache.bcel.classfile.JavaClass");
    } catch (Exception ex) {
      return null;
    }
    
    try {
      // クラスをみつける
      JavaClass javaClass = Repository.lookupClass(clazz);

      // javaClassから、Methodをみつける
      Method javaMethod = javaClass.getMethod(method);
      return new MethodInfo(javaClass, javaMethod);
    } catch (Throwable t) {
      // Class-loading and lookup failures of any kind become null.
      return null;
    }
  }
  
  // methodInfoを取ろうとしているメソッドが、取れるかどうか
  public static void main(String[] args) {
    try {
      java.lang.reflect.Method m = MethodInfo.class.getMethod("toString");
      System.out.println(lookupInfo(MethodInfo.class, m).toString());
      
      // MethodSample is a nested class, so BCEL must locate its own separate class file.
      m = MethodSample.class.getMethod("vj");
      System.out.println(lookupInfo(MethodSample.class, m).toString());

    } catch (Exception ex) {
      ex.printStackTrace();
    } 
  }
  
  public class MethodSample {
    public void vj() {
      
    }
  }
}
