package com.velrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.tauth.Tencent;

import java.lang.reflect.Method;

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

	/** Calls a method of the web view's object name as the page does: only @JavascriptInterface methods are reachable. */
	static void fromPage(WebView web, String name, String method, Object... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface(name);
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
				m.invoke(bridge, args);
				return;
			}
		fail(name + "." + method + " is not reachable from the page");
	}

	@Test
	public void theBrandPageOpensItsLinksInAWebPageThatSharesTheirTitle() throws Exception {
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
		fromPage(web, "local_obj", "showSource", "静心瑜伽馆");
		assertEquals("静心瑜伽馆" + venue, ArticleTest.click(w, R.id.re3).getStringExtra("message"));
	}

	@Test
	public void theCommunityLogsInWithQqSetsItsCookiesReloadsAndSharesToQzone() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		WebView web = tabWeb(home, R.id.linear_community, "Community");
		String site = "https://m.wsq.qq.com/YOUR_SITE_ID?_wv=1";
		assertEquals(site, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		shadowOf(web).getWebViewClient().onPageFinished(web, site);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ui.ptlogin2.qq.com/cgi-bin/login?appid=7&s_url=m.wsq.qq.com"));
		idleUntil(() -> site.equals(shadowOf(web).getLastLoadedUrl()));
		String cookies = CookieManager.getInstance().getCookie(site);
		assertTrue(cookies, cookies.contains("qopenid=STANDIN") && cookies.contains("qaccesstoken=") && cookies.contains("openappid="));
		assertTrue(Community.mTencent.isSessionValid());

		Tencent.lastShare = null;
		fromPage(web, "local_obj", "share", "晨练打卡", "第30天", "https://m.wsq.qq.com/t/1", "");
		idleUntil(() -> Tencent.lastShare != null);
		Bundle b = Tencent.lastShare;
		assertEquals("晨练打卡", b.getString("title"));
		assertEquals("https://m.wsq.qq.com/t/1", b.getString("targetUrl"));
		assertEquals("http://a.jpg", b.getStringArrayList("imageUrl").get(0));

		// The page's own share link, here without a picture.
		Tencent.lastShare = null;
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "http://m.wsq.qq.com/shareDirect?title=%E6%99%A8%E7%BB%83&summary=%E7%AC%AC31%E5%A4%A9"
				+ "&targetUrl=http%3A%2F%2Fm.wsq.qq.com%2Ft%2F2%3Fp%3D1%26s%3D2"));
		idleUntil(() -> Tencent.lastShare != null);
		b = Tencent.lastShare;
		assertEquals("晨练", b.getString("title"));
		assertEquals("第31天", b.getString("summary"));
		assertEquals("http://m.wsq.qq.com/t/2?p=1&s=2", b.getString("targetUrl"));
		assertEquals("http://a.jpg", b.getStringArrayList("imageUrl").get(0));
	}
}
