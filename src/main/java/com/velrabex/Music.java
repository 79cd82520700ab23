/*
 * Shows a local HTML music page in a WebView and connects it to native code. onCreate fetches the
 * song-list JSON, or reads the cached copy when offline. postExecute stores that JSON and loads
 * the asset page, and WebRadio.onPageFinished passes it and the comma-joined list of downloaded
 * files to page scripts. The page calls back through the object registered as "android" to
 * download, delete, like and unlike songs, submit search words, share and log in. Download
 * progress reaches the UI thread through han, and each page's WebView sits in app.mlistWeb so
 * playback can be stopped across pages.
 */
package com.velrabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseWebView;
import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Music extends Activity {
	/**
	 * shouldOverrideUrlLoading compares each link's host with this URL's host to decide whether
	 * the link stays inside the WebView.
	 */
	public static final String URL = "file:///android_asset/music/index.html";
	/**
	 * Posted by Task with auth_key_id; the raw response becomes json_list.
	 */
	public final static String MUSIC_LIST = "https://yoga-music.example/index.php?s=/Music/Public/audios";// 音乐列表
	/**
	 * Posted by TaskCollect as params[0], with the song id as params[1].
	 */
	public static final String COLLECT = "https://yoga-music.example/index.php?s=/Music/Public/addAudioLike";// 喜欢
	public static final String CANCEL_COLLECT = "https://yoga-music.example/index.php?s=/Music/Public/delAudioLike";// 取消喜欢
	/**
	 * Passed to TaskHOtKeyword, which sends the search word under the key "var".
	 */
	public static final String HOT_KEYWORD = "https://yoga-music.example/index.php/Music/Public/addSearchValue";// 搜索词
	/**
	 * Joined directly with file names, as in MUSIC_PATH + name + ".mp3", so isInFolder accepts
	 * those files only when this path ends with a separator.
	 */
	public static final String MUSIC_PATH = Constant.MUSIC_PATH;
	private MyUtils util;
	private LhyUtils lhy;
	/**
	 * Spliced unquoted into requestForList(...), so it must already be a valid script expression;
	 * a null value produces requestForList(null).
	 */
	private String json_list;
	private UILApplication app;
	public BaseWebView web;
	private String assertFolderName = "music";
	private String targetFolderPath = "/sdcard/velrabex/" + assertFolderName;
	/**
	 * songList and jumpTolist are sent only on the first onPageFinished; later loads, such as
	 * going back, receive only requestForList.
	 */
	private boolean firstLoad = true;
	/**
	 * Built by getCompelete as MUSIC_PATH, MUSIC_PATH, then each entry from filelist, all
	 * comma-separated: entries a and b under path P give "P,P,a,b".
	 */
	private StringBuffer compelete;
	/**
	 * The class-name string serves as the cache key for saveData and readData, so offline starts
	 * reuse the last saved list.
	 */
	private String key;
	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there.
	 * arg1 is a percentage, or -1 after a failed download, and obj is the song name.
	 */
	private Handler han = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			int progress = msg.arg1;
			String song_id = msg.obj.toString();// 歌曲的id
			// For progress 42 and song s1 this builds
			// progressChange(42,'s1');listProgressChange(42,'s1');.
			String javascript = "progressChange(" + progress + ",'" + song_id
					+ "');listProgressChange(" + progress + ",'" + song_id + "');";
			web.loadUrl("javascript:" + javascript);
			// Progress is truncated to int, so 100 arrives only when every byte has been read. The
			// list is then rebuilt and the page scrolls to the intent's name, not the downloaded
			// song.
			if (progress == 100) {
				getCompelete();
				web.loadUrl("javascript:songList(" + JSONObject.quote(compelete.toString()) + ")");
				// 在下载后，重新加载incompelete列表时，让列表回到之前播放的位置
				web.loadUrl("javascript:jumpTolist('" + name + "')");
				// Cleared after every getCompelete so the next rebuild starts from an empty list.
				filelist.clear();
			}
		}
	};
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music);
		key = getClass().toString();
		init();
		// Offline: after the toast, the page is loaded with whatever JSON Task.onPostExecute last
		// saved under key.
		if (!lhy.isNetworkConnected(this)) {
			Toast.makeText(this,
					getResources().getText(R.string.connet404),
					Toast.LENGTH_SHORT).show();
			String datas = util.readData(this, key);
			postExecute(datas);
		} else {
			// Task posts the auth key, then calls postExecute and caches the result.
			Task task = new Task();
			task.execute(MUSIC_LIST);
		}

		LhyUtils.log(key);
	}

	/**
	 * 请求完成之后执行，主要将结果保存，和加载页面
	 * 
	 * @param result
	 *            json
	 */
	public void postExecute(String result) {
		// json_list must be set before the load, because onPageFinished reads it once the page is
		// ready.
		json_list = result;
		web.loadUrl(URL);
	}

	/**
	 * 实例化相关对象
	 */
	public void init() {
		lhy = new LhyUtils();
		util = new MyUtils();
		// The intent's "name" extra is passed to jumpTolist to scroll the list to that entry.
		name = this.getIntent().getStringExtra("name");
		web = (BaseWebView) findViewById(R.id.webView1);
		web.setWebViewClient(new WebRadio());
		// Bridge methods run on a WebView background thread, which is why the ones that touch
		// views or the WebView wrap their work in post.
		web.addJavascriptInterface(new JavascriptInterface(), "android");
		web.setWebChromeClient(new MyChromeClient());
		app = (UILApplication) this.getApplication();
		// Registering here lets isPlay in other pages reach this view; onDestroy removes it.
		app.mlistWeb.add(web);
	}

	private ArrayList<String> filelist = new ArrayList<String>();

	/**
	 * 获得已完成的歌曲列表
	 */
	public void getCompelete() {
		String filePath = MUSIC_PATH;
		File file = new File(filePath);
		// The folder is created first so lhy.getFiles always scans an existing directory.
		if (!file.exists()) {
			file.mkdirs();
		}
		lhy.getFiles(filePath, filelist);
		compelete = new StringBuffer("");
		compelete.append(MUSIC_PATH);
		compelete.append(",");
		compelete.append(MUSIC_PATH);
		compelete.append(",");
		// Adds a comma after every entry except the last, so there is no trailing separator.
		for (int i = 0; i < filelist.size(); i++) {
			if (i == filelist.size() - 1) {
				compelete.append(filelist.get(i));
			} else {
				compelete.append(filelist.get(i));
				compelete.append(",");
			}
		}
		LhyUtils.log("====================" + compelete);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bl = false;
		LhyUtils.log("=onKeyDown====================" + event.getKeyCode());
		// Back steps through WebView history first and only closes the activity when none is left.
		// It returns false when finishing and for every other key, so default handling continues.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (web.canGoBack()) {
				web.goBack();
				bl = true;
			} else {
				finish();
			}
		}
		return bl;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		LhyUtils.log("=====================" + event.getKeyCode());
		return super.dispatchKeyEvent(event);
	}

	class WebRadio extends WebViewClient {
		/**
		 * 打开新的页面的时候执行此方法。
		 * 
		 * @param view
		 * @param url
		 *            跳转到的新页面的地址
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 别的网站交给系统浏览器，不在带 android 接口的页面里打开
			if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(URL).getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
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
			// Runs after every page load, including history navigation, so requestForList is
			// re-sent each time.
			String javascript = "requestForList(" + json_list + ");";
			view.loadUrl("javascript:" + javascript);
			getCompelete();
			if (firstLoad) {
				// JSONObject.quote turns the list into a quoted script string, escaping quotes and
				// backslashes in file names.
				view.loadUrl("javascript:songList(" + JSONObject.quote(compelete.toString()) + ")");
				firstLoad = false;
				view.loadUrl("javascript:jumpTolist('" + name + "')");
			}
			filelist.clear();
		}

	}

	class MyChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
	}

	class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void print(String mg) {
			LhyUtils.log("==========" + mg);
		}

		/**
		 * 停止正在播放的音乐
		 */
		@android.webkit.JavascriptInterface
		public void isPlay() {
			// Sends stopMusic() to every other registered WebView, each posted to its own view's
			// thread, and skips this page's own web.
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

		/**
		 * 隐藏键盘
		 */
		@android.webkit.JavascriptInterface
		public void closeShu() {
			// Hides the soft keyboard using the window token of the parent view.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.parent)
					.getWindowToken(), 0);
		}

		/**
		 * 提交搜索的词语
		 * 
		 * @param str
		 */
		@android.webkit.JavascriptInterface
		public void tijiao(String str) {
			TaskHOtKeyword thot = new TaskHOtKeyword(str);
			thot.execute(HOT_KEYWORD);
		}

		/**
		 * 分享
		 * 
		 */
		@android.webkit.JavascriptInterface
		public void share(final String str, final String name) {
			// Posted to the UI thread because lhy.share needs views. The song name goes into the
			// message, the id str into the play link, and the class name plus id form the last
			// argument.
			web.post(new Runnable() {
				@Override
				public void run() {
					LhyUtils lhy = new LhyUtils();
					lhy.share(
							Music.this,
							findViewById(R.id.parent),
									"“分享音乐！我正在练瑜伽上听瑜伽音乐#" + name
									+ "#，简单，好用，快来和我一起听吧~ ：https://yoga-music.example/index.php?s=/Music/Public/play/id/" + str,
							JavascriptInterface.class.toString() + str);
				}
			});
		}

		/**
		 * 删除歌曲
		 * 
		 * @param fileName
		 */
		@android.webkit.JavascriptInterface
		public void delete(final String fileName) {
			web.post(new Runnable() {
				@Override
				public void run() {
					// A name containing ".." resolves outside MUSIC_PATH and is not deleted.
					// Either way, the list is rebuilt and re-sent.
					File target = new File(Constant.MUSIC_PATH + fileName + ".mp3");
					if (isInFolder(new File(Constant.MUSIC_PATH), target)) {
						lhy.deleteFile(Constant.MUSIC_PATH + fileName + ".mp3");
					}
					getCompelete();
					web.loadUrl("javascript:songList(" + JSONObject.quote(compelete.toString()) + ")");
					web.loadUrl("javascript:jumpTolist('" + name + "')");
					filelist.clear();
				}
			});
		}

		/**
		 * 友盟统计
		 * 
		 * @param className
		 *            所在的类名
		 */
		@android.webkit.JavascriptInterface
		public void statistical(String className) {
			// The event id is Music.class's string form plus "/" and the page-supplied class name.
			LhyUtils.umengEvent(Music.this,
					Music.class+"/"+className, null);
			LhyUtils.log(className);
		}

		/**
		 * 检查登录状态
		 */
		@android.webkit.JavascriptInterface
		public void isLogin() {
			web.post(new Runnable() {
				@Override
				public void run() {
					// Reports loginAgent(0) when keyId is null or empty, and loginAgent(1)
					// otherwise.
					if (TextUtils.isEmpty(UILApplication.keyId)) {
						web.loadUrl("javascript:loginAgent(0)");
					} else {
						web.loadUrl("javascript:loginAgent(1)");
					}
				}
			});
		}

		/**
		 * 登录
		 */
		@android.webkit.JavascriptInterface
		public void login() {
			Intent intent = new Intent(Music.this, Login.class);
			intent.putExtra("status", "status");
			startActivity(intent);
		}

		/**
		 * 退出
		 */
		@android.webkit.JavascriptInterface
		public void finish1() {
			Music.this.finish();
		}

		/**
		 * 下载歌曲
		 * 
		 * @param src
		 * @param name
		 */
		@android.webkit.JavascriptInterface
		public void downloadSong(final String src, final String name) {
			// Each call starts its own thread, so several songs can download at once, all sharing
			// the finished and paused flags and posting progress through han.
			new Thread() {
				public void run() {
					HttpURLConnection httpURLConnection = null;
					InputStream inputStream = null;
					RandomAccessFile outputRAFile = null;
					String baseUrl = Environment.getExternalStorageDirectory()
							.getPath();
					try {
						LhyUtils.log("开始下载----------" + src);
						URL url;
						try {
							url = new URL(src);
							httpURLConnection = (HttpURLConnection) url
									.openConnection();
							httpURLConnection.setAllowUserInteraction(true);
							int totalLen = 0;
							int byteread = 0;// 已读字节
							totalLen = httpURLConnection.getContentLength();
							Log.e("android", "getContentLength:" + totalLen);

							inputStream = httpURLConnection.getInputStream();

							baseUrl = Constant.MUSIC_PATH;
							File file1 = new File(baseUrl);
							if (!file1.exists()) {
								file1.mkdirs();
							}
							File outFile = new File(baseUrl + name + ".mp3");
							// Rejects names that resolve outside the music folder before any file
							// is opened.
							if (!isInFolder(file1, outFile)) {
								throw new IOException("invalid file name: " + name);
							}
							Log.e("android", "outFile:" + baseUrl + name
									+ ".mp3");
							// Mode "rwd" writes each file-content update synchronously to storage.
							outputRAFile = new RandomAccessFile(outFile, "rwd");
							byte[] buf = new byte[10240];// 每次取10k
							Log.e("android", "buf：" + buf.length);

							// Runs only while finished is true, and polls paused every 500 ms
							// before each read.
							while (finished) {
								while (paused) {
									Thread.sleep(500);
								}

								int temp = inputStream.read(buf);

								if (temp == -1) {
									break;
								} else {
									outputRAFile.write(buf, 0, temp);
									byteread += temp;
									// For 512000 of 2048000 bytes this gives 25.0, sent to han as
									// 25.
									float progress = byteread * 100.0F / totalLen;
									// 下载进度
									Message message = han.obtainMessage();
									message.arg1 = (int) progress;
									message.obj = name;
									han.sendMessage(message);
								}

								// Stops at end of stream or as soon as the byte count reaches the
								// reported content length.
								if (byteread == totalLen) {
									break;
								}
							}
							inputStream.close();
							outputRAFile.close();
							httpURLConnection.disconnect();
							LhyUtils.log("下载完成---------");
							finished = true;
							// Appends this song to the compelete string held by the activity and
							// re-sends songList on the UI thread.
							web.post(new Runnable() {
								@Override
								public void run() {
									compelete.append(",");
									compelete.append(name);
									web.loadUrl("javascript:songList(" + JSONObject.quote(compelete.toString()) + ")");
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// 下载失败：删掉写了一半的文件，进度 -1 告诉页面
							if (outputRAFile != null) {
								new File(Constant.MUSIC_PATH + name + ".mp3").delete();
							}
							Message message = han.obtainMessage();
							message.arg1 = -1;
							message.obj = name;
							han.sendMessage(message);
						}
					} finally {
						// Closes are repeated here only when the input stream was opened; after a
						// successful download these are second closes.
						if (inputStream != null) {
							try {
								inputStream.close();
								if (outputRAFile != null) {
									outputRAFile.close();
								}
								if (httpURLConnection != null) {
									httpURLConnection.disconnect();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}

		/**
		 * 点赞
		 * 
		 * @param id
		 */
		@android.webkit.JavascriptInterface
		public void like(String id) {
			TaskCollect tc = new TaskCollect();
			// params[0] is the endpoint and params[1] the song id.
			tc.execute(COLLECT, id);
		}

		/**
		 * 取消点赞
		 * 
		 * @param id
		 */
		@android.webkit.JavascriptInterface
		public void likeactive(String id) {
			TaskCancleCollect tcc = new TaskCancleCollect();
			tcc.execute(CANCEL_COLLECT, id);
		}

	}

	/**
	 * Both download loops keep reading only while this is true; TaskDownLoad sets it false in its
	 * finally and back to true in onPostExecute.
	 */
	private boolean finished = true;
	/**
	 * While true, every running download waits in 500 ms sleeps before its next read.
	 */
	private boolean paused = false;

	/**
	 * 判断文件是否位于指定目录之内
	 */
	private static boolean isInFolder(File folder, File file) {
		try {
			// Canonical paths resolve ".." and links. The trailing separator keeps folder /a/music
			// from matching /a/music2/x, and an IOException counts as outside.
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 下载音乐
	 * 
	 */
	class TaskDownLoad extends AsyncTask<String, Integer, String> {

		// 执行下载的操作
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the source URL and params[1] the file name without ".mp3". Progress
			// reaches the page as progressChange(value), without a song id.
			HttpURLConnection httpURLConnection = null;
			InputStream inputStream = null;
			RandomAccessFile outputRAFile = null;
			String baseUrl = Constant.MUSIC_PATH;
			try {
				LhyUtils.log("开始下载----------" + params[0]);
				URL url;
				try {
					url = new URL(params[0]);
					httpURLConnection = (HttpURLConnection) url
							.openConnection();
					httpURLConnection.setAllowUserInteraction(true);
					int totalLen = 0;
					int byteread = 0;// 已读字节
					totalLen = httpURLConnection.getContentLength();
					Log.e("android", "getContentLength:" + totalLen + ","
							+ (totalLen / 1000 / 1024.0F) + "MB");

					inputStream = httpURLConnection.getInputStream();

					File file1 = new File(baseUrl);
					if (!file1.exists()) {
						file1.mkdir();
					}
					File outFile = new File(baseUrl + params[1] + ".mp3");
					if (!isInFolder(file1, outFile)) {
						throw new IOException("invalid file name: " + params[1]);
					}
					Log.e("android", "outFile:" + baseUrl + params[1] + ".mp3");
					outputRAFile = new RandomAccessFile(outFile, "rwd");
					byte[] buf = new byte[10240];// 每次取10k
					Log.e("android", "buf：" + buf.length);

					while ((finished)) {
						while (paused) {
							Thread.sleep(500);
						}

						int temp = inputStream.read(buf);

						if (temp == -1) {
							break;
						} else {
							outputRAFile.write(buf, 0, temp);
							byteread += temp;
							float progress = byteread * 100.0F / totalLen;
							// publishProgress hands the value to onProgressUpdate on the UI
							// thread.
							publishProgress((int) progress);// 更新进度
						}

						if (byteread == totalLen) {
							break;
						}
					}
					inputStream.close();
					outputRAFile.close();
					httpURLConnection.disconnect();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				// Between here and onPostExecute, finished is false, so a downloadSong loop
				// reaching its check in that window exits without reading.
				finished = false;
				if (inputStream != null) {
					try {
						inputStream.close();
						if (outputRAFile != null) {
							outputRAFile.close();
						}
						if (httpURLConnection != null) {
							httpURLConnection.disconnect();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			LhyUtils.log("下载完成---------");
			finished = true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			String javascript = "progressChange(" + values[0] + ")";
			web.loadUrl("javascript:" + javascript);
		}
	}

	class TaskCollect extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Sends the song id with the user's auth_key_id; the response is spliced raw into
			// requestForLike(...).
			BasicNameValuePair id = new BasicNameValuePair("id", params[1]);
			BasicNameValuePair keyId = new BasicNameValuePair("auth_key_id",
					UILApplication.keyId);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(id);
			list.add(keyId);
			String result = HttpUtils.HTTPPost(params[0], list);
			LhyUtils.log("id:"+params[1]);
			LhyUtils.log("url:"+params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			web.loadUrl("javascript:requestForLike(" + result + ")");
		}
	}

	class TaskCancleCollect extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Same request shape as TaskCollect; the reply goes to requestForLikeactive(...).
			BasicNameValuePair id = new BasicNameValuePair("id", params[1]);
			BasicNameValuePair keyId = new BasicNameValuePair("auth_key_id",
					UILApplication.keyId);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(id);
			list.add(keyId);
			String result = HttpUtils.HTTPPost(params[0], list);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			web.loadUrl("javascript:requestForLikeactive(" + result + ")");
		}
	}

	class Task extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Only the auth key is sent. onPostExecute loads the page, then caches the reply under
			// key for offline starts.
			BasicNameValuePair bnvp = new BasicNameValuePair("auth_key_id",
					UILApplication.keyId);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(bnvp);
			String result = HttpUtils.HTTPPost(params[0], list);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			postExecute(result);
			util.saveData(Music.this, key, result);
		}
	}

	/**
	 * Sends the search word through BaseThread; processData is empty, so the server's reply is
	 * ignored.
	 */
	class TaskHOtKeyword extends BaseThread {
		String value;

		public TaskHOtKeyword(String str) {
			value = str;
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair bnvp = new BasicNameValuePair("var", value);
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(bnvp);
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> hashMap) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so MobclickAgent times the session and the page named by the class
		// string.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(getClass().toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(getClass().toString());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the view stops isPlay in other pages from posting to this destroyed WebView.
		app.mlistWeb.remove(web);
	}
}
