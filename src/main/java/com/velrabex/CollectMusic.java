/*
 * Shows the user's liked songs in a bundled HTML page inside a web view. onCreateView starts Task,
 * which posts for the liked list, and the page is loaded only when the reply arrives;
 * onPageFinished then hands the stored reply to the page's requestForList. The page calls back
 * through MusicInterface to like or un-like a song, check or start login, log events and stop
 * music in the app's other web views. An un-like fetches the list again, and that reloads the
 * page.
 */
package com.velrabex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrabex.base.BaseWebView;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 音乐收藏: the music page fed with the songs the user likes. Un-liking a song reloads the list.
 */
public class CollectMusic extends Fragment {

	private static final String URL = "file:///android_asset/music/index.html";
	private static final String LIST = "https://yoga-music.example/index.php?s=/Music/Public/audios";
	private static final String LIKE = "https://yoga-music.example/index.php?s=/Music/Public/addAudioLike";
	private static final String UNLIKE = "https://yoga-music.example/index.php?s=/Music/Public/delAudioLike";

	private View view;
	private BaseWebView web;
	private UILApplication app;
	/**
	 * Raw reply of the last list request, pasted into the script as written. Task sets it before
	 * it loads the page, so onPageFinished sees the latest list.
	 */
	private String json_list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.collect_music, null);
		web = (BaseWebView) view.findViewById(R.id.webView1);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView v, String url) {
				super.onPageFinished(v, url);
				// Runs on every load of URL, including the reload after an un-like, so the page
				// gets the list each time.
				v.loadUrl("javascript:requestForList(" + json_list + ");");
			}
		});
		web.addJavascriptInterface(new MusicInterface(), "android");
		app = (UILApplication) getActivity().getApplication();
		// Registers this web view in the app-wide list that isPlay walks to stop the other
		// players.
		app.mlistWeb.add(web);
		new Task().execute(LIST);
		return view;
	}

	/** Runs a script on the page from any thread. */
	public void js(final String script) {
		web.post(new Runnable() {
			@Override
			public void run() {
				web.loadUrl("javascript:" + script);
			}
		});
	}

	class Task extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// The user's key goes with collected set to 1; the reply becomes json_list as it is.
			list.add(new BasicNameValuePair("collected", "1"));
			list.add(new BasicNameValuePair("auth_key_id", UILApplication.keyId));
			return HttpUtils.HTTPPost(params[0], list);
		}

		@Override
		protected void onPostExecute(String result) {
			json_list = result;
			web.loadUrl(URL);
		}
	}

	/**
	 * Sends like (addAudioLike) or un-like (delAudioLike) for id params[1] and hands the reply to
	 * the page's callback; an un-like also reloads the list.
	 */
	class TaskLike extends AsyncTask<String, Void, String> {
		private String callback;

		TaskLike(String callback) {
			this.callback = callback;
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("id", params[1]));
			list.add(new BasicNameValuePair("auth_key_id", UILApplication.keyId));
			return HttpUtils.HTTPPost(params[0], list);
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so loadUrl is called directly here, unlike in
			// MusicInterface; the raw reply is the argument of the named page function.
			web.loadUrl("javascript:" + callback + "(" + result + ")");
			// Only an un-like fetches the list again, and Task then reloads the page with it.
			if (callback.equals("requestForLikeactive"))
				new Task().execute(LIST);
		}
	}

	/**
	 * The page's script calls these methods on a background thread, not the UI thread, so anything
	 * that touches a web view goes through post.
	 */
	class MusicInterface {
		@JavascriptInterface
		public void isPlay() {
			// Starting playback on this page stops music in every other registered web view, so
			// only one page plays at a time.
			for (final BaseWebView w : app.mlistWeb) {
				if (w != null && w != web) {
					w.post(new Runnable() {
						@Override
						public void run() {
							w.loadUrl("javascript:stopMusic()");
						}
					});
				}
			}
		}

		@JavascriptInterface
		public void statistical(String cell) {
			LhyUtils.umengEvent(getActivity(), CollectMusic.class + "/" + cell, null);
		}

		@JavascriptInterface
		public void isLogin() {
			// Answers 1 when a key is stored and 0 when it is null or empty.
			js("loginAgent(" + (TextUtils.isEmpty(UILApplication.keyId) ? 0 : 1) + ")");
		}

		@JavascriptInterface
		public void login() {
			Intent intent = new Intent(getActivity(), Login.class);
			intent.putExtra("status", "status");
			startActivity(intent);
		}

		@JavascriptInterface
		public void like(String id) {
			new TaskLike("requestForLike").execute(LIKE, id);
		}

		@JavascriptInterface
		public void likeactive(String id) {
			new TaskLike("requestForLikeactive").execute(UNLIKE, id);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().toString());
	}
}
