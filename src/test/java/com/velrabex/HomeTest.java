/*
 * Exercises Home and the services it starts: tab switching by fragment tag, the version check with
 * its update dialog, forced update and APK download, push messages routed through a notification
 * into a detail screen, the unread dot, and the shared JSON parsers and image Loader. Several
 * tests edit the in-process server's catalogue and restore it in finally, because later tests read
 * the same data. Waits go through idleUntil, since replies arrive off the main thread; after a
 * wait, extra looper idling gives late posted work a chance to run before an assertion. Intents
 * are peeked while waiting and only taken afterwards, so the wait does not consume them.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.JsonUtil;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.ParseJson;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	/**
	 * A tab counts as shown only when its fragment is found by tag, is added and is not hidden; a
	 * hidden fragment kept for reuse would otherwise still count.
	 */
	private static boolean shown(Home home, String tag) {
		Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
		return f != null && f.isAdded() && !f.isHidden();
	}

	@Test
	public void tabsSwitchScreensAndTheLessonTabListsTheServersLessons() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertTrue(shown(home, "Main"));

		home.findViewById(R.id.linear_lesson).performClick();
		// The lesson tab shows two fragments together, the pager and the location overlay, and the
		// main tab must be hidden, not removed.
		idleUntil(() -> shown(home, "HomePager") && shown(home, "LocationOverlayDemo"));
		assertFalse(shown(home, "Main"));

		home.findViewById(R.id.text3).performClick();
		idleUntil(() -> shown(home, "SelectLesson"));
		final ListView lessons = (ListView) home.getSupportFragmentManager().findFragmentByTag("SelectLesson")
				.getView().findViewById(R.id.list);
		// The adapter is set before the server's lessons arrive, so the wait needs at least one
		// row as well.
		idleUntil(() -> lessons.getAdapter() != null && lessons.getAdapter().getCount() > 0);

		home.findViewById(R.id.text2).performClick();
		idleUntil(() -> shown(home, "Brand") && !shown(home, "SelectLesson"));

		home.findViewById(R.id.linear_community).performClick();
		idleUntil(() -> shown(home, "Community") && !shown(home, "HomePager"));

		home.findViewById(R.id.linear_indc).performClick();
		idleUntil(() -> shown(home, "Setting") && !shown(home, "Community"));

		home.findViewById(R.id.linear_video).performClick();
		idleUntil(() -> shown(home, "Main") && !shown(home, "Setting"));
	}

	@Test
	public void aNewerVersionOffersTheUpdateAndDownloadsIt() {
		// Storage is mounted before Home is built, so the update download started from the dialog
		// has somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The dialog appears only once the version check replies, so the test waits for it instead
		// of asserting at once.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
		// returns the same installer intent.
		idleUntil(() -> {
			Intent t = shadowOf(home).peekNextStartedActivity();
			return t != null && Intent.ACTION_VIEW.equals(t.getAction());
		});
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved package must have all 524288 bytes, the same length the broken-off download
		// test's host announces.
		assertEquals(524288, new java.io.File(install.getData().getPath()).length());
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void noUpdateIsOfferedWhenTheServersVersionIsNotNewer() {
		// The version entry sits in the catalogue under app_version and is edited in place;
		// whatever is changed here is undone in finally so other tests still see a newer version.
		java.util.Map<String, Object> version = (java.util.Map<String, Object>) ((java.util.Map<String, Object>) server.db.cat
				.get("app_version")).get("android_yoga_courses");
		// put returns the previous version, which the finally block puts back.
		Object newest = version.put("version", 1);
		try {
			Home home = Robolectric.buildActivity(Home.class).setup().get();
			final ListView videos = (ListView) home.findViewById(R.id.listView_video);
			idleUntil(() -> videos.getAdapter() != null && videos.getAdapter().getCount() > 0);
			// One more simulated second after the list loads gives a late version reply time to
			// raise a dialog before asserting that there is none.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			version.put("version", newest);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aForcedUpdateOffersOnlyTheUpdateOrLeavingTheApp() {
		java.util.Map<String, Object> version = (java.util.Map<String, Object>) ((java.util.Map<String, Object>) server.db.cat
				.get("app_version")).get("android_yoga_courses");
		// With force set, the negative button must read as leaving the app, and clicking it must
		// finish Home rather than just close the dialog.
		version.put("force", 1);
		try {
			Home home = Robolectric.buildActivity(Home.class).setup().get();
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idleUntil(() -> home.isFinishing());
		} finally {
			version.remove("force");
		}
	}

	@Test
	public void thePushMessageOpensTheScreenItNames() {
		Context app = RuntimeEnvironment.getApplication();
		// The message's extra is JSON naming the page, id and name; the receiver turns it into a
		// notification whose tap starts Home.
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		push.putExtra(JPushInterface.EXTRA_MESSAGE, "新视频");
		push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"page\":\"video\",\"id\":\"3\",\"name\":\"晨间流瑜伽\"}");
		new JPushReceiver().onReceive(app, push);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's PendingIntent is unwrapped to its saved intent, so Home is started
		// with exactly what a tap would deliver.
		Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Home.class.getName(), tapped.getComponent().getClassName());

		Home home = Robolectric.buildActivity(Home.class, tapped).setup().get();
		// Home reads the push data during setup and starts VideoDetail at once, passing id as vid
		// along with the name.
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(VideoDetail.class.getName(), opened.getComponent().getClassName());
		assertEquals("3", opened.getStringExtra("vid"));
		assertEquals("晨间流瑜伽", opened.getStringExtra("name"));
	}

	@Test
	public void theNewMessageDotShowsForALoggedInUserUntilTheTabIsOpened() {
		LoginTest.logIn();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		final View dot = home.findViewById(R.id.red_cicle);
		// The dot appears only after the logged-in user's data arrives; opening the settings tab
		// must hide it immediately, with no wait.
		idleUntil(() -> dot.getVisibility() == View.VISIBLE);
		home.findViewById(R.id.linear_indc).performClick();
		assertEquals(View.INVISIBLE, dot.getVisibility());
	}

	@Test
	public void anUpdateDownloadThatBreaksOffIsNotInstalled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a download host that sends part of the package, then drops the connection
		ServerSocket host = new ServerSocket(0);
		new Thread(() -> {
			// accept blocks until the app connects; one read takes in the request before the reply
			// is written.
			try (Socket s = host.accept()) {
				s.getInputStream().read(new byte[4096]);
				OutputStream out = s.getOutputStream();
				// The header promises 524288 bytes, but only 1000 follow.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 524288\r\n\r\n".getBytes());
				out.write(new byte[1000]);
				out.flush();
				Thread.sleep(300);
				// Linger with a zero timeout makes the close at the end of the try send a reset
				// instead of a normal end of stream, so the client sees a broken connection.
				s.setSoLinger(true, 0);
			} catch (Exception e) {
			}
		}).start();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The download task is started directly against the local host, past the dialog, so the
		// test chooses the URL.
		home.new DownApk().execute("http://127.0.0.1:" + host.getLocalPort() + "/yoga.apk");
		// The wait ends on either outcome, a failure toast or an install intent, so the test
		// cannot hang; the assertion below then requires that nothing was started.
		idleUntil(() -> "下载失败，请重试".equals(ShadowToast.getTextOfLatestToast())
				|| shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		host.close();
	}

	@Test
	public void aRequestsThreadEndsAndTheSharedParsersReadAReplyWithoutASession() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The task exposes isAlive, so it runs as a thread; waiting until it is no longer alive
		// checks that the request's thread ends.
		Home.TaskUpdate task = home.new TaskUpdate();
		task.execute("https://api.appserver.example/main/service/get_last_version");
		idleUntil(() -> !task.isAlive());

		// A minimal success reply with code 1 and an empty res; both the task's parser and the
		// shared JsonUtil must read the code with no session.
		String reply = "{\"msg\":\"success\",\"code\":1,\"res\":{}}";
		assertEquals(1, task.parseReply(reply).get("code"));
		assertEquals(1, new JsonUtil().parseJson(home, reply, 0).get("code"));
		// a lesson reply parsed after its screen has gone, with no activity
		assertTrue(new ParseJson().parseLessonJson(null, "{}", new ArrayList<Data>()).isEmpty());
	}

	@Test
	public void aLoadKeepsTheModeOfItsOwnLoader() {
		Context app = RuntimeEnvironment.getApplication();
		android.widget.ImageView framed = new android.widget.ImageView(app), plain = new android.widget.ImageView(app);
		// The three-argument Loader asks for mode 1 and the two-argument one for none; both load
		// at once, and the framed view must still end with a 78-pixel-wide bitmap, so one load's
		// mode must not leak into the other's.
		new Loader(server.url() + "/img/video-1.png", framed, 1);
		new Loader(server.url() + "/img/video-2.png", plain);
		idleUntil(() -> framed.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) framed.getDrawable()).getBitmap().getWidth() == 78);
	}

	@Test
	public void aFeedThatArrivesWhileHomeIsPausedRotatesItsBannersOnce() {
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) c.get().findViewById(R.id.contentPager);
		idleUntil(() -> pager.getAdapter() != null);
		c.pause(); // the user opened another screen, and the feed's reply comes meanwhile
		// A fresh Task from the Main fragment replays the feed request while Home is paused.
		Main.Task feed = ((Main) c.get().getSupportFragmentManager().findFragmentByTag("Main")).new Task();
		feed.execute("https://api.app.example/main/index/index");
		idleUntil(() -> !feed.isAlive());
		// Runs whatever the finished task posted to the main looper while Home is still paused.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		c.resume();
		// Counts page changes over 20 one-second steps; exactly two is the pace the test expects,
		// and more would mean the banners are rotating more than once.
		int moves = 0, at = pager.getCurrentItem();
		for (int i = 0; i < 20; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (pager.getCurrentItem() != at) {
				moves++;
				at = pager.getCurrentItem();
			}
		}
		assertEquals(2, moves);
	}

	@Test
	public void theLessonTabLetsGoOfItsReceiversAndOfALateReplyWhenHomeCloses() {
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		c.get().findViewById(R.id.linear_lesson).performClick();
		idleUntil(() -> shown(c.get(), "HomePager"));
		HomePager pager = (HomePager) c.get().getSupportFragmentManager().findFragmentByTag("HomePager");
		// One change_city receiver is registered while the lesson tab is shown; after destroy,
		// neither it nor the screening receiver may remain.
		assertEquals(1, receivers("com.velrabex.change_city"));
		c.pause().stop().destroy();
		assertEquals(0, receivers("com.velrabex.change_city") + receivers("com.velrabex.screening"));

		// A category reply that reaches the pager after Home is destroyed must complete, and its
		// posted work must run on the main looper without throwing.
		HomePager.Task_Class late = pager.new Task_Class();
		late.execute("https://api.course-app.example/course/category");
		idleUntil(() -> !late.isAlive());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aRefreshWithoutBannersOrAlbumsShowsThemEmpty() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) home.findViewById(R.id.contentPager);
		final ListView music = (ListView) home.findViewById(R.id.listView_music);
		idleUntil(() -> pager.getAdapter() != null && music.getAdapter() != null);
		java.util.List<Object> banners = new ArrayList<Object>();
		// Setting banner to 0 takes every video out of the banners; put returns each old value,
		// which is kept in list order so the finally block can restore them one by one.
		for (java.util.Map<String, Object> v : server.db.list("videos"))
			banners.add(v.put("banner", 0));
		// The albums are copied before the list is cleared, so the finally block can add them
		// back.
		java.util.List<java.util.Map<String, Object>> albums = new ArrayList<>(server.db.list("albums"));
		server.db.list("albums").clear();
		try {
			((Main) home.getSupportFragmentManager().findFragmentByTag("Main")).onHeaderRefresh(null);
			// Waits until both adapters report zero items; the extra second afterwards checks that
			// no stale child views remain.
			idleUntil(() -> pager.getAdapter().getCount() == 0 && music.getAdapter().getCount() == 0);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(0, pager.getChildCount() + music.getChildCount());
		} finally {
			server.db.list("albums").addAll(albums);
			for (java.util.Map<String, Object> v : server.db.list("videos"))
				v.put("banner", banners.remove(0));
		}
	}

	/**
	 * Counts every receiver registered on the application whose filter includes the action, across
	 * all components.
	 */
	private static int receivers(String action) {
		int n = 0;
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.getIntentFilter().hasAction(action))
				n++;
		return n;
	}
}
