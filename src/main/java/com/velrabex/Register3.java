/*
 * Final registration step. It receives the phone number and the verified SMS code as intent
 * extras, collects a password and the pcode field, and posts them to the register endpoint with
 * the password replaced by its MD5 hash. The response's "res" object goes to PublicUtil to fill a
 * Data with the application object. That Data is saved through MyUtils, Home opens, and a success
 * toast is shown. A toggle switches the password field between masked and plain text.
 */
package com.velrabex;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.MD5;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.PublicUtil;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Register3 extends BaseTitleActivity implements View.OnClickListener {

	private View view;
	private EditText pcode, password;
	private ToggleButton toggle;
	private String messageCode, phone;
	private UILApplication app;
	private Data data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Any exception while filling Data is caught and printed, so processData still saves and moves
	 * on. If res is null, data keeps its previous value, which is null on the first call.
	 */
	public void parseRegisterJson(HashMap<String, Object> map) {
		JSONObject res = (JSONObject) map.get("res");
		if (res != null) {
			try {
				data = new Data();
				PublicUtil pu = new PublicUtil();
				pu.save(app, data, res);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class TaskRegister extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair(
					"tel", phone);
			BasicNameValuePair basicNameValuePair2 = new BasicNameValuePair(
					"verify", messageCode);
			// The typed password is passed through MD5.MD5, and only that result is sent under
			// pwd.
			BasicNameValuePair basicNameValuePair3 = new BasicNameValuePair(
					"pwd", MD5.MD5(password.getText().toString()));
			BasicNameValuePair basicNameValuePair4 = new BasicNameValuePair(
					"ptid", pcode.getText().toString());
			ArrayList<NameValuePair> keyValues = new ArrayList<NameValuePair>();
			keyValues.add(basicNameValuePair1);
			keyValues.add(basicNameValuePair2);
			keyValues.add(basicNameValuePair3);
			keyValues.add(basicNameValuePair4);
			return keyValues;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// Parsing must come first, because the following save uses the data field it sets.
			parseRegisterJson(map);
			MyUtils utils = new MyUtils();
			utils.save(Register3.this, data);
			Intent t = new Intent(Register3.this, Home.class);
			startActivity(t);
			finish();
			Toast.makeText(Register3.this, "注册成功，您已经自动登录!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;
		case R.id.register:
			// Logs the toggle state only; the request is sent whatever it is.
			LhyUtils.log(toggle.isChecked());
			TaskRegister taskRegister = new TaskRegister();
			taskRegister.execute("https://api.app.example/user/register");
			break;
		case R.id.toggleButton1:
			// ToggleButton replaces its text with its on or off label when toggled, so the same
			// text set in init is applied again to keep the caption fixed.
			toggle.setText("　");
			if (toggle.isChecked()) {
				// Checked shows the password characters and unchecked masks them again; the
				// field's text itself is unchanged either way.
				password.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			} else {
				password.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
			break;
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
		Intent t = getIntent();
		phone = t.getStringExtra("phone");
		// This is the code Register2 checked, sent again unchanged as verify.
		messageCode = t.getStringExtra("verify");
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.re0).setOnClickListener(this);
		toggle.setOnClickListener(this);
		toggle.setText("　");
		app = (UILApplication) getApplication();
		UILApplication.mlistActivity.add(this);
		setTitleName("注册");
		hideView(1, 2, 3);
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.register3, null);
		pcode = (EditText) view.findViewById(R.id.pcode);
		password = (EditText) view.findViewById(R.id.password);
		toggle = (ToggleButton) view.findViewById(R.id.toggleButton1);
	}

}
