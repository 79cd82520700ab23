/*
 * Hosts one favourites fragment (video, music, article, venue or lesson), chosen by the integer
 * "index" intent extra. init picks the fragment and title and wires the re0 back button. setupView
 * inflates the page layout, which setContent adds to the content container, and onCreate places
 * the chosen fragment into R.id.frame.
 */
package com.velrabex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.LhyUtils;
import com.umeng.analytics.MobclickAgent;

public class CollectFragment extends BaseTitleActivity implements View.OnClickListener {

	/**
	 * Values accepted in the "index" extra; each one selects one fragment in init.
	 */
	public static final int VIDEO = 0 , MUSIC = 1, ARTICLE = 2, VENUE = 3 ;
	public static final int LESSON = 4;
	private View view ;
	private Fragment frag ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		// frag is assigned only in init(), which must have run by this point. An index outside 0–4
		// leaves frag null. A recreated activity gets its fragment back from the saved state, so
		// frag is added only on a fresh start.
		if (savedInstanceState == null) {
			FragmentTransaction	ft = getSupportFragmentManager().beginTransaction() ;
			
			ft.add(R.id.frame, frag) ;
			ft.commitAllowingStateLoss() ;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish() ;
			// finish() does not end this method, so the back event is still recorded after the
			// activity is asked to close.
			LhyUtils.umengEvent(this, String.valueOf(CollectFragment.class) + "/back", null);
			break ;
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
			getContent().addView(view) ;
		
	}
	
	@Override
	protected void init() {
		findViewById(R.id.re0).setOnClickListener(this) ;
		// With no "index" extra, the default 0 selects the video collection.
		int index = getIntent().getIntExtra("index", 0) ;
		switch (index) {
		case VIDEO:
			frag = new CollectVideo() ;
			setTitleName("视频收藏") ;
			break;

		case MUSIC:
			frag = new CollectMusic() ;
			setTitleName("音乐收藏") ;
			break ;
			
		case ARTICLE:
			frag =  new CollectArticle() ;
			setTitleName("文章收藏") ;
			break ;
			
		case VENUE:
			frag = new CollectVenue() ;
			setTitleName("场馆收藏") ;
			break ;
		case LESSON:
			frag = new CollectLesson();
			setTitleName("课程收藏");
			break;
		}
		hideView(1,2,3) ;
	}


	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.video_collect, null) ;
	}

}
