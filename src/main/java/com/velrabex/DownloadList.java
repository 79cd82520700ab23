/*
 * Switches between two fragments in one frame, downloaded videos and downloaded music. init adds
 * both at once and hides the music one, so a tab tap only hides one and shows the other, and
 * neither is recreated. Each tap calls show and logs an analytics event, and the back view closes
 * the screen.
 */
package com.velrabex;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.LhyUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Downloaded items in two tabs: videos (VideoCompelete) and music (MusicCompelete).
 */
public class DownloadList extends BaseTitleActivity implements View.OnClickListener {

	private View view;
	private TextView left, right;
	private Fragment video, music;

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.download_list, null);
		left = (TextView) view.findViewById(R.id.left);
		right = (TextView) view.findViewById(R.id.right);
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		findViewById(R.id.re0).setOnClickListener(this);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		hideView(1, 2, 3);
		setTitleName(getString(R.string.title_activity_download_list));
		video = new VideoCompelete();
		music = new MusicCompelete();
		// commitAllowingStateLoss lets the transaction run even after the state has been saved, at
		// the cost of losing it if the activity is restored.
		getSupportFragmentManager().beginTransaction().add(R.id.frame, video)
				.add(R.id.frame, music).hide(music).commitAllowingStateLoss();
	}

	/** Shows one tab's fragment and marks its tab. */
	public void show(Fragment want, TextView tab) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// want is expected to be video or music; whichever of the two it is not gets hidden.
		ft.hide(want == video ? music : video).show(want).commitAllowingStateLoss();
		// The chosen tab gets white text on the accent colour, and the other gets dark grey text
		// on a clear background.
		left.setTextColor(tab == left ? Color.WHITE : Color.DKGRAY);
		left.setBackgroundColor(tab == left ? Color.rgb(0x2e, 0x8b, 0x57) : Color.TRANSPARENT);
		right.setTextColor(tab == right ? Color.WHITE : Color.DKGRAY);
		right.setBackgroundColor(tab == right ? Color.rgb(0x2e, 0x8b, 0x57) : Color.TRANSPARENT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			show(video, left);
			LhyUtils.umengEvent(this, DownloadList.class + "/video", null);
			break;
		case R.id.right:
			show(music, right);
			LhyUtils.umengEvent(this, DownloadList.class + "/music", null);
			break;
		// R.id.re0, and any other view given this listener, closes the screen.
		default:
			finish();
			break;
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
}
