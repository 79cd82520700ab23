/*
 * Activity that shows recommended videos as a banner carousel above a list grouped by category. A
 * TaskRecommend request fetches JSON. Its processData stores the raw JSON under key, ends the
 * pull-to-refresh header and calls postTaskRecommend. postTaskRecommend clears and refills the
 * banner and row lists through parseJson, builds the banner pages and dots, and binds the list
 * adapter. Auto-rotation by action starts only when there is more than one banner, and it is
 * cancelled on pull-down refresh and on destroy. Page selection moves an animated cursor over the
 * dot row and records the page in curPos, which banner taps then read.
 */
package com.velrabex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.view.ChildViewPager;
import com.velrabex.view.GuidePagerAdapter;
import com.velrabex.view.PullToRefreshView;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Video extends BaseTitleActivity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener,ChildViewPager.OnSingleTouchListener{

	private View view;
	private LhyUtils lhy;
	private PagerAdapter adapter;
	private BaseAdapter adapter_lv;
	private ListView lv;
	private PullToRefreshView mPullToRefreshView;
	private View head;
	private ChildViewPager pager;
	private List<Data> listBanner;
	private List<Data> list;
	private List<View> banner;
	private LinearLayout linearDot;
	private int currentBanner;
	private ImageView curDot;
	private int screen_width;
	private Loading loading;
	private TextView collect_count;
	/**
	 * Used as the key for util.saveData and util.readData, so the last response is stored under
	 * this class's name.
	 */
	private String key = getClass().toString();
	/**
	 * Width of the cursor dot in pixels, refreshed before each draw; one banner step moves the
	 * cursor by this much.
	 */
	private int offset;
	private MyUtils util;
	private final String SHOW = "show";
	private final String HIDE = "hide";
	private final int BANNER_DELAY = 5000;
	private Handler handlerBanner = new Handler();
	private Runnable action = new Runnable(){
		@Override
		public void run() {
			if(listBanner.size()>0){
				// The modulo keeps the page index in range; with 3 banners, counter values 0,1,2,3
				// select pages 0,1,2,0.
				pager.setCurrentItem((currentBanner++)%listBanner.size());
			}
			// The runnable always reposts itself, even with no banners, so it keeps running until
			// removeCallbacks in onHeaderRefresh or onDestroy.
			handlerBanner.postDelayed(action, BANNER_DELAY);
		}
	};
	
	/**
	 * Last selected banner page; moveCursorTo starts its animation here, and onSingleTouch opens
	 * this banner.
	 */
	private int curPos=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String url = "https://api.sample-host.example/video/index/recommended";
		// When offline, a toast is shown and the value stored under key replaces the request
		// argument; otherwise the recommended-list address is fetched.
		if(!lhy.isNetworkConnected(this)){
			Toast.makeText(this, getResources().getText(R.string.connet404), Toast.LENGTH_SHORT).show();
			url = util.readData(this, key);
		}
		TaskRecommend taskTemp = new TaskRecommend();
		taskTemp.execute(url);
	}
	
	
	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.video_view_pager, null);
		head = getLayoutInflater().inflate(R.layout.recommend_listview_head, null);
		loading = new Loading(getLayoutInflater(),(RelativeLayout) view.findViewById(R.id.loading_parent));
		lv = (ListView) view.findViewById(R.id.listView1);
		// collect_count is looked up on the activity window rather than on view, so it comes from
		// the title layout, not the inflated page.
		collect_count = (TextView) findViewById(R.id.collect_count);
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.re1).setOnClickListener(this);
		findViewById(R.id.re3).setOnClickListener(this);
		findViewById(R.id.re2).setOnClickListener(this);
	}

	@Override
	protected void init() {
		list = new ArrayList<Data>();
		loading.start();
		screen_width = getWindowManager().getDefaultDisplay().getWidth();
		// A transparent selector removes the row highlight.
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lv.addHeaderView(head);
		lhy = new LhyUtils();
		util = new MyUtils();
		listBanner = new ArrayList<Data>();
		banner = new ArrayList<View>();
		// The footer is hidden because onFooterRefresh loads nothing more.
		mPullToRefreshView.hideFootview();
		collect_count.setVisibility(View.VISIBLE);
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.re0:
			finish();
			// The event is logged after finish(); finish only schedules teardown, so the call
			// still runs.
			LhyUtils.umengEvent(this, Video.class+"/back", null);
			break;
		case R.id.re1:
			startActivity(VideoHistory.class);
			LhyUtils.umengEvent(this, Video.class+"2"+VideoHistory.class, null);
			break;
		case R.id.re2:
			// Without a key id the user is sent to Login with a "status" extra; with one,
			// CollectFragment opens at index 0. The event is logged in both cases.
			if(TextUtils.isEmpty(UILApplication.keyId)){
				Bundle tBundle = new Bundle();
				tBundle.putString("status", "status");
				startActivity(Login.class,tBundle);
			}
			else{
				Bundle bundle = new Bundle();
				bundle.putInt("index", 0);
				startActivity(CollectFragment.class,bundle);
			}
			LhyUtils.umengEvent(this, Video.class+"2"+CollectFragment.class, null);
			break;
		case R.id.re3:
			startActivity(Classify.class);
			LhyUtils.umengEvent(this, Video.class+"2"+Classify.class, null);
			break;
		}
	}
	
	//解析数据并填充分类推荐listview
	public void postTaskRecommend(HashMap<String, Object> resultMap){
		loading.stop();
		// Clearing all three lists before parsing makes a refresh replace the content rather than
		// append to it.
		page = 1;
		listBanner.clear();
		banner.clear();
		list.clear();
		parseJson(resultMap);
		// The count rides on every video row, so it is shown only when the list has one.
		if(list.size()>0){
			collect_count.setText(list.get(0).collect_count);
		}
		if(listBanner.size()>0){
			linearDot = (LinearLayout) head.findViewById(R.id.linearDot);
			// Dots are rebuilt on every load so their count matches the new banner count.
			linearDot.removeAllViews();
			for(int i=0;i<listBanner.size();i++){
				ImageView iv = new ImageView(this);
				ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setLayoutParams(param);
				// The listener below captures temp, a copy of i, so each banner opens its own
				// entry even though i keeps changing.
				new Loader(listBanner.get(i).image, iv);
				banner.add(iv);
				ImageView dot = new ImageView(this);
				dot.setImageResource(R.drawable.dot1_w);
				linearDot.addView(dot);
				final int temp = i;
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle t = new Bundle();
						t.putString("vid", listBanner.get(temp).vid);
						t.putString("name", listBanner.get(temp).name);
						startActivity(VideoDetail.class,t);
						Map<String, String> map = new HashMap<String, String>();
						map.put("vid", listBanner.get(temp).vid);
						map.put("name", listBanner.get(temp).name);
						LhyUtils.umengEvent(Video.this, Video.class+"2"+VideoDetail.class, map);
						
					}
				});
			}
			curDot = (ImageView) head.findViewById(R.id.cur_dot);
			curDot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// Returning true lets the draw go ahead; the callback only samples the dot
					// width so the cursor step follows the real laid-out size.
					offset = curDot.getWidth();
					return true;
				}
				});
			pager = (ChildViewPager) head.findViewById(R.id.contentPager);
			setPagerAdapter();
			pager.setOnSingleTouchListener(this);
			pager.setOnTouchListener(new View.OnTouchListener() {	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Asking the pager's grandparent and its ancestors not to intercept keeps
					// horizontal swipes on the pager instead of the list or pull view; returning
					// false still lets the pager handle the event.
					v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
			
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {	
				@Override
				public void onPageSelected(int position) {
					// Checking position against listBanner.size() ignores indexes beyond the
					// current banner list.
					if(position<listBanner.size()){
						// moveCursorTo must run before curPos is updated, because it animates from
						// the old curPos to the new position.
						moveCursorTo(position);
						currentBanner = position;
						curPos = position;
					}
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			
			// Banner height is 35/64 of the screen width with integer division; a 1080 px width
			// gives 37800/64 = 590 px.
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screen_width*35/64);
			pager.setLayoutParams(params1);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screen_width*35/64);
			View banner_parent = findViewById(R.id.banner_parent);
			banner_parent.setLayoutParams(params2);
		}
		setAdapterLv();
	}
	//设置方块广告轮播器
		public void setPagerAdapter() {
			// The adapter is made once around the banner list object; refreshes clear and refill
			// that same list, so notifyDataSetChanged is enough to show the new pages.
			if(adapter==null){
				adapter = new GuidePagerAdapter(banner);
				pager.setAdapter(adapter);	
			}else{
				adapter.notifyDataSetChanged();
			}
		}
		
	//解析并保存数据
	public int parseJson(HashMap<String, Object> resultMap){
		int code = 0;
		// A missing "res" object returns 0 before "code" is read. If a JSON field is missing, the
		// stack trace is printed and any rows already added are kept.
		JSONObject res = (JSONObject) resultMap.get("res");
		if(res==null){
			return code;
		}else{
			try {
				JSONArray banner = res.getJSONArray("banner");
				for(int i=0;i<banner.length();i++){
					Data data = new Data();
					JSONObject object = banner.getJSONObject(i);
					data.image = object.getString("banner");
					data.name = object.getString("name");
					data.vid = object.getString("vid");
					listBanner.add(data);
				}
				JSONArray recommend = res.getJSONArray("list");
				// Each category's videos are flattened into one row per video. The first video of
				// a category is marked SHOW and the rest HIDE, so a category of 3 videos gives
				// SHOW, HIDE, HIDE.
				for(int i=0;i<recommend.length();i++){
					JSONObject object = recommend.getJSONObject(i);
					JSONArray videos = object.getJSONArray("videos");
					for(int j=0;j<videos.length();j++){
						Data data = new Data();
						if(j==0){
							data.status = SHOW;
						}
						else{
							data.status = HIDE;
						}
						JSONObject obj = videos.getJSONObject(j);
						data.image = obj.getString("banner");
						data.name = obj.getString("name");
						data.vid = obj.getString("vid");
						data.num = obj.getInt("num");
						// collect_count comes from the top-level object and is copied onto every
						// row; type holds the category id from href.value.cid.
						data.collect_count = res.getString("collect_count");
						data.type = object.getJSONObject("href").getJSONObject("value").getString("cid");
						data.title = object.getString("title");
						list.add(data);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			code = (Integer) resultMap.get("code");

		}
		return code;
	}
	
	//获取分类推荐listview
	public void setAdapterLv(){
		// The list adapter is created once and reads list directly, so later loads only notify it;
		// setAdapter is still called on every load.
		if(adapter_lv==null){
				adapter_lv = new BaseAdapter() {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if(convertView==null){
				            convertView = getLayoutInflater().inflate(R.layout.recommend_listview, null);
				        }

						
						View class_head = ViewHolder.get(convertView, R.id.class_head);
						final String tempId = list.get(position).type;
						final String tempName = list.get(position).title;
						// Listeners are set again on every bind because recycled rows would
						// otherwise keep the previous row's category or video.
						class_head.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle tclass = new Bundle();
								tclass.putString("catId", tempId);
								tclass.putString("catName", tempName);
								startActivity(VideoList.class,tclass);
								Map<String, String> map = new HashMap<String, String>();
								map.put("catId", tempId);
								map.put("catName", tempName);
								LhyUtils.umengEvent(Video.this, Video.class+"2"+VideoList.class, map);
							}
						});
						
						// HIDE rows drop the category header and its divider views, so the videos
						// of one category sit under a single header from their SHOW row.
						if(list.get(position).status.equals(HIDE)){
							class_head.setVisibility(View.GONE);
							convertView.findViewById(R.id.top_line).setVisibility(View.GONE);
							convertView.findViewById(R.id.temp).setVisibility(View.GONE);
						}else{
							class_head.setVisibility(View.VISIBLE);
							convertView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
							convertView.findViewById(R.id.temp).setVisibility(View.VISIBLE);
						}
						View rela1 = ViewHolder.get(convertView, R.id.rela1);
						ImageView image1 = ViewHolder.get(convertView, R.id.imageView);
						TextView type = ViewHolder.get(convertView, R.id.type);
						// Each row image box uses the same 35/64 width ratio as the banner, with 5
						// dp side margins.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screen_width*35/64);
						params.setMargins(lhy.dip2px(Video.this, 5), 0, lhy.dip2px(Video.this, 5), 0);
						rela1.setLayoutParams(params);
						RelativeLayout.LayoutParams param_img = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						param_img.setMargins(lhy.dip2px(Video.this, 5),lhy.dip2px(Video.this, 5),lhy.dip2px(Video.this, 5),lhy.dip2px(Video.this, 5));
						image1.setLayoutParams(param_img);
						new Loader(list.get(position).image, image1);
						type.setText(list.get(position).title);
						final String vid = list.get(position).vid;
						final String title = list.get(position).name;
						
						//点击listview项进入视频详情
						image1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle t = new Bundle();
								t.putString("vid", vid);
								t.putString("name", title);
								startActivity(VideoDetail.class,t);	
								Map<String, String> map = new HashMap<String, String>();
								map.put("vid", vid);
								map.put("name", title);
								LhyUtils.umengEvent(Video.this, Video.class+"2"+VideoDetail.class, map);
							}
						});
						return convertView;
					}
					@Override
					public long getItemId(int position) {
						return 0;
					}
					@Override
					public Object getItem(int position) {
						return null;
					}
					@Override
					public int getCount() {
						return list.size();
					}
				};
		}else{
			adapter_lv.notifyDataSetChanged();
		}
		lv.setAdapter(adapter_lv);
	}

	/*********************************监听事件区********************************************/
	@Override
	public void onResume() {
	    super.onResume();
	    // The page start and end events pair on the same class-name string used in onPause.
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
	protected void onDestroy() {
	    super.onDestroy();
	    // Removing the pending runnable stops rotation from reposting itself after the activity is
	    // gone.
	    handlerBanner.removeCallbacks(action);
	}
	private void moveCursorTo(int position) {
		// The offset is multiplied by page index; with a 20 px dot, going from page 0 to 2
		// animates x from 0 to 40 px, and setFillAfter keeps the cursor there.
		TranslateAnimation anim = new TranslateAnimation(offset*curPos, offset*position, 0, 0);
		anim.setDuration(300);
		anim.setFillAfter(true);
		curDot.startAnimation(anim);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Removing the pending rotation first keeps processData from adding a second reposting
		// chain when it schedules action again.
		handlerBanner.removeCallbacks(action);
		currentBanner = 0;
		TaskRecommend task = new TaskRecommend();
		task.execute("https://api.sample-host.example/video/index/recommended");

	}
	
	private int page = 1;
	/**
	 * The handler is created with the activity, so message 1 is handled on that thread's looper
	 * and ends the header refresh with a "last updated: just now" label.
	 */
	private Handler mHandlerLv = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				break;
			}
		}
	};

	class TaskRecommend extends BaseThread{
		
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Every request asks for page 1 with 20 items; page is reset here as well as in
			// postTaskRecommend.
			page = 1;
			BasicNameValuePair keyPage = new BasicNameValuePair("page", String.valueOf(page));
			BasicNameValuePair keyCount = new BasicNameValuePair("count","20");
			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(keyPage);
			pairList.add(keyCount);
			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> resultMap) {
			Message msg = Message.obtain();
			msg.what = 1;
			mHandlerLv.sendMessage(msg);
			if(Video.this!=null){
				// The raw JSON is stored before parsing, so it is cached even if parsing later
				// fails.
				util.saveData(Video.this, key, (String) resultMap.get("json"));
			}
			postTaskRecommend(resultMap);
			// Rotation starts only when there is more than one banner; a single banner would not
			// need to move.
			if(listBanner.size()>1){
				handlerBanner.postDelayed(action, BANNER_DELAY);
			}
		}
		
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The footer refresh is completed at once and loads no more pages.
		mPullToRefreshView.onFooterRefreshComplete();
	}


	@Override
	public void onSingleTouch() {
		Bundle t = new Bundle();
		// curPos follows onPageSelected, so a single tap opens the banner page on screen.
		t.putString("vid", listBanner.get(curPos).vid);
		t.putString("name", listBanner.get(curPos).name);
		startActivity(VideoDetail.class,t);
	}

}
