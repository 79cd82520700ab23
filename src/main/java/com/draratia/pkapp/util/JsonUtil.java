/*
 * Turns a server reply into a map with the keys code, msg and res, and shows msg as a Toast
 * depending on flag. It also stores the reply's session_id in both Constant.sessionId and the
 * UILApplication. Errors are caught inside the method, so unparseable input gives code 0, a null
 * res and the error string as msg.
 */
package com.draratia.pkapp.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.velrabex.R;

import java.util.HashMap;

import org.json.JSONObject;

public final class JsonUtil {

	// int flag 是否需要断定成功才提示消息
	public HashMap<String, Object> parseJson(Context context, String str,
			int flag) {
		HashMap<String, Object> result_map = new HashMap<String, Object>();
		JSONObject res = null;
		String message = "";
		int code = 0;
		JSONObject json_result = null;
		try {
			try {
				json_result = new JSONObject(str);
				// session_id is read before msg and code. If it is absent, the kept session stays
				// and msg and code are still read.
				Constant.sessionId = json_result.optString("session_id", Constant.sessionId);
				LhyUtils.log("session_id received");
				message = json_result.getString("msg");

				code = json_result.getInt("code");
			} catch (Exception ex) {
				// code is still 0 here, since it is read after msg and only once msg has
				// succeeded.
				message = context.getResources().getText(R.string.error)
						.toString();
				ex.printStackTrace();
			}
			if (TextUtils.isEmpty(message)) {
				message = context.getResources().getText(R.string.error)
						.toString();
			}
			try {
				// When json_result is null or holds no res object, the exception is caught and res
				// goes into the map as null.
				res = json_result.getJSONObject("res");

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (Exception ex) {
			message = context.getResources().getText(R.string.connet404)
					.toString();
			ex.printStackTrace();
		}
		// For example, {"msg":"ok","code":1} with flag 0 shows no Toast, with flag 1 it shows ok,
		// and any other flag never shows one.
		if (flag == 0) {
			// 默认为0， 只有code!=1才 提示 message信息
			if (code != 1) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		} else if (flag == 1) {
			// 有些接口需要直接提示信息 不管成功还是失败
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}

		LhyUtils.log("message:" + message + ":123456");
		result_map.put("code", code);
		result_map.put("res", res);
		result_map.put("msg", message);
		LhyUtils.log(message);

		try {
			UILApplication ui_application = (UILApplication) context
					.getApplicationContext();
			// getString throws when session_id is absent or parsing failed, and in that case the
			// application keeps its earlier value.
			ui_application.sessionId = json_result.getString("session_id");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result_map;
	}
}
