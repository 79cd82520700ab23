// Stand-in for the Tencent QQ SDK's Tencent sign-in/share service: signs in one stand-in QQ account, keeps the last share asked for.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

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

		/** The stand-in account's sign-in answer ({openid, access_token, expires_in}) reaches the listener. */
	public int login(Fragment fragment, String scope, final IUiListener listener) {
		// Answers on the main thread with a made-up token and no sign-in screen, unlike the QQ
		// SDK, which sends the user to QQ or a web page.
		final JSONObject answer = new JSONObject();
		try {
			answer.put("ret", 0).put("openid", "STANDIN" + appId.hashCode()).put("expires_in", "7776000")
					.put("access_token", Long.toHexString(new Random().nextLong()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(answer);
			}
		});
		return 0;
	}

	/**
	 * Always reports an error here, unlike the QQ SDK, which reads the sign-in result out of the
	 * Intent.
	 */
	public boolean handleLoginData(Intent data, IUiListener listener) {
		fail(listener, "no QQ sign-in result");
		return false;
	}

		/** The last share to Qzone asked for; no Qzone is here, so the listener hears it failed. */
	public static Bundle lastShare;

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		lastShare = params;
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
