/*
 * Shows the user's personal card page in a web view, with a session cookie set before loading and
 * a share button that sends the page address. onCreate needs url set by init and web set by
 * setupView before its body runs; it then writes the auth cookie and loads the url. onResume and
 * onPause report page start and end to MobclickAgent.
 */
package com.velrabex;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrabex.base.BaseTitleActivity;
import com.velrabex.base.BaseWebView;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.PublicUtil;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

public class IndC extends BaseTitleActivity implements View.OnClickListener
{

	private BaseWebView web;
	private View view;
	/**
	 * Built in init from app.uid. It is also the cookie's target address and the link appended to
	 * the share text.
	 */
	private String url;
	private UILApplication app;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		synCookies(this, url);
		web.loadUrl(url);
	}

	/**
	 * Writes auth_id=UILApplication.keyId as a cookie for url and syncs it, so the web view sends
	 * it on the first request. It must run before loadUrl.
	 */
	public void synCookies(Context context, String url)
	{
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);// 创建一个cookieSyncManager管理器用于同步Cookie；
		cookieSyncManager.sync();// 主要的作用就是进行cookie同步操作；
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);// 设置是否接收cookie；
		cookieManager.setCookie(url, "auth_id=" + UILApplication.keyId);
		CookieSyncManager.getInstance().sync();// 同步
	}

	@Override public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.re0:
				finish();
				// Logging after finish still works because finish only schedules the activity to
				// close.
				LhyUtils.umengEvent(this, IndC.class + "/back", null);

				break;

			case R.id.re3: // 分享
				LhyUtils lhy = new LhyUtils();
				// The share text ends with url so that recipients get the card link.
				lhy.share(this, findViewById(R.id.parent), "小伙伴们，快来围观！我在练瑜伽上生成了自己的微名片，简单，好用，漂亮，感觉自己美美哒~ 你也快来试试吧：" + url, getClass().toString());
				LhyUtils.umengEvent(this, IndC.class + "/share", null);

				break;

			default:
				break;
		}

	}

	@Override public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart(getClass().toString());
	}

	@Override public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(getClass().toString());
	}

	class MyWebViewClient extends WebViewClient
	{

		@Override public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
		{

			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			PublicUtil pu = new PublicUtil();
			pu.getCookies(url);
		}

		@Override public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
		}

	}

	class MyWebChromeClient extends WebChromeClient
	{
		@Override public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			// Logs the alert text, then leaves the default handling in place.
			LhyUtils.log("alert:" + message);
			return super.onJsAlert(view, url, message, result);
		}

	}

	@Override protected void setContent()
	{
		getContent().addView(view);
	}

	@Override protected void init()
	{

		WebSettings localWebSettings = web.getSettings();

		localWebSettings.setSupportMultipleWindows(true);
		localWebSettings.setUseWideViewPort(true);
		localWebSettings.setLoadsImagesAutomatically(true);
		localWebSettings.setJavaScriptEnabled(true);

		// The geolocation database is kept in the app's private "database" directory.
		String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		localWebSettings.setGeolocationDatabasePath(dir);

		localWebSettings.setDomStorageEnabled(true);

		localWebSettings.setDatabaseEnabled(true);
		localWebSettings.setDomStorageEnabled(true);
		// 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB app cache stored in the app's cache
		// directory.
		localWebSettings.setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = getCacheDir().getAbsolutePath();

		localWebSettings.setAppCachePath(appCachePath);
		localWebSettings.setAllowFileAccess(true);
		localWebSettings.setAppCacheEnabled(true);

		web.setWebViewClient(new MyWebViewClient());

		web.setWebChromeClient(new MyWebChromeClient());

		app = (UILApplication) getApplication();
		// The address depends on app.uid at creation time, so a later uid change takes effect only
		// when the activity is recreated.
		url = "https://wz.photoapp.example/" + app.uid;

		findViewById(R.id.re3).setOnClickListener(this);
		findViewById(R.id.re0).setOnClickListener(this);
		hideView(1, 2);
		setTitleName("微名片");
		setBackground(3, R.drawable.share_d);

	}

	@Override protected void setupView()
	{
		// Inflated without a parent; setContent later attaches it to getContent().
		view = getLayoutInflater().inflate(R.layout.indc, null);

		web = (BaseWebView) view.findViewById(R.id.webView1);

	}

}
