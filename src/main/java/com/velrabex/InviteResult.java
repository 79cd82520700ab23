/*
 * Shows how many people the user has invited and how much has been exchanged, and lets the user
 * exchange phone credit once at least ten invites are unused. Starting values come from the intent
 * extras set by Invite. onCreate shows them, then TaskInvite refetches them and calls setData
 * again. The enabled exchange button opens a confirmation popup, whose confirm button starts
 * TaskExchange; its response triggers another TaskInvite so the totals refresh.
 */
package com.velrabex;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class InviteResult extends BaseTitleActivity implements View.OnClickListener {

	private View view;
	/**
	 * Yuan of credit earned per complete group of ten unused invites.
	 */
	private final int PEOPLE = 10;
	private PopupWindow popwindow;
	private int ptotal, encash_money,encash_num;
	private Button exchange;
	private TextView count, money;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setData reads views created in setupView and values read in init, so both must have run
		// during super.onCreate.
		setData();
		TaskInvite t = new TaskInvite();
		t.execute("https://api.promo-app.example/user/promotion/get_info");
	}

	/**
	 * Unused invites are total_num minus encash_num, and the button offers credit for whole groups
	 * of ten. With 23 invited and 5 already exchanged, temp is 18 and x is (18 / 10) * 10 = 10, so
	 * the button offers 10 yuan. With 7 invited and none exchanged, it asks for 3 more and is
	 * disabled.
	 */
	public void setData() {
		count.setText(ptotal + "人");
		money.setText(encash_money + "元");
		int temp = ptotal-encash_num;
		int x=(temp/10) * PEOPLE;
		if (temp < 10) {
			exchange.setText("再邀请" + (10 - temp) + "人可兑换10元话费");
			exchange.setBackgroundResource(R.drawable.shape_disable);
			exchange.setEnabled(false);
			exchange.setClickable(false);
		} else {
			exchange.setText("立即兑换" +x+ "元话费");
			exchange.setBackgroundResource(R.drawable.shape_login_btn);
			exchange.setEnabled(true);
			exchange.setClickable(true);
		}
	}

	/**
	 * A new popup is built on every exchange tap, so popwindow is the one currently shown and its
	 * buttons report to this activity's onClick.
	 */
	public void initPopwindow() {
		View view_collect = getLayoutInflater()
				.inflate(R.layout.pop_register1, null);
		popwindow = new PopupWindow(view_collect, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		popwindow.setOutsideTouchable(true);
		popwindow.setFocusable(true);
		popwindow.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent1));
		view_collect.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the popup's own outside-touch
				// handling still runs.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popwindow.dismiss();
				}
				return false;
			}
		});
		TextView message = (TextView) view_collect.findViewById(R.id.message);
		TextView send = (TextView) view_collect.findViewById(R.id.send);
		message.setText("是否立即兑换话费");
		send.setText("确定");
		send.setOnClickListener(this);
		view_collect.findViewById(R.id.cancel).setOnClickListener(this);
		view_collect.findViewById(R.id.parent).setOnClickListener(this);
	}

	/**
	 * A null res leaves the previous values in place. A missing key stops at that field, so only
	 * the fields read before it are updated.
	 */
	public void parseInviteJson(HashMap<String, Object> map) {
		JSONObject json = (JSONObject) map.get("res");
		if (json == null) {
			return;
		}
		try {
			ptotal = json.getInt("total_num");
			encash_money = json.getInt("encash_money");
			encash_num=json.getInt("encash_num");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class TaskExchange extends BaseThread {
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// Reloads the totals so the count and button reflect the exchange. The toast is shown
			// only when the server reports the exchange a success.
			TaskInvite t = new TaskInvite();
			t.execute("https://api.promo-app.example/user/promotion/get_info");
			if ("success".equals(map.get("msg")))
				Toast.makeText(InviteResult.this, "您的话费将在3个工作日内到账!",
						Toast.LENGTH_SHORT).show();
		}
	}

	class TaskInvite extends BaseThread {
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			parseInviteJson(map);
			setData();
		}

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
		case R.id.send:
			// The popup is dismissed before the request starts, so it is not left open during the
			// exchange.
			popwindow.dismiss();
			TaskExchange e = new TaskExchange();
			e.execute("https://api.promo-app.example/user/promotion/encash");
			break;
		case R.id.exchange:
			initPopwindow();
			popwindow.showAsDropDown(findViewById(R.id.popwindow), 0, 0);
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		findViewById(R.id.re0).setOnClickListener(this);
		exchange.setOnClickListener(this);
		Intent t = this.getIntent();
		// These keys match the extras Invite puts in. Each defaults to 0 when they are absent,
		// which shows the disabled button asking for 10 more invites.
		ptotal = t.getIntExtra("ptotal", 0);
		encash_money = t.getIntExtra("encash_money", 0);
		encash_num=t.getIntExtra("encash_num", 0);
		hideView(1, 2, 3);
		setTitleName("邀请结果");
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.invite_result, null);
		exchange = (Button) view.findViewById(R.id.exchange);
		count = (TextView) view.findViewById(R.id.count);
		money = (TextView) view.findViewById(R.id.money);
	}

}
