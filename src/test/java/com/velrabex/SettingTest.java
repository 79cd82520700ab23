/*
 * Exercises the settings tab of Home and the screens behind it, logged out and logged in, plus the
 * suggestion screen, the business card page and the profile's edits of name, sex, birthday, city
 * and avatar. Helpers open the tab and wait for its fragment's view, and build the profile's
 * managed dialogs directly. Two content providers stand in for device services: Media answers a
 * call with a file URI for the given path, and Gallery, built on it, answers queries with one null
 * row. Results are checked against the shared test server's records and the live user map that
 * logging in a new user returns.
 */
package com.velrabex;

import static com.velrabex.AccountTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.view.citylist.CityList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab and the screens it opens: profile, feedback, business card. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTest {

	/**
	 * The fragment tagged "Setting" is added asynchronously and gets its view later, so both are
	 * awaited; reading the view any earlier gives null.
	 */
	static View settingTab(Home home) {
		home.findViewById(R.id.linear_indc).performClick();
		idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("Setting") != null
				&& home.getSupportFragmentManager().findFragmentByTag("Setting").getView() != null);
		return home.getSupportFragmentManager().findFragmentByTag("Setting").getView();
	}

	/** The activity's managed dialog: Robolectric's showDialog asks only the one-argument onCreateDialog. */
	static Dialog dialog(PersonalFileActivity p, int id) {
		// Showing the dialog creates its buttons, which the tests then click.
		Dialog d = p.onCreateDialog(id, null);
		d.show();
		return d;
	}


	/** The media scanner a device has, which the camera intent's file: output is handed to: it keeps the file's URI. */
	public static class Media extends ContentProvider {
		/**
		 * Ignores the method name and treats the argument as a path, returning its file: URI under
		 * EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String path, Bundle in) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void loggedOutTheRowsBehindLoginOpenLogin() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		View tab = settingTab(home);
		assertEquals("请登录", text(tab, R.id.name));
		assertEquals(View.GONE, tab.findViewById(R.id.exit).getVisibility());
		assertEquals("status", click(home, tab.findViewById(R.id.rela1)).getStringExtra("status"));
		assertEquals(Login.class.getName(), click(home, tab.findViewById(R.id.rela_business_card)).getComponent().getClassName());
	}

	@Test
	public void loggedInTheRowsOpenTheirScreensTheUpdateIsCheckedAndLogoutEndsTheSession() {
		LoginTest.logIn();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// A logged-in start shows a dialog. It is kept so that the update dialog can later be told
		// apart from it.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog homes = ShadowAlertDialog.getLatestAlertDialog();
		View tab = settingTab(home);
		assertEquals("晨曦", text(tab, R.id.name));
		open(PersonalFileActivity.class, click(home, tab.findViewById(R.id.rela1)));
		// The phone and password rows open intents that differ only in the "id" extra, 1 and 2.
		assertEquals(1, click(home, tab.findViewById(R.id.img_click_phone)).getIntExtra("id", 0));
		assertEquals(2, click(home, tab.findViewById(R.id.img_click_password)).getIntExtra("id", 0));
		open(About.class, click(home, tab.findViewById(R.id.about)));

		tab.findViewById(R.id.update).performClick();
		// Waits for a dialog other than the one from startup.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != homes);
		assertEquals("升级", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		tab.findViewById(R.id.exit).performClick();
		// Logout asks for confirmation in a popup, and its send button confirms.
		AccountTest.popupView(R.id.send).performClick();
		assertEquals("请登录", text(tab, R.id.name));
		assertEquals("", UILApplication.keyId);
		assertEquals(View.GONE, tab.findViewById(R.id.exit).getVisibility());
	}

	@Test
	public void aSuggestionIsSentAndAnEmptyOneIsNot() {
		Advace a = Robolectric.buildActivity(Advace.class).setup().get();
		// An empty suggestion is refused with a toast and the screen stays open.
		a.findViewById(R.id.submit).performClick();
		assertEquals("您好像还没有填建议哦", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		AccountTest.type(a, R.id.advace, "希望增加夜间模式");
		a.findViewById(R.id.submit).performClick();
		idleUntil(a::isFinishing);
		// The screen finishes only after sending, and the newest suggestion is the last one the
		// server stored.
		assertEquals("希望增加夜间模式", server.db.suggestions.get(server.db.suggestions.size() - 1).get("content"));
	}

	@Test
	public void theBusinessCardLoadsTheUsersPageWithTheKeyCookieAndShares() {
		LoginTest.logIn();
		IndC card = Robolectric.buildActivity(IndC.class).setup().get();
		// The card page is the user's own page, and the cookie for it carries the session key.
		String url = "https://wz.photoapp.example/10001";
		assertEquals(url, shadowOf((WebView) card.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertEquals("auth_id=" + UILApplication.keyId, CookieManager.getInstance().getCookie(url));
		Intent share = click(card, R.id.re3);
		assertEquals(Share.class.getName(), share.getComponent().getClassName());
		String text = share.getStringExtra("message");
		// The share message ends with the page URL.
		assertEquals(url, text.substring(text.length() - url.length()));
	}

	@Test
	public void theProfileChangesNameSexBirthdayAndCity() {
		// A fresh user keeps these edits away from other tests; u is the server's live record, so
		// the saved changes show up in it.
		Map<String, Object> u = AccountTest.logInNewUser();
		ActivityController<PersonalFileActivity> c = Robolectric.buildActivity(PersonalFileActivity.class).setup();
		PersonalFileActivity p = c.get();
		assertEquals(u.get("nickname"), text(p.getWindow().getDecorView(), R.id.name));

		p.findViewById(R.id.click_sex).performClick();
		AccountTest.popupView(R.id.click_img_boy).performClick();
		idleUntil(() -> "男".equals(text(p.findViewById(R.id.click_sex), R.id.sex)));
		assertEquals("M", u.get("gender"));

		p.findViewById(R.id.click_birthday).performClick();
		// Dialog 2 is the birthday picker.
		DatePickerDialog d = (DatePickerDialog) dialog(p, 2);
		// DatePicker months count from 0, so month 2 is saved as 3, unpadded: "1991-3-8".
		d.updateDate(1991, 2, 8);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "1991-3-8".equals(u.get("birthday")));

		PersonalFileEditActivity e = open(PersonalFileEditActivity.class, click(p, R.id.click_name));
		AccountTest.type(e, R.id.personalfile_edit, "小林");
		e.findViewById(R.id.re3).performClick();
		idleUntil(e::isFinishing);

		CityList cities = open(CityList.class, click(p, R.id.click_city));
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		// Clicks the first city; the clicked view may be null here.
		list.performItemClick(null, 0, 0);
		idleUntil(cities::isFinishing);
		assertEquals("北京", u.get("addr"));

		// Pausing and resuming refreshes the shown fields from what was saved.
		c.pause().resume();
		assertEquals("小林", text(p.findViewById(R.id.click_name), R.id.name));
		assertEquals("北京", text(p.findViewById(R.id.click_city), R.id.city));
		assertEquals("1991-3-8", text(p.findViewById(R.id.click_birthday), R.id.birthday));
	}

	/** A gallery whose pictures have no file path. */
	public static class Gallery extends Media {
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Uses the projection asked for and gives a single row whose value is null, so the
			// picture has no file path.
			android.database.MatrixCursor c = new android.database.MatrixCursor(p);
			c.addRow(new Object[] { null });
			return c;
		}
	}

	@Test
	public void aPickedPictureWithoutAFileIsReportedNotValid() {
		PersonalFileActivity p = Robolectric.buildActivity(PersonalFileActivity.class).setup().get();
		// Registered under "gallery", the authority of the content URI returned below.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		// Dialog 1's positive button starts the picker.
		Intent pick = click(p, ((AlertDialog) dialog(p, 1)).getButton(DialogInterface.BUTTON_POSITIVE));
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		assertEquals("您选择的不是有效的图片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aPhotoFromTheCameraIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
		Map<String, Object> u = AccountTest.logInNewUser();
		PersonalFileActivity p = Robolectric.buildActivity(PersonalFileActivity.class).setup().get();
		Robolectric.setupContentProvider(Media.class, "media");
		p.findViewById(R.id.click_head).performClick();
		// Dialog 1's negative button starts the camera.
		Intent camera = click(p, ((AlertDialog) dialog(p, 1)).getButton(DialogInterface.BUTTON_NEGATIVE));
		Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// Writes a real JPEG where the app reads the camera shot, so the returning camera result
		// finds an image.
		new File("/mnt/sdcard").mkdirs();
		try (FileOutputStream out = new FileOutputStream("/mnt/sdcard/xm_parami.jpg")) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		// The camera result leads straight to a crop request.
		Intent crop = shadowOf(p).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop returns its bitmap under "data".
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		idleUntil(() -> u.containsKey("pic"));
		// Stripping the scheme and host from the avatar URL leaves the path under which the server
		// stored the upload.
		assertNotSame(null, server.db.uploads.get(((String) u.get("pic")).replaceFirst("^http://[^/]+", "")));
		// The avatar URL is also kept in the "velrabex_save" preferences under "picture".
		idleUntil(() -> u.get("pic").equals(p.getSharedPreferences("velrabex_save", 0).getString("picture", "")));
	}
}
