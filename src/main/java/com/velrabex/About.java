package com.velrabex;

import android.view.View;

import com.velrabex.base.BaseTitleActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * About the app: a plain text page.
 */
public class About extends BaseTitleActivity implements View.OnClickListener {

	protected View view;

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.about, null);
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		findViewById(R.id.re0).setOnClickListener(this);
		hideView(1, 2, 3);
		setTitleName(getString(R.string.title_about));
	}

	@Override
	public void onClick(View v) {
		finish();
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
}
