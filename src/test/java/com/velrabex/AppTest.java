/*
 * Base for the Robolectric tests. One backend replacement is started per JVM, and its URL is set
 * as the velrabex.backend property, through which HttpUtils sends the app's requests to it. Before
 * each test, a permission is granted and the login and session state are cleared. The static
 * helpers run the main looper while the backend answers, and wrap common view lookups.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Starts the backend replacement once and points the app at it; lets the main looper run until a reply is handled. */
public abstract class AppTest {
	protected static Backend server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The static field lives across test classes in the JVM, so the server starts only once.
		// The property is set again for every class, because HttpUtilsTest clears it after each of
		// its tests.
		if (server == null) {
			server = Backend.start(0);
		}
		System.setProperty("velrabex.backend", server.url());
	}

	@Before
	public void grantInstallPermissions() {
		// targetSdkVersion 16: the manifest's permissions are granted at install time.
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric does not grant this permission by itself, so it is granted here for every
		// test.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Each test starts logged out, on a new session; a login is the test's own step.
		com.draratia.pkapp.util.UILApplication.keyId = "";
		com.draratia.pkapp.util.Constant.sessionId = "";
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected static void idleUntil(BooleanSupplier done) {
		// Ten-second deadline. Each pass runs 50 ms of main-looper time, then sleeps 20 ms of real
		// time so that replies from other threads can arrive and be posted.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// A condition that never comes true fails the test here instead of hanging it.
			assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the activity another one started, as Android would, after checking it is that class. */
	protected static <T extends Activity> T open(Class<T> cls, Intent started) {
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// setup runs create, start and resume on the started intent, as the system would.
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static View row(ListView lv, int i) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child.
		return lv.getAdapter().getView(i, null, lv);
	}

	protected static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
