/*
 * Shows a paged list of courses fetched from a search endpoint, 20 per page, in a ListView wrapped
 * in a pull-to-refresh view. On view creation it either replays the last cached JSON and saved
 * city when offline, or runs Task_Lesson, which resets to page 1, resolves a city code and posts
 * the search parameters. Task_Lesson's processData replaces the list, caches the JSON and ends the
 * header refresh. Task_LoadMome appends the next page when the footer refreshes. Both tasks, the
 * refresh handler, the scroll listener and the broadcast receiver share list, page, total_page and
 * adapter.
 */
package com.velrabex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velrabex.base.BaseThread;
import com.velrabex.view.PullToRefreshView;
import com.draratia.pkapp.util.BroadcastConstant;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.ParseJson;
import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SelectLesson extends Fragment implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	private View view;
	private BaseAdapter adapter;
	private ArrayList<Data> list;
	/**
	 * One-based number of the last requested page: Task_Lesson sets it back to 1, and
	 * Task_LoadMome increments it before building its request.
	 */
	private int page = 1;
	private LhyUtils lhy;
	/**
	 * Holds courses_count from the first parsed item, which is the total number of matches, not
	 * the number of rows loaded.
	 */
	private int count = 0;
	/**
	 * Ceiling of count/20, recomputed after every parse; loading more stops once page exceeds it.
	 */
	private int total_page = 0;
	/** 列表的布局 */
	private ListView lv;
	private UILApplication app;
	private Handler handler = new Handler();
	private MyUtils util;
	private TextView city_tv;
	/**
	 * Storage key for the cached search JSON: processData saves under it and the offline path in
	 * onCreateView reads from it.
	 */
	private String key = getClass().toString();
	/** 屏幕宽 */
	private int screen_width;
	private int screen_height;
	/**
	 * Left margin in dp for each row's distance line.
	 */
	private int margin = 6;
	
	/** 下拉刷新开始 */
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Receives completion messages from the tasks: what 1 ends a header refresh and resets
	 * pullToal, and what 2 ends a footer refresh and repositions the list.
	 */
	private Handler mHandlerLv = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			/** 下拉刷新 */
			case 1:
				// 停止下拉刷新的动画以及显示现在时间
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				mPullToRefreshView.onHeaderRefreshComplete();
				pullToal = 0;
				break;
			/** 上拉刷新 */
			case 2:
				// 停止上拉刷新的动画
				mPullToRefreshView.onFooterRefreshComplete();
				// Example: after the first load-more pullToal becomes 1, and with rows 12 to 19
				// visible temp is 7, so selection 20 - 7 = 13 shows rows 13 to 20, spanning the
				// end of the old page and the first new row.
				int temp = lv.getLastVisiblePosition()-lv.getFirstVisiblePosition();    
				lv.setSelection(20*(++pullToal) - temp); 
				// The extra 50 px nudge applies only while more pages remain, because message 2 is
				// also sent when Task_LoadMome finds no page left.
				if(page <= total_page)
					lv.scrollBy(0, 50);
				break;
			default:
				break;
			}
		}
	};
	/** 
	 * 下拉的次数总数记录
	 */
	private int pullToal;
	private Home home;
	private Loading loading;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.select_lesson, null);
		// Must run before the network check, because it creates lhy, util, app and list, which
		// both branches use.
		init();
		if(!lhy.isNetworkConnected(getActivity())){
			Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.connet404), Toast.LENGTH_SHORT).show();
			// Offline path: renders the cached JSON, then restores the saved city and broadcasts
			// it with the C_CITY action.
			String json = util.readData(getActivity(), key);
			postTaskLesson(json);
			app.city = util.readData(getActivity(), "city");
			
			BroadcastConstant cast = new BroadcastConstant();
			Intent t = new Intent(cast.C_CITY);
			t.putExtra("city", app.city);
			getActivity().sendBroadcast(t);
		}else {
			// Online path: starts a fresh first-page search.
			create();
		}
		
		return view;
	}
	/**
	 * Pager adapter over a fixed list of views; each page object is the view itself, so
	 * isViewFromObject is a plain identity check.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;
 
		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}
 
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}
 
		@Override
		public void finishUpdate(View arg0) {
		}
 
		@Override
		public int getCount() {
			return mListViews.size();
		}
 
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}
 
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (arg1);
		}
 
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
 
		@Override
		public Parcelable saveState() {
			return null;
		}
 
		@Override
		public void startUpdate(View arg0) {
		}
 
	}
	
	private class BroadcastAdapterNotify extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields null, and that null is then sent as the request parameter.
			keyword = intent.getStringExtra("keyword");
			cat_id = intent.getStringExtra("cat_id");
			order = intent.getStringExtra("order");
			
			Task_Lesson t = new Task_Lesson();
			// Any notify broadcast restarts the search at page 1 with the new filters.
			t.execute("https://api.courses.example/course/search");
		}
		
	}
	private BroadcastAdapterNotify adapterNotify;
	/**
	 * Listens for the "com.velrabex.adapter_notify" action so other screens can change the search
	 * filters.
	 */
	public void registerAdapterNotify() {
		BroadcastAdapterNotify n = new BroadcastAdapterNotify();
		IntentFilter ift = new IntentFilter();
		ift.addAction("com.velrabex.adapter_notify");
		
		// A new receiver is registered on every init; onDestroyView unregisters it.
		getActivity().registerReceiver(n, ift);
		adapterNotify = n;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration made in init on every view creation.
		getActivity().unregisterReceiver(adapterNotify);
	}
	public void create(){
		Task_Lesson t = new Task_Lesson();
		t.execute("https://api.courses.example/course/search");
	}
	
	/**
	 * Filter values set only by the notify receiver; until one arrives they are null in both
	 * tasks' parameters.
	 */
	private String cat_id, keyword, order;
	/**
	 * On a missing location or city it stops and requests again, so it keeps retrying until a city
	 * arrives.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if(location==null || location.getCity()==null){
				mLocClient.stop();
				requestLocClick();
				return;
			}
			app.lat = location.getLatitude();
			app.lng = location.getLongitude();
			// The fix is stored both as the current point and as the device's own position; the
			// search requests send the location_ pair.
			app.location_lat = app.lat;
			app.location_lng = app.lng;
			
			if (isRequest || isFirstLoc) { 
				isRequest = false;
			}
			isFirstLoc = false;
			mLocClient.stop();
			// The located city replaces app.city and city_code, so it overrides any city chosen
			// earlier.
			app.location_city = location.getCity();
			app.location_city_code = location.getCityCode();
			app.city = app.location_city;
			app.city_code = app.location_city_code;
			
			// Saved under "city" so the offline path in onCreateView can restore it.
			util.save(getActivity(), "city", app.city);
			BroadcastConstant cast = new BroadcastConstant();
			Intent t = new Intent(cast.C_CITY);
			t.putExtra("city", app.city);
			getActivity().sendBroadcast(t);
			String s = location.getCity()+location.getStreet();
			LhyUtils.log(s);
			s = location.getLatitude()+","+location.getLongitude();
			LhyUtils.log(s);
			LhyUtils.log("selectLesson city code:"+app.city_code);
			
			// Searches again, because the request that triggered this fix may have gone out with
			// an empty city code.
			create();
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	/**
	 * Runs on every onCreateView: it creates the helpers, an empty list and a new notify receiver,
	 * and wires the refresh and scroll listeners.
	 */
	public void init(){
		getActivity().getWindow().setSoftInputMode( 
		         WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		lhy = new LhyUtils();
		util = new MyUtils();
		loading = new Loading(getActivity().getLayoutInflater(), (RelativeLayout)view.findViewById(R.id.loading_parent));
		
		home = (Home) getActivity();
		app = (UILApplication) getActivity().getApplication();
		screen_width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		screen_height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		lv = (ListView) view.findViewById(R.id.list);
		//下拉、上拉刷新
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		// Cleared so setAdapter builds and binds a new adapter to this newly inflated ListView,
		// rather than only notifying an old one.
		adapter = null;
		list = new ArrayList<Data>();
		registerAdapterNotify();
		
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// When scrolling settles with the last row visible and more pages remain, the
				// footer refresh is started.
				if(lv.getLastVisiblePosition() == (list.size() - 1) && page<=total_page)
					mPullToRefreshView.footerRefreshing();
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
	}
	
	/**
	 * Builds and binds the row adapter on first use; later calls only notify it that the list
	 * changed.
	 */
	public void setAdapter(){
		if(adapter == null){
			adapter = new BaseAdapter() {
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// Rows read list directly, so getCount and getView both follow whatever the
					// tasks last put there.
					if(list.size() == 0)
						return null;
					View v = null;
					final int index = position;
					if (convertView == null)
						v = getActivity().getLayoutInflater().inflate(R.layout.select_lesson_listview, null);
					else
						v = convertView;
					
					ImageView pic_iv = (ImageView) ViewHolder.get(v, R.id.imageView1);
					TextView date_tv = (TextView) ViewHolder.get(v, R.id.date);
					TextView course_name_tv = (TextView) ViewHolder.get(v, R.id.course_name);
					TextView address_tv = (TextView) ViewHolder.get(v, R.id.address);
					TextView venue_tv = (TextView) ViewHolder.get(v, R.id.venue);
					TextView distance_tv = (TextView) ViewHolder.get(v, R.id.distance);
					TextView type_tv = (TextView) ViewHolder.get(v, R.id.lesson_type);
					ImageView vip_v = (ImageView) ViewHolder.get(v, R.id.vip);
					TextView coach_tv = (TextView) ViewHolder.get(v, R.id.coach);
					ImageView distance_line = (ImageView) ViewHolder.get(v, R.id.distance_line);
					
					String name = list.get(index).courses_name;
					course_name_tv.setText(name);
					
					Loader l = new Loader(list.get(index).image, pic_iv);  
					
					//场馆名称、教练、日期时间
					venue_tv.setText(list.get(index).vname);
					coach_tv.setText(list.get(index).coach);
					// Drops the first five characters of date, so a year-month-day value keeps
					// only month-day; a value shorter than five characters throws.
					date_tv.setText(list.get(index).date.substring(5)+" "+list.get(index).start_time);
					
					String addr = list.get(index).addr;
					// The literal string "null" is treated like a missing address.
					if(addr==null || addr.equals("null") || addr.equals(""))
						addr = "未知";
					address_tv.setText(addr);
					
					double distance = list.get(index).distance;
					// Distance is shown in km with two decimals below 100; at 100 or more the text
					// is capped.
					if(distance < 100)
						distance_tv.setText(lhy.format(distance, 2) + "km");
					else
						distance_tv.setText(">100km");
					
					if(list.get(index).isexp == 1)
						type_tv.setVisibility(View.VISIBLE);
					else
						type_tv.setVisibility(View.INVISIBLE);
					
					if(list.get(index).coach_vip == 1)
						vip_v.setVisibility(View.VISIBLE);
					else
						vip_v.setVisibility(View.INVISIBLE);
					
					RelativeLayout.LayoutParams l_params;
					// One unit is screen_width/24 pixels per km. On a 1080 px screen that is 45
					// px: distance 4 gives 180 px, anything over 10 is capped at 450 px, and
					// anything under 1 becomes 1.5, giving 67 px. The text above was already set,
					// so this clamp changes only the line.
					int line_base_width = screen_width/2/12;
					if(distance > 10)
						l_params = new RelativeLayout.LayoutParams(line_base_width*10, lhy.dip2px(getActivity(), 1));
					else {
						if(distance < 1)
							distance = 1.5;
						int pix = (int) (line_base_width*distance);
						l_params = new RelativeLayout.LayoutParams(pix, lhy.dip2px(getActivity(), 1));
					}
					l_params.setMargins(lhy.dip2px(getActivity(), margin), lhy.dip2px(getActivity(), 7), 0, 0);
					distance_line.setLayoutParams(l_params);
					
					return v;
				}
				
				@Override
				public long getItemId(int position) {
					// Placeholders only; the item click handler reads list by position instead.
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
			lv.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// Opens the City screen with request code 0.
		if(v.getId() == R.id.city){
			Intent t = new Intent(getActivity(), City.class);
			startActivityForResult(t, 0);
		}
	}
	
	/**
	 * Replaces the list with the parsed result. When it is empty and this fragment is the one Home
	 * currently shows, it toasts and sends message 0 to app.hanSwitch; otherwise it computes the
	 * page count and binds the adapter and click handler.
	 */
	public void postTaskLesson(String result){
		list.clear();
		new ParseJson().parseLessonJson(getActivity(), result, list);
		if(list.size() == 0){
			if(home.fg instanceof SelectLesson){
				
				Toast.makeText(getActivity(), "亲，没有课程先找下馆吧", Toast.LENGTH_LONG).show();
				app.hanSwitch.sendEmptyMessage(0);
			}
		}else{
			count = list.get(0).courses_count;
			// Example: 45 courses give 2 + 1 = 3 pages, and 40 give exactly 2.
			if(count % 20 == 0)
				total_page = count/20;
			else
				total_page = count/20 + 1;
			
			setAdapter();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Guards against a position outside the current list.
					if(list.size() > 0 && position < list.size()){
						Intent t = new Intent(getActivity(), LessonDetail.class);
						t.putExtra("courses_id", list.get(position).courses_id);
						LhyUtils.log("courses_id:"+list.get(position).courses_id);
						startActivity(t);
					}
				}
			});
		}
	}
	
	public void getLocation(){
		initLocation();
		requestLocClick();
	}
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	boolean isRequest = false;
	boolean isFirstLoc = true;
	/**
	 * Creates a Baidu location client with GPS on, bd09ll coordinates and full address info,
	 * registers myListener and starts it.
	 */
	public void initLocation(){
		mLocClient = new LocationClient(getActivity());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		option.setScanSpan(Integer.parseInt("0"));
		option.setPriority(1);
		option.disableCache(false);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
	public void requestLocClick() {
		// Marks the fix as requested before asking, so the listener can clear the flag when a
		// location arrives.
		isRequest = true;
		mLocClient.start();
		mLocClient.requestLocation();
	}
	 
	 //友盟统计
		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onPageStart(getClass().toString());
		}
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd(getClass().toString());
		}
	/**
	 * First-page search: it builds the parameters and shows the loading view, and processData
	 * replaces the list with the response.
	 */
	class Task_Lesson extends BaseThread{
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			page = 1;
			// loading.start is posted through handler rather than called directly.
			handler.post(new Runnable() {
				@Override
				public void run() {
					loading.start();
				}
			});
			// With no city code, one is looked up from app.lat and app.lng. If it is still empty
			// while online, a location fix is started, whose listener searches again; this request
			// still goes out with the empty code.
			if(TextUtils.isEmpty(app.city_code)){
				LhyUtils l_u = new LhyUtils();
				HashMap<String, String> hm = l_u.getCityInfo(getActivity(), app.lat, app.lng);
				app.city_code = hm.get("cityCode");
			}
			
			if(lhy.isNetworkConnected(getActivity()) && TextUtils.isEmpty(app.city_code)){
				getLocation();
			}
			
			// The page size of 20 must match the 20 used to compute total_page.
			NameValuePair nvp1 = new BasicNameValuePair("count", "20");
			NameValuePair nvp2 = new BasicNameValuePair("page",""+page);
			NameValuePair nvp3 = new BasicNameValuePair("city_code", app.city_code);
			NameValuePair nvp4 = new BasicNameValuePair("keyword", app.keyword);
			NameValuePair nvp5 = new BasicNameValuePair("order", order);
			NameValuePair nvp6 = new BasicNameValuePair("cat_id", cat_id);
			NameValuePair nvp7 = new BasicNameValuePair("lng", app.location_lng+"");
			NameValuePair nvp8 = new BasicNameValuePair("lat", app.location_lat+"");
			LhyUtils.log("cat_id-----------:"+cat_id);
			LhyUtils.log("keyword-----------:"+app.keyword);
			LhyUtils.log("order-----------:"+order);
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(nvp1);
			nvps.add(nvp2);
			nvps.add(nvp3);
			nvps.add(nvp4);
			nvps.add(nvp5);
			nvps.add(nvp6);
			nvps.add(nvp7);
			nvps.add(nvp8);
			return nvps;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// Clearing and notifying before the parse keeps the ListView from showing stale rows
			// against the emptied list.
			list.clear();
			if(adapter != null)
				adapter.notifyDataSetChanged();
			String json = map.get("json").toString();
			postTaskLesson(json);
			// Caches the raw response for the offline start.
			util.saveData(getActivity(), key, map.get("json").toString());
			loading.stop();
			
			//停止下拉刷新
			Message msg = Message.obtain();
			msg.what = 1;
			mHandlerLv.sendMessage(msg);
		}
		
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		page = 1;
		
		Task_Lesson t = new Task_Lesson();
		t.execute("https://api.courses.example/course/search");
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		//加载更多
		Task_LoadMome t = new Task_LoadMome();
		t.execute("https://api.courses.example/course/search");
	}
	class Task_LoadMome extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// The increment comes first. With total_page 3 and page 3, page becomes 4, message 2
			// ends the footer animation and null is returned, and page stays at 4 until the next
			// header refresh.
			page ++;
			if(page > total_page){
				mHandlerLv.sendEmptyMessage(2);
				return null;
			}
			NameValuePair nvp1 = new BasicNameValuePair("count", "20");
			NameValuePair nvp2 = new BasicNameValuePair("page",""+page);
			NameValuePair nvp3 = new BasicNameValuePair("city_code", app.city_code);
			NameValuePair nvp4 = new BasicNameValuePair("keyword", app.keyword);
			NameValuePair nvp5 = new BasicNameValuePair("order", order);
			NameValuePair nvp6 = new BasicNameValuePair("cat_id", cat_id);
			NameValuePair nvp7 = new BasicNameValuePair("lng", app.location_lng+"");
			NameValuePair nvp8 = new BasicNameValuePair("lat", app.location_lat+"");
			LhyUtils.log("cat_id-----------:"+cat_id);
			LhyUtils.log("keyword-----------:"+app.keyword);
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(nvp1);
			nvps.add(nvp2);
			nvps.add(nvp3);
			nvps.add(nvp4);
			nvps.add(nvp5);
			nvps.add(nvp6);
			nvps.add(nvp7);
			nvps.add(nvp8);
			return nvps;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			//停止上拉刷新
			Message msg = Message.obtain();
			msg.what = 2;
			mHandlerLv.sendMessage(msg);
			
			ParseJson p_json = new ParseJson();
			// Parses into list without clearing it, so the new page's rows are appended after the
			// rows already loaded.
			p_json.parseLessonJson(getActivity(), map.get("json").toString(), list);
			if(list.size() > 0){
				// Recomputes the page count from the first item, in case the server total changed.
				count = list.get(0).courses_count;
				if(count % 20 == 0)
					total_page = count/20;
				else
					total_page = count/20 + 1;
			}
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取外网IP地址的异步类
	 */
	class Task_GetIp extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			LhyUtils lhy = new LhyUtils();
			return HttpUtils.HTTPGet("http://ip.taobao.com/service/getIpInfo.php?ip="+lhy.GetNetIp());
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			JSONObject jo = null;
			try {
				jo = new JSONObject(result);
				int code  = jo.getInt("code");
				if(code == 1){
					Toast.makeText(getActivity(), "暂时无法获取您的地理位置", Toast.LENGTH_SHORT).show();
				}else{
					jo = jo.getJSONObject("data");
					String region = jo.getString("region");
					String city = jo.getString("city");
					String city_code = jo.getString("city_id");
					app.city = city;
					app.city_code = city_code;
					city_tv.setText(city);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Task_Lesson t = new Task_Lesson();
			t.execute("https://api.courses.example/course/search");
		}
	}
}
