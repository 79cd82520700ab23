/*
 * Shows the downloaded music list in a WebView that loads a page bundled in the app's assets. On
 * creation the list JSON comes either from the local cache when offline or from an async POST when
 * online. postExecute stores that JSON and loads the page. When the page finishes, onPageFinished
 * passes the JSON to the page and, on first load only, sends a comma-joined scan of the music
 * folder. The page calls back through the "android" bridge to stop other players, toggle goback,
 * delete files, check login and like or unlike; the server responses are handed back to page
 * functions.
 */
package com.velrabex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrabex.base.BaseWebView;
import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.UILApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 已下载完成
 * 
 */
public class MusicCompelete extends Fragment {

	/*** web或native切换标记位 */
	public static boolean goback;

	/**
	 * Inflated layout; init looks up the WebView in it, so it must be set before init runs.
	 */
	private View view;

	private UILApplication app;

	/**
	 * Rebuilt by getCompelete: the folder path twice, then the file names, all comma-separated.
	 */
	private StringBuffer compelete;

	/**
	 * Raw response text, kept until onPageFinished splices it unquoted into a requestForList call.
	 */
	private String json_list;

	public BaseWebView web;

	/*** 一个用于存放文件名的集合 */
	private ArrayList<String> filelist = new ArrayList<String>();

	private LhyUtils lhy;
	private MyUtils util;
	/**
	 * Cache key for the list response, built from the Music class rather than this one.
	 */
	private String key = Music.class.toString();
	
