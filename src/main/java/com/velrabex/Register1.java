/*
 * First registration screen. It takes a phone number, checks that it is exactly 11 characters, and
 * asks the server whether that number can register. On success it opens Register2 with the number
 * and finishes. On result code 4 it shows a popup instead, whose send button forwards the number
 * to QuickLogin. A Loading overlay is started before each check request and stopped in both Task
 * callbacks, so the register tap is the only place it is created.
 */
package com.velrabex;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.Loading;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Register1 extends BaseTitleActivity implements View.OnClickListener{

	private View view;
	private TextView phone;
	private PopupWindow popwindow;
	private Loading loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Checks length only: a 10- or 12-character entry is rejected with a toast, and any 11
	 * characters pass, digits or not.
	 */
	public boolean check(){
		boolean flag = false;
		int length = phone.getText().toString().length();
		if(length != 11){
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Builds a new full-screen popup each time it is called and replaces popwindow. Clicks on its
	 * send, cancel and parent views are routed back to this activity's onClick.
	 */
	public void initPopwindow(){
		View view_collect = getLayoutInflater().inflate(R.layout.pop_register1, null);
		popwindow = new PopupWindow(view_collect, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popwindow.setOutsideTouchable(true);
		popwindow.setFocusable(true);
		popwindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent1));
		view_collect.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_OUTSIDE, which is delivered because outside touches are enabled,
				// dismisses the popup. Returning false leaves every touch unconsumed.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					popwindow.dismiss();
				}
				return false;
			}
		});

		view_collect.findViewById(R.id.send).setOnClickListener(this);
		view_collect.findViewById(R.id.cancel).setOnClickListener(this);
		view_collect.findViewById(R.id.parent).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;
		case R.id.register:
			if(check()){
				// A new overlay is attached to loading_parent on each valid tap. Task's callbacks
				// call stop on this instance, so Task must only be started from here.
				loading = new Loading(getLayoutInflater(), (RelativeLayout) findViewById(R.id.loading_parent));
				loading.startTranslucent();
				Task task = new Task();
				task.execute("https://api.app.example/user/register/check_tel");
			}
			break;
		case R.id.agreement:
			startActivity(Agreement.class);
			break;
		//********** popwindow **********//
		case R.id.parent:
			popwindow.dismiss();
			break;
		case R.id.cancel:
			popwindow.dismiss();
			break;
		case R.id.send:
			// Re-validates the current field text before passing it on. QuickLogin reads it from
			// the "phone" extra and requests the SMS code itself.
			if(check()){
				Bundle t = new Bundle();
				t.putString("phone", phone.getText().toString());
				startActivity(QuickLogin.class, t);
				finish();
			}
			break;
		}
	}

	class Task extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair("tel", phone.getText().toString());
			ArrayList<NameValuePair> keyValues = new ArrayList<NameValuePair>();
			keyValues.add(basicNameValuePair1);
			return keyValues;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			loading.stop();
			Bundle t = new Bundle();
			t.putString("phone", phone.getText().toString());
			startActivity(Register2.class, t);
			defaultFinish();
		}

		@Override
		public void handleData(int code) {
			super.handleData(code);
			// Stops the overlay for every result code, not only 4, after the base handling has
			// run.
			loading.stop();
			// code 4 offers the popup that leads to quick login
			if(code == 4){
				initPopwindow();
				popwindow.showAsDropDown(findViewById(R.id.popwindow), 0, 0);
			}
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
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.agreement).setOnClickListener(this);
		hideView(1, 2, 3);
		setTitleName("注册");
		setContentBackgourndColor(0xffffffff);
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.register1, null);
		phone = (TextView) view.findViewById(R.id.phone);
	}

}
