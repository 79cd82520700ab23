/*
 * Shows a ready-made invitation message that contains the user's invite code, and shares that text
 * when the share button is tapped.
 */
package com.velrabex;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.LhyUtils;
import com.umeng.analytics.MobclickAgent;

public class InviteShare extends BaseTitleActivity implements View.OnClickListener {
	private View view;
	private TextView code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		LhyUtils lhy = null;
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;
		case R.id.re3:

			lhy = new LhyUtils();
			// Shares the whole message shown in code, not only the invite code, along with this
			// activity's class name.
			lhy.share(this, findViewById(R.id.parent), code.getText()
					.toString(), this.getClass().toString());
			break;
		default:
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
		findViewById(R.id.re3).setOnClickListener(this);
		// pcode comes from Invite; if the extra is absent, concatenation inserts the text null in
		// place of the code.
		String text="  看视频，练瑜伽，万元话费赶紧抢。“练瑜伽”，你的最佳瑜伽伴侣，注册时记得填我的邀请码【"
				+ getIntent().getStringExtra("pcode") + "】免费下载：http://download.promo-app.example";
		code.setText(text);
		hideView(1, 2);
		setTitleName("邀请");
		setBackground(3, R.drawable.share_d);
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.share_invite, null);
		code = (TextView) view.findViewById(R.id.text);
	}

}
