/*
 * Splash screen: shows the welcome layout, makes sure the app folders exist on external storage,
 * reads a stored "count" value and then moves on to Home. With no active network it shows a toast
 * and starts Home at once without finishing itself. Otherwise it posts action after delayMillis,
 * and action starts Home and finishes this screen. onResume and onPause forward the lifecycle to
 * the push SDK.
 */
package com.velrabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.ServerApk;
import com.draratia.pkapp.util.UILApplication;

import java.io.File;

public class Welcome extends Activity {
	private UILApplication app;
	private NotificationManager manager;
	private Notification notification;
	private PendingIntent contentIntent;
	private Intent install;
	private File mFile;
	private ServerApk apk = new ServerApk();
	private ImageView image;
	private int delayMillis = 500;
	private Handler han = new Handler();
	private SharedPreferences preferences;
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		init();
		preferences = getSharedPreferences("count",MODE_PRIVATE);
		// The stored value defaults to 0 when the "count" preferences file has no entry.
		count = preferences.getInt("count", 0);
		if(!isNetworkConnected( this )){
			Toast.makeText(this,"网络连接异常",Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, Home.class);
			startActivity(intent);
		}else{
				han.postDelayed(action, delayMillis);
		}
		
	}
	private String result = null;
	
	private String assertFolderName="music";  
    private String targetFolderPath="/mnt/sdcard/velrabex/"+assertFolderName;  
	public void init(){
		app = (UILApplication) getApplication();
		image = (ImageView) findViewById(R.id.imageView1);
		
		//监测/mnt/sdcard/velrabex/是否存在
		File tempfile = new File("/mnt/sdcard/velrabex");
		LhyUtils.log("++++"+tempfile.exists());
		if(tempfile.exists()==false){
		    boolean boo = tempfile.mkdir();
		    LhyUtils.log(boo);
		}       
        //监测targetFolderPath是否存在
        tempfile = new File(targetFolderPath);
        if(tempfile.exists()==false){ 
            tempfile.mkdir();
        }
        
        File tempfile2 = new File("/mnt/sdcard/velrabex/music/music");
		if(tempfile2.exists()==false)
		    tempfile2.mkdir();        
        
	}
	
	@Deprecated
	protected Dialog onCreateDialog(int id){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		.setTitle("抱歉")
		.setMessage("仅支持android 4.0以上版本")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setIcon(R.drawable.icon72);
		return dialog.create();
	}
	
	private Runnable action = new Runnable() {
		public void run() {
			Intent i = new Intent(Welcome.this,Home.class);
			startActivity(i);
			finish();
		}
	};
	
	/**
	 * Returns false for a null context or when there is no active network; otherwise it returns
	 * whether the active network reports itself as available.
	 */
	public boolean isNetworkConnected(Context context) { 
        if (context != null) { 
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context 
                    .getSystemService(Context.CONNECTIVITY_SERVICE); 
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo(); 
            if (mNetworkInfo != null) { 
                return mNetworkInfo.isAvailable(); 
            } 
        } 
        return false; 
    } 
	@Override
	protected void onResume() {
		super.onResume();
		// This call is paired with JPushInterface.onPause in onPause, so the push SDK sees each
		// resume and pause of this screen.
		JPushInterface.onResume(this);//极光推送
	}
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);//极光推送
	}
	
}
