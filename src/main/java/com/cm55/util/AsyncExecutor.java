/*
 * Runs callables and runnables asynchronously on a single, lazily created cached thread pool
 * shared by all callers. Each submit calls ensurePool first, so the pool exists before the task is
 * handed to it.
 */
package com.cm55.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 指定したメソッドを非同期的に実行する。
 */
public class AsyncExecutor {
	private static final Logger log = LogFactory2.getLogger(AsyncExecutor.class);

	private static ExecutorService pool;

	/**
	 * 非同期実行する
	 */
	public static <T> Future<T> submit(Callable<T> callable) {
		ensurePool();
		return pool.<T>submit(callable);
	}

	/**
	 * 非同期実行する
	 */
	public static Future<?> submit(Runnable runnable) {
		ensurePool();
		return pool.submit(runnable);
	}

	/**
	 * Synchronized so that concurrent first calls create only one pool.
	 */
	private synchronized static void ensurePool() {
		if (pool == null) {
			pool = Executors.newCachedThreadPool();
		}
	}

}
