/*
 * Runs ParsePlugins.reset by reflection, which reaches it whatever its access, before MainApp's
 * onCreate sets Parse up again; any reflection failure aborts the app's start.
 */
package br.com.melbero.rastreador;

import java.lang.reflect.Method;

/**
 * The application that Robolectric runs in place of MainApp. Parse keeps its set-up across the
 * tests of one sandbox, so it is undone before MainApp initializes it again.
 */
public class TestMainApp extends MainApp {

	@Override
	public void onCreate() {
		try {
			Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
			reset.setAccessible(true);
			reset.invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
