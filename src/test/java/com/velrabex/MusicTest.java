/*
 * Drives the music web page (the bundled index.html) through Music, DownloadList, CollectFragment
 * and PushMusic. The Js shadow records every URL and script handed to a WebView and rejects calls
 * made off the UI thread; call() runs bridge methods on a separate thread, as a device does, and
 * then idles the UI thread. The tests read the page's replies back from the recorded javascript:
 * URLs through last, said and arg. clean() clears the recording, the login key and downloaded
 * songs before each test, and each screen must remove its web view from mlistWeb when destroyed.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.UILApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The music page (assets/music/index.html) as Music, MusicCompelete, CollectMusic and PushMusic drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTest.Js.class)
public class MusicTest extends AppTest {

	/** Keeps every URL and script the app hands a web view, in order (Robolectric keeps only the last); as a device, takes them on the UI thread only. */
	@Implements(WebView.class)
	public static class Js extends ShadowWebView {
		/**
		 * Static, so it is shared by every web view and thread, hence CopyOnWriteArrayList;
		 * clean() empties it before each test.
		 */
		static final List<String> loaded = new CopyOnWriteArrayList<String>();

		@Override
		@Implementation
		protected void loadUrl(String url) {
			// A call made off the main looper throws, so a bridge method that touches a web view
			// from its own thread fails the test.
			if (Looper.myLooper() != Looper.getMainLooper())
				throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	/**
	 * Started once, on first use, and kept for the rest of the tests.
	 */
	static HandlerThread bridge;

	/** Calls the page's bridge as a device does: only an @JavascriptInterface method, on the bridge's own thread; then lets the UI thread run. */
	static void call(final Object js, final String method, final Object... args) throws Exception {
		if (bridge == null) {
			bridge = new HandlerThread("JavaBridge");
			bridge.start();
		}
		// Takes the first public method with that name that carries @JavascriptInterface;
		// overloads are not told apart, and an unannotated method fails as not offered.
		FutureTask<Object> call = new FutureTask<Object>(() -> {
			for (Method m : js.getClass().getMethods())
				if (m.getName().equals(method) && m.isAnnotationPresent(android.webkit.JavascriptInterface.class))
					return m.invoke(js, args);
			throw new NoSuchMethodException(method + " is not offered to the page");
		});
		new Handler(bridge.getLooper()).post(call);
		// get waits for the bridge thread and rethrows any failure wrapped in ExecutionException;
		// idle then runs what the method posted to the UI thread.
		call.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Follows a link on the page: an outside one opens in the browser, not in the web view holding the bridge. */
	static void outsideLinkOpensInTheBrowser(WebView web) {
		// The client must return true, the view's URL must stay the same, and a VIEW intent for
		// the link must be started.
		String before = shadowOf(web).getLastLoadedUrl();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
		assertEquals(before, shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://elsewhere.example/page"), browser.getData());
	}

	@Before
	public void clean() {
		Js.loaded.clear();
		UILApplication.keyId = "";
		// Removes songs downloaded by earlier tests; listFiles returns null when the folder does
		// not exist yet.
		File[] old = new File(Constant.MUSIC_PATH).listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
	}

	/** Waits until the view's web view loads the music page, then finishes loading it as a device would. */
	static WebView page(View root) {
		final WebView web = (WebView) root.findViewById(R.id.webView1);
		idleUntil(() -> Music.URL.equals(shadowOf(web).getLastLoadedUrl()));
		// The shadow never finishes a load on its own, so the test calls onPageFinished itself;
		// the scripts checked afterwards are sent from there.
		shadowOf(web).getWebViewClient().onPageFinished(web, Music.URL);
		return web;
	}

	/** The last script that called this page function, or "". */
	static String last(String fn) {
		// Searches from the newest entry, so the most recent call to the function wins.
		for (int i = Js.loaded.size() - 1; i >= 0; i--)
			if (Js.loaded.get(i).startsWith("javascript:" + fn + "("))
				return Js.loaded.get(i);
		return "";
	}

	/** The text the page function was last called with, as the page reads it. */
	static String said(String fn) throws Exception {
		String s = last(fn);
		// fn.length()+12 skips the 11 characters of javascript: and the opening parenthesis;
		// wrapping the argument in brackets lets JSONArray read a single-quoted string, so
		// javascript:jumpTolist('a') gives a. The first ')' ends the argument, so the text must
		// not contain one.
		return new JSONArray("[" + s.substring(fn.length() + 12, s.indexOf(')')) + "]").getString(0);
	}

	/** The JSON reply the page function was last called with. */
	static JSONObject arg(String fn) throws Exception {
		String s = last(fn);
		// Uses the last ')' because a JSON reply may itself contain parentheses.
		return new JSONObject(s.substring(fn.length() + 12, s.lastIndexOf(')')));
	}

	static Music music(String name) {
		return Robolectric.buildActivity(Music.class, new Intent().putExtra("name", name)).setup().get();
	}

	@Test
	public void theMusicPageListsTheSongsAndDownloadsAndDeletesThem() throws Exception {
		ActivityController<Music> screen = Robolectric.buildActivity(Music.class, new Intent().putExtra("name", "晨间唤醒·颂钵冥想")).setup();
		Music music = screen.get();
		WebView web = page(music.findViewById(R.id.parent));
		music.getAssets().open("music/index.html").close(); // the page ships with the app
		// The page gets the list reply through requestForList, with the albums under res.
		JSONArray albums = arg("requestForList").getJSONObject("res").getJSONArray("albums");
		assertEquals(5, albums.length());
		assertEquals("javascript:jumpTolist('晨间唤醒·颂钵冥想')", last("jumpTolist"));

		Music.JavascriptInterface js = (Music.JavascriptInterface) shadowOf(web).getJavascriptInterface("android");
		for (int i = 0; i < 2; i++) { // the second download too
			final JSONObject song = albums.getJSONObject(0).getJSONArray("songs").getJSONObject(i);
			final File f = new File(Constant.MUSIC_PATH + song.getString("name") + ".mp3");
			call(js, "downloadSong", song.getString("src"), song.getString("name"));
			// Done once the song list mentions the file and the file holds all 307200 bytes.
			idleUntil(() -> last("songList").contains(f.getName()) && f.length() == 307200);
			String n = song.getString("name");
			assertEquals("javascript:progressChange(100,'" + n + "');listProgressChange(100,'" + n + "');", last("progressChange"));
		}
		// delete takes the song name without .mp3 and must remove both the file and its entry in
		// songList.
		call(js, "delete", "雨林细雨");
		assertFalse(new File(Constant.MUSIC_PATH + "雨林细雨.mp3").exists());
		assertFalse(last("songList").contains("雨林细雨"));
		assertTrue(last("songList").contains("山间溪流.mp3"));

		call(js, "downloadSong", server.url() + "/files/song-999.mp3", "晨光"); // a song the server no longer has
		idleUntil(() -> !last("progressChange").contains("(100"));
		// A song the server lacks must report progress -1 to both progress functions.
		assertEquals("javascript:progressChange(-1,'晨光');listProgressChange(-1,'晨光');", last("progressChange"));

		outsideLinkOpensInTheBrowser(web);
		screen.pause().stop().destroy();
		// Destroying the screen must remove its web view from the application's mlistWeb.
		assertFalse(((UILApplication) music.getApplication()).mlistWeb.contains(web));
	}

	@Test
	public void aLikeAsksForALoginThenCountsAndSearchWordsTurnHot() throws Exception {
		Music music = music(null);
		WebView web = page(music.findViewById(R.id.parent));
		Music.JavascriptInterface js = (Music.JavascriptInterface) shadowOf(web).getJavascriptInterface("android");
		// clean() emptied keyId, so the page is told the user is not logged in.
		call(js, "isLogin");
		assertEquals("javascript:loginAgent(0)", Js.loaded.get(Js.loaded.size() - 1));
		call(js, "login");
		Intent login = shadowOf(music).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// The Login intent carries a status extra whose value is status.
		assertEquals("status", login.getStringExtra("status"));

		LoginTest.logIn();
		call(js, "isLogin");
		assertEquals("javascript:loginAgent(1)", Js.loaded.get(Js.loaded.size() - 1));
		call(js, "like", "101");
		idleUntil(() -> !last("requestForLike").isEmpty());
		assertEquals(1, arg("requestForLike").getJSONObject("res").getInt("like"));
		call(js, "likeactive", "101");
		idleUntil(() -> !last("requestForLikeactive").isEmpty());
		assertEquals(0, arg("requestForLikeactive").getJSONObject("res").getInt("like"));

		call(js, "closeShu");
		call(js, "tijiao", "Ravi");
		// Polls the list endpoint until the submitted word appears among the hot words.
		idleUntil(() -> HttpUtils.HTTPPost(Music.MUSIC_LIST, null).contains("\"hot\":[\"Ravi\"]"));
		call(js, "share", "301", "恒河晨光");
		assertEquals(Share.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
		call(js, "finish1");
		assertTrue(music.isFinishing());
	}

	@Test
	public void theDownloadListsMusicTabShowsTheDownloadedSongs() throws Exception {
		LoginTest.logIn();
		new File(Constant.MUSIC_PATH).mkdirs();
		new FileOutputStream(Constant.MUSIC_PATH + "身体扫描.mp3").close();
		new FileOutputStream(Constant.MUSIC_PATH + "Nada's OM.mp3").close(); // a name with a quote, as other apps save them
		ActivityController<DownloadList> screen = Robolectric.buildActivity(DownloadList.class).setup();
		DownloadList list = screen.get();
		list.findViewById(R.id.right).performClick();
		WebView web = page(list.findViewById(R.id.frame));
		assertEquals(5, arg("requestForList").getJSONObject("res").getJSONArray("albums").length());
		// The song list script is followed by downloadEd() in the same URL.
		assertTrue(last("songList").endsWith(");downloadEd()"));
		// said returns the comma-joined list; the name with a quote must come through intact.
		assertTrue(Arrays.asList(said("songList").split(",")).containsAll(Arrays.asList("身体扫描.mp3", "Nada's OM.mp3")));

		MusicCompelete.JavascriptInterface js = (MusicCompelete.JavascriptInterface) shadowOf(web).getJavascriptInterface("android");
		call(js, "isLogin");
		assertEquals("javascript:loginAgent(1)", Js.loaded.get(Js.loaded.size() - 1));
		call(js, "like", "201");
		idleUntil(() -> !last("requestForLike").isEmpty());
		call(js, "likeactive", "201");
		idleUntil(() -> !last("requestForLikeactive").isEmpty());
		assertEquals(1, arg("requestForLikeactive").getInt("code"));
		call(js, "delete", "身体扫描");
		assertFalse(new File(Constant.MUSIC_PATH + "身体扫描.mp3").exists());
		// After the delete, the list must read exactly as these three items, in this order.
		assertEquals(Arrays.asList(Constant.MUSIC_PATH, Constant.MUSIC_PATH, "Nada's OM.mp3"), Arrays.asList(said("songList").split(",")));

		outsideLinkOpensInTheBrowser(web);
		screen.pause().stop().destroy();
		assertFalse(((UILApplication) list.getApplication()).mlistWeb.contains(web));
	}

	@Test
	public void theMusicFavouritesListTheLikedSongs() throws Exception {
		LoginTest.logIn();
		WebView music = page(music(null).findViewById(R.id.parent));
		// Likes song 302 as the logged-in user, so the favourites below list it.
		call(shadowOf(music).getJavascriptInterface("android"), "like", "302");
		idleUntil(() -> !last("requestForLike").isEmpty());

		CollectFragment collect = Robolectric.buildActivity(CollectFragment.class,
				new Intent().putExtra("index", CollectFragment.MUSIC)).setup().get();
		WebView web = page(collect.findViewById(R.id.frame));
		JSONArray albums = arg("requestForList").getJSONObject("res").getJSONArray("albums");
		assertEquals(1, albums.length());
		assertEquals("302", albums.getJSONObject(0).getJSONArray("songs").getJSONObject(0).getString("id"));

		// Cleared so that the reload after unliking is read from new scripts only.
		Js.loaded.clear();
		((CollectMusic.MusicInterface) shadowOf(web).getJavascriptInterface("android")).likeactive("302");
		// Unliking must make the screen load the page again, now with no albums.
		page(collect.findViewById(R.id.frame));
		assertEquals(0, arg("requestForList").getJSONObject("res").getJSONArray("albums").length());
	}

	@Test
	public void aPushedSongOpensItsPageWhichStopsTheOtherMusic() throws Exception {
		// A music page is already open before the push arrives, so there is other music to stop.
		WebView other = page(music(null).findViewById(R.id.parent));
		Home home = Robolectric.buildActivity(Home.class,
				new Intent().putExtra("msg", "{\"page\":\"music\",\"id\":\"101\"}")).setup().get();
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(PushMusic.class.getName(), opened.getComponent().getClassName());
		ActivityController<PushMusic> screen = Robolectric.buildActivity(PushMusic.class, opened).setup();
		PushMusic push = screen.get();
		WebView web = (WebView) push.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url.endsWith("/index.php?s=/Music/Public/play/id/101"));
		assertTrue(HttpUtils.HTTPGet(url).contains("清晨的颂钵"));

		PushMusic.JavascriptInterface js = (PushMusic.JavascriptInterface) shadowOf(web).getJavascriptInterface("android");
		call(js, "isPlay");
		// isPlay must make the other page run stopMusic.
		assertEquals("javascript:stopMusic()", shadowOf(other).getLastLoadedUrl());
		// Another song on the same site returns false, so the web view loads it itself instead of
		// the browser.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url.replace("/101", "/102")));
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/id/102")); // another song of the same site stays in the view
		outsideLinkOpensInTheBrowser(web);
		call(js, "finish1");
		assertTrue(push.isFinishing());
		screen.pause().stop().destroy();
		assertFalse(((UILApplication) push.getApplication()).mlistWeb.contains(web));
	}
}
