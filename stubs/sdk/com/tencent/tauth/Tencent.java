// Stand-in for the Tencent QQ SDK's Tencent sign-in/share service: keeps a session set by the app, never signs anyone in.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class Tencent {
	private static final int ERROR_UNAVAILABLE = -6;

	private final String appId;
	private String accessToken;
	private String openId;
	private long expiresAt;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void setAccessToken(String token, String expiresInSeconds) {
		accessToken = token;
		expiresAt = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000L;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public boolean isSessionValid() {
		return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
	}

	public void logout(Context context) {
		accessToken = null;
		openId = null;
		expiresAt = 0;
	}

	/** No QQ client or sign-in service is here: the attempt fails and the listener hears so. */
	public int login(Fragment fragment, String scope, IUiListener listener) {
		fail(listener, "QQ sign-in is not available (app " + appId + ")");
		return ERROR_UNAVAILABLE;
	}

	public boolean handleLoginData(Intent data, IUiListener listener) {
		fail(listener, "no QQ sign-in result");
		return false;
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		fail(listener, "Qzone sharing is not available");
	}

	private void fail(final IUiListener listener, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError(ERROR_UNAVAILABLE, message, null));
			}
		});
	}
}
