/*
 * Finds the properties of one object: public fields and public methods that carry an annotation
 * whose own type is marked with @Property, such as PropertyInfo. Each match becomes a
 * PropertyAccessor bound to that object, with fields listed first and then methods, and iteration
 * walks that list. Accessors read and write through reflection, and a method property pairs a getX
 * getter with the setX setter that takes its return type. Reflection failures print a stack trace
 * and surface as InternalError.
 */
package com.cm55.gs.props;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * オブジェクトのアノテーションされたプロパティを取り扱う。
 */
public class ObjectProperties implements Iterable<ObjectProperties.PropertyAccessor> {

  private static final Logger log = LogFactory2.getLogger(ObjectProperties.class);

  private List<PropertyAccessor> annotatedProperties;

  /**
   * コンストラクタ
   *
   * @param object プロパティを取得する対象のオブジェクト
   */
  public ObjectProperties(Object object) {
    if (log.isTraceEnabled()) log.trace("ObjectProperties " + object);
    Class clazz = object.getClass();
    // アノテーションされたプロパティを取得
    annotatedProperties = new ArrayList<PropertyAccessor>();

    try {
      // getFields and getMethods return public members, inherited ones included, in no guaranteed
      // order. A member with two property annotations yields two accessors.
      for (Field field : clazz.getFields()) {
        for (Annotation ann : field.getAnnotations()) {
          if (log.isTraceEnabled()) log.trace("field ann:" + ann);
          if (isPropertyAnnotation(ann)) {
            annotatedProperties.add(new FieldProperty(object, ann, field));
          }
        }
      }

      for (Method m : clazz.getMethods()) {
        for (Annotation ann : m.getAnnotations()) {
          if (log.isTraceEnabled()) {
            log.trace("method ann:" + ann + "," + ann.annotationType());
            for (Annotation test: ann.annotationType().getAnnotations()) {
              log.trace(" ??? " + test);
            }
          }
          if (isPropertyAnnotation(ann)) {
            annotatedProperties.add(new MethodProperty(object, ann, m));
          }
        }
      }

      if (log.isTraceEnabled()) log.trace("properties " + annotatedProperties.size());
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new InternalError();
    }
  }

  /** @Propertyがアノテーションされていればプロパティアノテーション */
  private boolean isPropertyAnnotation(Annotation ann) {

    // プロパティの場合はPropertyアノテーションがなくてはならない
    if (ann.annotationType().getAnnotation(Property.class) != null) return true;
    return false;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append("ObjectProperties ... ");
    // Each accessor goes on its own line, using its own toString.
    for (PropertyAccessor prop: annotatedProperties) {
      s.append(" " + prop + "\n");
    }
    return s.toString();
  }

  @Override
  public Iterator<PropertyAccessor> iterator() {
    return annotatedProperties.iterator();
  }

  public static abstract class PropertyAccessor {

    protected Object object;
    protected Annotation annotation;

    protected PropertyAccessor(Object object, Annotation annotation) {
      this.object = object;
      this.annotation = annotation;
    }

    /** このプロパティのあるオブジェクト */
    public Object getObject() {
      return object;
    }

    /** このプロパティで定義されたアノテーション */
    public <T extends Annotation> T getAnnotation() {
      // This is an unchecked cast: the caller picks T, and a wrong choice fails with
      // ClassCastException where the result is assigned.
      return (T)annotation;
    }

    /** このプロパティに対応するフィールドに格納されいる値を取得する */
    public abstract <T> T getValue();

    /** このプロパティに対応するフィールドに値をセットする */
    public abstract <T> void setValue(T upd);

  }

  public static class FieldProperty extends PropertyAccessor {

    private Field field;

    protected FieldProperty(Object object, Annotation annotation, Field field) {
      super(object, annotation);
      this.field = field;
    }

    @Override
    public <T> T getValue() {
      try {
        // A primitive field comes back boxed, so an int is returned as an Integer.
        return (T)field.get(object);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }

    @Override
    public <T> void setValue(T upd) {
      try {
        // A value of the wrong type, or a final field, makes set throw, and that is turned into
        // InternalError.
        field.set(object, upd);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }

    @Override
    public String toString() {
      return "PropertyField " + object + "," + annotation + "," + field;
    }
  }

  public static class MethodProperty extends PropertyAccessor {

    private Method getterMethod;

    private Method setterMethod;

    protected MethodProperty(Object object, Annotation annotation, Method getterMethod) {
      super(object, annotation);
      String getterName = getterMethod.getName();
      Class<?> returnType = getterMethod.getReturnType();

      // The assert only runs when assertions are enabled. Without it, a method name shorter than
      // three characters makes substring(3) throw.
      assert(getterName.startsWith("get"));
      this.getterMethod = getterMethod;

      // セッターメソッドを特定する
      String setterName = "set" + getterName.substring(3);
      try {
        // The setter must be public and take exactly the getter's return type, so getName
        // returning String needs setName(String). If no such setter exists, the constructor fails
        // with InternalError.
        setterMethod = object.getClass().getMethod(setterName, returnType);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }

    @Override
    public <T> T getValue() {
      try {
        // The getter is invoked with no arguments. An exception thrown inside it arrives wrapped
        // by reflection and also ends as InternalError.
        return (T)getterMethod.invoke(object);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }

    @Override
    public <T> void setValue(T upd) {
      try {
        setterMethod.invoke(object, upd);
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }

    @Override
    public String toString() {
      return "PropertyMethod " + object + "," + annotation + "," + getterMethod;
    }

  }
}
