/*
 * Starts StationServer each time the runner is built, before any test in the class runs, and turns
 * a failed start into an InitializationError. It keeps com.meldezo.station out of Robolectric's
 * instrumenting class loader, so tests and server share those classes.
 */
package com.meldezo.player;

import com.meldezo.station.StationServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Runs the app under Robolectric with the station stand-in up, outside the Android sandbox. */
public class StationRunner extends RobolectricTestRunner {
	public StationRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			StationServer.start();
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.meldezo.station").build();
	}
}
