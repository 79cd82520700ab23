/*
 * Settings screen fragment that shows the signed-in user's name, photo and app version, and sends
 * taps on its rows either to other screens or, when no key id is stored, to the login screen.
 * init() rebuilds the view state from stored login data; it runs on create, on every resume and
 * after logout. An update check (Update) fills the shared ServerApk through parseJson and compares
 * it with the installed versionCode to decide whether to offer a dialog. Accepting the dialog
 * starts DownApk, which saves the package to external storage with progress shown in a
 * notification, checks that the file has this app's package name and signing certificates, then
 * opens the installer. The fields han, apk, mFile, install, contentIntent and notification carry
 * state between these steps.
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
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.ServerApk;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener both for its own rows and for the buttons of the logout popup, so a
 * single onClick switch handles both.
 */
public class Setting extends Fragment implements View.OnClickListener
{
	private Button exit;
	private PopupWindow popwindow;
	private View view;
	private Intent intent,install;
	private UILApplication app;
	/**
	 * The default head image stands in while loading, for an empty URI and on failure; results are
	 * cached in memory and on disk.
	 */
	private DisplayImageOptions options = 
			new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default_head) 
			.showImageForEmptyUri(R.drawable.default_head)
			.showImageOnFail(R.drawable.default_head)
			.cacheInMemory()
			.cacheOnDisc()
			.build();
	private ImageView red_cicle;
	private NotificationManager manager;
	private Notification notification;
	private File mFile;
	private PendingIntent contentIntent;
	private Intent plainLoginIntent;//登录界面（不带status参数）
	/**
	 * Becomes false once the message row is opened, so the red dot stays hidden when init() runs
	 * again on later resumes of this fragment instance.
	 */
	private boolean isfirst=true;
	private ServerApk apk=new ServerApk();
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * created the fragment. DownApk sends message 1 here from its background thread so that the
	 * low-space toast is shown on that thread.
	 */
	private Handler han=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				Toast.makeText(getActivity(), "下载失败，sdcard空间不足", Toast.LENGTH_SHORT).show();
			}
		}
	};
	private String dialogMessage,dialogTitle;
	/**
	 * Set from the integer versionCode, but kept as a double so it can be compared directly with
	 * the server's version value.
	 */
	private double clientVersion=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		view=inflater.inflate(R.layout.setting, null);
		init();
		return view;
	}
	/**
	 * Safe to call more than once. Each call re-reads the saved login into app, then refreshes the
	 * name, photo, red dot, logout button and version label.
	 */
	public void init()
	{
		
		view.findViewById(R.id.rela1).setOnClickListener(this);
		view.findViewById(R.id.rela2).setOnClickListener(this);
		view.findViewById(R.id.rela3).setOnClickListener(this);
		view.findViewById(R.id.rela_message).setOnClickListener(this); 
		view.findViewById(R.id.rela_exp).setOnClickListener(this);
		view.findViewById(R.id.table).setOnClickListener(this);
		view.findViewById(R.id.rela_invite).setOnClickListener(this);
		view.findViewById(R.id.rela_business_card).setOnClickListener(this);
		this. app=(UILApplication) getActivity().getApplication();
		MyUtils util=new MyUtils();
		
		// Fills the UILApplication fields (keyId, nickname, pic) that the rest of init() and
		// onClick read.
		util.read(getActivity(), app);
		LhyUtils.log("app keyid:"+app.keyId);
		TextView name=(TextView) view.findViewById(R.id.name);
		name.setText(TextUtils.isEmpty(UILApplication.keyId)?"请登录":app.nickname);
		ImageView head=(ImageView) view.findViewById(R.id.photo);
		new Loader(options, app.pic, head);
		
		red_cicle=(ImageView) view.findViewById(R.id.red_cicle);
		// The red dot shows only when Home reports a new prompt, the message list hasn't been
		// opened yet, and Home.isPush is false.
		if(Home.new_prompt==1&&isfirst&&!Home.isPush){
			red_cicle.setVisibility(View.VISIBLE);
			}
		// intent is replaced again further down, so after init() it holds a plain Login intent
		// without the "status" extra. The rela_exp, table and rela_invite cases use that plain
		// version.
		intent=new Intent(getActivity(), Login.class); 
		intent.putExtra("status", "status");
		plainLoginIntent=new Intent(getActivity(), Login.class);
		view.findViewById(R.id.about).setOnClickListener(this);
		view.findViewById(R.id.update).setOnClickListener(this);
		view.findViewById(R.id.advace).setOnClickListener(this);
		//密码 、手机各个点击事件
		view.findViewById(R.id.img_click_phone).setOnClickListener(this);
		view.findViewById(R.id.img_click_password).setOnClickListener(this);
		exit=(Button) view.findViewById(R.id.exit);
		exit.setOnClickListener(this);
		// With no key id, the logout button and the linear1 block are hidden; once a login has
		// been saved they show again.
		if(TextUtils.isEmpty(UILApplication.keyId)){
			exit.setVisibility(View.GONE);
			view.findViewById(R.id.linear1).setVisibility(View.GONE);
		}else{
			exit.setVisibility(View.VISIBLE);
			view.findViewById(R.id.linear1).setVisibility(View.VISIBLE);
		}
		intent=new Intent(getActivity(), Login.class);
	
		
		PackageManager pm=getActivity().getPackageManager();
		PackageInfo info=null;
		try {
			info=pm.getPackageInfo(getActivity().getPackageName(),PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		//设置当前版本
		TextView version=(TextView) view.findViewById(R.id.version);
		// Produces a label such as "v" followed by the manifest versionName.
		version.setText("v"+info.versionName);
	}
	
	/**
	 * Expects map "res" to hold a JSONObject with a nested "newest_application_version" object,
	 * and map "code" to hold an Integer. If a JSONException is thrown, the assignments made before
	 * the failing key stay and the rest keep their old values.
	 */
	public void parseJson(HashMap<String, Object> map){
		try {
			JSONObject j=((JSONObject) map.get("res")).getJSONObject("newest_application_version");
			apk.serverVersion=j.getDouble("version");
			apk.updateInfo=j.getString("description");
			apk.ApkUrl=j.getString("file_url");
			apk.apkSize=j.getInt("file_size");
			apk.status=(Integer)map.get("code");
			apk.date=j.getString("date");
			dialogMessage=apk.updateInfo;
			dialogTitle="升级";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * The positive button starts a download of apk.ApkUrl, so parseJson must have run first.
	 * Unlike showDialogPrompt, the negative button here closes the whole activity.
	 */
	public void showDialogForce(){
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity())
		.setTitle(dialogTitle)
		.setMessage(dialogMessage)
		.setIcon(R.drawable.icon72)
		.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				PackageManager pm=getActivity().getPackageManager();
					try {
						pm.getPackageInfo(getActivity().getPackageName(),0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
			
					// Each tap creates a new task, because an AsyncTask instance can be executed
					// only once.
					DownApk down=new DownApk();
					down.execute(apk.ApkUrl);
			}
		}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
				
			}
		});
		builder.create().show();
	}
	public void showDialogPrompt(){
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity())
		.setTitle(dialogTitle)
		.setMessage(dialogMessage)
		.setIcon(R.drawable.icon72)
		.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				PackageManager pm=getActivity().getPackageManager();
					try {
						pm.getPackageInfo(getActivity().getPackageName(),0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
			
					DownApk down=new DownApk();
					down.execute(apk.ApkUrl);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		builder.create().show();
	}
	/**
	 * Posts notification id 0; later progress updates and the completion update reuse the same id,
	 * so one entry is replaced rather than several stacked. install starts out empty and is filled
	 * in only in onPostExecute.
	 */
	public void initNotification(){
		manager=(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notification=new Notification(R.drawable.icon72,"正在升级",System.currentTimeMillis());
		// Auto-cancel removes the notification when the user taps it.
		notification.flags=Notification.FLAG_AUTO_CANCEL;//删除通知
		install=new Intent();
		contentIntent=PendingIntent.getActivity(getActivity(),0, install, 0);
		notification.setLatestEventInfo(getActivity(), "安装", "下载进度：0%", contentIntent);
		manager.notify(0, notification);
	}
	/**
	 * Returns true only when the archive parses, declares this app's package name, carries at
	 * least one signature, and its signature array equals the installed app's array element by
	 * element and in order. Any other outcome returns false.
	 */
	private boolean isSignedLikeThisApp(File file){
		PackageManager pm=getActivity().getPackageManager();
		String packageName=getActivity().getPackageName();
		PackageInfo archive=pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if(archive==null||!packageName.equals(archive.packageName)||archive.signatures==null||archive.signatures.length==0){
			return false;
		}
		try {
			PackageInfo self=pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			return Arrays.equals(self.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	//实现异步下载内容
	
	
	class DownApk extends AsyncTask<String,Integer,File>{
		
		/**
		 * Downloads the URL in urlStr[0] to <external storage>/<app_name>.apk and returns mFile.
		 * If the response isn't 200 or storage isn't mounted, nothing is written and mFile is
		 * returned as it stands, which is null on a first attempt, so onPostExecute then shows the
		 * failure toast.
		 */
		@Override
		protected File doInBackground(String... urlStr) {
			
			int loadLength=0;
			int temp;
			HttpURLConnection conn=null;
			URL url;
			InputStream in=null;
			BufferedInputStream bis=null;
			FileOutputStream fos=null;
			BufferedOutputStream bos=null;
			
			try{
				LhyUtils.log("url:"+urlStr[0]);
					url=new URL(urlStr[0]);
					conn=(HttpURLConnection) url.openConnection();
					// Only the connect step is limited, to 3000 ms; no read timeout is set.
					conn.setConnectTimeout(3000);
					if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
						in=conn.getInputStream();
						bis=new BufferedInputStream(in);
						if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
							File sdcardDir=Environment.getExternalStorageDirectory();
							mFile=new File(sdcardDir.toString()+"/"+getResources().getString(R.string.app_name)
									+".apk");	
							long sdFreeSpace=sdcardDir.getFreeSpace();//求当前sd卡的剩余空间
							// Free space is compared with the size the server reported. When it
							// doesn't fit, the toast message is sent and the method returns before
							// anything is written to the file.
							if(sdFreeSpace<=apk.apkSize){
								han.sendEmptyMessage(1);
								return mFile;					
							}
							fos=new FileOutputStream(mFile);
							bos=new BufferedOutputStream(fos);
									
							byte[] buf=new byte[1024];
							int len;	
							initNotification();	
							// temp is the byte threshold for the next progress report, moved
							// forward in steps of one tenth of the reported size.
							temp=apk.apkSize/10;				
							while((len=bis.read(buf))!=-1){
								loadLength+=len;
								bos.write(buf,0,len);
								// For example, with apkSize 1,000,000 the first threshold is
								// 100,000. A read that brings loadLength to 100,352 publishes
								// 100,352*100/1,000,000 = 10, and the next threshold becomes
								// 200,000.
								if(loadLength>=temp){
									publishProgress(loadLength*100/apk.apkSize);
									temp+=(apk.apkSize/10);
								}	
							}						
							// Sent even when the byte count differs from apkSize, so the
							// notification always ends at 100% after the loop.
							publishProgress(100);
						}
					}
				
			}catch(Exception e){
				e.printStackTrace();
			} finally{
				// Runs on success, early return and exception alike, so both streams are released;
				// a failure while closing is only logged.
				try{
					if(in!=null)
						in.close();
					if(bis!=null)
						bis.close();
					if(fos!=null)
						fos.flush();
					if(bos!=null)
						bos.flush();
					if(fos!=null)
						fos.close();
					if(bos!=null)
						bos.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return mFile;	
		}
		@Override
	   	protected void onProgressUpdate(Integer... values) {
			// While below 100, contentIntent is rebuilt from install, which has no action or data
			// yet; the intent that opens the installer is set only in onPostExecute.
			if(values[0]<100){
				contentIntent=PendingIntent.getActivity(getActivity(),0, install, 0);
			}
			
			notification.setLatestEventInfo(getActivity(), getResources().getString(R.string.app_name), "下载进度："+values[0]+"%", contentIntent);
			manager.notify(0, notification);
	   	}
	   	@Override
	   	protected void onPostExecute(File result) {
	   		// A missing file or one that fails the package and signature check ends in a toast;
	   		// only a matching file reaches the notification update and the installer.
	   		if(result==null||!isSignedLikeThisApp(result)){
	   			Toast.makeText(getActivity(), "下载失败，请重试", Toast.LENGTH_SHORT).show();				
	   		}else{
	   			// notification is null if the download never reached initNotification, for example
	   			// when free space was too low.
	   			if(notification!=null){
	   				install.setAction(Intent.ACTION_VIEW);
	   				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   				install.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
	   				contentIntent=PendingIntent.getActivity(getActivity(),0, install,PendingIntent.FLAG_UPDATE_CURRENT );
	   				notification.setLatestEventInfo(getActivity(), getResources().getString(R.string.app_name), "下载进度：100%", contentIntent);
	   				manager.notify(0, notification);
	   			}
	   			//安装应用
	   			Intent intent=new Intent(Intent.ACTION_VIEW);
	   			// Opens the system package installer on the downloaded file right away, in
	   			// addition to the tappable notification.
	   			intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
	   			startActivity(intent);
	   		}
	   	}	
	}
	/**
	 * Update check run through BaseThread: it shows a toast first, sends a single "type"
	 * parameter, then hands the response map to processData.
	 */
	class Update extends BaseThread{

		@Override
		public void onPreExecute() {

			super.onPreExecute();
			Toast.makeText(getActivity(), "正在检查更新", Toast.LENGTH_SHORT).show();
		}
		
		
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();			
			list.add(new BasicNameValuePair("type", "android_yoga_courses"));
			return list;
		}
		@Override
		public void processData(HashMap<String, Object> map) {
			parseJson(map);
			PackageManager pm=getActivity().getPackageManager();
			try {
				PackageInfo info=pm.getPackageInfo(getActivity().getPackageName(),0);
				// If the lookup fails, clientVersion keeps its previous value, which is 0 on the
				// first check.
				clientVersion=info.versionCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			han.post(new Runnable(){
				@Override
				public void run() {
					// For example, with versionCode 12 and server version 13.0 the prompt dialog
					// opens; with 13 against 13.0 only the up-to-date toast appears.
					if(clientVersion>=apk.serverVersion)
						Toast.makeText(getActivity(), "您当前已经是最新版本了", Toast.LENGTH_SHORT).show();
					else
						showDialogPrompt();	
				}
				
			});	
		}
		
	}

	
	/**
	 * Builds a new full-screen, focusable popup each time it is called and stores it in popwindow.
	 * Its send, cancel and parent views route back to this fragment's onClick.
	 */
	public void initPopwindow(){
		View popview = getActivity().getLayoutInflater().inflate(R.layout.pop_register1,null);
		popwindow=new PopupWindow(popview,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		popwindow.setOutsideTouchable(true);
		popwindow.setFocusable(true);
		popwindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent1));
		TextView message=(TextView) popview.findViewById(R.id.message);
		message.setText("是否退出练瑜伽");
		popview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_OUTSIDE)
				{popwindow.dismiss();}
				// Returning false leaves the touch unconsumed, so the child views still get their
				// clicks.
				return false;
			}
		});
		TextView send=(TextView) popview.findViewById(R.id.send);
		send.setOnClickListener(this);
		send.setText("确定");
		popview.findViewById(R.id.cancel).setOnClickListener(this);
		popview.findViewById(R.id.parent).setOnClickListener(this);
	}
	/**
	 * Rows that need a login open Login when UILApplication.keyId is empty and otherwise open
	 * their target screen. Most cases then log an analytics event.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		
		//弹出弹出框的事件处理
		case R.id.parent:
			popwindow.dismiss();
			break;
		case R.id.rela1:
			 if(TextUtils.isEmpty(UILApplication.keyId)){
				 Intent intent=new Intent(getActivity(), Login.class);
				 intent.putExtra("status", "status");
					startActivity(intent);
					// The event key joins the two Class strings, for example "class
					// com.velrabex.Setting2class com.velrabex.Login".
					LhyUtils.umengEvent(getActivity(), Setting.class+"2"+Login.class.toString(), null);
					break;
			 }
			 else{
				Intent in=new Intent(getActivity(), PersonalFileActivity.class);
				startActivity(in);
				LhyUtils.umengEvent(getActivity(), Setting.class+"2"+PersonalFileActivity.class.toString(), null);
				break;
			}
		case R.id.rela2: 
			if(TextUtils.isEmpty(UILApplication.keyId)){
				Intent intent=new Intent(getActivity(), Login.class);
				intent.putExtra("status", "status");
				startActivity(intent);
			} 
			else{
				Intent in=new Intent(getActivity(), CollectList.class);
				startActivity(in);
			}
			// Logged after either branch, so a tap while logged out still records the CollectList
			// key.
			LhyUtils.umengEvent(getActivity(), Setting.class+"2"+CollectList.class.toString(), null);
			break;
		case R.id.rela3:
			Intent in =new Intent(getActivity(), DownloadList.class);
			startActivity(in);
			LhyUtils.umengEvent(getActivity(), Setting.class+"2"+DownloadList.class.toString(), null);
			break;
		case R.id.advace:
			Intent in1 =new Intent(getActivity(), Advace.class);
			startActivity(in1);
			LhyUtils.umengEvent(getActivity(), Setting.class+"2"+Advace.class.toString(), null);
			break;
		case R.id.cancel:
			popwindow.dismiss();
			break;
		case R.id.send:
			//退出练瑜伽
			  Constant.sessionId = null;
			  // Logout clears the session id and saves a new Data object through MyUtils. The
			  // init() call below then reads that saved state back and hides the logout controls.
			  MyUtils utils = new MyUtils();
			  Data data = new Data();
			  utils.save(getActivity(), data);
			  popwindow.dismiss();	
			  init();
			  break;
		case R.id.rela_business_card:
	    	 if(TextUtils.isEmpty(UILApplication. keyId)){
	    		Intent intent=new Intent(getActivity(), Login.class);
	    		intent.putExtra("status", "status");
	    		startActivity(intent);
	    	}else{
	    		Intent intent=new Intent(getActivity(), IndC.class);
	    		startActivity(intent);
	    	}
	    	 LhyUtils.umengEvent(getActivity(), Setting.class+"2"+IndC.class.toString(), null);
	    	 break;
		case R.id.rela_message:
			Intent in_mes=new Intent(getActivity(),MessageList.class);
			startActivity(in_mes);
			LhyUtils.umengEvent(getActivity(), Setting.class+"2"+MessageList.class.toString(), null);
			isfirst=false;
			red_cicle.setVisibility(View.INVISIBLE);
			break;
		case R.id.rela_exp:
			if(TextUtils.isEmpty(app.keyId)){
	    		 startActivity(intent);
	    	}else{
	    		Intent intent=new Intent(getActivity(), Exp.class);
	    		startActivity(intent);	    		
	    	}
			LhyUtils.umengEvent(getActivity(), Setting.class+"2"+Exp.class.toString(), null);
			break;
		case R.id.table:
			// Uses the plain Login intent left by init() when logged out, otherwise WeekLesson;
			// this case logs no event.
			startActivity(TextUtils.isEmpty(app.keyId) ? intent : new Intent(getActivity(), WeekLesson.class));
			break;
		case R.id.rela_invite:
			if(TextUtils.isEmpty(app.keyId)){
	    		startActivity(intent);
	    	}else{
	    		Intent intent=new Intent(getActivity(), Invite.class);
	    		startActivity(intent);
	    	}
			LhyUtils.umengEvent(getActivity(), Setting.class+"2"+Invite.class.toString(), null);
			break;
		case R.id.img_click_phone:
			if(TextUtils.isEmpty(app.keyId)){
				startActivity(plainLoginIntent);
				}else {
				Intent intent = new Intent(getActivity(), ModifyPhone1.class);
				// The same ModifyPhone1 screen serves both rows; the "id" extra is 1 for phone
				// here and 2 for password below.
				intent.putExtra("id", 1);
				startActivity(intent);
				}
			LhyUtils.umengEvent(getActivity(), Setting.class+"2"+"modify_phone", null);
			break;
		case R.id.img_click_password:
			if(TextUtils.isEmpty(app.keyId)){
				startActivity(plainLoginIntent);
				}else {
				Intent intent = new Intent(getActivity(), ModifyPhone1.class);
				intent.putExtra("id", 2);
				startActivity(intent);
				}
			LhyUtils.umengEvent(getActivity(), Setting.class+"2"+"modify_password", null);
			break;
		case R.id.update:
			//检查更新
			Update update=new Update();
			// Starts the update check against the version endpoint; the result is handled in
			// Update.processData.
			update.execute("https://api.app.example/main/service/get_last_version");
			LhyUtils.umengEvent(getActivity(), Setting.class+"/app_update", null);
			break;
		case R.id.about:
			Intent in_about=new Intent(getActivity(), About.class);
			startActivity(in_about);
			LhyUtils.umengEvent(getActivity(), Setting.class+"2"+About.class.toString(), null);
			break;
		case R.id.exit:
			exit.setEnabled(true);
		    // A new popup is created on every tap, and it is shown anchored under the temp view.
		    initPopwindow(); 
		    popwindow.showAsDropDown(view.findViewById(R.id.temp), 0, 0);
		    LhyUtils.umengEvent(getActivity(), Setting.class+"/exit", null);
			break;
		default:
			break;
		}
		
	}
	/**
	 * Calling init() on every resume picks up a login or logout made on another screen. The
	 * page-start call pairs with the page-end in onPause under the same class-name key.
	 */
	@Override
	public void onResume(){
		super.onResume();
		init();
		MobclickAgent.onPageStart(getClass().toString()); // 页面名称(手动统计页面)
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd(getClass().toString()); // 页面名称(手动统计页面)
	}
}
