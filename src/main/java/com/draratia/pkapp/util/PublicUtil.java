/*
 * Copies the profile fields of a login-style response into both the application object and a Data
 * instance, and reads the WebView cookie string for a URL. Both methods keep their results in
 * memory; nothing is persisted here.
 */
package com.draratia.pkapp.util;

import android.webkit.CookieManager;

import org.json.JSONObject;

public class PublicUtil {
	/*
	 * 保存个人信息
	 */
	public void save(UILApplication app, Data data, JSONObject res) {
		// Fields are assigned in order, so a missing key throws and leaves the earlier fields set
		// while the later ones keep their old values.
		try {
			// keyId is static on UILApplication, so every later request that reads
			// UILApplication.keyId sees this value.
			UILApplication.keyId = data.keyId = res.getString("auth_key_id");
			app.pic = data.picture = res.getString("pic");
			app.nickname = data.nickname = res.getString("nickname");
			app.phone = data.phone = res.getString("mobile");
			app.birthday = data.birth = res.getString("birthday");
			app.sex = data.sex = res.getString("gender");
			app.addr = data.addr = res.getString("addr");
			app.uid = data.id = res.getString("uid");
			Constant.sessionId = res.getString("session_id");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public String getCookies(String urlStr){
		CookieManager cookieManager = CookieManager.getInstance();
		// CookieManager returns null when no cookies are stored for the URL, and the null is
		// returned as is.
		String cookieStr = cookieManager.getCookie(urlStr);
		LhyUtils.log("----cookieStr:"+cookieStr);
		return cookieStr;
	}
}
