/*
 * Maps each row of a ResultSetRows to a new bean instance by reflection. The constructor resolves,
 * once, a field and an optional public setter for each column position. next reads a row, converts
 * each numeric value to the target type and stores it, and toArray drains the remaining rows. The
 * rows are closed on a construction failure, on a reflective failure in next, and at the end of
 * toArray.
 */
package com.cm55.gs.orm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * クエリ結果の各行を、@TypeMarkerを付けたbeanクラスのインスタンスとして取り出す。
 * i番目の列の値はfieldNames[i]のフィールドに入る。beanにそのフィールドのsetメソッド（例: stateならsetState）が
 * あれば、値はそれを通して入る（格納された数値をenumにする、など）。
 */
public class BeanQuery<T> {

  private final ResultSetRows rows;
  private final Field[] fields;
  private final Method[] setters;
  private final Class<T> clazz;

  public BeanQuery(ResultSetRows rows, Class<T> clazz, String[] fieldNames) {
    this.rows = rows;
    this.clazz = clazz;
    fields = new Field[fieldNames.length];
    setters = new Method[fieldNames.length];
    try {
      for (int i = 0; i < fieldNames.length; i++) {
        // Names are trimmed, so a list split from "a, b" still matches. Only fields declared on
        // clazz itself are found, not inherited ones.
        fields[i] = clazz.getDeclaredField(fieldNames[i].trim());
        fields[i].setAccessible(true);
        // For example, the field state gives setState.
        String setterName = "set" + Character.toUpperCase(fields[i].getName().charAt(0)) + fields[i].getName().substring(1);
        // Only public methods are seen and any single parameter type counts; if several overloads
        // match, the last one found is kept.
        for (Method m: clazz.getMethods()) if (m.getName().equals(setterName) && m.getParameterCount() == 1) (setters[i] = m).setAccessible(true);
      }
    } catch (NoSuchFieldException ex) {
      // Closed here because the caller never receives an object it could close.
      rows.close();
      throw new IllegalArgumentException(ex);
    }
  }

  /** 次の行のbeanを取得する。行が無ければnull */
  public T next() {
    if (!rows.next()) return null;
    try {
      T bean = clazz.getDeclaredConstructor().newInstance();
      for (int i = 0; i < fields.length; i++) {
        // The setter's parameter type takes priority, so a column can be turned into a type
        // different from the field's.
        Class<?> type = setters[i] != null? setters[i].getParameterTypes()[0]:fields[i].getType();
        Object value = convert(type, rows.getObject(i));
        // A SQL NULL bound for a primitive is skipped, leaving the Java default such as 0 or
        // false.
        if (value == null && type.isPrimitive()) continue;
        if (setters[i] != null) setters[i].invoke(bean, value);
        else fields[i].set(bean, value);
      }
      return bean;
    } catch (ReflectiveOperationException ex) {
      rows.close();
      throw new RuntimeException(ex);
    }
  }

  /** 列の値をフィールドの型に合わせる。数値はフィールドの数値型へ、NumberSource型にはNumberを取るコンストラクタで */
  private static Object convert(Class<?> type, Object value) throws ReflectiveOperationException {
    // Non-numbers, and numbers already of the target type such as a Long for a Long field, pass
    // through unchanged.
    if (!(value instanceof Number) || type.isInstance(value)) return value;
    Number n = (Number) value;
    if (type == int.class || type == Integer.class) return n.intValue();
    if (type == long.class || type == Long.class) return n.longValue();
    if (type == short.class || type == Short.class) return n.shortValue();
    if (type == double.class || type == Double.class) return n.doubleValue();
    if (type == float.class || type == Float.class) return n.floatValue();
    // For example, 1 or 2 gives true and 0 gives false; fractions are truncated first, so 0.5
    // gives false.
    if (type == boolean.class || type == Boolean.class) return n.intValue() != 0;
    // The NumberSource type needs a public constructor taking Number.
    if (NumberSource.class.isAssignableFrom(type)) return type.getConstructor(Number.class).newInstance(n);
    return value;
  }

  /** 残りの全行をbeanの配列として取得し、閉じる */
  public T[] toArray() {
    java.util.List<T> list = new java.util.ArrayList<T>();
    try {
      for (T bean = next(); bean != null; bean = next()) list.add(bean);
    } finally {
      close();
    }
    // Array.newInstance makes an array of the real class, so the unchecked cast yields a genuine
    // T[].
    return list.toArray((T[]) java.lang.reflect.Array.newInstance(clazz, list.size()));
  }

  public void close() {
    rows.close();
  }
}
