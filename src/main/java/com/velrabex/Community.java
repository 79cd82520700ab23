/*
 * Shows a community web page in a WebView inside a fragment and connects it to QQ login and Qzone
 * sharing through the Tencent SDK. onCreateView creates the shared Tencent instance, finds the
 * views, configures the WebView and loads the page. MyWebclien intercepts navigation: login URLs
 * start the QQ login, and share URLs are parsed into shareQzone. Page scripts can also call share
 * on the local_obj bridge. A successful login stores the access token and openid in static fields,
 * writes them as cookies for the page URL and reloads it. The static web, home and mTencent fields
 * let the static onKeyDown and later fragment instances reach one WebView and one SDK instance.
 */
package com.velrabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.velrabex.base.BaseWebView;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.PublicUtil;
import com.draratia.pkapp.util.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区
 */
public class Community extends Fragment implements View.OnClickListener {
	private View view;
	/**
	 * Static so the static onKeyDown can use it; it is only assigned in init, so onKeyDown needs a
	 * fragment to have built its view first or it throws NullPointerException.
	 */
	private static BaseWebView web;
	/**
	 * Created once in onCreateView and reused by every later instance; initOpenidAndToken and
	 * onClickLogin need it to be non-null.
	 */
	public static Tencent mTencent;

	//开发者账号
	private static String openappid = "YOUR_QQ_APP_ID";

	/**
	 * Matched with contains and written without a scheme, so both http and https forms match;
	 * onPageStarted prepends "https" to shareUrl, so its cookie step reacts only to the https
	 * form.
	 */
	private String login = "://ui.ptlogin2.qq.com/cgi-bin/login";
	//请求地址
	private String url = "https://m.wsq.qq.com/YOUR_SITE_ID?_wv=1";
	//webview分享url
	private String shareUrl = "://m.wsq.qq.com/shareDirect";

	/**
	 * Set in init by casting the host activity, so the cast fails if the fragment is hosted by any
	 * other activity.
	 */
	private static Home home;
	public static String mAppid = "YOUR_QQ_APP_ID";

	//个人用户令牌和openid
	private static String qaccesstoken ;
	/**
	 * Filled by BaseUiListener.onComplete after login. Before that both are null, and string
	 * concatenation in synCookies writes the literal text null.
	 */
	private static String qopenid ;

