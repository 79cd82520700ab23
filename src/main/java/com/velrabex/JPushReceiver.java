/*
 * Handles JPush SDK broadcasts. On every delivery it first refreshes shared state: it stores the
 * telephony device id in Constant.meid and has MyUtils.read load saved data into the
 * UILApplication. Then it branches on the intent action. Only a custom message
 * (ACTION_MESSAGE_RECEIVED) leads to visible output: its extra JSON is parsed, and
 * initNotification posts a system notification that opens Home carrying that JSON. Registration,
 * notification, open, rich-push and connection actions are only logged, and printBundle renders
 * their extras.
 */
package com.velrabex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.UILApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
	    private final String TAG="jpush";
	    public Context mcontext;
	    @Override
		public void onReceive(Context context, Intent intent) {
			mcontext=context;
			Bundle bundle = intent.getExtras();
			Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction()
					+ ", extras: " + printBundle(bundle));
			TelephonyManager tm = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE); 
			String deviceId = tm.getDeviceId();//获取智能设备唯一编号 
			String androidId = Settings.Secure.getString(mcontext.getContentResolver(),
				        Settings.Secure.ANDROID_ID);
			LhyUtils.log("deviceId:"+deviceId);
			LhyUtils.log("androidId:"+androidId);
			// This runs before the action is checked, so every broadcast type, even a connection
			// change, overwrites Constant.meid and reloads the application data through
			// MyUtils.read.
			Constant.meid=deviceId;
			MyUtils util=new MyUtils();
			util.read(mcontext, (UILApplication)mcontext.getApplicationContext());
			// The registration id from the SDK is only logged here and is not kept anywhere.
			if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
				String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
				Log.d(TAG, "[MyReceiver] 接收Registration Id : " +regId);
								
			} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
				Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
				processCustomMessage(context, bundle);
			    // EXTRA_EXTRA is the JSON payload and must hold a page key. Every key that
			    // getString reads in the matching branch must also exist, for example id and name
			    // for video. Otherwise a JSONException jumps to the catch and no notification is
			    // posted. An unknown page value matches no branch and goes straight on to the
			    // notification.
			    String msg=bundle.getString(JPushInterface.EXTRA_EXTRA);
				try {
					JSONObject jo=new JSONObject(msg);
					String page=jo.getString("page");
					if(page.equals("video")){
						Intent intent2 = new Intent(mcontext, VideoDetail.class);
						intent2.putExtra("vid", jo.getString("id"));
						intent2.putExtra("name", jo.getString("name"));
					}else if(page.equals("music")){
						Intent intent2 = new Intent(mcontext, PushMusic.class);
						intent2.putExtra("url", "https://media.studio.example/index.php?s=/Music/Public/play/id/"+jo.getString("id"));
						
					}else if(page.equals("article")){
						Intent intent2 = new Intent(mcontext, ArticleDetail.class);
						intent2.putExtra("url", jo.getString("url"));
						intent2.putExtra("title", jo.getString("title"));
						intent2.putExtra("id", jo.getString("id"));
					}else if(page.equals("venue")){		
						Intent intent2 = new Intent(mcontext, VenueDetail.class);
						intent2.putExtra("vid", jo.getString("id"));
					}else if(page.equals("lesson")){
						Intent intent2 = new Intent(mcontext, LessonDetail.class);
						intent2.putExtra("courses_id", jo.getString("id"));
					}else if(page.equals("dialogue")){
						Intent intent2 = new Intent(mcontext, Dialogue.class);
						intent2.putExtra("id", jo.getString("id"));
						intent2.putExtra("name", jo.getString("name"));
					}
					String mess=bundle.getString(JPushInterface.EXTRA_MESSAGE);
					// Whatever page was, the notification opens Home with the whole extra JSON
					// string under msg. FLAG_ACTIVITY_NEW_TASK is needed because the start comes
					// from a receiver context rather than an activity.
					Intent intent2 = new Intent(mcontext, Home.class);
					intent2.putExtra("msg", msg);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					initNotification(intent2,mess);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
				Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
				int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
				Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
		        
			} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
				Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
		        
			} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
				Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
				
			} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
				boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
				Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
			} else {
				Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
			}

		}
		/**
		 * Uses mcontext, so it relies on onReceive having assigned that field first. The fixed
		 * notification id 0 makes each new message replace the previous one instead of stacking.
		 * The auto-cancel flag removes the notification once the user taps it.
		 */
		public void initNotification(Intent intent2,String mess){
			
		
		    NotificationManager mNotificationManager = (NotificationManager)mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
		    PendingIntent mPendingIntent = PendingIntent.getActivity(mcontext, 0, intent2, Intent.FLAG_ACTIVITY_NEW_TASK);
		    Notification mNotification = new Notification.Builder(mcontext)
		                    .setContentTitle("运动助手")
		                    .setContentText(mess)
		                    .setSmallIcon(R.drawable.icon72)
		                    .setContentIntent(mPendingIntent)
		                    .build();
		    mNotification.flags=Notification.FLAG_AUTO_CANCEL;           
		    mNotificationManager.notify(0, mNotification);
		}
		/**
		 * Writes each extra as a "key:..., value:..." line for the debug log. The notification id
		 * key is read with getInt and the connection key with getBoolean, because those extras
		 * hold an int and a boolean, and getString on them would print null.
		 */
		private static String printBundle(Bundle bundle) {
			StringBuilder sb = new StringBuilder();
			for (String key : bundle.keySet()) {
				if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
					sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
				}else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
					sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
				}else{
					sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
				}
			}
			return sb.toString();
		}
		private void processCustomMessage(Context context, Bundle bundle) {
		}
}
