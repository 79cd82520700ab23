/*
 * Lets the user set a new password once an SMS code has already been checked. init reads the phone
 * number and code passed in the intent. A tap on the check button validates the length and sends
 * tel, verify and the MD5 hash of the new password to the password endpoint. On the response,
 * parsePasswordJson copies the returned profile into a fresh Data object and into the shared
 * UILApplication fields, then MyUtils saves that Data and reads it back into the application
 * before the screen closes. setupView must run before init, because init uses the toggle that
 * setupView looks up.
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
import com.draratia.pkapp.util.MD5;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPassword extends BaseTitleActivity implements View.OnClickListener{
	private View view;
	private ToggleButton toggle;
	private String phone;
	private EditText password;
	private UILApplication app;
	/**
	 * Built anew by parsePasswordJson on each response; if the response carries no "res" object it
	 * keeps its previous value (null on the first response), and that value is what MyUtils.save
	 * receives.
	 */
	private Data data;
	private String messageCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	class TaskPassword extends BaseThread {
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair basicPair1 = new BasicNameValuePair("tel", phone);
			BasicNameValuePair basicPair2 = new BasicNameValuePair("verify", messageCode);
			// The password is sent only as its MD5 hash, taken from the field's text when the
			// request parameters are built.
			BasicNameValuePair basicPair3 = new BasicNameValuePair("pwd", MD5.MD5(password.getText().toString()));
			ArrayList<NameValuePair> pairLsit = new ArrayList<NameValuePair>();
			pairLsit.add(basicPair1);
			pairLsit.add(basicPair2);
			pairLsit.add(basicPair3);
			return pairLsit;
		}
		@Override
		public void processData(HashMap<String, Object> map) {
			// Parsing comes first so that data and app are filled before save and read use them.
			parsePasswordJson(map);
			Toast.makeText(ModifyPassword.this, "修改成功", Toast.LENGTH_SHORT).show();
			//保存用户信息
			MyUtils myUtils = new MyUtils();
			myUtils.save(ModifyPassword.this, data);
			//恢复app中的个人信息
			myUtils.read(ModifyPassword.this, app);
			ModifyPassword.this.finish();
		}
	}
	
	/**
	 * 解析返回的json数据
	 */
	public void parsePasswordJson(HashMap<String, Object> object){
		JSONObject	res = (JSONObject) object.get("res");
		if (res!=null) {
			try {
				data = new Data();
				// Each getString throws JSONException on a missing key, so a partial response
				// leaves data and app updated only up to the field before the missing one.
				UILApplication.keyId =  data.keyId = res.getString("auth_key_id");
				app.pic = data.picture = res.getString("pic");
				app.nickname = data.nickname = res.getString("nickname");
				app.phone = data.phone = res.getString("mobile");
				app.birthday = data.birth = res.getString("birthday");
				app.sex = data.sex = res.getString("gender");
				app.addr = data.addr = res.getString("addr");
				app.uid = data.id = res.getString("uid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	//检测数据
	public boolean check(){
		// Both bounds are inclusive: 6 or 16 characters pass, while 5 or 17 show the toast and
		// return false.
		if (password.getText().toString().length()>=6 && password.getText().toString().length()<=16) {
			return true;
		}else {
			Toast.makeText(this, "密码长度为6-16位字符", Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;
		case R.id.toggleButton1:
			// Replaces the label the toggle would show for its new state, so the button never
			// displays on/off text.
			toggle.setText("　");
			// Checked shows the password as plain text; unchecked masks it again.
			if(toggle.isChecked()){
				//显示明文
				password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}else {
				//显示密文
				password.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			break;
		case R.id.check:
			if (check()) {
				//发送请求到服务器，修改密码
				TaskPassword taskPassword = new TaskPassword();
				// A new task is made on every tap, and it reads the password field when it builds
				// its parameters.
				taskPassword.execute("https://api.app.example/user/edit/password");
			}
			break;
		}
	}
	//友盟统计
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(this.getClass().toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(this.getClass().toString());
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		app = (UILApplication) getApplication();
		final Intent intent = getIntent();
		// ModifyPhone1 puts these extras under the same keys, "phone" and "verify", after the code
		// has been checked.
		phone = intent.getStringExtra("phone");
		messageCode = intent.getStringExtra("verify");
		findViewById(R.id.check).setOnClickListener(this);
		toggle.setOnClickListener(this);
		toggle.setText("");
		findViewById(R.id.re0).setOnClickListener(this);
		setTitleName("修改密码");
		hideView(1, 2, 3);
	}

	@Override
	protected void setupView() {
		// Inflated without a parent; setContent later adds it to getContent().
		view = this.getLayoutInflater().inflate(R.layout.modify_password, null);
		password = (EditText) view.findViewById(R.id.password);
		toggle = (ToggleButton) view.findViewById(R.id.toggleButton1);
	}

}
