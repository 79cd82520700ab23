/*
 * First step of changing the bound phone number or the password. It shows the current number from
 * UILApplication with the middle masked, asks the server to text a code to that number, then
 * checks the code the user types. The intent extra "id" picks the next screen: 1, also the
 * default, opens ModifyPhone2, and any other value opens ModifyPassword with the phone and code in
 * a bundle. The resend countdown on the send button is driven by han and the shared count field.
 * init also registers the activity in UILApplication.mlistActivity.
 */
package com.velrabex;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ModifyPhone1 extends BaseTitleActivity implements View.OnClickListener{
	private View view;
	private EditText phone;
	private EditText code;
	private int id;
	private TextView send;
	private UILApplication app;
	/**
	 * Seconds left on the resend countdown; action decrements it, and the closing runnable resets
	 * it to 60.
	 */
	private int count = 60;
	private Handler han = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	
	class Task extends BaseThread{
		/**
		 * Each run shows the current count, greys and disables send, then decrements. While count
		 * stays above zero it reposts itself one second later, so the labels run from 60 down to
		 * 1. One second after the label shows 1, a second runnable restores count to 60 and
		 * re-enables the button.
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
							count = 60;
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
			// Uses the number held in app, not the masked text shown in the field.
			BasicNameValuePair basicPair1 = new BasicNameValuePair("tel", app.phone);
			ArrayList<NameValuePair> pairLsit = new ArrayList<NameValuePair>();
			pairLsit.add(basicPair1);
			return pairLsit;
		}
		@Override
		public void processData(HashMap<String, Object> map) {
			//开始倒计时
			han.post(action);
			Toast.makeText(ModifyPhone1.this, "验证码已发送", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	class TaskCheckMessage extends BaseThread{


		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair basicPair1 = new BasicNameValuePair("tel", app.phone);
			//获取输入的验证码
			BasicNameValuePair basicPair2 = new BasicNameValuePair("verify", code.getText().toString());
			ArrayList<NameValuePair> pairLsit = new ArrayList<NameValuePair>();
			pairLsit.add(basicPair1);
			pairLsit.add(basicPair2);
			return pairLsit;
		}
		
		@Override
		public void processData(HashMap<String, Object> map) {
			// Because the extra defaults to 1, starting this screen without "id" takes the phone
			// path.
			if (id==1) {
				//id=1说明是修改手机号,进入修改手机号到新手机号界面
				startActivity(ModifyPhone2.class);
			}else {
				//否则是修改密码
				Bundle bundle = new Bundle();
				bundle.putString("phone", app.phone);
				// The same code is passed on so that ModifyPassword can send it again together
				// with the new password.
				bundle.putString("verify", code.getText().toString());
				startActivity(ModifyPassword.class,bundle);
			}
			defaultFinish();
		}
	}
	
	//检测数据
	public boolean check(){
		// Only a minimum length is checked: five characters fail and six or more pass, with no
		// check that they are digits.
		if (code.getText().toString().length()<6) {
			Toast.makeText(this, "请输入六位数字验证码", Toast.LENGTH_SHORT).show();
		}else {
			return true;
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;
		case R.id.send:
			//请求后台发送验证码
			Task task = new Task();
			task.execute("https://api.app.example/user/sms/send_verify");
			break;
		case R.id.check:
			if (check()) {
				TaskCheckMessage taskCheckMessage = new TaskCheckMessage();
				taskCheckMessage.execute("https://api.app.example/user/sms/check_verify");
			}
			break;

		default:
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
		UILApplication.mlistActivity.add(this);
		//id用于标识使用哪个界面,1表示修改手机号,其他表示修改密码
		id = getIntent().getIntExtra("id", 1);
		if (id!=1) {
			setTitleName("修改密码");
		}else {
			setTitleName("修改绑定手机");
		}
		// The field only displays the current number and cannot be edited.
		phone.setEnabled(false);
		//手机号为11位时显示隐藏中间四位的号码
		String p = app.phone;
		LhyUtils.log("phone:"+p);
		// For example, 12345678901 becomes 123****8901; a number of any other length is never
		// written into the field, so the field keeps the layout's text.
		if (p.length()==11) {
			p = p.substring(0, 3)+"****"+p.substring(p.length()-4);
			phone.setText(p+"");
		}
		
		send.setOnClickListener(this);
		findViewById(R.id.check).setOnClickListener(this);
		findViewById(R.id.re0).setOnClickListener(this);
		hideView(1,2,3);
	}

	@Override
	protected void setupView() {
		view = this.getLayoutInflater().inflate(R.layout.modify_phone1, null);
		phone = (EditText) view.findViewById(R.id.phone);
		send = (TextView) view.findViewById(R.id.send);
		code = (EditText) view.findViewById(R.id.code);
	}
	
}
