/*
 * Final step of password recovery: takes the phone number and the verified SMS code from the
 * previous screen and lets the user enter a new password of 6 to 16 characters. It then posts tel,
 * verify and the MD5 of the password to the edit-password endpoint. When the reply carries res and
 * code 1, parseRegisterJson has already copied the profile into both the application object and a
 * fresh Data. onPostExecute saves that Data before opening Home. init must run before a reply is
 * parsed, because it sets app, which parseRegisterJson writes into.
 */
package com.velrabex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.JsonUtil;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.MD5;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.UILApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPassword3 extends BaseTitleActivity implements View.OnClickListener{
	private View view;
	private ToggleButton toggle;
	private EditText password;
	private Button next;
	private String phone;
	private UILApplication app;
	private Data data;
	private String messageCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.re0:
			finish();
			break;
		case R.id.toggleButton1:
			// The toggle's caption is replaced with a full-width space on every tap; checked shows
			// the password in plain text, and unchecked masks it again.
			toggle.setText("　");
			if(toggle.isChecked()){
				password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}else{
				password.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			break;
		case R.id.register:
			if(check()){
				TaskRegister t=new TaskRegister();
				t.execute("https://api.service.example/user/edit/password");
			}
			break;
		}
	}
	class TaskRegister extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			BasicNameValuePair bp=new BasicNameValuePair("tel", phone);
			// messageCode is the code that check_verify already accepted on the previous screen.
			BasicNameValuePair bp1=new BasicNameValuePair("verify", messageCode);
			// The pwd field carries the MD5 digest of the typed text rather than the text itself.
			BasicNameValuePair bp2=new BasicNameValuePair("pwd", MD5.MD5(password.getText().toString()));
			LhyUtils.log("------------tel"+phone);
			List<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(bp);
			list.add(bp1);
			list.add(bp2);
			String result=HttpUtils.HTTPPost(params[0],list);
			LhyUtils.log("------------find"+result);
			return result;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			int code=parseRegisterJson(result);
			// data is the Data instance filled by parseRegisterJson during this same callback; it
			// is only replaced when the reply has a res object.
			if(code==1){
				MyUtils u=new MyUtils();
				u.save(FindPassword3.this, data);
				startActivity(Home.class);
				defaultFinish();
			}
		}
	}
	public int parseRegisterJson(String json){
		// Stays 0 when res is absent, so a reply without res counts as failure even if its code is
		// 1.
		int a=0;
		JsonUtil j=new JsonUtil();
		// This local map shadows the data field, which is why the field is written as this.data
		// below.
		Map<String, Object> data=j.parseJson(FindPassword3.this, json, 0);
		JSONObject jo=(JSONObject) data.get("res");
		if(jo!=null){
			try {
				this.data=new Data();
				// Each chained assignment stores the same value in the application object and in
				// Data. A missing key throws JSONException at that line and leaves the later
				// fields unset, but code is still read afterwards.
				app.keyId=this.data.keyId=jo.getString("auth_key_id");
				app.pic=this.data.picture=jo.getString("pic");
				app.nickname=this.data.nickname=jo.getString("nickname");
				app.phone=this.data.phone=jo.getString("mobile");
				app.birthday=this.data.birth=jo.getString("birthday");
				app.sex=this.data.sex=jo.getString("gender");
				app.addr=this.data.addr=jo.getString("addr");
				app.uid=this.data.id=jo.getString("uid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			a=(Integer) data.get("code");
		}
		return a;
	}
	public boolean check(){
		boolean ok=false;
		// Bounds are inclusive: 6 and 16 characters pass, while 5 or 17 show the toast.
		if(password.getText().toString().length()<6||password.getText().toString().length()>16){
			Toast.makeText(this, "密码长度为6-16位字符", Toast.LENGTH_SHORT).show();
		}else{
			ok=true;
		}
		return ok;
	}
	@Override
	protected void setContent() {
		getContent().addView(view);
	}
	@Override
	protected void init() {
		app=(UILApplication) getApplication();
		Intent i=getIntent();
		phone=i.getStringExtra("phone");
		messageCode=i.getStringExtra("verify");
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.re0).setOnClickListener(this);
		toggle.setOnClickListener(FindPassword3.this);
		toggle.setText("");
		// The button in the register3 layout is relabelled for this screen.
		next.setText("确定");
		setTitleName("找回密码");
		hideView(1,2,3);
	}
	@Override
	protected void setupView() {
		view=getLayoutInflater().inflate(R.layout.register3, null);
		password=(EditText) view.findViewById(R.id.password);
		toggle=(ToggleButton) view.findViewById(R.id.toggleButton1);
		next=(Button) view.findViewById(R.id.register);
	}
}