	/*** 判断是否是第一次进入这个页面 */
	private boolean firstLoad = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.collect_music, null);
		// Must run before either branch below, since both end in postExecute, which uses web.
		init();
		
		// Offline: shows a toast and renders the response cached by the last online run, with no
		// request.
		if (!lhy.isNetworkConnected(getActivity())) {
			Toast.makeText(getActivity(),getResources().getText(R.string.connet404), Toast.LENGTH_SHORT).show();
			String res = util.readData(getActivity(), key);
			LhyUtils.log(key);
			LhyUtils.log(res);
			postExecute(res);
		}else {
			// Online: the POST runs off the main thread and onPostExecute renders the result.
			Task task = new Task();
			task.execute(new String[] { "https://music.demo-service.example/index.php?s=/Music/Public/audios" });
		}
		
		return view;
	}

	/*** 初始化 */
	public void init() {
		util = new MyUtils();
		lhy = new LhyUtils();
		web = (BaseWebView) view.findViewById(R.id.webView1);
		web.setWebViewClient(new WebRadio());
		web.addJavascriptInterface(new JavascriptInterface(), "android");
		web.setWebChromeClient(new MyChromeClient());
		app = (UILApplication) getActivity().getApplication();
		// Registers this view app-wide so isPlay in any page can stop playback in the others;
		// onDestroyView removes it.
		app.mlistWeb.add(web);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		app.mlistWeb.remove(web);
	}
	
	/*** 请求数据后 */
	public void postExecute(String result) {
		json_list = result;
		// The data is not passed to the page here; onPageFinished injects json_list once the page
		// has loaded.
		web.loadUrl("file:///android_asset/music/index.html");
	}

	/**
	 * Posts the stored auth key id to the URL in params[0]; the key is sent even when empty.
	 */
	class Task extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			NameValuePair key_id = new BasicNameValuePair("auth_key_id",
					UILApplication.keyId);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(key_id);
			String strResult = HttpUtils.HTTPPost(params[0], list);
			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Renders first, then caches the response under key so the next offline start shows
			// this list.
			postExecute(result);
			
			/*** 将返回值缓存到本地 */
			util.saveData(UILApplication.activity, key, result);
		}
	}
	
	/*** 获取所有已完成下载的音频文件 */
	public void getCompelete(){
		String path = Constant.MUSIC_PATH;
		File file = new File(path);
		LhyUtils.log("file.exists():" + file.exists());
		if (!file.exists()) {
			// Creates the folder when absent so the scan has a directory; mkdirs is serialised on
			// the class lock.
			synchronized (MusicCompelete.class) {
				file.mkdirs();
			}
		}
		lhy.getFiles(path, filelist);
		
		// getCompelete never clears filelist, so each caller clears it after use. Example: folder
		// P with files a and b gives "P,P,a,b"; an empty folder gives "P,P,".
		compelete = new StringBuffer("");
		compelete.append(path);
		compelete.append(",");
		compelete.append(path);
		compelete.append(",");
		for (int i = 0; i < filelist.size(); i++) {
			// Only the last name is written without a trailing comma.
			if (i == filelist.size() - 1) {
				compelete.append(filelist.get(i));
			}else {
				compelete.append(filelist.get(i));
				compelete.append(",");
			}
		}
		LhyUtils.log("===================="+compelete);
	}
	
	class WebRadio extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 别的网站交给系统浏览器，不在带 android 接口的页面里打开
			if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(Music.URL).getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			// A same-host link loads in this view, and the method then returns the default result.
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
			// 加载完页面后，回馈 原生
			StringBuffer buffer = new StringBuffer();
			// json_list must be a valid JavaScript expression, since it is inserted as is.
			buffer.append("requestForList(");
			buffer.append(json_list);
			buffer.append(");");
			String str = buffer.toString();
			view.loadUrl("javascript:" + str);
			
			// The folder is rescanned on every page finish, but the list is sent only on the
			// first.
			getCompelete();
			
			if (firstLoad) {
				// quote turns the list into a JavaScript string literal; downloadEd runs right
				// after songList.
				view.loadUrl("javascript:songList("+JSONObject.quote(compelete.toString())+");downloadEd()");
				firstLoad = false;
			}
			
			filelist.clear();
		}
	}

	/**
	 * Bridge exposed to the page as "android"; UI work inside it is posted to the view's thread.
	 */
	class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void isPlay() {
			// Posts stopMusic to every registered view except this one, skipping null entries.
			for (final BaseWebView webView : app.mlistWeb) {
				if (webView != null) {
					if (webView != web) {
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

		@android.webkit.JavascriptInterface
		public void hide() {
			// hide sets the shared static goback flag; show clears it.
			goback = true;
		}

		@android.webkit.JavascriptInterface
		public void show() {
			goback = false;
		}
		
		@android.webkit.JavascriptInterface
		public void delete(final String fileName){
			web.post(new Runnable() {
				@Override
				public void run() {
					// The name becomes folder + name + ".mp3"; the file is deleted only when
					// isInMusicFolder accepts the path, yet the list is resent to the page either
					// way.
					String path = Constant.MUSIC_PATH + fileName + ".mp3";
					if (isInMusicFolder(path)) {
						lhy.deleteFile(path);
					}
					getCompelete();
					web.loadUrl("javascript:songList("+JSONObject.quote(compelete.toString())+")");
					filelist.clear();
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void statistical(String cell) {
			// The event name is the Music class string, a slash, and cell.
			LhyUtils.umengEvent(getActivity(),Music.class + "/" +cell, null);
			LhyUtils.log(cell);
		}

		@android.webkit.JavascriptInterface
		public void isLogin() {
			web.post(new Runnable() {
				@Override
				public void run() {
					// Passes 0 to loginAgent when no key id is stored, and 1 otherwise.
					if (TextUtils.isEmpty(UILApplication.keyId)) {
						web.loadUrl("javascript:loginAgent(0)");
					} else {
						web.loadUrl("javascript:loginAgent(1)");
					}
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void login() {
			Intent intent = new Intent(getActivity(), Login.class);
			intent.putExtra("status", "status");
			startActivity(intent);
		}

		@android.webkit.JavascriptInterface
		public void like(String id) {
			// params[0] is the endpoint and params[1] the item id.
			TaskCollect taskCollect = new TaskCollect();
			taskCollect.execute(new String[] { "https://music.demo-service.example/index.php?s=/Music/Public/addAudioLike", id });
		}

		@android.webkit.JavascriptInterface
		public void likeactive(String id) {
			TaskCancleCollect taskCollect = new TaskCancleCollect();
			taskCollect.execute(new String[] { "https://music.demo-service.example/index.php?s=/Music/Public/delAudioLike", id });
		}
	}

	/**
	 * Posts the item id and auth key id; the response goes raw into requestForLike.
	 */
	class TaskCollect extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			NameValuePair id = new BasicNameValuePair("id", params[1]);
			NameValuePair key_id = new BasicNameValuePair("auth_key_id",
					UILApplication.keyId);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(id);
			list.add(key_id);
			String strResult = HttpUtils.HTTPPost(params[0], list);
			LhyUtils.log("id:" + params[1]);
			LhyUtils.log("url:" + params[0]);
			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			web.loadUrl("javascript:requestForLike(" + result + ")");
		}

	}

	/**
	 * Same request as TaskCollect, but the response goes to requestForLikeactive.
	 */
	class TaskCancleCollect extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			NameValuePair id = new BasicNameValuePair("id", params[1]);
			NameValuePair key_id = new BasicNameValuePair("auth_key_id",
					UILApplication.keyId);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(id);
			list.add(key_id);
			String strResult = HttpUtils.HTTPPost(params[0], list);
			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			web.loadUrl("javascript:requestForLikeactive(" + result + ")");
		}
	}

	/**
	 * Compares canonical paths. Example: base "/m" makes the prefix "/m/", so "/m/a.mp3" passes
	 * and "/mx/a.mp3" fails; an IOException gives false.
	 */
	private static boolean isInMusicFolder(String path) {
		try {
			String base = new File(Constant.MUSIC_PATH).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Hands alerts to the default handling unchanged.
	 */
	class MyChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
	}

}
