/*
 * Hosts the app's four-tab main screen: it swaps tab fragments in one container, opens
 * push-notification deep links, checks for a newer app version and shows a new-message badge.
 * onCreate runs init to wire the views and build the fragment list, shows the first tab, then
 * starts TaskUpdate and TaskRed. Those tasks pass their replies through parseJson and parseRedJson
 * into the apk fields and the static new_prompt and listFeedBackId. When the server version is
 * newer, one of two dialogs starts DownApk, which saves the package to external storage, reports
 * progress through the notification built by initNotification, and hands the file to the
 * installer. Back presses go to the current tab first, then need a second press within waitTime to
 * leave.
 */
package com.velrabex;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.ServerApk;
import com.draratia.pkapp.util.UILApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends FragmentActivity implements View.OnClickListener {
	/**
	 * Set to a new instance on each tab click; onKeyDown only tests its type, so it is not the
	 * fragment held in list.
	 */
	public Fragment fg;
	/**
	 * The four tab fragments in bar order; an index here matches the same index in listImage,
	 * listText, drawableD and drawableP.
	 */
	private List<Fragment> list;
	private UILApplication app;
	private ImageView img_video, img_lesson, img_community,img_IndC;
	private TextView text_video, text_lesson, text_community, text_indc;
	private ImageView red_cicle;

	/**
	 * Window in milliseconds for the double back press: a first press at 10000 sets touchTime, and
	 * a second press at 11500 (gap 1500) exits, while a press at 12500 (gap 2500) shows the toast
	 * again.
	 */
	private long waitTime = 2000;
	private long touchTime = 0;
	private NotificationManager manager;
	private PendingIntent contentIntent;
	private Notification notification;
	private Intent install;
	private File mFile;
	private List<ImageView> listImage;
	private List<TextView> listText;
	/**
	 * Default and pressed icons per tab, indexed like listImage; changeDrawable reads both arrays
	 * with the same index, so they must keep four entries in bar order.
	 */
	private int[] drawableD = { R.drawable.nav_home_d, R.drawable.nav_lesson_d,
			R.drawable.nav_community_d, R.drawable.nav_indc_d };
	private int[] drawableP = { R.drawable.nav_home_p, R.drawable.nav_lesson_p,
			R.drawable.nav_community_p, R.drawable.nav_indc_p };
	private String dialogMessage, dialogTitle;
	/**
	 * Filled from the package versionCode in TaskUpdate; if that lookup throws, it stays 0.0, so
	 * any server version above 0 triggers a dialog.
	 */
	private double clientVersion = 0.0;
	private ServerApk apk = new ServerApk();
	/**
	 * Set when a push opens the dialogue page; TaskRed then keeps the badge hidden.
	 */
	public static boolean isPush = false;
	/**
	 * Written by parseRedJson; a value of 1 shows the badge unless isPush is set.
	 */
	public static int new_prompt;
	public static List<String> listFeedBackId;
	public String current_fg_marker;// 当前fragment的tag

	/**
	 * Created during field initialisation on the main thread, so posted Runnables and what == 1
	 * (sent from DownApk's background thread when space is short) run on the UI thread.
	 */
	private Handler han = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(Home.this, "下载失败，sdcard空间不足", Toast.LENGTH_SHORT)
						.show();
			}
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		init();

		// Must follow init, because list is only built there.
		switchContent(list.get(0), "Main"); // 默认选中Main页面

		// Both requests run asynchronously, and their results arrive later in processData.
		TaskUpdate task = new TaskUpdate();
		task.execute("https://api.appserver.example/main/service/get_last_version");
		TaskRed tr = new TaskRed();
		tr.execute("https://api.appserver.example/feedback/feed/new_prompt");

		push();
	}

	/**
	 * Reads the "msg" extra as JSON and maps its "page" value to a detail activity, copying the
	 * listed keys into extras. Any parse failure is caught and logged, so nothing opens.
	 */
	public void push() {
		String msg = getIntent().getStringExtra("msg");
		LhyUtils.log("===========" + msg);
		try {
			JSONObject extraJson = new JSONObject(msg);
			String page = extraJson.getString("page");
			Intent t = null;
			if (page.equals("video")) {
				t = new Intent(this, VideoDetail.class);
				t.putExtra("vid", extraJson.getString("id"));
				t.putExtra("name", extraJson.getString("name"));
			} else if (page.equals("music")) {
				t = new Intent(this, PushMusic.class);
				// The music page gets a URL built from a fixed prefix plus the pushed id, not a
				// URL taken from the payload.
				t.putExtra("url", "https://web.appserver.example"
						+ "/index.php?s=/Music/Public/play/id/"
						+ extraJson.getString("id"));
			} else if (page.equals("article")) {
				t = new Intent(this, ArticleDetail.class);
				t.putExtra("url", extraJson.getString("url"));
				t.putExtra("title", extraJson.getString("title"));
				t.putExtra("id", extraJson.getString("id"));
			} else if (page.equals("venue")) {
				t = new Intent(this, VenueDetail.class);
				t.putExtra("vid", extraJson.getString("id"));
			} else if (page.equals("lesson")) {
				t = new Intent(this, LessonDetail.class);
				t.putExtra("courses_id", extraJson.getString("id"));
			}else if (page.equals("dialogue")) {
				t=new Intent(this,Dialogue.class);
				t.putExtra("id", extraJson.getString("id"));
				t.putExtra("name", extraJson.getString("name"));
				// Marks that the app was opened from a dialogue push, which suppresses the red
				// badge later.
				isPush=true;
			}
			startActivity(t);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers this activity in app.mlistActivity, logs the device ID and ANDROID_ID, stores the
	 * device ID in Constant.meid before MyUtils.read runs, then collects views and builds the tab
	 * lists.
	 */
	public void init() {

		app = (UILApplication) getApplication();
		app.mlistActivity.add(this);

		// getDeviceId needs the phone-state permission to return a value.
		String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
				.getDeviceId();// 唯一的设备ID：
		String androidId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		LhyUtils.log("deviceId:" + deviceId);
		LhyUtils.log("androidId:" + androidId);

		Constant.meid = deviceId;
		MyUtils util = new MyUtils();
		util.read(Home.this, app);

		LhyUtils.log("keyid:" + UILApplication.keyId);

		img_video = (ImageView) findViewById(R.id.img_video);
		img_lesson = (ImageView) findViewById(R.id.img_lesson);
		img_community = (ImageView) findViewById(R.id.img_community);
		img_IndC = (ImageView) findViewById(R.id.img_IndC);

		text_video = (TextView) findViewById(R.id.text_video);
		text_lesson = (TextView) findViewById(R.id.text_lesson);
		text_community = (TextView) findViewById(R.id.text_community);
		text_indc = (TextView) findViewById(R.id.text_indc);

		red_cicle = (ImageView) findViewById(R.id.red_cicle);

		listImage = new ArrayList<ImageView>();
		listText = new ArrayList<TextView>();
		listFeedBackId = new ArrayList<String>();

		findViewById(R.id.linear_video).setOnClickListener(this);
		findViewById(R.id.linear_lesson).setOnClickListener(this);
		findViewById(R.id.linear_community).setOnClickListener(this);
		findViewById(R.id.linear_indc).setOnClickListener(this);

		// The add order here defines the tab index used by changeDrawable and onClick.
		listImage.add(img_video);
		listImage.add(img_lesson);
		listImage.add(img_community);
		listImage.add(img_IndC);

		listText.add(text_video);
		listText.add(text_lesson);
		listText.add(text_community);
		listText.add(text_indc);

		list = new ArrayList<Fragment>();
		list.add(new Main());
		list.add(new HomePager());
		list.add(new Community());
		list.add(new Setting());

	}

	/**
	 * Gives the selected index its pressed icon and blue text and the others their default icon
	 * and grey text; an index outside 0..3 leaves every tab unselected.
	 */
	public void changeDrawable(int index) {
		for (int i = 0; i < listImage.size(); i++) {
			if (i == index) {
				listImage.get(i).setImageResource(drawableP[i]);
				listText.get(i).setTextColor(0xFF2188D0);
			} else {
				listImage.get(i).setImageResource(drawableD[i]);
				listText.get(i).setTextColor(0xFF8F8F8F);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab shows its fragment from list, updates the bar, sets fg and records an event
		// whose key joins the two class names with "2".
		switch (v.getId()) {

		case R.id.linear_video:
			switchContent(list.get(0), "Main");
			changeDrawable(0);
			fg = new Main();
			LhyUtils.umengEvent(
					Home.this,
					(Home.class + "2" + Main.class),
					null);
			break;
		case R.id.linear_lesson:

			switchContent(list.get(1), "HomePager");
			changeDrawable(1);
			fg = new SelectLesson();
			LhyUtils.umengEvent(
					Home.this,
					(Home.class + "2" + HomePager.class.toString()),
					null);
			break;
		case R.id.linear_community:
			switchContent(list.get(2), "Community");
			changeDrawable(2);
			fg = new Community();
			LhyUtils.umengEvent(
					Home.this,
					(Home.class + "2" + Community.class.toString()),
					null);
			break;
		case R.id.linear_indc:
			// Opening the fourth tab clears the new-message badge.
			red_cicle.setVisibility(View.INVISIBLE);
			switchContent(list.get(3), "Setting");
			changeDrawable(3);
			fg = new Setting();
			LhyUtils.umengEvent(
					Home.this,
					(Home.class + "2" + Setting.class.toString()),
					null);
			break;
		default:
			break;
		}

	}

	/**
	 * 添加fragment
	 * 
	 * @param fragment
	 * @param marker
	 */
	public void addFragment(Fragment fragment, String marker) {
		// Adds the fragment on top of the container and records a back-stack entry, so Back
		// removes it again.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.frame, fragment, marker);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * 切换fragment
	 * @param want_show 要显示的fragment
	 * @param marker 该fragment的tag
	 */
	public void switchContent(Fragment want_show, String marker) {
		// Adds the target only the first time it is shown, hides every tab already added and shows
		// the target, all in one transaction. The first show of each tab also pushes a back-stack
		// entry. commitAllowingStateLoss lets this commit even after the activity state has been
		// saved.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (!(want_show.isAdded())) { // 先判断是否被add过
			ft.add(R.id.frame, want_show, marker); // add下一个到Activity中
			ft.addToBackStack(null);
		}

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).isAdded()) {
				ft.hide(list.get(i));
			}
		}
		ft.show(want_show); // 显示下一个

		ft.commitAllowingStateLoss(); // 提交
	}
	
	/**
	 * Brand and Community get the key first through their static onKeyDown; true means they
	 * consumed it. The Community result overwrites the Brand result when both checks apply.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		 
		 if (fg != null && fg instanceof Brand)
		 {
		 result = Brand.onKeyDown(keyCode, event);
		 }
		if (fg != null && fg instanceof Community) {
			result = Community.onKeyDown(keyCode, event);
		}
		
		  

		// Only unconsumed keys reach the exit logic; non-Back keys fall through to the framework.
		if (!result) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& KeyEvent.KEYCODE_BACK == keyCode) {
				long currentTime = System.currentTimeMillis();

				if ((currentTime - touchTime) >= waitTime) {

					Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();

					touchTime = currentTime;
				} else {

					// Exiting brings the launcher forward and then kills this process, rather than
					// finishing activities one by one.
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startMain);
					android.os.Process.killProcess(android.os.Process.myPid());

				}
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the resumed activity in the application object for code that needs the current
		// one.
		app.activity = this;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Requests the latest version with type=android_yoga_courses, then compares it with the
	 * installed versionCode.
	 */
	class TaskUpdate extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			NameValuePair valuePair = new BasicNameValuePair("type",
					"android_yoga_courses");
			ArrayList<NameValuePair> pair = new ArrayList<NameValuePair>();
			pair.add(valuePair);
			return pair;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			parseJson(map);
			PackageManager pm = getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
				clientVersion = info.versionCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The dialog decision is posted to han so the dialog is built on the main thread.
			han.post(new Runnable() {
				@Override
				public void run() {
					// For example, client 12 and server 13 gives 12 >= 13 false, so a dialog
					// shows; status 3005 selects the forced dialog, and any other status selects
					// the optional one.
					if (!(clientVersion >= apk.serverVersion)) {
						if (apk.status != 3005) {
							showDialogPrompt();
						} else {
							showDialogForce();
						}
					}
				}
			});
		}

	}

	/**
	 * Sends no parameters; the reply decides whether the red badge appears.
	 */
	class TaskRed extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {

			return new ArrayList<NameValuePair>();
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			parseRedJson(map);
			LhyUtils.log(map.get("json"));
			if (new_prompt == 1&&!isPush) {
				red_cicle.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Stores new_prompt, then appends each c_id from new_msg_list. A JSONException partway through
	 * keeps new_prompt and the ids read up to that point.
	 */
	public void parseRedJson(HashMap<String, Object> map) {

		JSONObject res;
		try {
			res = (JSONObject) map.get("res");
			new_prompt = res.getInt("new_prompt");
			JSONArray new_msg_list = res.getJSONArray("new_msg_list");
			for (int i = 0; i < new_msg_list.length(); i++) {

				JSONObject obj = new_msg_list.getJSONObject(i);
				listFeedBackId.add( obj.getString("c_id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 解析升级数据
	 * 
	 * @param map
	 */
	public void parseJson(HashMap<String, Object> map) {
		// Copies the newest_application_version fields into apk and takes status from the
		// top-level "code". The dialog text is set only if every earlier field parses; otherwise
		// dialogTitle and dialogMessage stay unset.
		JSONObject res;
		try {

			res = (JSONObject) map.get("res");
			JSONObject newVersion = res
					.getJSONObject("newest_application_version");
			apk.serverVersion = newVersion.getDouble("version");
			apk.updateInfo = newVersion.getString("description");
			apk.ApkUrl = newVersion.getString("file_url");
			apk.apkSize = newVersion.getInt("file_size");
			apk.status = (Integer) map.get("code");
			apk.date = newVersion.getString("date");
			// 升级提示框
			dialogMessage =  apk.updateInfo;
			dialogTitle = "升级";

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 强制升级提示框
	 */
	public void showDialogForce() {
		// The forced dialog offers only upgrade or quit, and quitting calls app.exit.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(dialogTitle)
				.setMessage(dialogMessage).setIcon(R.drawable.icon72);
		builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				PackageManager pm = getPackageManager();
				try {
					pm.getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				DownApk down = new DownApk();
				down.execute(apk.ApkUrl);
				LhyUtils.umengEvent(
						Home.this,
						(Home.class + "/app_force_update"),
						null);
			}
		});
		builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				app.exit();
				LhyUtils.umengEvent(
						Home.this,
						(Home.class + "/app_force_cancel"),
						null);
			}
		});
		builder.create().show();
	}

	/**
	 * 一般升级提示框
	 */
	public void showDialogPrompt() {
		// The optional dialog's second button only dismisses it, so the app keeps running on the
		// old version.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(dialogTitle)
				.setMessage(dialogMessage).setIcon(R.drawable.icon72);
		builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				PackageManager pm = getPackageManager();
				try {
					pm.getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				DownApk down = new DownApk();
				down.execute(apk.ApkUrl);
				LhyUtils.umengEvent(
						Home.this,
						(Home.class + "/app_update"),
						null);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				LhyUtils.umengEvent(
						Home.this,
						(Home.class + "/app_cancel"),
						null);
			}
		});
		builder.create().show();
	}

	/**
	 * Downloads the URL in src[0] to external storage and returns the file, or null on failure;
	 * onPostExecute either starts the installer or shows a retry toast.
	 */
	class DownApk extends AsyncTask<String, Integer, File> {

		@Override
		protected File doInBackground(String... src) {
			URL url;
			HttpURLConnection hc;
			InputStream is = null;
			BufferedInputStream br = null;
			OutputStream os = null;
			BufferedOutputStream bw = null;
			try {
				url = new URL(src[0]);
				hc = (HttpURLConnection) url.openConnection();
				// Only the connect timeout is set, at 3 seconds.
				hc.setConnectTimeout(3 * 1000);
				if (hc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					is = hc.getInputStream();
					br = new BufferedInputStream(is);// 读取
					if (!Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						// Returns the current mFile, which is null on a first attempt, so
						// onPostExecute reports failure when storage is not mounted.
						return mFile;
					}
					File f = Environment.getExternalStorageDirectory();
					mFile = new File(f.toString() + "/"
							+ getResources().getString(R.string.app_name)
							+ ".apk");
					// getFreeSpace is in bytes, and the check treats apkSize in the same unit.
					long size = f.getFreeSpace();
					// 小于转的文件大小 告诉用户空间不足
					if (size <= apk.apkSize) {
						han.sendEmptyMessage(1);
						return null;
					}
					os = new FileOutputStream(mFile);
					bw = new BufferedOutputStream(os);
					byte[] buffer = new byte[1024];
					int i = -1;
					int loadLength = 0;
					// The notification and the install Intent exist only from here on, and
					// onProgressUpdate depends on both.
					initNotification();
					// temp is the next progress threshold. With apkSize 5,000,000, temp starts at
					// 500,000; once 520,000 bytes are read it publishes 520000*100/5000000 = 10
					// and moves temp to 1,000,000. The 100L keeps the product in long, so it
					// cannot overflow int for large files.
					int temp = apk.apkSize / 10;
					while (true) {
						i = br.read(buffer);
						if (i == -1) {
							break;
						}
						loadLength += i;
						bw.write(buffer, 0, i);
						if (loadLength >= temp) {
							publishProgress((int) (loadLength * 100L / apk.apkSize));
							temp += apk.apkSize / 10;
						}
					}
					// Sent once the stream ends, so the notification always reaches 100 and
					// switches to its install action.
					publishProgress(100);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null; // 下载中断：不把不完整的安装包交给安装程序
			} finally {
				try {
					is.close();
					br.close();
					os.flush();
					bw.flush();
					os.close();
					bw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A non-OK response skips the download and returns mFile unchanged.
			return mFile;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Below 100, the PendingIntent wraps the empty install Intent, so a tap launches
			// nothing useful. At 100, install becomes ACTION_VIEW on the package, and
			// FLAG_UPDATE_CURRENT puts that new data into the existing PendingIntent.
			if (values[0] < 100) {
				// 点击无效
				contentIntent = PendingIntent.getActivity(Home.this, 0,
						install, 0);
			} else {
				// 点击安装
				install.setAction(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(mFile),
						"application/vnd.android.package-archive");
				contentIntent = PendingIntent.getActivity(Home.this, 0,
						install, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			notification.setLatestEventInfo(Home.this, getResources()
					.getString(R.string.app_name), "下载进度：" + values[0] + "%",
					contentIntent);
			// Uses id 0, the same as initNotification, so each update replaces the earlier
			// notification.
			manager.notify(0, notification);
		}

		@Override
		protected void onPostExecute(File file) {
			// A null file covers low space, unmounted storage on a first attempt and any exception
			// during the download.
			if (file == null) {
				Toast.makeText(Home.this, "下载失败，请重试", Toast.LENGTH_SHORT).show();
			} else {
				Intent t = new Intent(Intent.ACTION_VIEW);
				t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				t.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				Home.this.startActivity(t);
			}

		}

	}

	/**
	 * 初始化notification
	 */
	public void initNotification() {
		// FLAG_AUTO_CANCEL removes the notification when it is tapped; the id-0 notification
		// starts at 0% and is then driven by onProgressUpdate.
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon72, "正在升级",
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// 指定notification点击后启动安装任务的Intent，这里没有任何实际的地址，在下载完成后进行赋值
		install = new Intent();
		contentIntent = PendingIntent.getActivity(this, 0, install, 0);
		notification.setLatestEventInfo(this, "练瑜伽", "下载进度0%", contentIntent);
		manager.notify(0, notification);
	}
}
