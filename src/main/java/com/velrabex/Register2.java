/*
 * Second registration step. On creation it asks the server to send an SMS code to the number
 * passed from Register1, and the resend label counts down once that send is handled. Tapping next
 * checks that a code was typed and posts the number and code to the verify endpoint. On success it
 * hands both to Register3 as extras and finishes, so the code checked here is the one Register3
 * later submits. Task, TaskCheckMessage and the countdown runnable share this activity's phone,
 * code and count fields.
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
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Register2 extends BaseTitleActivity implements View.OnClickListener {

	private View view;
	private TextView count_down,phone_tv;
	private String phone;
	private UILApplication app;
	/**
	 * Seconds shown on the resend label. It is 60 at each send and decremented once per tick by
	 * Task.action.
	 */
	private int count = 60;
	private EditText code;
	private Handler han = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Task task = new Task();
		task.execute("https://api.app.example/user/sms/send_verify");
	}

	/**
	 * Only emptiness is tested here; whether the code matches is decided by the check_verify
	 * request.
	 */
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
		case R.id.count_down:
			// Restarts from 60 after the previous countdown reached 0. The label is disabled while
			// it runs, so this tap only arrives once it has finished.
			count = 60;
			Task task = new Task();
			task.execute("https://api.app.example/user/sms/send_verify");
			break;
		case R.id.next:
			if (check()) {
				TaskCheckMessage taskCheckMessage = new TaskCheckMessage();
				taskCheckMessage.execute("https://api.app.example/user/sms/check_verify");
			}
			break;
		}
	}

	class TaskCheckMessage extends BaseThread {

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
			Bundle t = new Bundle();
			// Register3 reads these two extras in its init and sends them with the registration
			// request.
			t.putString("phone", phone);
			t.putString("verify", code.getText().toString());
			startActivity(Register3.class, t);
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
            	// Example: the tick that shows 60 leaves 59, and the tick that shows 1 leaves 0.
            	// The else branch then re-enables the label one second later, about 61 seconds
            	// after the send result.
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
			// The first tick is delayed one second, so the label first reads 60 one second after
			// the send is handled.
			han.postDelayed(action, 1000);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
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
		// Must run before any Task builds its parameters, since both inner tasks send this value
		// as tel.
		phone = t.getStringExtra("phone");
		count_down.setOnClickListener(this);
		phone_tv.setText(phone);
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		setTitleName("注册");
		hideView(1, 2, 3);
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.register2, null);
		code = (EditText) view.findViewById(R.id.code);
		count_down = (TextView) view.findViewById(R.id.count_down);
		phone_tv = (TextView) view.findViewById(R.id.phone);
	}

}
