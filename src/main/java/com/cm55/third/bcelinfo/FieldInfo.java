/*
 * Resolves a reflected field to its entry in the class file via BCEL and formats it as
 * "Class.field(Source.java:line)". describe is the public entry point: it calls lookupInfo, which
 * returns null when BCEL cannot be loaded, the class file cannot be found or no field matches. On
 * null, describe falls back to a plain message built from reflection alone.
 */
package com.cm55.third.bcelinfo;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;

public class FieldInfo {

  private final JavaClass javaClass;
  private final Field field;
  
  private FieldInfo(JavaClass javaClass, Field field) { 
    this.javaClass = javaClass;
    this.field = field;
  }
  
  public String toString() {
    // The reported line is always 1; field entries in a class file carry no line number table.
    int lineNumber = 1;
    return javaClass.getClassName()+"."+field.getName()+"("+javaClass.getSourceFileName()+":"+lineNumber+")";    
  }
  
  public static String describe(java.lang.reflect.Field userField) {
    FieldInfo methodInfo = lookupInfo(userField);
    if (methodInfo == null) {
      Class userClass = userField.getDeclaringClass();
      return userClass.getName()+"."+userField.getName()+": No info found, or bcel doesn't exists";
    }
    return methodInfo.toString();
  }
  private static FieldInfo lookupInfo(java.lang.reflect.Field userField) {
    
    try {
      // Probing for the class by name lets describe fall back to its plain message when BCEL is
      // absent.
      Class.forName("org.apache.bcel.classfile.JavaClass");
    } catch (Exception ex) {
      return null;
    }
    
    try {
      // クラスをみつける
      JavaClass javaClass = Repository.lookupClass(userField.getDeclaringClass());

      // javaClassから、フィールドをみつける
      for (Field f: javaClass.getFields()) {
        // Matching is by name only, and the first field with that name wins.
        if (!f.getName().equals(userField.getName())) continue;
        return new FieldInfo(javaClass, f);
      }
      return null;

    } catch (Throwable t) {
      // Any Throwable, including linkage errors, yields null.
      return null;
    }
  }
  
  public class FieldSample {
    public int TG;
  }
  public static void main(String[] args) {
    try {
      // getField sees only public fields, so TG must stay public for this lookup.
      java.lang.reflect.Field m = FieldSample.class.getField("TG");
      System.out.println(lookupInfo(m).toString());
      
    } catch (Exception ex) {
      ex.printStackTrace();
    } 
  }
}
