/*
 * Binds a new phone number. The user types the number, asks for a code to be sent to it, then taps
 * the check button, which init relabels "绑定". The requests run as a chain: TaskCheckMessage checks
 * the number and code, and its response starts TaskEdit, which posts them as params[tel] and
 * params[verify] to the profile edit endpoint. Only after that response is the number written
 * under "mobile" in the "velrabex_save" preferences and the screen closed. It reuses the
 * modify_phone1 layout and shows textView1 in init.
 */
package com.velrabex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ModifyPhone2 extends BaseTitleActivity implements View.OnClickListener{
	private View view;
	private EditText phone;
	private EditText code;
	private TextView send;
	/**
	 * Countdown seconds. onClick resets this to 60 before each send request, because the closing
	 * runnable here does not.
	 */
	private int count = 60;
	private Handler han = new Handler();
	private Button check;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	
	class Task extends BaseThread{
		/**
		 * Shows count, disables send, decrements, and reposts itself every second while count is
		 * above zero. A last runnable one second later re-enables send but leaves count at zero.
		 */
		final Runnable action = new Runnable() {
			
			@Override
			public void run() {
				send.setText("重新获取("+count+")");
				send.setBackgroundColor(0xffB4B4B4);
				send.setEnabled(false);
				count--;
				if (count>0) {
					han.postDelayed(action, 1*1000);
				}else {
					han.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							send.setText("重新获取");
							send.setBackgroundResource(R.drawable.shape_login_btn);
							send.setEnabled(true);
						}
					}, 1*1000);
				}
			}
		};
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			//发送验证码到新的手机
			BasicNameValuePair basicPair1 = new BasicNameValuePair("tel", phone.getText().toString());
			ArrayList<NameValuePair> pairLsit = new ArrayList<NameValuePair>();
			pairLsit.add(basicPair1);
			return pairLsit;
		}
		@Override
		public void processData(HashMap<String, Object> map) {
			// Unlike ModifyPhone1, the first tick comes one second after the response rather than
			// at once.
			han.postDelayed(action, 1*1000);
		}
	}
	
	
	class TaskCheckMessage extends BaseThread{


		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair basicPair1 = new BasicNameValuePair("tel", phone.getText().toString());
			BasicNameValuePair basicPair2 = new BasicNameValuePair("verify", code.getText().toString());
			ArrayList<NameValuePair> pairLsit = new ArrayList<NameValuePair>();
			pairLsit.add(basicPair1);
			pairLsit.add(basicPair2);
			return pairLsit;
		}
		
		@Override
		public void processData(HashMap<String, Object> map) {
			// 修改手机号码
			TaskEdit taskEdit = new TaskEdit("params[tel]", phone.getText().toString());
			taskEdit.execute("https://api.app.example/user/edit/info");
		}
	}
	
	//提交修改
	class TaskEdit extends BaseThread {
		String value;
		String key;
		public TaskEdit(String key, String value) {
			this.value = value;
			this.key = key;
		}
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair basicPair = new BasicNameValuePair(key, value);
			// The verify code is sent again with the edit, under the params[...] naming used for
			// the new number.
			BasicNameValuePair basicPair2 = new BasicNameValuePair("params[verify]", code.getText().toString());
			ArrayList<NameValuePair> pairLsit = new ArrayList<NameValuePair>();
			pairLsit.add(basicPair);
			pairLsit.add(basicPair2);
			return pairLsit;
		}
		@Override
		public void processData(HashMap<String, Object> map) {
			//保存到本地
			save();
			Toast.makeText(ModifyPhone2.this, "绑定成功", Toast.LENGTH_SHORT).show();
			ModifyPhone2.this.finish();
		}
	}
	
	/**
	 * Stores only the number; no other profile field and no UILApplication value is changed here.
	 */
	public void save(){
		SharedPreferences share = getSharedPreferences("velrabex_save", MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putString("mobile", phone.getText().toString());
		// commit writes the preference synchronously on the calling thread.
		edit.commit();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;
		case R.id .send:
			//点击请求发送验证码, 注意不能直接更新手机号码，除非验证成功为新的手机号
			count = 60;
			//请求后台发送验证码函数
			Task task = new Task();
			task.execute("https://api.app.example/user/sms/send_verify");
			break;
		case R.id.check:
			//验证新手机号收到的验证码
			TaskCheckMessage taskCheckMessage = new TaskCheckMessage();
			taskCheckMessage.execute("https://api.app.example/user/sms/check_verify");
			break;
		}

	}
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
		send.setOnClickListener(this);
		check.setOnClickListener(this);
		check.setText("绑定");
		// textView1 comes from the shared layout and is made visible only on this screen.
		findViewById(R.id.textView1).setVisibility(View.VISIBLE);
		findViewById(R.id.re0).setOnClickListener(this);
		setTitleName("修改绑定手机");
		hideView(1,2,3);
	}

	@Override
	protected void setupView() {
		// Same layout as ModifyPhone1, so the phone, send, code and check ids match; here check is
		// also kept as a Button so init can relabel it.
		view = this.getLayoutInflater().inflate(R.layout.modify_phone1, null);
		phone = (EditText) view.findViewById(R.id.phone);
		send = (TextView) view.findViewById(R.id.send);
		code = (EditText) view.findViewById(R.id.code);
		check = (Button) view.findViewById(R.id.check);
	}
	
}
