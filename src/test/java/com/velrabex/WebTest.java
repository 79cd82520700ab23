package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTest extends AppTest {

	static WebView tabWeb(Home home, int tab, String tag) {
		idleUntil(() -> home.findViewById(tab) != null);
		home.findViewById(tab).performClick();
		idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
		Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
		idleUntil(() -> f.getView() != null);
		return (WebView) f.getView().findViewById(R.id.webView1);
	}

	@Test
	public void theBrandPageOpensItsLinksInAWebPageThatSharesTheirTitle() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.linear_lesson).performClick();
		WebView brand = tabWeb(home, R.id.text2, "Brand");
		assertEquals("https://brand.photoapp.example/Home/Brand/pp", shadowOf(brand).getLastLoadedUrl());
		assertEquals("velrabex", brand.getSettings().getUserAgentString());
		String venue = server.url() + "/page/venue/1";
		assertTrue(shadowOf(brand).getWebViewClient().shouldOverrideUrlLoading(brand, venue));

		Intent page = shadowOf(home).getNextStartedActivity();
		WebActivity w = open(WebActivity.class, page);
		assertEquals("微名片", text(w.findViewById(R.id.parent), R.id.left_name));
		WebView web = (WebView) w.findViewById(R.id.webView1);
		assertEquals(venue, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, venue);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
		((WebActivity.InJavaScriptLocalObj) shadowOf(web).getJavascriptInterface("local_obj")).showSource("静心瑜伽馆");
		assertEquals("静心瑜伽馆" + venue, ArticleTest.click(w, R.id.re3).getStringExtra("message"));
	}

	@Test
	public void theCommunityLogsInWithQqSetsItsCookiesReloadsAndSharesToQzone() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		WebView web = tabWeb(home, R.id.linear_community, "Community");
		String site = "http://m.wsq.qq.com/YOUR_SITE_ID?_wv=1";
		assertEquals(site, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		shadowOf(web).getWebViewClient().onPageFinished(web, site);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ui.ptlogin2.qq.com/cgi-bin/login?appid=1"));
		idleUntil(() -> site.equals(shadowOf(web).getLastLoadedUrl()));
		String cookies = CookieManager.getInstance().getCookie(site);
		assertTrue(cookies, cookies.contains("qopenid=STANDIN") && cookies.contains("qaccesstoken=") && cookies.contains("openappid="));
		assertTrue(Community.mTencent.isSessionValid());

		Tencent.lastShare = null;
		((Community.InJavaScriptLocalObj) shadowOf(web).getJavascriptInterface("local_obj")).share("晨练打卡", "第30天", "http://m.wsq.qq.com/t/1", "");
		idleUntil(() -> Tencent.lastShare != null);
		Bundle b = Tencent.lastShare;
		assertEquals("晨练打卡", b.getString("title"));
		assertEquals("http://m.wsq.qq.com/t/1", b.getString("targetUrl"));
		assertEquals("http://a.jpg", b.getStringArrayList("imageUrl").get(0));
	}
}
