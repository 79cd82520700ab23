/*
 * Plays a video full screen with a MediaController. It uses the local file
 * velrabex/video/<name>.mp4 on external storage when it exists and the "url" extra otherwise. The
 * first thing it does is tell every registered web page to stop its music. A self-repeating
 * runnable shows the loading overlay every 500 ms while the player is not playing. onPause records
 * the position, onResume seeks back to it, and onDestroy reports vid, source and the watched
 * seconds to the server with Task. Playback errors and completion both end the activity.
 */
package com.velrabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseWebView;
import com.velrabex.view.MyVideoView;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 本地/网络视频的播放
 * */
public class Play extends Activity implements MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener{
	
	private UILApplication app;
	private MyVideoView mVideoView;
	private String url;
	private String name;
	/**
	 * Position in milliseconds saved in onPause and restored once in onResume; -1 means nothing is
	 * pending. It starts at 0, so the first onResume seeks to 0 and starts playback.
	 */
	private int mPositionWhenPaused;
	private boolean allowPlay = true;
	private Handler han = new Handler();
	private View progressView;
	private String vid;
	/**
	 * Start offset in seconds from the "position" extra, applied in onPrepared.
	 */
	private int start;
	/**
	 * Seconds watched, taken in onPause, e.g. 65400 ms gives 65; it is sent as "time" when the
	 * activity is destroyed.
	 */
	private int pos;
	private final String YOUKU = "youku.com";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		
		//保持屏幕不灭
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Queued before init runs; the runnable checks mVideoView for null and reschedules itself
		// until removeCallbacks is called.
		han.post(runnable);
		
		// init must come before startPlay, which needs app, url, name and mVideoView.
		init();
		
		startPlay();
	}
	
	public void startPlay(){
		/* 停止音乐播放 */
		for (BaseWebView webView : app.mlistWeb) {
			if (webView != null){
				webView.loadUrl("javascript:stopMusic()");
			}
		}
		
		// 本地有视频，用本地的，没有，用网络的
		String path = url;
		if (!TextUtils.isEmpty(name)) {
			String file_path = "velrabex/video/" + name + ".mp4";
			String file_path_phone = Environment.getExternalStorageDirectory().getPath() + "/" + file_path;
			File f = new File(file_path_phone);
			if (f.exists()) {
				// Only a file that exists switches the source to the local copy; when name is
				// empty or the file is missing, the URL is streamed.
				path = "file:///sdcard/" + file_path;
			}
		}
		
		LhyUtils.log("play:" + path);
		
		mVideoView.setVideoURI(Uri.parse(path));
		MediaController con = new MediaController(this);
		mVideoView.setMediaController(con);
		con.setAnchorView(mVideoView);
		mVideoView.requestFocus();
		// allowPlay is only turned off in onDestroy.
		if (allowPlay == true) {
			mVideoView.start();
		}
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (mVideoView != null) {
				if(!mVideoView.isPlaying()){
					progressView.setVisibility(View.VISIBLE);
					progressView.setBackgroundColor(Color.BLACK);
				} else {
					progressView.setVisibility(View.GONE);
				}
			}
			// Runs again every 500 ms until removeCallbacks in onDestroy or in the error dialog's
			// button.
			han.postDelayed(this, 500);
		}
	};
	
	public void init() {
		app = (UILApplication) getApplication();
		app.mlistActivity.add(this);
		// 开启硬件加速
		if (getPhoneAndroidSDK() >= 14) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// 获取要播放视频的路径
		Intent intent = this.getIntent();
		url = intent.getStringExtra("url");
		name = intent.getStringExtra("name");
		vid = intent.getStringExtra("vid"); 
		start = intent.getIntExtra("position", 0);

		mVideoView = (MyVideoView) findViewById(R.id.videoView1);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);
		
		progressView = findViewById(R.id.rela_playgressbar);//加载动画
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mVideoView.setLayoutParams(params);
	}

	/** 得到手机安卓版本号 */
	public static int getPhoneAndroidSDK() {
		// Parses the SDK string and returns 0 when it is not a number.
		int version = 0;
		try {
			version = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().toString());
		MobclickAgent.onPause(this);
		try {
			Log.e("android", "onPause:");
			// Both values are read before stopPlayback; onDestroy later reports pos, so onPause
			// has to run first.
			mPositionWhenPaused = mVideoView.getCurrentPosition();
			pos = mVideoView.getCurrentPosition()/1000;
			mVideoView.stopPlayback();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		han.removeCallbacks(runnable);
		mVideoView = null;
		allowPlay = false;
		
		LhyUtils.log("===========position:" + pos);
		Task task = new Task();
		task.execute("https://api.sample-host.example/video/index/play");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().toString()); 
		MobclickAgent.onResume(this);
		try {
			// Restores the paused position once, then sets it to -1 so a later resume without a
			// new pause does not seek again.
			if (mPositionWhenPaused >= 0) {
				mVideoView.seekTo(mPositionWhenPaused);
				mVideoView.start();
				mPositionWhenPaused = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		// Only dialog id 0 is built; any other id returns null.
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this)
					.setTitle("抱歉,该视频暂时无法播放")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									han.removeCallbacks(runnable);
									finish();
								}
							}).create();

		}
		return dialog;

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(this, "抱歉,该视频暂时无法播放", Toast.LENGTH_SHORT).show();
		finish();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Toast.makeText(this, "播放完毕", Toast.LENGTH_SHORT).show();
		finish();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		LhyUtils.log("=============start:" + start*1000);
		// Converts the start offset from seconds to milliseconds, e.g. a position of 30 seeks to
		// 30000.
		mp.seekTo(start*1000);
	}
	
	/**
	 * Form fields for the play report sent from onDestroy: vid, source and the watched seconds in
	 * pos.
	 */
	class Task extends BaseThread{
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair bValue = new BasicNameValuePair("vid", vid);
			BasicNameValuePair bValue2;
			// A URL containing YOUKU is reported with an empty source; any other URL is sent as it
			// is.
			if(url.contains(YOUKU)) {
				bValue2 = new BasicNameValuePair("source", "");
			}else {
				bValue2 = new BasicNameValuePair("source", url);
			}
			BasicNameValuePair bValue3 = new BasicNameValuePair("time", pos + "");
			
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(bValue);
			list.add(bValue2);
			list.add(bValue3);
			return list;
		}
	
		@Override
		public void processData(HashMap<String, Object> map) {
			LhyUtils.log("上传成功" + url);
		}
	}
	
}
