/*
 * Shows the page named by the "url" extra in a BaseWebView. It exposes a JavaScript object named
 * "android" whose isPlay silences every other registered page by calling their stopMusic(). The
 * view joins the application's shared mlistWeb list in init and leaves it in onDestroy, which is
 * also the list Play uses to stop music before a video starts.
 */
package com.velrabex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrabex.base.BaseWebView;
import com.draratia.pkapp.util.UILApplication;

public class PushMusic extends Activity {

	private BaseWebView web;
	private UILApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_music);
		init();
	}

	public void init() {
		web = (BaseWebView) findViewById(R.id.webView1);
		web.setWebViewClient(new WebRadio());
		// Registered before loadUrl so the first page can already call android.finish1() and
		// android.isPlay().
		web.addJavascriptInterface(new JavascriptInterface(), "android");
		web.setWebChromeClient(new MyChromeClient());

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		web.loadUrl(url);
		
		app = (UILApplication) getApplication();
		// Added so Play and the other pages can reach this view when stopping music.
		app.mlistWeb.add(web);
	}

	class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void finish1() {
			finish();
		}

		@android.webkit.JavascriptInterface
		public void isPlay(){
			// JavaScript interface methods run off the UI thread, so each loadUrl is posted to its
			// web view's own thread; this view is skipped so its own audio keeps playing.
			for (final BaseWebView webView : app.mlistWeb) {
				if (webView != null && webView != web){
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:stopMusic()");
						}
					});
				}
			}
		}
	}

	class MyChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
	}

	class WebRadio extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 推送页面所在网站以外的链接交给系统浏览器，不在带 android 接口的页面里打开
			if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(getIntent().getStringExtra("url")).getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			// Links on the same host load in place, where the android interface stays available.
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Back goes through the web history first and closes the activity only when there is
			// nothing left to go back to.
			if (web.canGoBack()) {
				web.goBack();
				handled = true;
			} else {
				finish();
			}
			break;
		}
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the view so later stopMusic calls are not sent to a destroyed page.
		app.mlistWeb.remove(web);
	}

}