	//分享的类型,1代表图文
	private int shareType = 1;
	/**
	 * Recreated on every shareQzone call and read later by the thread in doShareToQzone.
	 */
	private Tencent tencent;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: init needs view to find web, initWebview needs web, and pu must exist
		// before a login completes, because BaseUiListener.onComplete calls pu.getCookies.
		view = inflater.inflate(R.layout.community, null);
		loading = new Loading(getActivity().getLayoutInflater(),
				(RelativeLayout) view.findViewById(R.id.loading_parent));
		if (mTencent == null) {
			mTencent = Tencent.createInstance(mAppid, this.getActivity());
		}
		init();
		initWebview();
		pu=new PublicUtil();
		pu.getCookies(url);
		return view;
	}

	public void init() {
		home = (Home) this.getActivity();
		web = (BaseWebView) view.findViewById(R.id.webView1);
		view.findViewById(R.id.button1).setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	public void initWebview() {

		WebSettings mWebSettings = web.getSettings();

		mWebSettings.setSupportMultipleWindows(true);
		mWebSettings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。大视图模式
		mWebSettings.setLoadsImagesAutomatically(true); // 加载图片
		mWebSettings.setJavaScriptEnabled(true);
		// The geolocation database lives in the app-private "database" directory;
		// MyWebChromeClient grants the page's location prompts.
		String dir = getActivity().getApplicationContext()
				.getDir("database", Context.MODE_PRIVATE).getPath();
		mWebSettings.setGeolocationEnabled(true);
		mWebSettings.setGeolocationDatabasePath(dir);
		// 启用地理定位
		mWebSettings.setGeolocationEnabled(true);
		
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		mWebSettings.setDomStorageEnabled(true);
		// 开启数据库存储API
		mWebSettings.setDatabaseEnabled(true);
		mWebSettings.setDomStorageEnabled(true);
		// 8 * 1024 * 1024 = 8,388,608 bytes is the application cache limit.
		mWebSettings.setAppCacheMaxSize(8 * 1024 * 1024);
		final String cacheDir = getActivity().getCacheDir().getAbsolutePath();
		mWebSettings.setAppCachePath(cacheDir);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setAppCacheEnabled(true);

		web.setWebViewClient(new MyWebclien());

		web.loadUrl(url);

		// Page scripts reach InJavaScriptLocalObj under the global name local_obj, for example
		// local_obj.share(title, summary, path, imageUrl).
		web.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

		web.setWebChromeClient(new MyWebChromeClient());
	}

	//点击返回上一页面而不是退出浏览器返回按钮事件
	public static boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed only while the WebView has history; otherwise false is returned so the
		// caller handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {

			web.goBack(); //goBack()表示返回WebView的上一页面

			home.fg = new Community();
			return true;
		}
		return flag;
	}

	class InJavaScriptLocalObj {
		private String js;

		//分享接口
		@JavascriptInterface
		public void share(String title, String summary, String path, String imageUrl) {
			shareQzone(title, summary, path, imageUrl);

		}

	}

	public void shareQzone(String title, String summary, String path, String imageUrl) {
		tencent = Tencent.createInstance(mAppid, getActivity());
		final Bundle params = new Bundle();
		//分享的文章的类型
		params.putInt("req_type", shareType);
		//文章的名称
		params.putString("title", title);
		//文章的简介
		params.putString("summary", summary);
		//文章的URL
		params.putString("targetUrl", path);
		//文章图片的URL
		ArrayList<String> imageUrls = new ArrayList<String>();
		// An empty or null imageUrl is replaced by a fixed URL, so the list always holds exactly
		// one entry.
		imageUrls.add(TextUtils.isEmpty(imageUrl) ? "http://a.jpg" : imageUrl);
		params.putStringArrayList("imageUrl", imageUrls);
		doShareToQzone(params);

	}

	private void doShareToQzone(final Bundle params) {
		final Activity activity = this.getActivity();
		// shareToQzone is called on a new thread; the three listener callbacks are empty, so
		// success, error and cancel all end silently.
		new Thread(new Runnable() {

			@Override
			public void run() {
				tencent.shareToQzone(activity, params, new IUiListener() {
					@Override
					public void onComplete(Object o) {
					}

					@Override
					public void onError(UiError e) {

					}

					@Override
					public void onCancel() {

					}
				});
			}
		}).start();
	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
													   GeolocationPermissions.Callback callback) {
			// 设置定位的权限为true（网页定位的权限）
			callback.invoke(origin, true, false);
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

	}


	class MyWebclien extends WebViewClient {

		//拦截登录事件
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Login is tested before share. Returning true for both stops the WebView from loading
			// these URLs itself; any other URL gets the default handling.
			if (url.contains(login)) {
				onClickLogin();
			} else if (url.contains(shareUrl)){
				//按参数名读取（已将%xx的编码解码），链接缺少的参数为null
				Uri uri = Uri.parse(url);
				// getQueryParameter returns null for a missing parameter, so title, summary and
				// targetUrl may reach the Bundle as null, while a missing imageUrl is replaced in
				// shareQzone.
				String title = uri.getQueryParameter("title");
				String summary = uri.getQueryParameter("summary");
				String path = uri.getQueryParameter("targetUrl");
				String imageUrl = uri.getQueryParameter("imageUrl");
				shareQzone(title, summary, path, imageUrl);
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
			return true;
		}

		//加载分享页时同步cookies
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		  //控制执行部分语句的位置只在登录获取cookies后进行
			if (url.contains("https" + shareUrl) && !TextUtils.isEmpty(openappid) && (!TextUtils.isEmpty(qaccesstoken)) && (!TextUtils.isEmpty(qopenid))) {
				//	处理不同域名的cookies,使之能传递到m.wsq.qq.com下
				synCookies(getActivity(), url);
				// Reached only for https share URLs once a login has stored both the token and the
				// openid; an empty openappid also skips the cookie sync.
				LhyUtils.log("----------------onPageStarted:" + qopenid);
			}
			super.onPageStarted(view, url, favicon);
		}

		//加载完成时执行
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			{
				// Both parts run as one script, so if no pEvent element exists, the first
				// statement throws and the menu part below never runs.
				String html = "var ad=document.getElementById('pEvent');ad.style.display='none';ad.parentNode.removeChild(ad);";
				// Runs only when showCarousel exists and the header holds fewer than two links,
				// which keeps a repeat run from adding a second menu. It builds a link for each
				// topicSelection item from its data-link, marks links found in the current
				// location as "on" and clears the first mark if two match. It then replaces every
				// topicSelection block with fixed text.
				html+="(function(){var textcolor = '#fff';var bgcolor = '#3668b2';var onbgcolor = '#db5f40';var show = document.getElementById('showCarousel');var header = document.getElementsByTagName('header')[0];if(show && header.getElementsByTagName('a').length<2){var nod = document.createElement('style'); str = '#menu a {margin-top:1px;display:inline-block;background:'+bgcolor+';color:'+textcolor+';font-size: 12px;margin-right:1px;padding: 6px 12px 6px 11px;}#menu {margin-top:10px;padding-top:10px;margin-right:-50px}#menu a.on{background:'+onbgcolor+'}'; nod.type='text/css';nod.appendChild(document.createTextNode(str));document.getElementsByTagName('head')[0].appendChild(nod);var m = document.createElement('div');m.setAttribute('id','menu');var menuc = document.getElementsByClassName('topicSelection');var menu = menuc[0].getElementsByTagName('li');for(var i=0;i<menu.length;i++){var l = document.createElement('a');var lo = window.location.href;l.setAttribute('href',menu[i].getAttribute('data-link'));l.innerHTML = menu[i].getElementsByTagName('a')[0].innerHTML;if(lo.indexOf(l.href)!=-1){l.setAttribute('class','on');}m.appendChild(l);}var ms = m.getElementsByClassName('on');if(ms.length>1){ms[0].setAttribute('class','')}for(var i=0;i<menuc.length;i++){menuc[i].innerHTML = '<span style=\"line-height:22px;font-size:14px;color:#6ba716\">关注官方微信公众号：</span><span>示例公众号 (example_account)</span><div style=\"font-size:12px;color:#999\">精品瑜伽美文推送，更有精彩活动互动参与！</div>';menuc[i].parentNode.getElementsByTagName('h3')[0].innerHTML = '<i class=\"iconSelection c4 cf\"></i>微信公众号';}header.appendChild(m);}})();\t";
				// Injected as a javascript: URL after every finished load, so each page of the
				// site is modified.
				view.loadUrl("javascript:" + html);
				LhyUtils.log("----------------onPageFinished");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			// Reloads the start page and then toggles the session: it logs in if none is valid,
			// otherwise it logs out.
			web.loadUrl(url);
			onClickLogin();
			break;

		default:
			break;
		}

	}
	private PublicUtil pu;
	private Loading loading;

	/**
	 * A missing key throws JSONException, which is swallowed; the SDK is updated only when all
	 * three values are non-empty.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}
	private void updateUserInfo() {
		// Acts only on a valid session; the handler receives the raw response as what 0 and the
		// avatar bitmap as what 1.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					mHandler.sendMessage(msg);
					new Thread() {

						@Override
						public void run() {
							JSONObject json = (JSONObject) response;
							LhyUtils.log(json);
							if (json.has("figureurl")) {
                                Bitmap bitmap = null;
                                try {
                                    // The bitmap is fetched off the main thread and stays null if
                                    // figureurl_qq_2 is missing.
                                    bitmap = Util.getbitmap(json
                                            .getString("figureurl_qq_2"));
                                } catch (JSONException e) {

                                }
                                Message msg = new Message();
                                msg.obj = bitmap;
                                msg.what = 1;
                                mHandler.sendMessage(msg);
                            }
						}

                    }.start();

				}

				@Override
				public void onCancel() {

				}
			};
		}

	}

	/**
	 * Runs on the thread that created the fragment; what 0 carries a JSONObject and what 1 a
	 * Bitmap, and neither branch changes the UI.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				JSONObject response = (JSONObject) msg.obj;
				if (response.has("nickname")) {
				}

			} else if (msg.what == 1) {
				Bitmap bitmap = (Bitmap) msg.obj;
			}
		}

	};
	private void onClickLogin() {
		if (!mTencent.isSessionValid()) {

			// "all" is passed to the SDK as the login scope; the result arrives at loginListener
			// directly or through onActivityResult.
			mTencent.login(this, "all", loginListener);
			Log.d("SDKQQAgentPref", "FirstLaunch_SDK:"
					+ SystemClock.elapsedRealtime());

		} else {
			mTencent.logout(getActivity());
			updateUserInfo();

		}

	}

	/**
	 * BaseUiListener.onComplete runs first and stores the token and openid for the cookies;
	 * doComplete then pushes them into mTencent.
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:"
					+ SystemClock.elapsedRealtime());
			initOpenidAndToken(values);
			updateUserInfo();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("android", "-->onActivityResult " + requestCode + " resultCode="
				+ resultCode);
		// Only this request and result code pair is passed to handleLoginData, which feeds the
		// same loginListener path as a direct login.
		if (requestCode == 10100 && resultCode == 10101) {
			mTencent.handleLoginData(data, loginListener);
			Log.e("android", "-->onActivityResult handle logindata");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {

			// A null or empty response returns early, so no cookies are written and the page is
			// not reloaded; a non-JSONObject response throws ClassCastException at the cast.
			if (null == response) {
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				return;
			}
			try {
				// If openid or access_token is missing, the exception is caught after any earlier
				// assignment, and the cookie sync, reload and doComplete still run with whatever
				// values the fields hold.
				JSONObject jo = new JSONObject(response.toString());
				LhyUtils.log("openappid:" + openappid);
				LhyUtils.log("qopenid:" + jo.getString("openid"));
				qaccesstoken = jo.getString("access_token");
				qopenid = jo.getString("openid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LhyUtils.log("登录成功");
			synCookies(Community.this.getActivity(), url);
			synCookies(Community.this.getActivity(), url);
			// The cookies are written before loadUrl, so the reload carries the new token and
			// openid.
			web.loadUrl(url);
			pu.getCookies(url);
			doComplete(jsonResponse);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {

		}
	}

	/**
	 * 向cookie里面添加token、openid、openidappid
	 * @param context
	 * @param url
	 */
	public static void synCookies(Context context, String url) {
		// Creating the CookieSyncManager instance comes before using CookieManager; the final sync
		// flushes the three cookies, each a single name=value pair scoped to url.
		CookieSyncManager cookieSyncManager = CookieSyncManager
				.createInstance(context);
		cookieSyncManager.sync();

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, "openappid=" + openappid);
		cookieManager.setCookie(url, "qaccesstoken=" + qaccesstoken);
		cookieManager.setCookie(url, "qopenid=" + qopenid);

		CookieSyncManager.getInstance().sync();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Umeng page timing, keyed by class name and paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(this.getClass().toString());

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().toString());
	}

}
