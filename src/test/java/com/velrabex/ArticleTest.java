package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends AppTest {

	static ListAdapter listed(View screen, int count) {
		AbsListView list = (AbsListView) screen.findViewById(R.id.list);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list.getAdapter();
	}

	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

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
		assertEquals(View.VISIBLE, first.findViewById(R.id.view2).getVisibility());
		assertEquals("下犬式做不好？这五个细节要注意", text(first, R.id.title2));
		assertEquals("2015-06-16", text(first, R.id.time));
		assertEquals(View.GONE, rows.getView(1, null, null).findViewById(R.id.view2).getVisibility());

		((PullToRefreshView) a.findViewById(R.id.main_pull_refresh_view)).footerRefreshing();
		listed(a.getContent(), 22);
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
		shadowOf(android.os.Looper.getMainLooper()).idle();

		Application app = RuntimeEnvironment.getApplication();
		ArticleReceiver receiver = null;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof ArticleReceiver)
				receiver = (ArticleReceiver) w.broadcastReceiver;
		Field f = ArticleReceiver.class.getDeclaredField("web");
		f.setAccessible(true);
		WebView web = (WebView) f.get(receiver);
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
		for (int i = 0; i < 20 && !"文章列表已完成，可离线阅读".equals(ShadowToast.getTextOfLatestToast()); i++)
			shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals("文章列表已完成，可离线阅读", ShadowToast.getTextOfLatestToast());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(20, rows.getCount());
		assertEquals(View.VISIBLE, rows.getView(0, null, null).findViewById(R.id.compelete2).getVisibility());
		assertEquals(View.VISIBLE, rows.getView(1, null, null).findViewById(R.id.compelete1).getVisibility());
	}

	@Test
	public void aCategoryListsItsArticles() {
		ArticleSelect select = Robolectric.buildActivity(ArticleSelect.class).setup().get();
		AdapterView<?> grid = (AdapterView<?>) select.findViewById(R.id.gridView1);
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
	public void anArticleIsCollectedBehindLoginAndTheListCountsItAndItShares() {
		UILApplication.keyId = "";
		ArticleDetail d = open(ArticleDetail.class, detail("2", 0));
		assertEquals("SpecialColumn", click(d, R.id.re3).getStringExtra("status"));
		WebView web = (WebView) d.findViewById(R.id.webView1);
		assertEquals(server.url() + "/page/article/2", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, server.url() + "/page/article/2");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));

		Intent share = click(d, R.id.re2);
		assertEquals(Share.class.getName(), share.getComponent().getClassName());
		assertEquals("练瑜伽前后应该怎么吃" + server.url() + "/page/article/2", share.getStringExtra("message"));

		LoginTest.logIn();
		Article a = Robolectric.buildActivity(Article.class).setup().get();
		listed(a.getContent(), 20);
		TextView count = (TextView) a.findViewById(R.id.collect_count);
		int before = Integer.parseInt(count.getText().toString());
		idleUntil(() -> !count.isLayoutRequested());
		assertTrue(count.getWidth() > 0 && a.findViewById(R.id.re1).getWidth() > 0);
		d = open(ArticleDetail.class, detail("2", 0));
		ImageView icon = (ImageView) d.findViewById(R.id.view3);
		d.findViewById(R.id.re3).performClick();
		idleUntil(() -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.collect_p);
		idleUntil(() -> String.valueOf(before + 1).equals(count.getText().toString()));
		d.findViewById(R.id.re3).performClick();
		idleUntil(() -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.collect_d);
		idleUntil(() -> String.valueOf(before).equals(count.getText().toString()));
	}

	@Test
	public void theShareSheetHandsTheTextToEachChoice() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), Share.class).putExtra("message", "看看这篇");
		Share s = open(Share.class, open);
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
		assertEquals("十年教学经验的流瑜伽导师，分享序列编排与练习心得。", text(c.getContent(), R.id.descript));
		assertEquals("赞:126", text(rows.getView(1, null, null), R.id.zan));
		SpecialArticle s = open(SpecialArticle.class, clickRow(c, 1));
		String url = server.url() + "/page/column/101";
		assertEquals(url, shadowOf((WebView) s.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertTrue(click(s, R.id.re3).getStringExtra("message").endsWith("随时随地查看：" + url));
	}

	@Test
	public void collectedArticlesListAndOneIsDroppedAfterTheConfirm() {
		LoginTest.logIn();
		String uid = (String) server.db.userBy("tel", "13800138000").get("uid");
		for (String id : new String[] { "5", "9" })
			if (!server.db.marked(uid, "collect:article:" + id))
				server.db.toggle(uid, "collect:article:" + id);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CollectFragment.class).putExtra("index", 2);
		CollectFragment cf = Robolectric.buildActivity(CollectFragment.class, open).setup().get();
		idleUntil(() -> cf.findViewById(R.id.list) != null);
		ListAdapter rows = listed(cf.getContent(), 2);
		View row = rows.getView(0, null, null);
		assertEquals("如何挑选一张适合自己的瑜伽垫", text(row, R.id.title));
		while (shadowOf(cf).getNextStartedActivity() != null)
			;
		row.performLongClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.confirm).performClick();
		listed(cf.getContent(), 1);
		assertEquals(null, shadowOf(cf).getNextStartedActivity());
		assertEquals("上班族的午间十五分钟", text(rows.getView(0, null, null), R.id.title));
	}
}
