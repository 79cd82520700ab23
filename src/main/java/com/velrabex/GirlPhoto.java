/*
 * Shows a grid of photos with names, fetched twenty at a time from a remote list inside a
 * pull-to-refresh view. Pulling the header, or a broadcast with the refresh_photo action, runs
 * Task, which resets to page 1, clears the shared list and refills it through parseJson. Pulling
 * the footer runs Task_LoadMome, which advances page against total_page and appends the next page.
 * Both tasks post to mHandlerLv to close the header or footer. The list field is shared by the
 * adapter, the click listener that hands it to ImageGallery, and both tasks.
 */
package com.velrabex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.view.PullToRefreshView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GirlPhoto extends Fragment implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{
	
	private View view;
	private GridView gv;
	private ArrayList<Data> list;
	private BaseAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * The 1-based page last requested. Task sets it back to 1, and Task_LoadMome increments it
	 * before each request.
	 */
	private int page=1;
	/**
	 * Total item count reported by the server, read from the first parsed item.
	 */
	private int count=0;
	/**
	 * Page count derived from count at 20 per page. Task_LoadMome stops requesting once page
	 * passes it.
	 */
	private int total_page=0;
	/**
	 * Footer loads finished since the last header refresh. mHandlerLv uses it to pick the scroll
	 * target.
	 */
	private int pullToal;
	private Loading loading;
	private BitmapUtils bitmapUtils;
	private BroadRefresh broad;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.girl_photo, null);
		// init must run before the task starts, since Task.onPreExecute uses loading and
		// processData uses gv and list.
		init();
		Task task=new Task();
		task.execute("https://api.photoshare.example/user/meitu/lists");
		return view;
	}
	
	public void init(){
		bitmapUtils = new BitmapUtils(getActivity());
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.ic_error);
		gv=(GridView) view.findViewById(R.id.list);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		loading=new Loading(getActivity().getLayoutInflater(), (RelativeLayout) view.findViewById(R.id.loading_parent));
		list=new ArrayList<Data>();
		mPullToRefreshView=(PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// Image loading pauses while the grid flings but keeps going during a normal scroll.
		gv.setOnScrollListener(new PauseOnScrollListener(bitmapUtils, false, true));
		register();
	}
	
	public void register(){
		broad = new BroadRefresh();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrabex.refresh_photo");
		// The highest priority puts this receiver first if the action is sent as an ordered
		// broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(broad, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Registered with each new view in onCreateView, so released with it.
		getActivity().unregisterReceiver(broad);
	}
	
	public void setAdapter(){
		// The adapter is built and bound only once, and later calls just notify it. Callers set
		// adapter to null first when they want a new adapter bound to the grid.
		if(adapter==null){
			adapter=new BaseAdapter() {
				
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
				
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Recycled cells are reused. Only new ones are inflated.
					if(convertView==null){
						convertView=getActivity().getLayoutInflater().inflate(R.layout.girlphoto_grid, null);
					}
					ImageView img1=ViewHolder.get(convertView, R.id.imageView1);
					TextView name1=ViewHolder.get(convertView, R.id.name1);
					// Loads the image asynchronously and falls back to ic_error on failure.
					bitmapUtils.display(img1, list.get(position).image);
					name1.setText(list.get(position).name);
					return convertView;
				}
			};
			gv.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	public void setItemClick(){
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent t=new Intent(getActivity(), ImageGallery.class);
				// Passes the whole list and the tapped index so the gallery opens at that image.
				// Data must therefore be Parcelable.
				t.putParcelableArrayListExtra("img", list);
				t.putExtra("position", position);
				startActivity(t);
			}
		});
	}
	
	/**
	 * Appends without clearing. A missing "res" adds nothing, and a JSON error ends the loop,
	 * keeping the items already added. total_number is copied into every item.
	 */
	public void parseJson(HashMap<String, Object> map){
		JSONObject res=(JSONObject) map.get("res");
		if(res!=null){
			try {
				JSONArray picture_list=res.getJSONArray("picture_list");
				for(int i=0;i<picture_list.length();i++){
					JSONObject obj=picture_list.getJSONObject(i);
					Data data=new Data();
					data.id=obj.getString("id");
					data.total=res.getInt("total_number");
					data.image=obj.getString("picture");
					data.name=obj.getString("nickname");
					list.add(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	class BroadRefresh extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dropping the adapter makes setAdapter build and bind a new one.
			adapter=null;
			Task task=new Task();
			task.execute("https://api.photoshare.example/user/meitu/lists");
		}
		
	}
	
	class Task extends BaseThread {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			loading.start();
		}
		
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Resetting page here means a refresh always restarts from the first page, and footer
			// loads continue from there.
			page=1;
			NameValuePair nvp_page=new BasicNameValuePair("page", page+"");
			NameValuePair nvp_count=new BasicNameValuePair("count", "20");
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(nvp_page);
			list.add(nvp_count);
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			loading.stop();
			list.clear();
			pullToal=0;
			parseJson(map);
			// An empty result keeps the click listener and shows the emptied grid. The header
			// is still closed below.
			if(list.size()>0){
				count=list.get(0).total;
				// Rounds up. With count 45, 45%20 is 5, so 45/20+1 gives 3 pages. With count 40 it
				// gives exactly 2.
				total_page=count%20==0?count/20:count/20+1;
				setItemClick();
			}
			setAdapter();
			Message msg=Message.obtain();
			msg.what=1;
			mHandlerLv.sendMessage(msg);
		}
	}
	
	class Task_LoadMome extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> list=null;
			// With total_page 3 and page at 3, page becomes 4. Because 4 > 3, message 2 closes the
			// footer and no parameters are returned.
			page=page+1;
			if(page>total_page){
				Message msg=Message.obtain();
				msg.what=2;
				mHandlerLv.sendMessage(msg);
			}else{
				NameValuePair nvp_page=new BasicNameValuePair("page", page+"");
				NameValuePair nvp_count=new BasicNameValuePair("count", "20");
				list=new ArrayList<NameValuePair>();
				list.add(nvp_page);
				list.add(nvp_count);
			}
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			Message msg=Message.obtain();
			msg.what=2;
			mHandlerLv.sendMessage(msg);
			// total is read from the list as it stood before this page is parsed.
			if(list.size()>0){
				count=list.get(0).total;
				total_page=count%20==0?count/20:count/20+1;
				parseJson(map);
				adapter=null;
				setAdapter();
				setItemClick();
			}
		}
		
	}
	
	private Handler mHandlerLv = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 1:
				// The first call sets the header's "last updated" label, and the second closes the
				// header.
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				mPullToRefreshView.onHeaderRefreshComplete();
				break;
			case 2:
				mPullToRefreshView.onFooterRefreshComplete();
				// scroll so the rows seen before loading the next page stay in view
				int cnt=gv.getLastVisiblePosition()-gv.getFirstVisiblePosition();
				// For example, after the first footer load pullToal becomes 1. With six rows
				// visible cnt is 5, so the selection is 20-5 = 15.
				gv.setSelection((++pullToal)*20-cnt);
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Each pull gets a new task, and page changes as the request parameters are built.
		Task_LoadMome task=new Task_LoadMome();
		task.execute("https://api.photoshare.example/user/meitu/lists");
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		Task task=new Task();
		task.execute("https://api.photoshare.example/user/meitu/lists");
	}
}
