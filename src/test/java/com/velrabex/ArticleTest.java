/*
 * Drives the article screens against the backend replacement: list paging and day grouping,
 * offline caching through the receiver's WebView, refresh and load-more failures with the network
 * removed, categories, columns, collecting and sharing. Lists are read through their adapters once
 * listed() sees the expected row count. Gestures are synthesized MotionEvents dispatched to the
 * pull-to-refresh view or to the list. The click helpers here return the next started intent
 * without waiting, unlike AccountTest's, so they suit clicks that start a screen straight away.
 */
package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draratia.pkapp.util.UILApplication;
import com.velrabex.receiver.ArticleReceiver;
import com.velrabex.view.PullToRefreshView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends AppTest {

	/**
	 * Waits for exactly count rows, so a page that has not arrived yet, or a wrong count, times
	 * out instead of letting an assert pass early.
	 */
	static ListAdapter listed(View screen, int count) {
		AbsListView list = (AbsListView) screen.findViewById(R.id.list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list.getAdapter();
	}

	/**
	 * Returns null when the click has not started anything yet.
	 */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * performItemClick with a null view and id 0 runs the list's item listener for the position
	 * alone.
	 */
	static Intent clickRow(Activity a, int position) {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.list);
		list.performItemClick(null, position, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void theArticleListShowsPagesOfTwentyGroupedByDayAndOpensAnArticle() {
		Article a = Robolectric.buildActivity(Article.class).setup().get();
		ListAdapter rows = listed(a.getContent(), 20);
		View first = rows.getView(0, null, null);
		// view2 is the day header. It is visible on the first row of a day and gone on a later row
		// of the same day.
		assertEquals(View.VISIBLE, first.findViewById(R.id.view2).getVisibility());
		assertEquals("下犬式做不好？这五个细节要注意", text(first, R.id.title2));
		assertEquals("2015-06-16", text(first, R.id.time));
		assertEquals(View.GONE, rows.getView(1, null, null).findViewById(R.id.view2).getVisibility());

		((PullToRefreshView) a.findViewById(R.id.main_pull_refresh_view)).footerRefreshing();
		listed(a.getContent(), 22);
		// Row 21 is the last of the 22. Its intent carries the title, the id and the article's
		// page URL on the backend.
		Intent detail = clickRow(a, 21);
		assertEquals("三角式的三个常见误区", detail.getStringExtra("title"));
		assertEquals(server.url() + "/page/article/22", detail.getStringExtra("url"));
		assertEquals("22", detail.getStringExtra("id"));
	}

	@Test
	public void offlineCachesEachArticlePageAndTheListMarksThem() throws Exception {
		Article a = Robolectric.buildActivity(Article.class).setup().get();
		ListAdapter rows = listed(a.getContent(), 20);
		a.findViewById(R.id.re1).performClick();
		assertEquals("正在离线文章列表", ShadowToast.getTextOfLatestToast());
		// Runs pending main-looper work so the receiver's WebView is given its first page.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		WebView web = receiverWeb();
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
		String failed = null;
		// The shadow WebView never calls its client, so the loop does it: each pass reports the
		// last loaded URL as finished, and the next page is then read from the WebView. This
		// repeats until the completion toast appears, with at most 20 passes, one per listed
		// article.
		for (int i = 0; i < 20 && !"文章列表已完成，可离线阅读".equals(ShadowToast.getTextOfLatestToast()); i++) {
			WebViewClient client = shadowOf(web).getWebViewClient();
			String url = shadowOf(web).getLastLoadedUrl();
			if (i == 0) { // a redirect is loaded once, by the client itself
				// Returning true means the client handled the URL itself, here by loading it in
				// the same WebView.
				assertTrue(client.shouldOverrideUrlLoading(web, url + "?from=1"));
				assertEquals(url + "?from=1", shadowOf(web).getLastLoadedUrl());
			}
			if (i == 2) { // the network fails on the third article
				// A connection error comes before this page's finish, so that article is not
				// marked as cached.
				client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_RESET", url);
				failed = url;
			}
			client.onPageFinished(web, url);
		}
		assertEquals("文章列表已完成，可离线阅读", ShadowToast.getTextOfLatestToast());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Still 20 rows. The first two show the cached marker: compelete2 on row 0, which has a
		// day header, and compelete1 on row 1.
		assertEquals(20, rows.getCount());
		assertEquals(View.VISIBLE, rows.getView(0, null, null).findViewById(R.id.compelete2).getVisibility());
		assertEquals(View.VISIBLE, rows.getView(1, null, null).findViewById(R.id.compelete1).getVisibility());
		// Offline again: only the failed article is fetched anew.
		a.findViewById(R.id.re1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(failed, shadowOf(receiverWeb()).getLastLoadedUrl());
	}

	/**
	 * Finds the registered ArticleReceiver and reads its private web field by reflection. If none
	 * is registered, f.get(null) on an instance field throws.
	 */
	static WebView receiverWeb() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ArticleReceiver receiver = null;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof ArticleReceiver)
				receiver = (ArticleReceiver) w.broadcastReceiver;
		Field f = ArticleReceiver.class.getDeclaredField("web");
		f.setAccessible(true);
		return (WebView) f.get(receiver);
	}

	/** Pulls the list down as a finger does; the pull spinner turns. */
	static View pull(Activity a) {
		PullToRefreshView pull = (PullToRefreshView) a.findViewById(R.id.main_pull_refresh_view);
		// Touches are sent only after the view has been laid out.
		idleUntil(() -> pull.getHeight() > 0);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// DOWN at y 100, MOVEs at 700 and 1300, and UP at 1300, since Math.min(i, 2) keeps the UP
		// at the last MOVE. All events share one time, so only the distance drives the pull.
		for (int i = 0; i < actions.length; i++)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, 100 + 600 * Math.min(i, 2), 0));
		View spinner = pull.findViewById(R.id.pull_to_refresh_progress);
		// The spinner must be showing when the finger lifts; callers then wait on it.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		return spinner;
	}

	/** Pulls the list down and waits for the pull spinner to stop. */
	static void pullDown(Activity a) {
		View spinner = pull(a);
		idleUntil(() -> spinner.getVisibility() == View.GONE);
	}

	/** Where the list's last shown row is, once it is laid out. */
	static float lastRowY(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// Waits until rows exist and no layout is pending, so getTop and getHeight are final.
		idleUntil(() -> list.getChildCount() > 0 && !list.isLayoutRequested());
		View row = list.getChildAt(list.getChildCount() - 1);
		// Vertical middle of the last visible row, in list coordinates: a top of 900 and a height
		// of 100 give 950.
		return row.getTop() + row.getHeight() / 2f;
	}

	/** A finger put on the list at y that drags it up. */
	static void drag(Activity a, float y) {
		View list = a.findViewById(R.id.list);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// DOWN at y, MOVEs 120 and 240 above it, and UP at the last MOVE, each 20 ms apart.
		for (int i = 0; i < actions.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 20, y - 120 * Math.min(i, 2), 0));
	}

	@Test
	public void aFailedOrEmptyReloadEndsItsSpinnerAndLeavesNoStaleRows() {
		Intent empty = new Intent(RuntimeEnvironment.getApplication(), ArticleClass.class).putExtra("catid", "5").putExtra("name", "空分类");
		ArticleClass ac = open(ArticleClass.class, empty);
		pullDown(ac);
		SpecialColumn sc = Robolectric.buildActivity(SpecialColumn.class).setup().get();
		// Each screen is filled before the network goes, so every later reload starts from a
		// non-empty list.
		listed(sc.getContent(), 3);
		CoachSpecialColumn c = open(CoachSpecialColumn.class, clickRow(sc, 0));
		listed(c.getContent(), 4);
		ActivityController<Article> articles = Robolectric.buildActivity(Article.class).setup();
		Article a = articles.get();
		listed(a.getContent(), 20);

		// Loading more fails while the network is away, and asks for the same page once it is back.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The current network is kept so it can be restored. Setting none makes the connectivity
		// manager report no active network.
		shadowOf(cm).setActiveNetworkInfo(null);
		PullToRefreshView pa = (PullToRefreshView) a.findViewById(R.id.main_pull_refresh_view);
		View more = a.findViewById(R.id.pull_to_load_progress);
		pa.footerRefreshing();
		// The load-more spinner must stop even though the request fails.
		idleUntil(() -> more.getVisibility() == View.GONE);
		shadowOf(cm).setActiveNetworkInfo(network);
		pa.footerRefreshing();
		// Reaching 22 once the network is back shows that the failed attempt did not skip a page.
		listed(a.getContent(), 22);

		// Away again: each reload fails, and the user touches the list while it reloads.
		shadowOf(cm).setActiveNetworkInfo(null);
		// pullDown returns only once the spinner is gone, so each failed reload must still end it.
		pullDown(sc);
		pullDown(ac);
		// Measured while the list is settled, before the pull moves it.
		float y = lastRowY(c);
		View spinner = pull(c);
		// The drag lands while the reload is running, and the spinner must still stop.
		drag(c, y);
		idleUntil(() -> spinner.getVisibility() == View.GONE);
		y = lastRowY(a);
		// Delivers the refresh broadcast with status 1 straight to Article's registered receiver;
		// the list is empty after it.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof Article.BroadcastRefresh)
				w.broadcastReceiver.onReceive(a, new Intent("com.velrabex.refresh_article").putExtra("status", 1));
		// y was measured before the list emptied, so the drag starts where the last row used to
		// be.
		drag(a, y);
		// The drag reached the end of the emptied list and asked for more, which fails too.
		assertEquals(View.VISIBLE, more.getVisibility());
		idleUntil(() -> more.getVisibility() == View.GONE);
		pullDown(a);

		// Destroying Article must unregister its refresh receiver, which the loop checks.
		articles.destroy();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(w.broadcastReceiver instanceof Article.BroadcastRefresh);
	}

	@Test
	public void aCategoryListsItsArticles() {
		ArticleSelect select = Robolectric.buildActivity(ArticleSelect.class).setup().get();
		AdapterView<?> grid = (AdapterView<?>) select.findViewById(R.id.gridView1);
		// Four categories must be loaded. Clicking the first starts ArticleClass and finishes the
		// selector.
		idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		grid.performItemClick(null, 0, 0);
		assertTrue(select.isFinishing());
		ArticleClass c = open(ArticleClass.class, shadowOf(select).getNextStartedActivity());
		assertEquals("体式解析", text(c.findViewById(R.id.parent), R.id.name));
		ListAdapter rows = listed(c.getContent(), 7);
		assertEquals("下犬式做不好？这五个细节要注意", text(rows.getView(0, null, null), R.id.title));
		assertEquals(server.url() + "/page/article/4", clickRow(c, 1).getStringExtra("url"));
	}

	static Intent detail(String id, int collect) {
		return new Intent(RuntimeEnvironment.getApplication(), ArticleDetail.class).putExtra("id", id)
				.putExtra("title", "练瑜伽前后应该怎么吃").putExtra("url", server.url() + "/page/article/" + id).putExtra("collect", collect);
	}

	@Test
	public void anArticleIsCollectedBehindLoginAndTheListCountsItAndItShares() throws Exception {
		// Logged out, collecting starts another screen whose intent carries status SpecialColumn,
		// instead of collecting.
		UILApplication.keyId = "";
		ArticleDetail d = open(ArticleDetail.class, detail("2", 0));
		assertEquals("SpecialColumn", click(d, R.id.re3).getStringExtra("status"));
		WebView web = (WebView) d.findViewById(R.id.webView1);
		String url = server.url() + "/page/article/2";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Sampled before any callback, so the next checks show whether each callback changes it.
		boolean unrecorded = d.isHasInfors(url);
		// An error followed by a finish must leave that state as it was. Only a clean finish sets
		// it to false and loads a javascript: URL into the page.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(unrecorded, d.isHasInfors(url));
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertFalse(d.isHasInfors(url));
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
		WebTest.fromPage(web, "local_obj", "showSource", "练瑜伽前后应该怎么吃");

		Intent share = click(d, R.id.re2);
		assertEquals(Share.class.getName(), share.getComponent().getClassName());
		// The message is the title followed directly by the article URL, with no separator.
		assertEquals("练瑜伽前后应该怎么吃" + server.url() + "/page/article/2", share.getStringExtra("message"));

		LoginTest.logIn();
		Article a = Robolectric.buildActivity(Article.class).setup().get();
		listed(a.getContent(), 20);
		TextView count = (TextView) a.findViewById(R.id.collect_count);
		// The count is read from the open Article before collecting. That screen stays open, so
		// its label must update by itself.
		int before = Integer.parseInt(count.getText().toString());
		// Waits for layout so the width checks below see measured views.
		idleUntil(() -> !count.isLayoutRequested());
		assertTrue(count.getWidth() > 0 && a.findViewById(R.id.re1).getWidth() > 0);
		d = open(ArticleDetail.class, detail("2", 0));
		ImageView icon = (ImageView) d.findViewById(R.id.view3);
		d.findViewById(R.id.re3).performClick();
		// The collected state shows as the icon's background resource.
		idleUntil(() -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.collect_p);
		idleUntil(() -> String.valueOf(before + 1).equals(count.getText().toString()));
		// A second click uncollects, which restores both the icon and the count.
		d.findViewById(R.id.re3).performClick();
		idleUntil(() -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.collect_d);
		idleUntil(() -> String.valueOf(before).equals(count.getText().toString()));
	}

	@Test
	public void theShareSheetHandsTheTextToEachChoice() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), Share.class).putExtra("message", "看看这篇");
		Share s = open(Share.class, open);
		// Each direct choice targets a fixed component, passes the message as EXTRA_TEXT, and
		// finishes the sheet.
		Intent friend = click(s, R.id.send2friend);
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", friend.getComponent().getClassName());
		assertEquals("看看这篇", friend.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(s.isFinishing());
		s = open(Share.class, open);
		Intent circle = click(s, R.id.friend_of_cicle);
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", circle.getComponent().getClassName());
		assertEquals("看看这篇", circle.getStringExtra(Intent.EXTRA_TEXT));
		s = open(Share.class, open);
		Intent more = click(s, R.id.share_more);
		// The last choice wraps the text intent in a system chooser.
		assertEquals(Intent.ACTION_CHOOSER, more.getAction());
		assertEquals("看看这篇", ((Intent) more.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void columnsOpenAColumnPageAndItsArticlesWhichShare() {
		SpecialColumn sc = Robolectric.buildActivity(SpecialColumn.class).setup().get();
		View row = listed(sc.getContent(), 3).getView(0, null, null);
		assertEquals("林悦的流瑜伽课堂", text(row, R.id.name));
		assertEquals("流瑜伽序列的起承转合", text(row, R.id.content));
		CoachSpecialColumn c = open(CoachSpecialColumn.class, clickRow(sc, 0));
		assertEquals("林悦的流瑜伽课堂", text(c.findViewById(R.id.parent), R.id.name));
		ListAdapter rows = listed(c.getContent(), 4);
		// The column description is in the list content, not in the parent header.
		assertEquals("十年教学经验的流瑜伽导师，分享序列编排与练习心得。", text(c.getContent(), R.id.descript));
		assertEquals("赞:126", text(rows.getView(1, null, null), R.id.zan));
		SpecialArticle s = open(SpecialArticle.class, clickRow(c, 1));
		String url = server.url() + "/page/column/101";
		WebView web = (WebView) s.findViewById(R.id.webView1);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Links inside the column page load in the same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "#p2"));
		assertEquals(url + "#p2", shadowOf(web).getLastLoadedUrl());
		// A key other than back leaves the screen open.
		s.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(s.isFinishing());
		assertTrue(click(s, R.id.re3).getStringExtra("message").endsWith("随时随地查看：" + url));
	}

	@Test
	public void collectedArticlesListAndOneIsDroppedAfterTheConfirm() {
		LoginTest.logIn();
		String uid = (String) server.db.userBy("tel", "13800138000").get("uid");
		// toggle flips the mark, so it is called only when the article is not already collected;
		// articles 5 and 9 then end up collected whatever state earlier tests left.
		for (String id : new String[] { "5", "9" })
			if (!server.db.marked(uid, "collect:article:" + id))
				server.db.toggle(uid, "collect:article:" + id);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CollectFragment.class).putExtra("index", 2);
		CollectFragment cf = Robolectric.buildActivity(CollectFragment.class, open).setup().get();
		// R.id.list exists only after the screen has built its content.
		idleUntil(() -> cf.findViewById(R.id.list) != null);
		ListAdapter rows = listed(cf.getContent(), 2);
		View row = rows.getView(0, null, null);
		assertEquals("如何挑选一张适合自己的瑜伽垫", text(row, R.id.title));
		// Drains any started intents so that the null check after the drop sees only what the long
		// press and the confirm start.
		while (shadowOf(cf).getNextStartedActivity() != null)
			;
		// A long press opens a confirm popup, and confirming removes that row, leaving the other
		// article.
		row.performLongClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.confirm).performClick();
		listed(cf.getContent(), 1);
		assertEquals(null, shadowOf(cf).getNextStartedActivity());
		assertEquals("上班族的午间十五分钟", text(rows.getView(0, null, null), R.id.title));
	}
}
