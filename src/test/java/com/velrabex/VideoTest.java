/*
 * Exercises the video screens against the test server: the main feed and the video home, the
 * category lists with like, collect and sort, and the classification screen with its hot words. It
 * also covers paging, favourites, history, finding a stream in a web page, resuming playback and
 * offline download. Helpers turn recorded start intents into built activities (started, next,
 * play), wait for lists to fill (filled) and imitate a user stopping at the end of a list
 * (scrollToEnd). The server.db lists, marks and play logs are shared across tests, so tests that
 * edit them restore what they changed in finally blocks or set up the state they need first.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.draratia.pkapp.util.Async;
import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.MySql;
import com.draratia.pkapp.util.UILApplication;
import com.velrabex.receiver.DownLoadReceiver;

import java.io.File;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTest {

	/** The intent the activity started last, checked to be for cls. */
	static Intent started(Activity from, Class<?> cls) {
		// getNextStartedActivity removes the intent it returns, so a second call for the same
		// click finds nothing.
		Intent t = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), t.getComponent().getClassName());
		return t;
	}

	/** Starts the activity the last one started, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Builds cls from the intent the previous activity started, running create, start and
		// resume through setup.
		return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
	}

	static ListView filled(View root, int id, int more) {
		ListView lv = (ListView) root.findViewById(id);
		// Waits until the adapter has more than more rows, so 0 means at least one row and 19
		// means at least twenty.
		idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > more);
		return lv;
	}

	/** Scrolls to the last row and stops there, as a user looking for more does. */
	static void scrollToEnd(ListView lv) {
		// Selecting the last row only brings it into view; the scroll state change below is what
		// the list's load-more listener reacts to.
		lv.setSelection(lv.getCount() - 1);
		idleUntil(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		// Calling the listener directly with SCROLL_STATE_IDLE plays the part of a scroll coming
		// to rest; a list without a scroll listener would throw here.
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void mainOpensVideoWhoseRowsAndTitleEntriesLeadOn() {
		// keyId is cleared so that re2 first leads to Login; after logIn the same tap opens the
		// favourites instead.
		UILApplication.keyId = "";
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		View main = home.getSupportFragmentManager().findFragmentByTag("Main").getView();
		ListView rows = filled(main, R.id.listView_video, 0);
		rows.performItemClick(null, 0, 0);
		assertEquals("16", started(home, VideoDetail.class).getStringExtra("vid"));

		main.findViewById(R.id.click_video).performClick();
		Video video = next(home, Video.class);
		ListView lv = filled(video.findViewById(R.id.content), R.id.listView1, 1);
		// One header row holding the banners plus 16 video rows.
		assertEquals(1 + 16, lv.getCount());
		// Four dots, one per banner page.
		assertEquals(4, ((LinearLayout) video.findViewById(R.id.linearDot)).getChildCount());
		View first = row(lv, 1);
		assertEquals("入门基础", ((TextView) first.findViewById(R.id.type)).getText().toString());
		first.findViewById(R.id.class_head).performClick();
		assertEquals("1", started(video, VideoList.class).getStringExtra("catId"));
		first.findViewById(R.id.imageView).performClick();
		// The category header opens its list by catId, and the row's image opens a single video by
		// vid.
		assertEquals("4", started(video, VideoDetail.class).getStringExtra("vid"));

		video.findViewById(R.id.re1).performClick();
		started(video, VideoHistory.class);
		video.findViewById(R.id.re2).performClick();
		assertEquals("status", started(video, Login.class).getStringExtra("status"));
		video.findViewById(R.id.re3).performClick();
		started(video, Classify.class);
		LoginTest.logIn();
		video.findViewById(R.id.re2).performClick();
		// The extra is the same index 0 that the favourites tests below use for collected videos.
		assertEquals(0, started(video, CollectFragment.class).getIntExtra("index", -1));
	}

	@Test
	public void videoListLikesCollectsAndSorts() {
		UILApplication.keyId = "";
		Intent t = new Intent(RuntimeEnvironment.getApplication(), VideoList.class).putExtra("catId", "1").putExtra("catName", "入门基础");
		VideoList list = Robolectric.buildActivity(VideoList.class, t).setup().get();
		ListView lv = filled(list.findViewById(R.id.content), R.id.list, 3);
		View row = row(lv, 0);
		assertEquals("十分钟正念冥想", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("(5集)", ((TextView) row.findViewById(R.id.num)).getText().toString());

		ImageView zan = (ImageView) row.findViewById(R.id.zan);
		zan.performClick();
		// The like button is disabled once the request returns, which also blocks a second like.
		idleUntil(() -> !zan.isEnabled());
		assertEquals(R.drawable.zan_p, shadowOf(zan.getDrawable()).getCreatedFromResId());
		// Fetching the row again through row binds it anew, checking that the liked state is kept
		// for the item and not only in the old view.
		assertFalse("the row stays liked when bound again", row(lv, 0).findViewById(R.id.zan).isEnabled());

		ImageView collect = (ImageView) row.findViewById(R.id.collect);
		collect.performClick();
		// Collecting while logged out opens Login instead of sending the request.
		started(list, Login.class);
		LoginTest.logIn();
		collect.performClick();
		// Each tap toggles the collect mark; collect_p1 shows the collected state and collect_d1
		// the uncollected one, and both the held view and a freshly bound row must agree.
		idleUntil(() -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.collect_p1);
		assertEquals(R.drawable.collect_p1, shadowOf(((ImageView) row(lv, 0).findViewById(R.id.collect)).getDrawable()).getCreatedFromResId());
		collect.performClick();
		idleUntil(() -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.collect_d1);
		assertEquals(R.drawable.collect_d1, shadowOf(((ImageView) row(lv, 0).findViewById(R.id.collect)).getDrawable()).getCreatedFromResId());

		list.findViewById(R.id.re2).performClick();
		// Choosing the play entry of the sort popup reorders the list; the first row's name
		// changing to the asserted title shows the new order has loaded.
		popup().getContentView().findViewById(R.id.play).performClick();
		idleUntil(() -> "零基础瑜伽入门：站姿与山式".equals(((TextView) row(lv, 0).findViewById(R.id.name)).getText().toString()));
	}

	@Test
	public void theVideoHomeShowsItsListWithOrWithoutBannersAndStopsTurningThemWhenClosed() {
		ActivityController<Video> home = Robolectric.buildActivity(Video.class).setup();
		ListView lv = filled(home.get().findViewById(R.id.content), R.id.listView1, 1);
		ViewPager pager = (ViewPager) row(lv, 0).findViewById(R.id.contentPager);
		// Pausing, stopping and destroying in order mirrors closing the screen; 11 s of looper
		// time afterwards must not move the banner page.
		home.pause().stop().destroy();
		int at = pager.getCurrentItem();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals("the banners stop turning once the screen is closed", at, pager.getCurrentItem());

		List<Map<String, Object>> videos = server.db.list("videos"), cats = server.db.list("video_categories");
		List<Map<String, Object>> keep = new ArrayList<Map<String, Object>>(videos), keepCats = new ArrayList<Map<String, Object>>(cats);
		try {
			// Each video is copied before banner is set to 0, so the saved keep list still holds
			// the untouched maps for the restore.
			videos.replaceAll(v -> {
				Map<String, Object> m = new HashMap<String, Object>(v);
				m.put("banner", 0L);
				return m;
			});
			Video noBanners = Robolectric.buildActivity(Video.class).setup().get();
			// Without banner videos the list still has its header plus 16 rows.
			assertEquals(1 + 16, filled(noBanners.findViewById(R.id.content), R.id.listView1, 1).getCount());

			videos.clear();
			videos.addAll(keep);
			cats.clear();
			// With no categories, the banner dots must still reach four and the list must hold
			// only its header row.
			Video noList = Robolectric.buildActivity(Video.class).setup().get();
			LinearLayout dots = (LinearLayout) noList.findViewById(R.id.linearDot);
			idleUntil(() -> dots.getChildCount() == 4);
			assertEquals(1, ((ListView) noList.findViewById(R.id.listView1)).getCount());
		} finally {
			// Restoring in finally keeps a failed assertion from leaving other tests with edited
			// or empty lists.
			videos.clear();
			videos.addAll(keep);
			cats.clear();
			cats.addAll(keepCats);
		}
	}

	@Test
	public void aHistoryEmptiedSinceItWasShownShowsNoRows() {
		LoginTest.logIn();
		// One play-log entry for user 10001 makes the history show a row before the log is
		// removed.
		server.db.playLogs.put("10001", new java.util.LinkedHashMap<String, Map<String, Object>>(Map.of("3-1", Map.of("time", 0, "source", "", "date", "2015-06-01"))));
		ActivityController<VideoHistory> history = Robolectric.buildActivity(VideoHistory.class).setup();
		ListView rows = filled(history.get().findViewById(R.id.content), R.id.listView1, 0);
		server.db.playLogs.remove("10001");
		// Pausing and resuming reloads the history; with the log gone, the screen must show the
		// empty message and drop its old rows.
		history.pause().resume();
		idleUntil(() -> "您还没有播放历史哦".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows.getCount());
	}

	@Test
	@Config(shadows = MusicTest.Js.class)
	public void aStreamFoundInThePagePlays() throws Exception {
		String page = server.url() + "/video/page/13-1", stream = server.url() + "/video/file/13-1.mp4";
		Intent t = new Intent(RuntimeEnvironment.getApplication(), GetPlayUrl.class).putExtra("url", page).putExtra("vid", "13-1");
		GetPlayUrl get = Robolectric.buildActivity(GetPlayUrl.class, t).setup().get();
		WebView web = (WebView) get.findViewById(R.id.webview_player);
		// Waits until the page is loaded in the web view before calling into the page's interface.
		idleUntil(() -> page.equals(shadowOf(web).getLastLoadedUrl()));
		// Calls showSource on the object the page sees as local_obj, as the page script would on
		// finding the stream; the activity must then start Play with that URL and finish.
		MusicTest.call(shadowOf(web).getJavascriptInterface("local_obj"), "showSource", stream);
		assertEquals(stream, started(get, Play.class).getStringExtra("url"));
		assertTrue(get.isFinishing());
	}

	@Test
	public void classifyShowsCategoriesAndHotWordsThatOpenTheirLists() {
		Classify classify = Robolectric.buildActivity(Classify.class).setup().get();
		LinearLayout cats = (LinearLayout) classify.findViewById(R.id.linearLayout);
		GridView hot = (GridView) classify.findViewById(R.id.gridView1);
		// The four category blocks, each with its own grid, and the hot-word grid must both be
		// filled.
		idleUntil(() -> cats.getChildCount() == 4 && hot.getAdapter() != null);
		assertEquals(6, hot.getAdapter().getCount());
		GridView third = (GridView) cats.getChildAt(2).findViewById(R.id.gridView1);
		// The first item in the third category's grid opens its list with catId 31.
		third.performItemClick(null, 0, 0);
		assertEquals("31", started(classify, VideoList.class).getStringExtra("catId"));

		hot.performItemClick(null, 1, 0);
		// A hot word closes Classify and opens a list titled with that word, here holding two
		// matching videos.
		assertTrue(classify.isFinishing());
		VideoList found = next(classify, VideoList.class);
		assertEquals("肩颈", ((TextView) found.findViewById(R.id.left_name)).getText().toString());
		assertEquals(2, filled(found.findViewById(R.id.content), R.id.list, 1).getCount());
	}

	@Test
	public void listsLoadTheNextPageOnlyWhileThereIsOne() {
		LoginTest.logIn();
		java.util.List<Map<String, Object>> videos = server.db.list("videos");
		int before = videos.size();
		// 25 extra videos in category 42, each also collected by user 10001, make both lists
		// longer than one page of 20.
		for (int i = 1; i <= 25; i++) {
			videos.add(Map.of("vid", "90" + i, "name", "跟练第" + i + "课", "cat", "42", "num", 1L, "date", "2015-01-0" + i % 10));
			server.db.toggle("10001", "collect:video:90" + i);
		}
		try {
			Intent t = new Intent(RuntimeEnvironment.getApplication(), VideoList.class).putExtra("catId", "").putExtra("catName", "跟练");
			VideoList list = Robolectric.buildActivity(VideoList.class, t).setup().get();
			ListView lv = filled(list.findViewById(R.id.content), R.id.list, 19);
			assertEquals(20, lv.getCount());
			scrollToEnd(lv);
			// The first scroll to the end loads the next page, after which the list must hold 26
			// rows.
			idleUntil(() -> lv.getCount() == 26);
			scrollToEnd(lv);
			// A second scroll at the end, with no further page, must not end in the toast for an
			// empty server reply.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertNotEquals("服务器未返回数据", ShadowToast.getTextOfLatestToast());

			Intent c = new Intent(RuntimeEnvironment.getApplication(), CollectFragment.class).putExtra("index", 0);
			CollectFragment fav = Robolectric.buildActivity(CollectFragment.class, c).setup().get();
			ListView rows = filled(fav.findViewById(R.id.frame), R.id.list, 19);
			scrollToEnd(rows);
			idleUntil(() -> rows.getCount() >= 25);
			// The load-more spinner must be hidden once the last page has arrived.
			idleUntil(() -> fav.findViewById(R.id.pull_to_load_progress).getVisibility() != View.VISIBLE);
		} finally {
			// Only the rows added here are removed, by index range from the saved size, and only
			// their collect marks are dropped.
			videos.subList(before, videos.size()).clear();
			server.db.marks.get("10001").removeIf(m -> m.startsWith("collect:video:90"));
		}
	}

	@Test
	public void favouritesListAndUncollectAfterTheConfirm() {
		LoginTest.logIn();
		java.util.Set<String> marks = server.db.marks.computeIfAbsent("10001", k -> new java.util.HashSet<String>());
		// Only collect:video marks are cleared and one for video 3 added, leaving the user's other
		// marks untouched, so the list shows exactly one row.
		marks.removeIf(m -> m.startsWith("collect:video:"));
		marks.add("collect:video:3");
		Intent c = new Intent(RuntimeEnvironment.getApplication(), CollectFragment.class).putExtra("index", 0);
		CollectFragment fav = Robolectric.buildActivity(CollectFragment.class, c).setup().get();
		ListView rows = filled(fav.findViewById(R.id.frame), R.id.list, 0);
		View row = row(rows, 0);
		row.performClick();
		assertEquals("3", started(fav, VideoDetail.class).getStringExtra("vid"));
		row.findViewById(R.id.cancel_collect).performClick();
		// Removal takes effect only after the popup's confirm; the list then empties and the
		// server mark is gone.
		popup().getContentView().findViewById(R.id.confirm).performClick();
		idleUntil(() -> rows.getCount() == 0);
		assertTrue(marks.stream().noneMatch(m -> m.startsWith("collect:video:")));
	}

	/** Lets GetPlayUrl, started from the episode, find its stream; returns the Play it starts. */
	static ActivityController<Play> play(Activity from) {
		GetPlayUrl get = next(from, GetPlayUrl.class);
		// GetPlayUrl starts Play only once it has found the stream, so the wait uses peek, which
		// leaves the intent in place for started to take.
		idleUntil(() -> shadowOf(get).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(Play.class, started(get, Play.class)).setup();
	}

	static VideoView videoView(Play play) {
		return (VideoView) play.findViewById(R.id.videoView1);
	}

	static LinearLayout episodes(String vid, int n) {
		Intent t = new Intent(RuntimeEnvironment.getApplication(), VideoDetail.class).putExtra("vid", vid).putExtra("name", "");
		LinearLayout eps = (LinearLayout) Robolectric.buildActivity(VideoDetail.class, t).setup().get().findViewById(R.id.container);
		// Waits for exactly n episode views in the container.
		idleUntil(() -> eps.getChildCount() == n);
		return eps;
	}

	@Test
	public void anEpisodePlaysOnFromWhereItStoppedThroughTheHistory() {
		LinearLayout eps = episodes("13", 2);
		eps.getChildAt(1).performClick();
		ActivityController<Play> first = play((Activity) eps.getContext());
		assertEquals(server.url() + "/video/file/13-2.mp4", shadowOf(videoView(first.get())).getVideoURIString());
		// Seeking to 65000 ms before closing Play gives the position that must be saved and later
		// resumed.
		videoView(first.get()).seekTo(65000);
		first.pause().stop().destroy();

		VideoHistory history = Robolectric.buildActivity(VideoHistory.class).setup().get();
		filled(history.findViewById(R.id.content), R.id.listView1, 0).performItemClick(null, 0, 0);
		LinearLayout again = episodes(started(history, VideoDetail.class).getStringExtra("vid"), 2);
		again.getChildAt(1).performClick();
		Play play = play((Activity) again.getContext()).get();
		int[] seek = { -1 };
		// The anonymous MediaPlayer records the argument of seekTo made by the prepared listener,
		// so the resume position is read without real playback.
		shadowOf(videoView(play)).getOnPreparedListener().onPrepared(new MediaPlayer() {
			@Override
			public void seekTo(int msec) {
				seek[0] = msec;
			}
		});
		assertEquals(65000, seek[0]);
	}

	static int count(View v, String sql, String arg) {
		// Runs a raw query on the app's own database and returns the row count, closing the cursor
		// before returning.
		Cursor c = MySql.getInstance(v.getContext()).getReadableDatabase().rawQuery(sql, new String[] { arg });
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void aCachedEpisodePlaysFromItsFileUntilClearedFromDownloads() {
		Constant.VIDEO_PATH = Environment.getExternalStorageDirectory().getPath() + "/velrabex/video/";
		LinearLayout eps = episodes("12", 1);
		View ep = eps.getChildAt(0);
		LinearLayout other = episodes("13", 2);
		String rows = "select compelete, progress from downloadInfo where album_id=?";
		Async cut;
		// cut keeps the first download's task, which must still finish after the newer download
		// replaces it in DownLoadReceiver.asyncTask.
		synchronized (server.db) { // the first download still waits for the server when a newer one is tapped
			other.getChildAt(0).findViewById(R.id.down_status).performClick();
			idleUntil(() -> count(eps, rows, "13") == 1);
			cut = DownLoadReceiver.asyncTask;
			ep.findViewById(R.id.down_status).performClick();
			// A changed asyncTask shows the second download has started; leaving the block
			// releases the lock so both can proceed.
			idleUntil(() -> DownLoadReceiver.asyncTask != cut);
		}
		View done = ep.findViewById(R.id.compelete);
		idleUntil(() -> done.getVisibility() == View.VISIBLE && cut.getStatus() == AsyncTask.Status.FINISHED);
		View title = ep.findViewById(R.id.title);
		idleUntil(() -> !ep.isLayoutRequested());
		// The title must have a width and end left of the done mark, so the two do not overlap.
		assertTrue(title.getWidth() > 0 && title.getRight() <= done.getLeft());
		TextView again = (TextView) episodes("13", 2).getChildAt(0).findViewById(R.id.down_status);
		// The interrupted episode of video 13 must offer its download again, visible and
		// clickable.
		assertTrue("下载".equals(again.getText().toString()) && again.isShown() && again.hasOnClickListeners());
		File file = new File(Constant.VIDEO_PATH, "12_12-1_第1集.mp4");
		// The file is named from the video id, episode id and title, and its length must equal the
		// asserted 65536 bytes.
		assertEquals(65536, file.length());
		Cursor c = MySql.getInstance(eps.getContext()).getReadableDatabase().rawQuery(rows, new String[] { "12" });
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		// compelete 1 and progress "100" mark the row as complete.
		assertEquals("100", c.getString(1));
		c.close();
		ep.performClick();
		// A completed episode plays from its local file URI rather than from the server.
		assertEquals("file:///sdcard/velrabex/video/12_12-1_第1集.mp4",
				shadowOf(videoView(play((Activity) eps.getContext()).get())).getVideoURIString());

		DownloadList downloads = Robolectric.buildActivity(DownloadList.class).setup().get();
		ListView lv = filled(downloads.findViewById(R.id.frame), R.id.list, 0);
		assertEquals(1, lv.getCount());
		row(lv, 0).findViewById(R.id.cancel_collect).performClick();
		popup().getContentView().findViewById(R.id.confirm).performClick();
		// Confirming the removal empties the list at once, deletes the file and removes the
		// database row.
		assertEquals(0, lv.getAdapter().getCount());
		assertTrue(!file.exists());
		assertEquals(0, count(eps, rows, "12"));
	}
}
