/*
 * Resolves a playable video address and hands it to Play. onCreate first probes source on a
 * background thread; a 200 reply with a positive content length sends source straight to Play,
 * otherwise play loads url into a WebView. After each page finishes, a script is injected that
 * polls for a video element's src and calls back through the local_obj bridge into
 * InJavaScriptLocalObj. That callback stops the WebView and starts Play with the address. hasSrc
 * links the two paths: once it is set, no more scripts are injected.
 */
package com.velrabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.net.HttpURLConnection;
import java.net.URL;

public class GetPlayUrl extends Activity {

	private String url;
	private String source;
	private WebView mWebView;
	private String vid;
	private String name;
	private int mPositionWhenPaused;
	private int pos;
	private int count;
	/**
	 * state and length stay 0 if the probe throws, for example when source is null or malformed,
	 * which routes to the WebView.
	 */
	private int state;
	private int length;
	private Intent playIntent;

	/**
	 * Marker searched for in url to choose the iPhone user agent.
	 */
	private final String YOUKU = "youku.com";
	private final String USERAGENT_ANDROID = "ozilla/5.0 (Linux; Android 4.2.1; en-us; Nexus 4 Build/JOP40D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";
	private final String USERAGENT_IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_0 like Mac OS X; en-us) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53";
	
	/**
	 * Set once a src has been reported; written on the UI thread and read in onPageFinished.
	 */
	private boolean hasSrc;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_play_url);
		init();
		initWebView();
		new Thread(){
			@Override
			public void run() {
				try {
					URL url=new URL(GetPlayUrl.this.source);
					HttpURLConnection conn=(HttpURLConnection) url.openConnection();
					conn.setAllowUserInteraction(true);
					state=conn.getResponseCode();
					length=conn.getContentLength();
						LhyUtils.log("length============="+length);
					LhyUtils.log("state============="+state);
					LhyUtils.log("source============="+source);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				// A server that omits Content-Length gives length -1, so even a 200 reply then
				// falls back to the WebView path.
				if(state==200&&length>0){
					playIntent=new Intent(GetPlayUrl.this, Play.class);
					playIntent.putExtra("url", GetPlayUrl.this.source);
					playIntent.putExtra("vid", GetPlayUrl.this.vid);
					playIntent.putExtra("position", GetPlayUrl.this.pos);
					playIntent.putExtra("name", name);
					startActivity(playIntent);
					// overridePendingTransition(0,0) replaces this screen with Play without an
					// animation.
					finish();
					overridePendingTransition(0,0);
				}else{
					play();
				}
			}
			}.start();
	}

	public void play() {
		// WebView must be driven from the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mWebView.loadUrl(url);
				}
			}
		});
	}


	public void init() {
		UILApplication app = (UILApplication) getApplication();
		app.mlistActivity.add(GetPlayUrl.this);
		
		Intent i = getIntent();
		url = i.getStringExtra("url");
		// An empty or missing url becomes about:blank; init must run before initWebView, which
		// calls url.contains.
		if (TextUtils.isEmpty(url))
			url = "about:blank";
		vid = i.getStringExtra("vid");
		name = i.getStringExtra("name");
		pos = i.getIntExtra("position", 0);
		source=i.getStringExtra("source");
		LhyUtils.log("pos:" + pos);
		LhyUtils.log("url:" + url);
		LhyUtils.log("source:" + source);
	}



	


	/**
	 * init loading webview
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebView() {

		mWebView = (WebView) findViewById(R.id.webview_player);
		WebSettings settings = mWebView.getSettings();
		settings.setDomStorageEnabled(true);
		// The app cache is capped at 8 MB (1024 * 1024 * 8 bytes) and stored in the application's
		// cache directory.
		settings.setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		settings.setAppCachePath(appCachePath);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAllowFileAccess(true);
		settings.setLoadWithOverviewMode(true);

		settings.setBuiltInZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		// URLs containing the YOUKU marker load as an iPhone browser, and all others as an Android
		// one.
		if (url.contains(YOUKU)) {
			settings.setUserAgentString(USERAGENT_IPHONE);

		} else {
			settings.setUserAgentString(USERAGENT_ANDROID);

		}

		// The name local_obj must match window.local_obj in the script that onPageFinished
		// injects.
		mWebView.addJavascriptInterface(new InJavaScriptLocalObj(),
				"local_obj");
		mWebView.setWebChromeClient(new MyWebChromeClient());

		mWebView.setWebViewClient(new MyWebViewClient());

	}


	public static int getPhoneAndroidSDK() {
		int version = 0;
		try {
			// Build.VERSION.SDK is a string; a value that does not parse leaves the result at 0.
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}

	class InJavaScriptLocalObj {

		@JavascriptInterface
		public void showSource(final String src) {
			Log.e("android", "---------getplayurl:" + src);
			// Null or empty values are ignored, so the WebView keeps its page.
			if (!TextUtils.isEmpty(src)) {
				// the page calls this on its bridge thread; the WebView is driven from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Setting hasSrc first stops onPageFinished from injecting the poll again
						// when about:blank finishes loading.
						hasSrc=true;
						mWebView.loadUrl("about:blank");
						mWebView.setVisibility(View.INVISIBLE);
						try {
							// onPause is called by reflection; any failure is only printed, and
							// Play still starts.
							mWebView.getClass().getMethod("onPause")
									.invoke(mWebView, (Object[]) null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Intent i = new Intent(GetPlayUrl.this, Play.class);
						i.putExtra("url", src);
						i.putExtra("vid", vid);
						i.putExtra("position", pos);
						i.putExtra("name", name);
						startActivity(i);
						finish();
						overridePendingTransition(0,0);
					}
				});

			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().toString());
		MobclickAgent.onPause(this);
		try {
				// Pauses the WebView whenever the activity leaves the foreground; errors are
				// printed and ignored.
				mWebView.getClass().getMethod("onPause")
						.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("JavascriptInterface")
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().toString());
		MobclickAgent.onResume(this);
		try {

			// mPositionWhenPaused starts at 0 and no shown code raises it again, so the first
			// resume turns it to -1 and later resumes leave it there.
			if (mPositionWhenPaused >= 0) {
				mPositionWhenPaused = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			// Back destroys the WebView before finishing and returns true so the key is consumed;
			// every other key goes to the default handling.
			if (mWebView != null) {
				mWebView.removeAllViews();
				mWebView.destroy();
			}
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}


	class MyWebChromeClient extends WebChromeClient {
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			return super.onJsAlert(view, url, message, result);
		}
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.e("android", "onPageStarted ");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is loaded into this same WebView; the return value is left to the
			// base class.
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e("android", "play onPageFinished ");

			if(!hasSrc){
				// polls the page for a <video> src and hands it back through local_obj
				String js = "var count=10;var video='';var timer='';var src='';function videoc(){video=document.getElementsByTagName('video');src=(video.length>0 && video[0].src)?video[0].src:false;if(src!=false||count==0){window.local_obj.showSource(src);clearTimeout(timer);return;}count--;timer=setTimeout(\"videoc()\",1000);}videoc();";
				view.loadUrl("javascript:" + js);
				// This count only tallies injections for the log.
				LhyUtils.log(count++);
			}
			super.onPageFinished(view, url);
		}

	}

}
