/*
 * Drives the photo screens through Robolectric: the grid of users' photos and its web tab,
 * uploading picked photos, the swipeable detail gallery with likes and likers, the large photo and
 * downloads. Before every test the session is reset to a guest, and a fake phone gallery of two
 * fresh temporary files is served through MediaStore. Results are checked against the shared test
 * server's photo list, which one test extends and then restores. The helpers build the grid, click
 * a cell to get the gallery's intent, read texts from a given gallery page and synthesize pull
 * gestures. Gallery building holds the server database's lock while the pages are laid out.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.UILApplication;
import com.velrabex.view.HackyViewPager;
import com.velrabex.view.PullToRefreshView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppTest {

	/** The phone's gallery: MediaStore answers with these files, newest first. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider from its class, so the rows can only be
		 * handed over this way. It starts empty, so a query made before the per-test setup gets no
		 * rows.
		 */
		static String[] paths = {};

		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores projection, selection and sort order and always answers with a single path
		 * column, one row per entry of paths in array order.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : paths)
				c.addRow(new Object[] { path });
			return c;
		}
		@Override public android.os.Bundle call(String m, String a, android.os.Bundle b) { return new android.os.Bundle(); }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void guestWithAGallery() throws Exception {
		// Clears the session key so every test begins as a guest; the download test relies on this
		// when its like is refused.
		UILApplication.keyId = "";
		// Two real files with data (3 and 2 bytes), so a photo picked for upload has content to
		// send.
		File a = File.createTempFile("yoga", ".jpg"), b = File.createTempFile("yoga", ".jpg");
		Files.write(a.toPath(), new byte[] { 1, 2, 3 });
		Files.write(b.toPath(), new byte[] { 4, 5 });
		// The picker lists these after its first cell, which opens the camera, so the upload test
		// sees three cells.
		Gallery.paths = new String[] { a.getPath(), b.getPath() };
		// Registering under MediaStore's own authority routes the app's image queries to Gallery;
		// it must happen before any activity queries the gallery.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> photos() {
		// The server's live list: anything added here is what the app is served, which is why the
		// paging test removes its additions.
		return (List<Map<String, Object>>) server.db.cat.get("photos");
	}

	static BeautyPhoto beautyPhoto() {
		// The grid fills asynchronously after setup, so this waits for a first child; without it,
		// callers would click cells that don't exist yet.
		BeautyPhoto bp = Robolectric.buildActivity(BeautyPhoto.class).setup().get();
		GridView grid = (GridView) bp.findViewById(R.id.list);
		idleUntil(() -> grid.getChildCount() > 0);
		return bp;
	}

	static ImageGallery gallery(int position) {
		// The clicked cell's intent carries the photo list under "img" and is used to start the
		// gallery.
		Intent t = clickCell(beautyPhoto(), position);
		ImageGallery g;
		synchronized (server.db) { // the detail waits until the pages are laid out, as on a phone
			g = Robolectric.buildActivity(ImageGallery.class, t).setup().get();
			// Idling 100 ms while the lock is still held lets the pager create its pages first;
			// the detail is only applied once the block ends.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Waits until the clicked page shows a name, which comes from the detail.
		idleUntil(() -> text(g, position, R.id.name).length() > 0);
		return g;
	}

	static Intent clickCell(BeautyPhoto bp, int position) {
		GridView grid = (GridView) bp.findViewById(R.id.list);
		grid.performItemClick(grid.getChildAt(position), position, 0);
		return shadowOf(bp).getNextStartedActivity();
	}

	static String text(ImageGallery g, int page, int id) {
		// Pages are found by a view id equal to their index inside the pager, so only pages the
		// pager currently holds can be read; any other page makes this throw.
		return ((TextView) g.findViewById(R.id.vpager).findViewById(page).findViewById(id)).getText().toString();
	}

	static void pull(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		// Three y positions from 300: the press, a quarter of the way, and the full distance. For
		// dy = -600 that is 300, 150 and -300, a pull up; for 600 it is 300, 450 and 900, a pull
		// down.
		float[] ys = { 300, 300 + dy / 4, 300 + dy };
		// Four actions but three positions: Math.min(i, 2) makes the release reuse the last move's
		// y. All events share time t and x = 100.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[Math.min(i, 2)], 0));
	}

	@Test
	public void mainOpensBeautyPhotoWithTheUsersPhotosAndTheWebTab() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.linear_beauty).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(BeautyPhoto.class.getName(), started.getComponent().getClassName());
		BeautyPhoto bp = Robolectric.buildActivity(BeautyPhoto.class, started).setup().get();
		GridView grid = (GridView) bp.findViewById(R.id.list);
		idleUntil(() -> grid.getChildCount() > 0);
		// The first page holds at most 20 photos, so a shorter list is shown in full.
		assertEquals(Math.min(20, photos().size()), grid.getAdapter().getCount());
		assertEquals(0xff2188d0, ((TextView) bp.findViewById(R.id.text_girl)).getCurrentTextColor());

		bp.findViewById(R.id.linear_network).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) bp.findViewById(R.id.baseWebView1);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://image.baidu.com/i?tn=wiseala"));
		// After its tab is clicked, the network label has the same color the photos label had
		// before.
		assertEquals(0xff2188d0, ((TextView) bp.findViewById(R.id.text_network)).getCurrentTextColor());
		android.view.ViewGroup page = (android.view.ViewGroup) web.getParent();
		assertEquals(2, page.getChildCount()); // the page and the loading overlay
		// Calling onPageFinished by hand stands in for the page finishing loading; this is what
		// removes the overlay.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(1, page.getChildCount());
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("searchBox-top"));
		// True means the app handles the link itself and loads it in the same view.
		assertEquals(true, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://image.baidu.com/p/2"));
		assertEquals("http://image.baidu.com/p/2", shadowOf(web).getLastLoadedUrl());
		// With two history entries the first back click steps back to p/1 and keeps the activity.
		// At that point there is no history left, so the second click finishes it.
		shadowOf(web).pushEntryToHistory("http://image.baidu.com/p/1");
		shadowOf(web).pushEntryToHistory("http://image.baidu.com/p/2");
		bp.findViewById(R.id.re0).performClick();
		assertEquals(false, bp.isFinishing());
		bp.findViewById(R.id.re0).performClick();
		assertTrue(bp.isFinishing());
	}

	@Test
	public void theUsersPhotosComeInPagesOfTwentyAndAPullDownReloads() {
		int before = photos().size();
		// Tops the list up to 25 photos; if it already has 25 or more, nothing is added. The
		// seconds digit is i % 10, so dates stay well formed.
		for (int i = 0; i < 25 - before; i++)
			photos().add(Map.of("id", "p" + i, "nickname", "瑜友", "date", "2015-01-01 00:00:0" + i % 10));
		try {
			BeautyPhoto bp = beautyPhoto();
			GridView grid = (GridView) bp.findViewById(R.id.list);
			PullToRefreshView pv = (PullToRefreshView) bp.findViewById(R.id.main_pull_refresh_view);
			assertEquals(20, grid.getAdapter().getCount());
			// Scrolling to the 20th cell puts the grid at its bottom, where the pull view accepts
			// a pull up.
			grid.setSelection(19);
			shadowOf(Looper.getMainLooper()).idle();
			pull(pv, -600);
			// The pull up loads the next page, 20 + 5 = 25 cells.
			idleUntil(() -> grid.getAdapter().getCount() == 25);
			grid.setSelection(0);
			shadowOf(Looper.getMainLooper()).idle();
			pull(pv, 600);
			// A pull down at the top reloads from the start, back to the first 20.
			idleUntil(() -> grid.getAdapter().getCount() == 20);
		} finally {
			// Runs even when an assertion fails, because the list is shared with the other tests.
			photos().subList(before, photos().size()).clear();
		}
	}

	@Test
	public void closingThePhotosLetsGoOfTheGridsReceiver() {
		org.robolectric.android.controller.ActivityController<BeautyPhoto> c = Robolectric.buildActivity(BeautyPhoto.class).setup();
		// After destroy, no receiver may still be registered for the refresh action.
		c.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.intentFilter.hasAction("com.velrabex.refresh_photo")));
	}

	@Test
	public void uploadAsksForLoginThenPublishesThePickedPhotosAndTheGridShowsThem() {
		BeautyPhoto bp = beautyPhoto();
		// As a guest, the upload button opens Login with a "status" extra instead of the picker.
		bp.findViewById(R.id.re4).performClick();
		Intent login = shadowOf(bp).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertEquals("status", login.getStringExtra("status"));
		LoginTest.logIn();

		int uploads = server.db.uploads.size(), before = photos().size();
		bp.findViewById(R.id.re4).performClick();
		GridView picker = (GridView) bp.findViewById(R.id.gridView1);
		// Three cells: the camera cell at index 0, then the two gallery files.
		idleUntil(() -> picker.getChildCount() == 3);
		assertEquals("确认", ((TextView) bp.findViewById(R.id.right_name)).getText().toString());
		// Picks the second gallery file; while the picker is open the button reads as confirm and
		// a second press publishes.
		picker.performItemClick(picker.getChildAt(2), 2, 0);
		bp.findViewById(R.id.re4).performClick();
		assertEquals(View.GONE, picker.getVisibility());
		assertEquals("正在上传...", ShadowToast.getTextOfLatestToast());
		GridView grid = (GridView) bp.findViewById(R.id.list);
		// The reloaded grid grows by the new photo, still capped at 20.
		idleUntil(() -> grid.getAdapter().getCount() == Math.min(20, before + 1));
		assertEquals(uploads + 1, server.db.uploads.size());
		// The newest photo comes first, so cell 0 is the one just uploaded, stored under uploads
		// and credited to the logged-in user.
		Data mine = (Data) ((Intent) clickCell(bp, 0)).getParcelableArrayListExtra("img").get(0);
		assertTrue(mine.image.contains("/uploads/avatar-"));
		assertEquals("晨曦", mine.name);

		bp.findViewById(R.id.re4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the picker again clears the previous selection.
		assertEquals(false, ((android.widget.CheckBox) picker.getChildAt(2).findViewById(R.id.checkBox1)).isChecked());
		picker.performItemClick(picker.getChildAt(0), 0, 0);
		Intent camera = shadowOf(bp).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A camera result with null data still closes the picker and restores the upload label.
		shadowOf(bp).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		assertEquals(View.GONE, picker.getVisibility());
		assertEquals("上传", ((TextView) bp.findViewById(R.id.right_name)).getText().toString());
	}

	@Test
	public void theGalleryShowsTheDetailLikesAndOpensTheLikersAndTheLargePhoto() {
		// Logged in so the like is accepted.
		LoginTest.logIn();
		ImageGallery g = gallery(0);
		Data d = (Data) g.getIntent().getParcelableArrayListExtra("img").get(0);
		// Finds the server's entry with the same id to compare the page's texts with it.
		Map<String, Object> p = photos().stream().filter(m -> m.get("id").equals(d.id)).findFirst().get();
		assertEquals(p.get("nickname"), text(g, 0, R.id.name));
		assertEquals(p.get("date") + "上传", text(g, 0, R.id.time));
		assertEquals(p.get("views") + "人看过", text(g, 0, R.id.visit));
		String likes = text(g, 0, R.id.zan_count);
		// findViewById on the activity returns the first zan view, the one the clicked page shows.
		g.findViewById(R.id.zan).performClick();
		idleUntil(() -> !text(g, 0, R.id.zan_count).equals(likes));
		assertEquals(Integer.parseInt(likes) + 1, Integer.parseInt(text(g, 0, R.id.zan_count)));
		assertEquals(R.drawable.zan_p, shadowOf(((ImageView) g.findViewById(R.id.zan)).getDrawable()).getCreatedFromResId());
		LinearLayout likers = (LinearLayout) g.findViewById(0).findViewById(R.id.linearLayout1);
		// The only liker is the logged-in user.
		assertEquals(1, likers.getChildCount());

		likers.performClick();
		PhotoZanList zl = Robolectric.buildActivity(PhotoZanList.class, shadowOf(g).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) zl.findViewById(R.id.listView1);
		assertEquals(1, lv.getChildCount());
		assertEquals("晨曦", ((TextView) lv.getChildAt(0).findViewById(R.id.name)).getText().toString());

		g.findViewById(0).findViewById(R.id.imageView1).performClick();
		Intent large = shadowOf(g).getNextStartedActivity();
		// The large photo is given the photo's image URL as its "path".
		assertEquals(d.image, large.getStringExtra("path"));
		LargePhoto lp = Robolectric.buildActivity(LargePhoto.class, large).setup().get();
		idleUntil(() -> ((ImageView) lp.findViewById(R.id.photoView1)).getDrawable() != null);

		((HackyViewPager) g.findViewById(R.id.vpager)).setCurrentItem(1);
		idleUntil(() -> text(g, 1, R.id.name).length() > 0);
		// After the swipe the like icon is back to the unliked drawable.
		assertEquals(R.drawable.zan_d, shadowOf(((ImageView) g.findViewById(R.id.zan)).getDrawable()).getCreatedFromResId());
		assertEquals(1, likers.getChildCount()); // the page left keeps its likers
	}

	@Test
	public void aDetailArrivingAfterASwipeFarAwayIsDropped() {
		Intent t = clickCell(beautyPhoto(), 0);
		ImageGallery g;
		synchronized (server.db) { // the first detail is still on its way when the user swipes on
			g = Robolectric.buildActivity(ImageGallery.class, t).setup().get();
			((HackyViewPager) g.findViewById(R.id.vpager)).setCurrentItem(3, false);
			// Jumping to page 3 while the first detail is held back makes the page 0 detail arrive
			// after the swipe.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		idleUntil(() -> text(g, 3, R.id.name).length() > 0);
		long late = System.currentTimeMillis() + 500; // and the first detail has come back too
		idleUntil(() -> System.currentTimeMillis() > late);
		// Page 0 is no longer held by the pager, and the late detail must not bring it back.
		assertNull(g.findViewById(R.id.vpager).findViewById(0));
	}

	@Test
	public void aPhotoDownloadsIntoTheAppsFolderAndAGuestsLikeIsRefused() {
		// Storage is reported as mounted so the app may write to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The folder is absent beforehand, so the download must create it.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "velrabex").exists());
		// Still a guest, as left by the setup.
		ImageGallery g = gallery(1);
		g.findViewById(R.id.down).performClick();
		assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("下载完成"));
		// The file lands in the velrabex folder as 2.jpg and has data.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "velrabex/2.jpg").length() > 0);

		String likes = text(g, 1, R.id.zan_count);
		g.findViewById(R.id.zan).performClick();
		// A guest's like only produces the login toast, and the count stays as it was.
		idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(likes, text(g, 1, R.id.zan_count));
	}
}
