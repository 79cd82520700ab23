/*
 * Shows the user's invite code and how many people they have invited, and sends taps on to the
 * share, result and exchange-list screens. Each onResume starts a TaskInvite request with no
 * parameters. Its processData runs parseJson, which fills the shared data object, and then fills
 * the two text views only when the response code is 1. onClick later hands the values held in data
 * to InviteShare and InviteResult.
 */
package com.velrabex;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.Data;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class Invite extends BaseTitleActivity implements View.OnClickListener {
	private View view;
	/**
	 * Holds the last parsed promotion values. It is created in init and overwritten by each
	 * parseJson, so onClick forwards whatever the most recent response set.
	 */
	private Data data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fetch runs on every resume rather than once in onCreate, so the invite count is
		// current again when the user comes back from InviteResult after an exchange.
		TaskInvite t = new TaskInvite();
		t.execute("https://api.promo-app.example/user/promotion/get_info");
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

	/**
	 * Returns 0 without touching data when the map has no res object. Otherwise it returns the
	 * map's code even if a field lookup threw; fields read before the failing key keep their new
	 * values and the rest keep their old ones.
	 */
	public int parseJson(HashMap<String, Object> map) {
		JSONObject json = (JSONObject) map.get("res");
		if (json == null) {
			return 0;
		}
		try {
			data.pcode =TextUtils.isEmpty( json.getString("ptid")) ? "":json.getString("ptid");
			data.ptotal = json.getInt("total_num");
			data.encash_money = json.getInt("encash_money");
			data.encash_num=json.getInt("encash_num");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (Integer) map.get("code");
	}

	class TaskInvite extends BaseThread {
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			int code = parseJson(map);
			// Only code 1 updates the screen. Any other code, including the 0 returned for a
			// missing res, leaves the views as they were.
			if (code == 1) {
				TextView inviteCode = (TextView) findViewById(R.id.inviteCode);
				TextView inviteResult = (TextView) findViewById(R.id.inviteResult);
				inviteCode.setText(data.pcode);
				// Shows the total as an "invited N people" line; a total_num of 7 reads 已邀请7人.
				inviteResult.setText("已邀请" + data.ptotal + "人");
			}
		}

	}

	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;
		case R.id.relaCode:
			// InviteShare reads this key with getStringExtra to build its share text.
			b.putString("pcode", data.pcode);
			startActivity(InviteShare.class, b);
			break;
		case R.id.relaResult:
			// These four keys must stay in step with the getIntExtra calls in InviteResult.init,
			// which reads them back.
			b.putString("pcode", data.pcode);
			b.putInt("ptotal", data.ptotal);
			b.putInt("encash_money", data.encash_money);
			b.putInt("encash_num", data.encash_num);
			startActivity(InviteResult.class, b);
			break;
		case R.id.relaCount:
			startActivity(InviteList.class);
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
		// data must exist before a click or a response can reach it, so it is created here
		// together with the listeners.
		data = new Data();
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.relaCode).setOnClickListener(this);
		findViewById(R.id.relaResult).setOnClickListener(this);
		findViewById(R.id.relaCount).setOnClickListener(this);
		hideView(1, 2, 3);
		setTitleName("邀请");
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.invite, null);

	}

}
