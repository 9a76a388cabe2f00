/*
 * Hands out loggers from a process-wide LogProvider set through setProvider. With no provider it
 * returns a NullLogger, printing a warning to standard error and setting a flag so later calls
 * skip the warning.
 */
package com.cm55.util;

/**
 * ログのファクトリ。
 */
public class LogFactory2 {

	static private LogProvider provider;
	static private boolean providerWarned;

	/**
	 * サービスプロバイダインタフェース
	 */
	public interface LogProvider {
		Logger getLogger(Class<?> clazz);
		Logger getLoggerByName(String name);
	}

	public static LogProvider getProvider() {
		return provider;
	}

	public static void setProvider(LogProvider provider) {
		LogFactory2.provider = provider;
	}

	public static Logger getLogger(Class<?> clazz) {
		// Class loggers are looked up by the fully qualified class name.
		return getLoggerByName(clazz.getName());
	}


	public static Logger getLoggerByName(String name) {
		if (provider != null) return provider.getLoggerByName(name);
		if (!providerWarned) {
			providerWarned = true;
			System.err.println("No CLogFactory Provider:" + name);
		}
		return new Logger.NullLogger();
	}

}
