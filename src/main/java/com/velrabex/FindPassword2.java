/*
 * Second step of password recovery: sends an SMS verification code to the phone number passed in,
 * runs a 60-second countdown on the count_down label, and checks the code the user types. Task
 * posts to the send endpoint and, on code 1, starts the action runnable on han. The label stays
 * disabled while counting and is re-enabled afterwards, so a tap sends again. Tapping next runs
 * check and then TaskCheckMessage, which on code 1 hands the phone and the entered code on to
 * FindPassword3. setupView must run before init, because init uses the views it looks up.
 */
package com.velrabex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.JsonUtil;
import com.draratia.pkapp.util.UILApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FindPassword2 extends BaseTitleActivity implements View.OnClickListener{
	private View view;
	private EditText code;
	private TextView count_down;
	private TextView phone_tv;
	private UILApplication app;
	/**
	 * Seconds left in the countdown; action shows the value and then decrements it, and a tap on
	 * count_down resets it to 60 before resending.
	 */
	private int count=60;
	private Handler han=new Handler();
	private String phone;
	private TextView code2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sends the code as soon as the screen is created; the tel field carries whatever phone
		// holds when doInBackground runs, and phone is only assigned in init.
		Task t=new Task();
		t.execute("https://api.service.example/user/sms/send_verify");
	}
	
	class Task extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... params) {
			BasicNameValuePair bn=new BasicNameValuePair("tel", phone);
			List<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(bn);
			return HttpUtils.HTTPPost(params[0], list);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A result code of 1 means the SMS was sent; anything else re-enables the label
			// immediately so the user can retry.
			int code=parseJson(result);
			if(code==1){
				han.postDelayed(action, 1000);
			}else{
				count_down.setText("请稍候再试");
				count_down.setTextColor(0xffb4b4b4);
				count_down.setEnabled(true);
			}
		}
	}
	final Runnable action=new Runnable(){
		@Override
		public void run() {
			// Trace from count=60: the first tick shows 60 and leaves 59, and the sixtieth tick
			// shows 1 and leaves 0. The else branch then waits one more second and turns the label
			// into the enabled resend link.
			count_down.setText("接受短信大概需要"+count+"秒");
			count_down.setTextColor(0xff000000);
			count_down.setEnabled(false);
			count--;
			if(count>0){
				count_down.setEnabled(false);
				han.postDelayed(action, 1000);
			}else{
				han.postDelayed(new Runnable() {
					public void run() {
						count_down.setText("重新发送");
						count_down.setTextColor(0xffb4b4b4);
						count_down.setEnabled(true);
					}
				}, 1000);
			}
		}
	};
	public int parseJson(String json){
		JsonUtil j=new JsonUtil();
		Map<String, Object> data=j.parseJson(FindPassword2.this, json, 0);
		// Expects the parsed map to hold an Integer under code; JsonUtil.parseJson also receives
		// this activity as its context.
		return (Integer) data.get("code");
	}
	public boolean check(){
		boolean ok=false;
		// Only emptiness is checked; any non-empty code goes to the server for validation.
		int a=code.getText().toString().length();
		if(a==0){
			 Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		}else{
			ok=true;
		}
		return ok;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.re0:
			finish();
			break;
		case R.id.count_down:
			// Restarting at 60 is needed because the previous countdown left count at 0.
			count=60;
			Task t=new Task();
			t.execute("https://api.service.example/user/sms/send_verify");
			break;
		case R.id.next:
			if(check()){
				TaskCheckMessage tc=new TaskCheckMessage();
				tc.execute("https://api.service.example/user/sms/check_verify");
			}
			break;
		}
	}
	class TaskCheckMessage extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			BasicNameValuePair bp=new BasicNameValuePair("tel", phone);
			BasicNameValuePair bp1=new BasicNameValuePair("verify", code.getText().toString());
			List<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(bp);
			list.add(bp1);
			return HttpUtils.HTTPPost(params[0], list);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// This local code shadows the EditText field, hence the qualified
			// FindPassword2.this.code below.
			int code=parseLoginJson(result);
			if(code==1){
				Bundle b=new Bundle();
				// The keys phone and verify match the extras FindPassword3.init reads.
				b.putString("phone",phone);
				b.putString("verify", FindPassword2.this.code.getText().toString());
				startActivity(FindPassword3.class, b);
				defaultFinish();
			}
		}
	}
	public int parseLoginJson(String json){
		JsonUtil j=new JsonUtil();
		Map<String, Object> data=j.parseJson(this, json, 0);
		return (Integer) data.get("code");
	}
	
	@Override
	protected void setContent() {
		getContent().addView(view);
	}
	@Override
	protected void init() {
		Intent i=getIntent();
		phone=i.getStringExtra("phone");
		count_down.setOnClickListener(FindPassword2.this);
		phone_tv.setText(phone);
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		SpannableStringBuilder sp=new SpannableStringBuilder(code2.getText().toString());
		ForegroundColorSpan span =new ForegroundColorSpan(0xff41a0e0);
		// Colours the characters at indices 4, 5 and 6 of the label text; the end index 7 is
		// exclusive, so the text must be at least 7 characters long.
		sp.setSpan(span, 4, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		code2.setText(sp);
		setTitleName("找回密码");
		hideView(1,2,3);
	}

	@Override
	protected void setupView() {
		// Inflated without a parent; setContent later attaches this view to the base class content
		// container.
		view=getLayoutInflater().inflate(R.layout.register2, null);
		code=(EditText) view.findViewById(R.id.code);
		count_down=(TextView) view.findViewById(R.id.count_down);
		phone_tv=(TextView) view.findViewById(R.id.phone);
		code2=(TextView) view.findViewById(R.id.text1);
	}

}
