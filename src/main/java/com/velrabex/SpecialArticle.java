/*
 * Shows the web page whose address arrives in the "url" intent extra inside the base title-bar
 * layout, with back and share buttons. onCreate loads url into mWebView, so setupView, which finds
 * the web view, and init, which reads the url and sets caching and the link client, must both have
 * run by then. Back, from the hardware key or the title button, walks the web history first and
 * closes the activity only when there is none. Page views and button taps are reported through
 * MobclickAgent and LhyUtils.
 */
package com.velrabex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrabex.base.BaseTitleActivity;
import com.velrabex.base.BaseWebView;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

public class SpecialArticle extends BaseTitleActivity implements
		View.OnClickListener {
	private View view;
	private BaseWebView mWebView;
	private String url;
	private UILApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().toString());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().toString());
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key while the page has history; with none it finishes and returns
		// false, leaving the key unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
			// Logged on every back tap, whether it went back a page or closed the activity.
			LhyUtils.umengEvent(this, SpecialArticle.class + "/back", null);
			break;

		case R.id.re3:
			LhyUtils lhy = new LhyUtils();
			// The share text ends with the page url, and the second argument to share is the class
			// name with the url appended.
			String str = "“练瑜伽”，你的最佳瑜伽伴侣。瑜伽大师文章，随时随地查看：" + url;
			lhy.share(this, findViewById(R.id.parent), str, getClass()
					.toString() + url);
			LhyUtils.umengEvent(this, SpecialArticle.class + "/share", null);
			break;
		}
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		app = (UILApplication) getApplication();
		UILApplication.mlistActivity.add(this);

		url = this.getIntent().getStringExtra("url");

		// 缓存
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setDomStorageEnabled(true);
		// Caps the application cache at 1024 * 1024 * 8 = 8,388,608 bytes.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = this.getApplicationContext().getCacheDir()
				.getAbsolutePath();
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// This is built from this class's Java package, for example
		// "/data/data/com.velrabex/app_database/".
		String dbPath = "/data/data/"
				+ this.getClass().getPackage().getName() + "/app_database/";
		webSettings.setDatabasePath(dbPath);// 设置数据库缓存路径

		webSettings.setAppCachePath(appCachePath);// 设置 Application Caches
													// 缓存目录
		webSettings.setAllowFileAccess(true);// 可以读取文件缓存
		webSettings.setAppCacheEnabled(true);// 开启缓存。

		// Every link the page follows is kept inside this WebView by MyWebViewClient.
		mWebView.setWebViewClient(new MyWebViewClient());

		setTitleName("文章详情");
		hideView(1, 2);
		setBackground(3, R.drawable.share_d);

	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.special_article, null);
		// These are looked up on the activity window rather than on the inflated view, so they
		// must already be attached there.
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.re3).setOnClickListener(this);
		mWebView = (BaseWebView) view.findViewById(R.id.webView1);
	}

	class MyWebViewClient extends WebViewClient {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Loads each requested url in the same view and returns true, telling the WebView the
		 * navigation is handled here.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}
	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Logs the alert text, then leaves the dialog to the default handling.
			LhyUtils.log("message:" + message);
			return super.onJsAlert(view, url, message, result);
		}
	}

}
