/*
 * Second step of an SMS-code login. On creation it asks the server to send a code to the phone
 * number from the launching intent. The resend label starts a one-second countdown once the send
 * result reaches processData. Tapping login posts the number and the typed code, copies the
 * response fields into a Data object, saves it and reads it back through MyUtils, then opens Home
 * and finishes. Task and TaskLogin are inner BaseThread subclasses that read this activity's
 * phone, code and count fields, so init must have set phone before either builds its parameters.
 */
package com.velrabex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickLogin extends BaseTitleActivity implements View.OnClickListener {

	private View view;
	private TextView phone_tv, count_down;
	private String phone;
	private Data data;
	private UILApplication app;
	/**
	 * Seconds left before a new code can be requested. It is reset to 60 for each send and
	 * decremented once per tick by Task.action.
	 */
	private int count = 60;
	private EditText code;
	/**
	 * Created while the activity is built, so runnables posted to it run on that thread and may
	 * update count_down.
	 */
	private Handler han = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests the first code as soon as the screen is created, without waiting for a tap.
		Task task = new Task();
		task.execute("https://api.app.example/user/sms/send_verify");
	}

	/**
	 * Fills a fresh Data from the response's "res" object and stores the session id in
	 * Constant.sessionId. getString throws JSONException for a missing key; after the catch, data
	 * holds only the fields read before that key. When res is null, data keeps its previous value,
	 * which is null on the first call.
	 */
	public void parseLoginJson(HashMap<String, Object> map) {
		JSONObject res = (JSONObject) map.get("res");
		if (res != null) {
			try {
				data = new Data();
				data.keyId = res.getString("auth_key_id");
				data.picture = res.getString("pic");
				data.nickname = res.getString("nickname");
				data.phone = res.getString("mobile");
				data.birth = res.getString("birthday");
				data.sex = res.getString("gender");
				data.addr = res.getString("addr");
				data.id = res.getString("uid");
				Constant.sessionId = res.getString("sessiong_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean check() {
		boolean flag = false;
		int length = code.getText().toString().length();
		if (length == 0) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;
		case R.id.login:
			if (check()) {
				TaskLogin taskLogin = new TaskLogin();
				taskLogin.execute("https://api.app.example/user/login");
			}
			break;
		case R.id.count_down:
			// Restarts the countdown from 60 after the last one ran down to 0. The label stays
			// disabled while a countdown runs, so this tap only arrives after it has finished.
			count = 60;
			Task task = new Task();
			task.execute("https://api.app.example/user/sms/send_verify");
			break;
		}
	}

	class TaskLogin extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair(
					"tel", phone);
			BasicNameValuePair basicNameValuePair2 = new BasicNameValuePair(
					"verify", code.getText().toString());
			ArrayList<NameValuePair> keyValues = new ArrayList<NameValuePair>();
			keyValues.add(basicNameValuePair1);
			keyValues.add(basicNameValuePair2);
			return keyValues;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			parseLoginJson(map);
			MyUtils utils = new MyUtils();
			// Save runs before read, so the read into app picks up the Data just stored.
			utils.save(QuickLogin.this, data);
			utils.read(QuickLogin.this, app);
			startActivity(Home.class);
			defaultFinish();
		}
	}

	class Task extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair(
					"tel", phone);
			ArrayList<NameValuePair> keyValues = new ArrayList<NameValuePair>();
			keyValues.add(basicNameValuePair1);
			return keyValues;
		}

		// ticks once per second until the code may be requested again
		final Runnable action = new Runnable() {
            public void run() {

            	count_down.setText("接受短信大概需要" + count +"秒");
            	count_down.setTextColor(Color.BLACK);
            	count_down.setEnabled(false);
            	// Example: the first tick, one second after the send result, shows 60 and leaves
            	// 59. The tick that shows 1 leaves 0, and the label is re-enabled one more second
            	// later, about 61 seconds after the send.
            	count--;
                if (count > 0) {
                	han.postDelayed(action, 1000);
                } else {
                	han.postDelayed(new Runnable() {
						@Override
						public void run() {
							count_down.setText("重新发送");
		                	count_down.setTextColor(0xffb4b4b4);
							count_down.setEnabled(true);
						}
					}, 1000);
                }

            }
        };

		@Override
		public void processData(HashMap<String, Object> map) {
			// Posts the first tick rather than running it now, so the label shows 60 one second
			// after the send result arrives.
			han.postDelayed(action, 1000);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are reported under the same class-name key, so each visit pairs up
		// across onResume and onPause.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(getClass().toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(getClass().toString());
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		app = (UILApplication) getApplication();
		UILApplication.mlistActivity.add(this);
		Intent t = getIntent();
		phone = t.getStringExtra("phone");
		count_down.setOnClickListener(this);
		phone_tv.setText(phone);
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		hideView(1, 2, 3);
		setTitleName("快捷登录");
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.quick_login, null);
		phone_tv = (TextView) view.findViewById(R.id.phone);
		code = (EditText) view.findViewById(R.id.code);
		count_down = (TextView) view.findViewById(R.id.count_down);
	}

}
