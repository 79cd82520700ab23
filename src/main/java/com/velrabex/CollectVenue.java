/*
 * Shows the user's collected venues in a pull-to-refresh list, fetched 20 at a time with the
 * device location. onCreateView inflates the layout, init wires the scroll and refresh listeners,
 * and a Task then loads page 1. Task clears the shared list, parseJson fills it, total_page is
 * derived from the reply's total, and the adapter is rebuilt. Scrolling to the last row or pulling
 * the footer runs Task_LoadMome, which advances page and appends rows. Both tasks report
 * completion to mHandlerLv: message 1 closes the header and message 2 closes the footer and
 * repositions the list.
 */
package com.velrabex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.velrabex.base.BaseThread;
import com.velrabex.view.PullToRefreshView;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.Loading;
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

public class CollectVenue extends Fragment implements View.OnClickListener,
PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	/**
	 * Supplies location_lat and location_lng to both request builders and to the per-row distance.
	 */
	private	UILApplication app;
	private View view;
	private ListView lv;
	private List<Data> list;
	private PullToRefreshView mPullToRefreshView;
	private BaseAdapter adapter;
	/**
	 * Counts load-more rounds since the last first-page load; message 1 resets it and message 2
	 * uses it to pick the row to select.
	 */
	private int pullToal;
	private final int MINSIZE=0;
	/**
	 * Last page requested, 1-based; total_page stays 0 until a non-empty first page arrives, so no
	 * load-more can start before then.
	 */
	private int page=1;
	private int count=0;
	private int total_page=0;
	private int screen_width;
	/**
	 * Left margin of the distance line, in dp.
	 */
	private int margin=4;
	private Loading loading;
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
		view=inflater.inflate(R.layout.map_list, null);
		// Must run before the Task starts, because processData uses list, lv and
		// mPullToRefreshView.
		init();
		loading=new Loading(inflater, (RelativeLayout) view.findViewById(R.id.loading_parent));
		// Task.processData stops this spinner.
		loading.start();
		Task t=new Task();
		t.execute("https://api.venue-app.example/venues/list");
		return view;
    }
	public void init(){
		app=(UILApplication) getActivity().getApplication();
		lv=(ListView) view.findViewById(R.id.listView1);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example with total_page 3: page 1 or 2 passes and loads the next page; at page 3
				// it still passes, and Task_LoadMome's guard then sees page 4 > 3 and only closes
				// the footer.
				if (lv.getLastVisiblePosition() == list.size() - 1) {
					if(page<=total_page){
						mPullToRefreshView.footerRefreshing();
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		list=new ArrayList<Data>();
		// Pixel width, later used to scale the distance line.
		screen_width=getActivity().getWindowManager().getDefaultDisplay().getWidth();
		mPullToRefreshView=(PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}
	
	class Task extends BaseThread{
		@Override 
		public ArrayList<NameValuePair> setSuperKeyValue() {
			NameValuePair pair3;
			// Restarts from the top so a header refresh replaces the list rather than continuing
			// paging.
			page=1;
			// The page size of 20 must match the /20 in total_page and the 20* in message 2.
			NameValuePair pair=new BasicNameValuePair("count", "20");
			NameValuePair pair1=new BasicNameValuePair("page",String.valueOf(page));
			NameValuePair pair2=new BasicNameValuePair("lng",app.location_lng+"");
			NameValuePair pair4=new BasicNameValuePair("lat",app.location_lat+"");
		    pair3=new BasicNameValuePair("collected","1");
			ArrayList<NameValuePair> pairList=new ArrayList<NameValuePair>();
			pairList.add(pair);
			pairList.add(pair1);
			pairList.add(pair2);
			pairList.add(pair4);
			pairList.add(pair3);
			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			loading.stop();
			// Cleared first so the new page 1 replaces all rows, including those appended by
			// earlier load-more rounds.
			list.clear();
			parseJson(map);		
			// The page count is only updated when at least one venue was parsed; an empty reply
			// still shows the emptied list and closes the header.
			if(list.size()!=MINSIZE){
				// Each row carries the reply's total_number. Example: 45 venues gives 45%20=5, so
				// 45/20+1=3 pages; 40 gives exactly 2.
				count=list.get(0).courses_count;
				total_page=(count%20==0)?count/20:(count/20+1);
				setAdapter();
				setItemClick();
				Message msg=Message.obtain();
				msg.what=1;
				mHandlerLv.sendMessage(msg);
			}else{
				setAdapter();
				mHandlerLv.sendEmptyMessage(1);
			}
		}

		@Override
		public void handleData(int code) {
			// A refused or unreadable reply also closes the header.
			mHandlerLv.sendEmptyMessage(1);
		}
	}
	public void parseJson(HashMap<String, Object> map){
		// With no "res" entry, nothing is added and the list stays as it was.
		JSONObject res=(JSONObject) map.get("res");
		try {
			if(res!=null){
				JSONArray aArray=res.getJSONArray("venues");
				// A missing key or a non-numeric value throws, and the catch ends the loop, so
				// rows parsed before it are kept.
				for (int i = 0; i < aArray.length(); i++) {
					JSONObject aObj=aArray.getJSONObject(i);
					Data  data=new Data();
					data.vid=aObj.getString("vid");
					data.vname=aObj.getString("name");
					data.image=aObj.getString("logo");
					data.lng=aObj.getDouble("lng");
					data.lat=aObj.getDouble("lat");
					data.addr=aObj.getString("addr");
					data.count=aObj.getString("course_num");
					data.is_try=aObj.getInt("is_try");
					data.telephone=aObj.getString("tel");
					data.isexp=aObj.getInt("isexp");
					data.courses_count=Integer.parseInt(res.getString("total_number"));
					list.add(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Message 1 means a first-page load ended, with or without data. Message 2 means a load-more
	 * round ended, with or without data.
	 */
	private Handler mHandlerLv=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// The first call passes a last-updated label; both overloads are called.
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				mPullToRefreshView.onHeaderRefreshComplete();
				pullToal=0;
				break;
			case 2:
				mPullToRefreshView.onFooterRefreshComplete();
				// Number of visible rows minus one.
				int vp=lv.getLastVisiblePosition()-lv.getFirstVisiblePosition();

				// Example: on the first round pullToal becomes 1; with vp 7 the selection is
				// 20-7=13, so the rows that ended the earlier list stay on screen and the new rows
				// start below them.
				lv.setSelection(20*(++pullToal)-vp);
				if(page<=total_page){
					// Nudges the list 50 px while further pages remain.
					lv.scrollBy(0, 50);
				}
				break;

			default:
				break;
			}
		};
	};
	public void setAdapter(){
		// Reads the shared list on every call, so rows appended later show after
		// notifyDataSetChanged.
		adapter=new BaseAdapter() {
			@Override
			public int getCount() {
				return list.size();
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override 
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				// Reuses a recycled row view when the list offers one.
				if(convertView==null)
					view=getActivity().getLayoutInflater().inflate(R.layout.maplist_listview, null);
				else
					view=convertView;
				ImageView image=ViewHolder.get(view, R.id.imageView1);
				TextView venue=ViewHolder.get(view, R.id.venue);
				TextView count=ViewHolder.get(view, R.id.count);
				TextView phone=ViewHolder.get(view, R.id.phone);
				TextView addr=ViewHolder.get(view, R.id.address);
				TextView distance=ViewHolder.get(view, R.id.distance);
				TextView type=ViewHolder.get(view, R.id.lesson_type);
				ImageView distance_line= ViewHolder.get(view, R.id.distance_line);
				new Loader(list.get(position).image, image);
				try {
					venue.setText((list.get(position).vname!=null && !list.get(position).vname.equals(""))?list.get(position).vname:"未知");
				} catch (Exception e) {
				}
				phone.setText(list.get(position).telephone);
				count.setText("共有"+list.get(position).count+"个课程");
				// The literal "null" is also treated as absent, because org.json's getString turns
				// a JSON null into that text.
				addr.setText((list.get(position).addr!=null && !list.get(position).addr.equals("null") && !list.get(position).addr.equals(""))?list.get(position).addr:"未知");
				LhyUtils util=new LhyUtils();
				double dis=util.getDistance(new LatLng(app.location_lat, app.location_lng), new LatLng(list.get(position).lat, list.get(position).lng))/1000;//距离单位是km
				if(list.get(position).isexp==1){
					type.setVisibility(View.VISIBLE);
				}else{
					type.setVisibility(View.INVISIBLE);
				}
				// Under 100 km the distance is shown with two decimals.
				if(dis<100){
					distance.setText(util.format(dis, 2)+"km");
				}else{
					distance.setText(">100km");
				}
				// One unit of line length is a 24th of the screen width. Example at 1080 px: unit
				// 45, 3 km gives 135 px, 0.4 km is raised to 1.5 and gives 67 px, and 25 km is
				// capped at 450 px; the change to dis comes after the text is set, so the shown
				// distance is unaffected.
				int line_base_width=(screen_width/2)/12;
				RelativeLayout.LayoutParams params;
				if(dis>10){
					params= new RelativeLayout.LayoutParams(line_base_width*10, util.dip2px(getActivity(),1));
				}else{
					if(dis<1) dis=1.5;
					params= new RelativeLayout.LayoutParams((int)(line_base_width*dis), util.dip2px(getActivity(),1));
				}
				params.setMargins(util.dip2px(getActivity(),margin), util.dip2px(getActivity(),6), 0, 0);
				distance_line.setLayoutParams(params);
				if(list.get(position).isexp==1){
					type.setVisibility(View.VISIBLE);
				}else{
					type.setVisibility(View.INVISIBLE);
				}
				return view;
			}
		};
		lv.setAdapter(adapter);
	}
	public void setItemClick(){
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent t=new Intent(getActivity(),VenueDetail.class);
				// VenueDetail receives only the venue id.
				t.putExtra("vid", list.get(position).vid);
				startActivity(t);
				Map<String, String>map=new HashMap<String, String>();
				map.put("vid", list.get(position).vid);
				map.put("name", list.get(position).vname);
				// Class.toString yields "class " plus the full name, so the event id joins both
				// classes' descriptions around "2".
				LhyUtils.umengEvent(getActivity(), CollectVenue.class+"2"+VenueDetail.class.toString(), map);
			}
			
		});
	}
	@Override
	public void onClick(View arg0) {
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, both keyed by the activity's local class name.
		MobclickAgent.onPageStart(getActivity().getLocalClassName());
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getActivity().getLocalClassName());
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		LhyUtils.log("onFooterRefresh");
		// Each footer refresh starts a new Task_LoadMome, which decides in setSuperKeyValue
		// whether a page remains.
		Task_LoadMome t=new Task_LoadMome();
		t.execute("https://api.venue-app.example/venues/list");
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		page=1;
		Task t=new Task();
		t.execute("https://api.venue-app.example/venues/list");
	}
	class Task_LoadMome extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			NameValuePair pair3;
			// Incremented before the check. Past the last page it sends message 2 so the footer
			// closes, and returns null in place of parameters.
			page++;
			if(page>total_page) {
				Message msg=Message.obtain();
				msg.what=2;
				mHandlerLv.sendMessage(msg);
				return null;
			}
			NameValuePair pair=new BasicNameValuePair("count", "20");
			NameValuePair pair1=new BasicNameValuePair("page",String.valueOf(page));
			// Sent only on load-more requests; the first-page request has no type pair.
			NameValuePair pair2=new BasicNameValuePair("type","1");
			NameValuePair pair3_1=new BasicNameValuePair("lng",app.location_lng+"");
			NameValuePair pair4=new BasicNameValuePair("lat",app.location_lat+"");
		    pair3=new BasicNameValuePair("collected", "1");
			ArrayList<NameValuePair> pairList=new ArrayList<NameValuePair>();
			pairList.add(pair);
			pairList.add(pair1);
			pairList.add(pair2);
			pairList.add(pair3_1);
			pairList.add(pair4);
			pairList.add(pair3);
			
			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// Queued before parsing, so the footer closes whatever the reply holds.
			Message msg=Message.obtain();
			msg.what=2;
			mHandlerLv.sendMessage(msg);
			// Not cleared first: the new page is appended to the rows already shown.
			parseJson(map);		
			if(list.size()!=MINSIZE){
				count=list.get(0).courses_count;
				// Recomputed from the latest reply, so a changed total moves the paging limit.
				total_page=(count%20==0)?count/20:(count/20+1);
				try {
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
}
}
