/*
 * Drives the app's start as a user would: the launcher activity is resolved from the package
 * manager, built under Robolectric, and the main looper is run forward so its delayed hand-off
 * fires. Home is then built from the intent that activity started. The tests check that Home's
 * video and music lists fill from the test server. They also check that an offline second start
 * reaches Home at once with as many video rows as the earlier online one, and that the start
 * survives a target SDK at which world-readable preferences throw. screenshot renders Home's decor
 * view at a fixed 480 by 800 size into a PNG.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher activity from the manifest, then Home with the feed the server computed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	/** Launches the app as Android does and returns Home once Welcome has moved on. */
	static Home launch() throws Exception {
		// The launcher intent is looked up rather than Welcome being named, so the test follows
		// whatever the manifest marks as the entry point; the class is loaded by name from that
		// intent's component.
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(cls, launcher).setup().get();
		// Welcome starts Home only after a delay, so 600 ms of looper time is run; if that delay
		// grew past it, getNextStartedActivity would return null and the next line would throw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		// Home is built from the very intent Welcome started, so any extras Welcome put in reach
		// Home unchanged.
		return Robolectric.buildActivity(Home.class, next).setup().get();
	}

	@Test
	public void welcomeOpensHomeWithTheServersFeed() throws Exception {
		final Home home = launch();
		final ListView videos = (ListView) home.findViewById(R.id.listView_video);
		// The feed arrives asynchronously, so the adapter may be null or empty right after setup;
		// the test waits for at least one row before requiring exactly 4.
		idleUntil(() -> videos.getAdapter() != null && videos.getAdapter().getCount() > 0);
		assertEquals(4, videos.getAdapter().getCount());
		ListView music = (ListView) home.findViewById(R.id.listView_music);
		assertTrue(music.getAdapter().getCount() > 0);
		screenshot(home, new File("target/start.png"));
	}

	@Test
	public void offlineTheStartOpensHomeAtOnceWithTheLastFeed() throws Exception {
		// This first, online launch is what leaves a last feed behind for the offline start to
		// reuse.
		final Home online = launch();
		final ListView first = (ListView) online.findViewById(R.id.listView_video);
		idleUntil(() -> first.getAdapter() != null && first.getAdapter().getCount() > 0);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the offline state is set up before Welcome is built.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// No looper idling happens here, unlike the 600 ms in launch, so offline Welcome must
		// start Home at once.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		Home home = Robolectric.buildActivity(Home.class, next).setup().get();
		final ListView videos = (ListView) home.findViewById(R.id.listView_video);
		idleUntil(() -> videos.getAdapter() != null && videos.getAdapter().getCount() > 0);
		// The offline list is compared with the online row count, not with a fixed number.
		assertEquals(first.getAdapter().getCount(), videos.getAdapter().getCount());
	}

	@Test
	public void theStartRunsWherePreferencesOpenToOtherAppsAreRefused() throws Exception {
		// from Android 7 on, asking for a world-readable preferences file throws
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = android.os.Build.VERSION_CODES.N;
		// launch is called only for its effect; any exception from opening preferences fails the
		// test.
		launch();
	}

	static void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Exact 480 by 800 measure specs make the rendered layout independent of the emulated
		// screen.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		// the rows ask for their images while they are laid out: let them arrive
		for (int i = 0; i < 20; i++) {
			// Each round advances 100 ms of looper time and sleeps 50 ms of real time so images
			// loaded on other threads can post back; 20 rounds give 2 s of looper time and about 1
			// s of wall time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// mkdirs creates the target directory when it is missing; its result is ignored, so an
		// existing directory is fine.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertNotNull(bitmap);
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
