package com.velrabex.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.velrabex.R;
import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.UILApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Posts one request on a worker thread and delivers the parsed reply through a Handler. Subclasses
 * supply the pairs and consume the map.
 */
public abstract class BaseThread extends Thread {
	private ArrayList<NameValuePair> pairList;
	private Context context;
	private String[] params;

	public BaseThread() {
		this.context = UILApplication.activity;
	}

	public void onPreExecute() {

	}

	public void handleData(int code) {

	}

	/**
	 * params[0] is the request URL. Because this calls Thread.start(), an instance can be executed
	 * only once.
	 */
	public void execute(String... params) {
		this.params = params;
		onPreExecute();
		this.start();
	}

	@Override
	public void run() {
		Looper.prepare();
		String result = null;
		pairList = setSuperKeyValue();
		// A null pair list skips the request. The handler then shows the return_null toast and
		// never calls processData.
		if (pairList == null) {
			Message msg = han.obtainMessage();
			msg.obj = null;
			han.sendMessage(msg);
			return;
		}
		
		// These four common fields are appended after the subclass's own pairs on every request.
		pairList.add(new BasicNameValuePair("API_VERSION", "1.0.4"));
		pairList.add(new BasicNameValuePair("session_id", Constant.sessionId));
		pairList.add(new BasicNameValuePair("mobile_equipment_id", Constant.meid));
		pairList.add(new BasicNameValuePair("auth_key_id", UILApplication.keyId));
		// When offline, the URL itself is the result. parseReply cannot parse it, so code stays 0 and
		// handleData(0) runs.
		if (new LhyUtils().isNetworkConnected(context))
			result = HttpUtils.HTTPPost(params[0], pairList);
		else
			result = params[0];
		Message msg = han.obtainMessage();
		msg.obj = result;
		han.sendMessage(msg);
		// Nothing is queued on this thread's own looper (han runs on the constructing thread's), so
		// it is quit first and loop() returns at once, letting the thread end.
		Looper.myLooper().quit();
		Looper.loop();
	}

	/**
	 * Created during construction, so it is bound to the constructing thread's Looper. processData
	 * and handleData run there, not on this worker thread.
	 */
	private Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) { // 网络未连接或是连接超时处理
				Toast.makeText(context,
						context.getResources().getText(R.string.return_null)
								.toString(), Toast.LENGTH_SHORT).show();
				return;
			}
			String result = msg.obj.toString();
			HashMap<String, Object> map = parseReply(result);
			int code = (Integer) map.get("code");
			if (code == 1 || code == 3005) { // 返回数据成功；3005：须强制升级
				processData(map);
			} else {
				handleData(code);
			}
		}
	};

	/**
	 * Builds a map with keys code, res, msg and json. On a parse failure, code is 0 and res is
	 * null. Constant.sessionId is overwritten from the reply when it carries session_id; msg and
	 * code are read either way.
	 */
	public HashMap<String, Object> parseReply(String result) {
		JSONObject jo = null;
		String message = null;
		int code = 0;
		JSONObject res = null;
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			jo = new JSONObject(result);
			Constant.sessionId = jo.optString("session_id", Constant.sessionId);

			message = jo.getString("msg");
			code = jo.getInt("code");
		} catch (Exception e) {
			message = context.getResources().getText(R.string.return_null)
					.toString();
			e.printStackTrace();
		}

		try {
			res = jo.getJSONObject("res");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!new LhyUtils().isNetworkConnected(context))
			message = context.getResources().getText(R.string.connet404)
					.toString();

		// Any msg other than "success" is shown as a toast.
		if (!message.equals("success"))
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		LhyUtils.log("message:" + message);
		map.put("code", code);
		map.put("res", res);
		map.put("msg", message);
		map.put("json", result);
		LhyUtils.log(message);
		return map;
	}

	public abstract void processData(HashMap<String, Object> map);

	public abstract ArrayList<NameValuePair> setSuperKeyValue();
}
