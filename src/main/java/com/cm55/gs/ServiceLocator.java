/*
 * Resolves service instances by class through one GuiceLocator created when the class loads,
 * logging each lookup at trace level first.
 */
package com.cm55.gs;

import com.cm55.third.inject.GuiceLocator;
import com.cm55.third.inject.Locator;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class ServiceLocator {

	private static final Logger LOG = LogFactory2.getLogger(ServiceLocator.class);

	private static Locator provider = new GuiceLocator();
	
	public static <T> T get(Class<T> clazz) {
		if (LOG.isTraceEnabled()) LOG.trace("get " + clazz.getSimpleName());
		return provider.get(clazz);
	}
}
