/*
 * Walks every object reachable from a root through its non-static, non-transient reference fields
 * and its object array elements, while a subclass decides per object whether that object's fields
 * are followed. traverse resets the visited set and calls visit, which skips null, recurses
 * through arrays of references and passes other objects to visitObject. visitObject records each
 * object by identity, so cycles and shared objects are handled once, then reads the declared
 * fields up the superclass chain and calls visit on each value.
 */
package com.cm55.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * オブジェクトグラフをポインタをたどって全てチェックする。
 * 種々のルールによって、あるフィールドをチェック対象に含めない。そのポイントを実装する。
 */
public abstract class ObjectGraphVisitor {
	private static final Logger log = LogFactory2.getLogger(ObjectGraphVisitor.class);

	private boolean skipTransient = true;

	private Set<VisitedKey> visited;

	/**
	 * Wraps an object so that the set compares by identity and identity hash instead of the
	 * object's own equals and hashCode. Two equal but distinct objects are therefore both visited.
	 */
	private static class VisitedKey {

		private Object object;

		private int hashCode;

		private VisitedKey(Object o) {
			this.object = o;
			this.hashCode = System.identityHashCode(o);
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof VisitedKey)) return false;
			VisitedKey that = (VisitedKey)o;
			return object == that.object;
		}

	}

	/**
	 * 指定したオブジェクトをチェックする
	 * @param o ルートとなるオブジェクト
	 * @throws Exception
	 */
	public void traverse(Object o) throws Exception {
		// A fresh set per traversal, so objects seen in an earlier call are visited again.
		visited = new HashSet<>();
		visit(o, o);
	}

	/**
	 * オブジェクト・グラフの各オブジェクトをチェックする。
	 * @param rootObject ルートとなるオブジェクト
	 * @param anyObject チェックするオブジェクト
	 * @throws Exception
	 */
	protected void visit(Object rootObject, Object anyObject) throws Exception {

		if (log.isTraceEnabled()) log.trace("visitGeneral " + (anyObject == null ? "null":anyObject.getClass()));

		if (anyObject == null) return;

		Class<?> clazz = anyObject.getClass();
		assert(!clazz.isPrimitive());
		if (!clazz.isArray()) {
			visitObject(rootObject, anyObject);
			return;
		}

		while(clazz.isArray()) clazz = clazz.getComponentType();
		if (clazz.isPrimitive()) {
			return;
		}

		int n = Array.getLength(anyObject);
		for (int i=0;i<n;i++) {
			visit(rootObject, Array.get(anyObject,i));
		}
	}

	/**
	 * オブジェクト・グラフの各オブジェクトをチェックする。
	 * objectは配列ではない
	 * @param rootObject ルートとなるオブジェクト
	 * @param object チェックするオブジェクト
	 * @throws Exception
	 */
	private void visitObject(Object rootObject, Object object) throws Exception {
		if (log.isTraceEnabled()) log.trace("checkObject " + object.getClass());
		assert (object != null);

		// チェック済みかどうか
		VisitedKey visitedKey = new VisitedKey(object);
		// The object is marked visited before shouldVisitFields runs, so an object rejected once
		// is not offered again in this traversal.
		if (visited.contains(visitedKey)) return;
		visited.add(visitedKey);

		// このオブジェクトをチェック対象にするかどうか
		if (!shouldVisitFields(rootObject,object)) return;

		if (log.isTraceEnabled()) log.trace("checking fields...");
		Class<?> clazz = object.getClass();
		assert(!clazz.isArray() && !clazz.isPrimitive());

		while(clazz != Object.class) {      // 全てのsuperクラスのフィールドを走査する

			for (Field field: clazz.getDeclaredFields()) {

				// フィールドチェック
				if (log.isTraceEnabled()) log.trace("check field: " + field.getName() + " of " + clazz.getSimpleName());
				// staticなものはチェックしない
				int modifiers = field.getModifiers();

				if ((modifiers & Modifier.STATIC) != 0) continue;
				if (skipTransient && ((modifiers & Modifier.TRANSIENT) != 0)) continue;

				Class<?> fieldType = field.getType();
				while(fieldType.isArray()) fieldType = fieldType.getComponentType();
				if (fieldType.isPrimitive()) continue;

				// オブジェクトの場合はそれを取得して再帰チェック
				Object fieldObject;

				try {
					fieldObject = field.get(object);
				} catch (IllegalAccessException ex) {
					// An inaccessible field, such as a private one, is made accessible and read
					// once more.
					field.setAccessible(true);
					try {
						fieldObject = field.get(object);
					} catch (IllegalAccessException ex2) {
						throw new InternalError();
					}
				}
				if (log.isTraceEnabled()) log.trace("checking object of the field:" + field.getName());
				visit(rootObject, fieldObject);
			}

			clazz = clazz.getSuperclass();
		}
	}

	/**
	 * オブジェクトのフィールドをチェック対象にするかどうか
	 */
	protected abstract boolean shouldVisitFields(Object rootObject, Object object) throws Exception;


}
