/*
 * First step of password recovery: the user enters an 11-digit phone number, which is posted to a
 * phone-check endpoint, and the code returned chooses the next screen. Code 4 opens FindPassword2
 * with the number. Code 1 shows a popup offering registration, whose confirm button opens
 * Register2. Any other code shows the server's msg in a toast. parseJson stores that msg in the
 * message field before onPostExecute reads it.
 */
package com.velrabex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.JsonUtil;
import com.draratia.pkapp.util.Loading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FindPassword1 extends BaseTitleActivity 
implements View.OnClickListener {
	private View view;
	private EditText phone;
	private Button next;
	private Loading loading;
	private PopupWindow popwindow;
	private TextView tv_message;
	private String message;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Only the length is checked, so any 11 characters pass. Other lengths show a toast and return
	 * false.
	 */
	public boolean check() {
		if (phone.getText().toString().length() != 11) {
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * As a side effect this stores msg in message for the toast in onPostExecute. code is read as
	 * an Integer and unboxed.
	 */
	public int parseJson(String result) {
		JsonUtil ju = new JsonUtil();
		HashMap<String, Object> json = ju.parseJson(FindPassword1.this, result, 2);
		message = (String) json.get("msg");
		return (Integer) json.get("code");
	}
	
	/**
	 * Builds a full-screen popup once; it is shown later, only when onPostExecute gets code 1.
	 */
	public void initPopwindow(){
		View view_collect = getLayoutInflater().inflate(R.layout.pop_register1, null);
		popwindow = new PopupWindow(view_collect, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popwindow.setOutsideTouchable(true);
		popwindow.setFocusable(true);
		// The background drawable lets PopupWindow dismiss on outside touches and on back.
		popwindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent1));
		view_collect.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popwindow.dismiss();
					return false;
				}
				return false;
			}
		});
		tv_message = (TextView)view_collect.findViewById(R.id.message);
		TextView send = (TextView) view_collect.findViewById(R.id.send);
		send.setOnClickListener(this);
		send.setText("确定");
		TextView cancel = (TextView) view_collect.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		cancel.setText("取消");
		// A tap on the popup's parent area closes it, the same as cancel.
		view_collect.findViewById(R.id.parent).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.parent:
			popwindow.dismiss();
			break;
		case R.id.re0:
			finish();
			break;
		case R.id.cancel:
			popwindow.dismiss();
			break;
		// Confirm in the popup checks the number again and opens Register2 with it.
		case R.id.send:
			if (check()) {
				Intent t = new Intent(FindPassword1.this, Register2.class);
				t.putExtra("phone", phone.getText().toString());
				startActivity(t);
				defaultFinish();
			}
			break;
		// The main button, labelled in init, starts the phone check. A new Loading is created on
		// each click and stopped in onPostExecute.
		case R.id.register:
			if (check()) {
				loading = new Loading(getLayoutInflater(), (RelativeLayout) findViewById(R.id.loading_parent));
				loading.startTranslucent();
				Task t = new Task();
				t.execute("https://api.cardapp.example/user/register/check_tel");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		findViewById(R.id.register).setOnClickListener(this);
		next.setText("下一步");
		findViewById(R.id.re0).setOnClickListener(this);
		initPopwindow();
		findViewById(R.id.agreement).setVisibility(View.GONE);
		findViewById(R.id.t1).setVisibility(View.GONE);
		setTitleName("找回密码");
		hideView(1, 2, 3);
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.register1, null);
		phone = (EditText) view.findViewById(R.id.phone);
		next = (Button) view.findViewById(R.id.register);
	}

	class Task extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// The number is posted as tel, and HTTPPost's string result goes to onPostExecute.
			BasicNameValuePair pair = new BasicNameValuePair("tel", phone
					.getText().toString());
			List<NameValuePair> to_server = new ArrayList<NameValuePair>();
			to_server.add(pair);
			return HttpUtils.HTTPPost(params[0], to_server);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.stop();
			int code = parseJson(result);
			if (code == 1) {
				tv_message.setText(phone.getText().toString()+"该手机号码未注册乐动帐号，是否注册");
				// The span covers characters 0 to 10, which check guarantees are the phone number,
				// so only the number is coloured.
				SpannableStringBuilder builder = new SpannableStringBuilder(tv_message.getText().toString());  
				ForegroundColorSpan redSpan = new ForegroundColorSpan(0xff41a0e0);  
				builder.setSpan(redSpan, 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				tv_message.setText(builder);
				popwindow.showAsDropDown(findViewById(R.id.popwindow), 0, 0);
			}else if(code == 4){
				// Code 4 passes the number on to the next recovery step and closes this screen.
				Bundle bundle = new Bundle();
				bundle.putString("phone",  phone.getText().toString());
				startActivity(FindPassword2.class,bundle);
				defaultFinish();
			}else{
				Toast.makeText(FindPassword1.this, message, Toast.LENGTH_SHORT).show();	
			}
		}
	}
}
