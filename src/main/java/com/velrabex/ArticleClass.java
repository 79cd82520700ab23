/*
 * Shows one article category as a paged list with pull-to-refresh. Task loads page 1 and
 * TaskLoadMore loads the next page; both post cat_id, count 20 and page. Each reply goes through
 * parseJson into the shared list, then setAdapter builds or refreshes the ListView and total_page
 * is recomputed from the first row's total. Both tasks report to mHandlerLv, which ends the header
 * (what 1) or footer (what 2) refresh. page is shared: header refresh and Task reset it to 1, and
 * TaskLoadMore raises it before asking and lowers it again on failure.
 */
package com.velrabex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.view.PullToRefreshView;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.ParseJson;
import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ArticleClass extends BaseTitleActivity implements PullToRefreshView.OnHeaderRefreshListener,
PullToRefreshView.OnFooterRefreshListener,View.OnClickListener {
	
	private ListView lv;
	private String key=this.getClass().toString();
	private BaseAdapter adapter;
	private ArrayList<Data> list;
	private LhyUtils lhy;
	private UILApplication app;
	private String cat_id;
	/**
	 * page is the last page requested, counted from 1; count is the total row count from the
	 * server; total_page is that total split into pages of 20, rounded up, and stays 0 until a
	 * reply with rows arrives.
	 */
	private int page=1,count=0,total_page=0;
	private PullToRefreshView mPullToRefreshView;
	private Loading loading;
	private int pullToal;
	private View view;//布局
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first load starts right after super.onCreate; its callbacks use loading,
		// mPullToRefreshView and list, which setupView and init assign.
		Task t=new Task();
		t.execute("https://api.demo.example/space/wechat/list");
	}

	/**
	 * 
	 * 解析文章列表数据
	 * @param map
	 * @return 错误码，无数据时为0
	 */
	public int parseJson(HashMap<String, Object> map){
		
		int code=0;
		// A reply without a res object yields 0 and leaves list untouched; otherwise the shared
		// list is handed to ParseJson and the code is read, so the map must then hold an Integer
		// under code.
		JSONObject res=(JSONObject)map.get("res");
		
		if(res==null){
			return 0;
		}else {
			ParseJson pj=new ParseJson();
			pj.parseArticleJson(this, res, list);
			code=(Integer)map.get("code");
		}
		return code;
	}

	/**
	 * 
	 * 跟ListView相关
	 * 设置适配器
	 */
	public void setAdapter(){
		// The adapter is created once and bound to lv; later calls only notify it, and it reads
		// the live list by position.
		if(adapter==null){
			adapter=new BaseAdapter() {
				
				@Override
				public View getView(int i, View view, ViewGroup arg2) {
					
					// Recycled rows keep their old state, so each visibility is set on every call
					// rather than only at inflation; the top header shows only above row 0.
					if(view==null)view=getLayoutInflater().inflate(R.layout.article_class_listview, null);
					
					view.findViewById(R.id.top).setVisibility(i==0?View.VISIBLE:View.GONE);
					view.findViewById(R.id.relativeLayout1).setVisibility(View.GONE);
					
					ImageView img=ViewHolder.get(view, R.id.imageView1);
					TextView title=ViewHolder.get(view, R.id.title);
					TextView time=ViewHolder.get(view, R.id.date);
					
					new Loader(list.get(i).image, img);
					
					title.setText(list.get(i).title);
					time.setText(list.get(i).time);
					
					time.setVisibility(View.GONE);
					return view;
				}
				
				// Item ids and items are not used; the click listener looks rows up in list by
				// position.
				@Override
				public long getItemId(int i) {
					return 0;
				}
				
				@Override
				public Object getItem(int i) {
					return null;
				}
				
				@Override
				public int getCount() {
					return list.size();
				}
			};
			lv.setAdapter(adapter);
		}else {
			adapter.notifyDataSetChanged();
		}
		// This runs on every setAdapter call; each call replaces the earlier listener, so one
		// listener is active at a time.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
					LhyUtils.log("position:"+list.get(position).time);
					
					// The keys url, title, collect and id are the extras ArticleDetail.init reads;
					// title is a fixed label, not the article's own title.
					Bundle t=new Bundle();
					t.putString("url", list.get(position).url);
					t.putString("title", "文章详情");
					t.putInt("collect",list.get(position).iscollect);
					t.putString("id",list.get(position).vid);
					startActivity(ArticleDetail.class, t);
					Map<String, String> map=new HashMap<String, String>();
					map.put("id", list.get(position).id);
					map.put("title", list.get(position).title);
					// Concatenating Class objects uses their toString, so the event id reads
					// "class com.velrabex.ArticleClass2class com.velrabex.ArticleDetail".
					LhyUtils.umengEvent(ArticleClass.this, ArticleClass.class+"2"+ArticleDetail.class.toString(), map);
			}
			
		});
		
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().toString());
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// TaskLoadMore decides in setSuperKeyValue whether a next page exists.
		TaskLoadMore t=new TaskLoadMore();
		t.execute("https://api.demo.example/space/wechat/list");
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
        // Resetting page and clearing the list first makes the reply rebuild the list from page 1
        // instead of adding to old rows; notifying at once empties the visible list while waiting.
        page=1;
        list.clear();
        if(adapter!=null)adapter.notifyDataSetChanged();
        Task t=new Task();
		t.execute("https://api.demo.example/space/wechat/list");
	
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.re0:
			finish();
			// The event id names VideoDetail as the target, although this screen only closes.
			LhyUtils.umengEvent(this, ArticleClass.class+"2"+VideoDetail.class.toString(), null);
			break;
			
		default:
			break;
		}
	}
	/**
	 * Built during activity construction on the main thread, so the refresh-complete calls run
	 * there, whichever thread sends the message.
	 */
	private Handler mHandlerLv = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// what 1 ends the header refresh, once with an updated-time label and once
				// without, and resets pullToal.
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚"); 
				mPullToRefreshView.onHeaderRefreshComplete();
				pullToal=0;
				break;
			case 2:
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		lhy=new LhyUtils();
		app=(UILApplication)getApplication();
		Intent t=getIntent();
		String name=t.getStringExtra("name");
		cat_id=t.getStringExtra("catid");
		LhyUtils.log("cat_id="+cat_id);
		lv=(ListView)findViewById(R.id.list);
		list=new ArrayList<Data>();
		// Uses mPullToRefreshView here and loading below, so setupView must have run before init.
		mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() { 
            @Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
                // 滚动到最后一项且还有下一页时加载更多
                if (lv.getLastVisiblePosition() ==list.size()-1 && page<=total_page) {  
                	// Example: with total_page 3, reaching the bottom after page 3 still triggers,
                	// since page is 3; TaskLoadMore then raises page to 4 and only ends the footer
                	// refresh.
                	mPullToRefreshView.footerRefreshing();
                }  
            }
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
        });  
		loading.start();
		setTitleName(name);
		
		hideView(1,2,3);
		
	}
	
	/**
	 * 
	 * 设置布局
	 */
	protected void setupView(){
		
		view=getLayoutInflater().inflate(R.layout.article_class, null);
		findViewById(R.id.re0).setOnClickListener(this);
		loading=new Loading(getLayoutInflater(), (RelativeLayout)view.findViewById(R.id.loading_parent));
		mPullToRefreshView=(PullToRefreshView)view.findViewById(R.id.main_pull_refresh_view);
	}
	
	
	class Task extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// A fresh load always asks for page 1 with 20 rows, the page size the total_page
			// formula assumes.
			page=1;
			BasicNameValuePair t1=new BasicNameValuePair("cat_id", cat_id);
			BasicNameValuePair t2=new BasicNameValuePair("count", "20");
			BasicNameValuePair t3=new BasicNameValuePair("page",page+"");
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(t1);
			list.add(t2);
			list.add(t3);
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			loading.stop();
			parseJson(map);
			if(list.size()>0){
				setAdapter();
				count=list.get(0).total;
				// Example: a first row whose total is 45 gives 45%20=5, so total_page is
				// 45/20+1=3; a total of 40 gives exactly 2.
				total_page=count%20==0?count/20:count/20+1;
			}
			// The header refresh ends whether or not rows came back.
			Message msg=Message.obtain();
			msg.what=1;
			mHandlerLv.sendMessage(msg);
		}

		// A failed reply (or no network) ends the loading and the header refresh as well.
		@Override
		public void handleData(int code) {
			loading.stop();
			Message msg=Message.obtain();
			msg.what=1;
			mHandlerLv.sendMessage(msg);
		}
		
	}
	class TaskLoadMore extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// page is raised before the check, so past the last page it stays one above
			// total_page, the footer refresh ends through what 2, and null is returned instead of
			// parameters.
			page++;
			if(page>total_page){
				Message msg=Message.obtain();
				msg.what=2;
				mHandlerLv.sendMessage(msg);
				return null;
			}else {
			BasicNameValuePair t1=new BasicNameValuePair("cat_id", cat_id);
			BasicNameValuePair t2=new BasicNameValuePair("count", "20");
			BasicNameValuePair t3=new BasicNameValuePair("page",page+"");
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(t1);
			list.add(t2);
			list.add(t3);
			return list;
			}
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// The footer refresh ends before parsing; the rows then go through parseJson, and
			// count and total_page are refreshed from the first row.
			Message msg=Message.obtain();
			msg.what=2;
			mHandlerLv.sendMessage(msg);
			parseJson(map);
			if(list.size()>0){
				setAdapter();
				count=list.get(0).total;
				total_page=count%20==0?count/20:count/20+1;
			}
		}
		
		// A failed reply (or no network) ends the footer refresh too; the page is asked for again
		// next time.
		@Override
		public void handleData(int code) {
			page--;
			Message msg=Message.obtain();
			msg.what=2;
			mHandlerLv.sendMessage(msg);
		}
	}
}
