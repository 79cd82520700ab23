package com.velrabex;

import android.content.Intent;
import android.view.View;

import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.LhyUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * The user's collections by kind; each row opens CollectFragment with that kind's index.
 */
public class CollectList extends BaseTitleActivity implements View.OnClickListener {

	private View view;

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.collect_listview, null);
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		findViewById(R.id.re0).setOnClickListener(this);
		view.findViewById(R.id.rela1).setOnClickListener(this);
		view.findViewById(R.id.rela2).setOnClickListener(this);
		view.findViewById(R.id.rela3).setOnClickListener(this);
		view.findViewById(R.id.rela4).setOnClickListener(this);
		view.findViewById(R.id.relative1).setOnClickListener(this);
		hideView(1, 2, 3);
		setTitleName("我的收藏");
	}

	@Override
	public void onClick(View v) {
		int index;
		switch (v.getId()) {
		case R.id.rela1:
			index = CollectFragment.VIDEO;
			break;
		case R.id.rela2:
			index = CollectFragment.MUSIC;
			break;
		case R.id.rela3:
			index = CollectFragment.ARTICLE;
			break;
		case R.id.rela4:
			index = CollectFragment.VENUE;
			break;
		case R.id.relative1:
			index = CollectFragment.LESSON;
			break;
		default:
			finish();
			return;
		}
		Intent t = new Intent(this, CollectFragment.class);
		t.putExtra("index", index);
		startActivity(t);
		LhyUtils.umengEvent(this, CollectList.class + "2" + CollectFragment.class + index, null);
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
