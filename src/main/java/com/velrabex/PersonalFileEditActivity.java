/*
 * Lets the user change one profile field, the name when the "id" extra is "1" or the address when
 * it is "2", and keeps it on the server and in local preferences. setupView inflates the layout
 * and init fills it from the intent and the application object. Tapping re3 starts a TaskEdit that
 * posts the new value. Only when the reply's code is 1 does the value get saved locally and the
 * screen close, so a failed edit leaves the user on the page.
 */
package com.velrabex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.JsonUtil;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 个人资料修改
 * */
public class PersonalFileEditActivity extends BaseTitleActivity implements View.OnClickListener {

	/**
	 * Inflated in setupView and attached by setContent, so setupView has to run before setContent.
	 */
	private View view;
	private TextView promptTv;
	private EditText editEt;
	private String title;
	private String message;
	/**
	 * Chooses the field being edited: "1" for name, "2" for address; any other value makes saving
	 * send nothing.
	 */
	private String id;
	private UILApplication app;
	private TextView save;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		// re0 is the back button and closes without saving anything.
		if(v.getId()==R.id.re0){
			finish();
		}
		// re3 is the save button; the text is read at tap time, and the server key is picked from
		// id.
		if(v.getId()==R.id.re3){
			if(id.equals("1")){
				TaskEdit tb = new TaskEdit("params[name]", editEt.getText().toString());
				tb.execute("https://api.sample-host.example/user/edit/info");
			}
			if(id.equals("2")){
				TaskEdit tb = new TaskEdit("params[addr]", editEt.getText().toString());
				tb.execute("https://api.sample-host.example/user/edit/info");
			}
		}
	}
	
	/**
	 * Sends the key/value pair plus auth_key_id as a form POST to the URL passed to execute, off
	 * the main thread, then handles the reply on the main thread.
	 */
	class TaskEdit extends AsyncTask<String, Void, String> {
		String value ;
		String key;
		public TaskEdit(String key,String value){
			this.value = value;
			this.key = key;
		}
		@Override
		protected String doInBackground(String... params) {
			BasicNameValuePair pair = new BasicNameValuePair(key,value);
			BasicNameValuePair pair1 = new BasicNameValuePair("auth_key_id", UILApplication.keyId);
			
			List<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(pair);
			pairList.add(pair1);
			
			String result= HttpUtils.HTTPPost(params[0], pairList);
			LhyUtils.log("personalFile edit:" + result);
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Local save and closing happen only on code 1; any other code keeps the activity open
			// with the text as typed.
			if (parseEditJson(result) == 1){
				save();
				finish();
				overridePendingTransition(R.anim.translate_in1, R.anim.translate_out1);
			}
		}
	}
	
	/**
	 * Parses the reply through JsonUtil and returns its "code" entry as an int, where 1 means
	 * success to the caller.
	 */
	public int parseEditJson(String json){
		JsonUtil ju = new JsonUtil();
		HashMap<String, Object> map = ju.parseJson(this, json, 0);
		return (Integer) map.get("code");
	}
	
	/**
	 * Saves the edited text under "nickname" or "addr" in the private "velrabex_save" preferences,
	 * chosen by id; commit writes synchronously before the activity finishes.
	 */
	public void save(){
		 SharedPreferences share3 = getSharedPreferences("velrabex_save", MODE_PRIVATE);
		SharedPreferences.Editor edit3 = share3.edit();
		if(!TextUtils.isEmpty(id) && id.equals("1")){
			edit3.putString("nickname", editEt.getText().toString());
			LhyUtils.log("nickname:" + editEt.getText().toString());
		}
		if(!TextUtils.isEmpty(id) && id.equals("2")){
			edit3.putString("addr", editEt.getText().toString());
			LhyUtils.log("addr:" + editEt.getText().toString());
		}
		edit3.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName()); 
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}
	
	
	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		// Registers this activity in the application's shared activity list.
		app = (UILApplication) getApplication();
		app.mlistActivity.add(this);
		
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		message = intent.getStringExtra("message");
		id = intent.getStringExtra("id");
		
		// Needs promptTv and editEt from setupView already in place.
		promptTv.setText(message);
		// Pre-fills with the stored nickname, or the phone number when the nickname is empty,
		// whatever field is being edited.
		editEt.setText(TextUtils.isEmpty(app.nickname)?app.phone:app.nickname);
		
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.re3).setOnClickListener(this);
		
		hideView(1 ,2 ,3);
		setTitleName("修改姓名");
		setRightTitleName("保存");
	}
	
	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.activity_personalfile_edit, null);
		
		promptTv = (TextView) view.findViewById(R.id.message);
		editEt = (EditText) view.findViewById(R.id.personalfile_edit);
	}

}
