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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	private static boolean shown(Home home, String tag) {
		Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
		return f != null && f.isAdded() && !f.isHidden();
	}

	@Test
	public void tabsSwitchScreensAndTheLessonTabListsTheServersLessons() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertTrue(shown(home, "Main"));

		home.findViewById(R.id.linear_lesson).performClick();
		idleUntil(() -> shown(home, "HomePager") && shown(home, "LocationOverlayDemo"));
		assertFalse(shown(home, "Main"));

		home.findViewById(R.id.text3).performClick();
		idleUntil(() -> shown(home, "SelectLesson"));
		final ListView lessons = (ListView) home.getSupportFragmentManager().findFragmentByTag("SelectLesson")
				.getView().findViewById(R.id.list);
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> {
			Intent t = shadowOf(home).peekNextStartedActivity();
			return t != null && Intent.ACTION_VIEW.equals(t.getAction());
		});
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(524288, new java.io.File(install.getData().getPath()).length());
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void noUpdateIsOfferedWhenTheServersVersionIsNotNewer() {
		java.util.Map<String, Object> version = (java.util.Map<String, Object>) ((java.util.Map<String, Object>) server.db.cat
				.get("app_version")).get("android_yoga_courses");
		Object newest = version.put("version", 1);
		try {
			Home home = Robolectric.buildActivity(Home.class).setup().get();
			final ListView videos = (ListView) home.findViewById(R.id.listView_video);
			idleUntil(() -> videos.getAdapter() != null && videos.getAdapter().getCount() > 0);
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
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		push.putExtra(JPushInterface.EXTRA_MESSAGE, "新视频");
		push.putExtra(JPushInterface.EXTRA_EXTRA, "{\"page\":\"video\",\"id\":\"3\",\"name\":\"晨间流瑜伽\"}");
		new JPushReceiver().onReceive(app, push);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Home.class.getName(), tapped.getComponent().getClassName());

		Home home = Robolectric.buildActivity(Home.class, tapped).setup().get();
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
		idleUntil(() -> dot.getVisibility() == View.VISIBLE);
		home.findViewById(R.id.linear_indc).performClick();
		assertEquals(View.INVISIBLE, dot.getVisibility());
	}
}
