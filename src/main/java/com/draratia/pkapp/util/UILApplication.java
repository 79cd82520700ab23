package com.draratia.pkapp.util;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velrabex.base.BaseWebView;

/**
 * The application: shared login profile, chosen city and location, the open activities and music
 * web views. It keeps activity on the current screen, which BaseThread takes as its Context.
 */
public class UILApplication extends Application implements Application.ActivityLifecycleCallbacks {
	public static String keyId = "";
	public static List<Activity> mlistActivity = new ArrayList<Activity>();
	public static Activity activity;

	public String pic = "", nickname = "", phone = "", birthday = "", sex = "", addr = "", uid = "";
	public String city = "", city_code = "", location_city = "", location_city_code = "", keyword = "";
	// -1 means not set yet
	public double lat = -1, lng = -1, location_lat = -1, location_lng = -1;
	public List<BaseWebView> mlistWeb = new ArrayList<BaseWebView>();
	public Handler hanSwitch, han_week;
	public String sessionId;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		registerActivityLifecycleCallbacks(this);
	}

	public void exit() {
		for (Activity a : mlistActivity) {
			a.finish();
		}
		mlistActivity.clear();
	}

	public void onActivityCreated(Activity a, Bundle b) { activity = a; }
	public void onActivityResumed(Activity a) { activity = a; }
	public void onActivityStarted(Activity a) {}
	public void onActivityPaused(Activity a) {}
	public void onActivityStopped(Activity a) {}
	public void onActivitySaveInstanceState(Activity a, Bundle b) {}
	public void onActivityDestroyed(Activity a) {}
}
