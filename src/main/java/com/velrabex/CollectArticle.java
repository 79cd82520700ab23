/*
 * Shows the user's collected articles in a paged pull-to-refresh list, and a long press can send a
 * collect request for one article. A Task fetches page 1 into the shared list. A TaskLoadMore
 * fetches the next page when the footer refreshes. Both pass the response through parseJson and
 * setAdapter, which builds the adapter once and after that only notifies it. The fields page,
 * count and total_page tie these together: each load recomputes total_page from the first item's
 * total, and load-more stops once page passes it. mHandlerLv messages 1 and 2 end the header and
 * footer refresh animations.
 */
package com.velrabex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.view.PullToRefreshView;
import com.draratia.pkapp.util.BroadcastConstant;
import com.draratia.pkapp.util.Data;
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
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CollectArticle extends Fragment implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, View.OnClickListener {

	private ListView lv ;
	private PullToRefreshView mPullToRefreshView ;
	private BaseAdapter adapter ;
	private ArrayList<Data> list ;
	private Loading loading ;
	private String key = getClass().toString() ;
	private LhyUtils lhy ;
	/**
	 * page is the last page requested, count is the total read from the first parsed item, and
	 * total_page is how many 20-item pages that makes; the tasks below rewrite all three.
	 */
	private int page = 1 , count = 0 , total_page = 0 ;  //记录页数
	private int pullToal ;
	private String cat_id ;
	private MyUtils util ;
	private UILApplication app ;
	private View view ;
	private Handler handler = new Handler() ;
	private PopupWindow pop_collect ;
	/**
	 * vid of the row last long-pressed; the popup's confirm button sends it.
	 */
	private String id ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.collect_article, null) ;
		// init must run before the first Task, because handling its result uses list, lv and
		// mPullToRefreshView, which init creates.
		init() ;
		Task t = new Task() ;
		t.execute("https://api.fitness.example/space/wechat/list") ;
		return view ;
	}
	
	public void init(){
		 app = (UILApplication) getActivity().getApplication() ;
		 lhy = new LhyUtils() ;
		 LhyUtils.log("cat_id=" + cat_id);
		 lv = (ListView) view.findViewById(R.id.list) ;
		 list = new ArrayList<Data>() ;
		 loading = new Loading(getActivity().getLayoutInflater(), (RelativeLayout)view.findViewById(R.id.loading_parent)) ;
		 mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		 mPullToRefreshView.setOnHeaderRefreshListener(this);
		 mPullToRefreshView.setOnFooterRefreshListener(this);
		 initPopwindow() ;
	    lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {	
				// Auto-loads when scrolling settles with the last row visible. page is bumped
				// inside TaskLoadMore, so with total_page 3 the triggers at page 1 and 2 load
				// pages 2 and 3, the trigger at page 3 only closes the footer, and from page 4 on
				// none fires.
				if(lv.getLastVisiblePosition() == list.size() -1) {
				if(page<=total_page){
			     //滚动到底部且还有下一页时自动加载
			     mPullToRefreshView.footerRefreshing() ;
				}
				
			  }
			}
		
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				 
			}
		});

		
	}
	
	/**
	 * Hands the JSON under "res" and the shared list to ParseJson; a missing "res" leaves list
	 * untouched. Rows are not cleared here, so callers that want a fresh list clear it before
	 * starting Task.
	 */
	public void parseJson(HashMap<String, Object> map) {
		JSONObject res = (JSONObject) map.get("res") ;
		if(res!=null){
			ParseJson pj = new ParseJson() ;
			pj.parseArticleJson(getActivity(), res, list) ;
			
		
		}
	}
	

	/**
	 * Creates and attaches the adapter on the first call only; later calls just notify it, since
	 * the adapter reads the same list object.
	 */
	public void setAdapter(){
		if(adapter == null){
			adapter = new BaseAdapter() {
				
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
				public View getView(final int position, View convertView, ViewGroup parent) {
					if(convertView == null){
						convertView = getActivity().getLayoutInflater().inflate(R.layout.article_class_listview, null) ;
					}
					// Visibility is set on every call because convertView may be a recycled row:
					// only row 0 shows the top view, and relativeLayout1 is hidden on all rows.
					convertView.findViewById(R.id.top).setVisibility(position == 0 ? View.VISIBLE : View.GONE) ;
					convertView.findViewById(R.id.relativeLayout1).setVisibility(View.GONE) ;
					
					final ImageView img = ViewHolder.get(convertView, R.id.imageView1) ;
					TextView title = ViewHolder.get(convertView, R.id.title) ;
					TextView time = ViewHolder.get(convertView, R.id.date) ;
			
					new Loader(list.get(position).image, img) ;
					title.setText(list.get(position).title);
					time.setText(list.get(position).time);
					final int temp = position ;
					convertView.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							// Stores the vid in the fragment-wide id so the confirm case in
							// onClick can send it; returning true consumes the long press, so the
							// row's click listener does not also open the detail screen.
							id = list.get(temp).vid ;
							LhyUtils.log("id:" + id) ;
							pop_collect.showAsDropDown(view.findViewById(R.id.temp), 0, 0) ;
							return true;
						}
					});
					
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Opens the detail screen with the article's url, iscollect flag and
							// vid, then records an analytics event named from both class names.
							Intent t = new Intent(getActivity(), ArticleDetail.class) ;
							t.putExtra("url", list.get(temp).url) ;
							t.putExtra("title", "文章详情") ;
							t.putExtra("collect", list.get(temp).iscollect) ;
							t.putExtra("id", list.get(temp).vid) ;
							startActivity(t) ;
							//友盟
							Map<String , String> map = new HashMap<String, String>() ;
							map.put("title", list.get(temp).url) ;
							map.put("id", list.get(temp).vid) ;
							LhyUtils.umengEvent(getActivity(), String.valueOf(CollectArticle.class) + "2" + ArticleDetail.class.toString(), map);
						}
					});
					return convertView ;
				}
			};
			
			lv.setAdapter(adapter);
		}else {
			adapter.notifyDataSetChanged() ;
		}
	}
	
	public void initPopwindow(){
		View view_collect = getActivity().getLayoutInflater().inflate(R.layout.pop_collect_video, null) ;
		// Full-screen, focusable popup on a transparent background; an outside touch dismisses it,
		// as do taps on the parent view and the cancel button.
		pop_collect = new PopupWindow(view_collect, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) ;
		pop_collect.setOutsideTouchable(true);
		pop_collect.setFocusable(true) ;
		pop_collect.setBackgroundDrawable(getResources().getDrawable(R.color.transparent1)) ;
		view_collect.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					pop_collect.dismiss() ;
				}
				return false;
			}
		});
		view_collect.findViewById(R.id.confirm).setOnClickListener(this);
		view_collect.findViewById(R.id.cancel).setOnClickListener(this);
		view_collect.findViewById(R.id.parent).setOnClickListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().toString());
	}
	@Override
	public void onPause() {
		super.onPause() ;
		MobclickAgent.onPageEnd(getClass().toString());
	}
	
	
	/**
	 * Loads page 1 of collected articles; used for the first load, for header refresh and after a
	 * collect request.
	 */
	class Task extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// page is reset here, not only in onHeaderRefresh, so every Task requests the first
			// page even when load-more has advanced it.
			page = 1 ;
			BasicNameValuePair pair = new BasicNameValuePair("count", "20") ;
			BasicNameValuePair  pair1 = new BasicNameValuePair("page", page+"") ;
			BasicNameValuePair pair2 = new BasicNameValuePair("collected", "1") ;
			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>() ;
			pairList.add(pair) ;
			pairList.add(pair1) ;
			pairList.add(pair2) ;
			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			parseJson(map);
			// The adapter, page count and broadcast run only when at least one item was parsed; the
			// header refresh is completed either way.
			if(list.size()>0){
				setAdapter() ;
				 count = list.get(0).total ;
		    		// Rounds up to whole pages of 20: a total of 45 gives 45/20 = 2 plus 1 = 3
		    		// pages, while 40 gives exactly 2.
		    		total_page = count % 20 == 0?count/20:count/20+1 ;
		    		Message msg = Message.obtain() ;
		    		msg.what = 1 ;
		    		mHandlerLv.sendMessage(msg) ;
		    		BroadcastConstant cast = new BroadcastConstant() ;
					Intent intent = new Intent(cast.refresh_article) ;
					intent.putExtra("status", 1) ;
					UILApplication.activity.sendBroadcast(intent) ;
			}else{
				mHandlerLv.sendEmptyMessage(1) ;
			}
			
		}
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		TaskLoadMore t = new TaskLoadMore() ;
		t.execute("https://api.fitness.example/space/wechat/list") ;
	}
	
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		page = 1 ;
		// Clearing and notifying first makes the old rows disappear at once, and keeps Task's page
		// 1 from being added after them.
		list.clear() ;
		if(adapter != null){
			adapter.notifyDataSetChanged() ;
		}
		Task t = new Task() ;
		t.execute("https://api.fitness.example/space/wechat/list") ;
		
	}
	class TaskLoadMore extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Advances before the check, so page ends one past total_page when the last trigger
			// fires; message 2 then closes the footer and no pairs are returned.
			page ++ ;
			if(page > total_page){
				mHandlerLv.sendEmptyMessage(2) ;
				return null ;
			}
			BasicNameValuePair pair = new BasicNameValuePair("cat_id", cat_id) ;
			BasicNameValuePair pair1 = new BasicNameValuePair("count", "20") ;
			BasicNameValuePair  pair2 = new BasicNameValuePair("page", page+"") ;
			BasicNameValuePair pair3 = new BasicNameValuePair("collected", "1") ;
			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>() ;
			pairList.add(pair) ;
			pairList.add(pair1) ;
			pairList.add(pair2) ;
			pairList.add(pair3) ;
			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// The footer is closed before the response is parsed; list is not cleared here, so
			// rows from earlier pages stay.
			Message msg = Message.obtain() ;
			msg.what = 2 ;
			mHandlerLv.sendMessage(msg);
			parseJson(map) ;
			if(list.size()>0){
				setAdapter() ;
				 count = list.get(0).total ;
		    		total_page = count % 20 == 0?count/20:count/20+1 ;
		    		
			}
		}
		
	}
	private Handler mHandlerLv = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:   //刷新
				// Completes the header refresh first with a last-updated label and then with the
				// no-argument call, and resets pullToal to 0.
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				mPullToRefreshView.onHeaderRefreshComplete();
				pullToal = 0 ;
				break;

			case 2:   //加载更多
				mPullToRefreshView.onFooterRefreshComplete() ;
				break ;
			}
			
		};
	};


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.parent:
			pop_collect.dismiss() ;
			break;
		case R.id.cancel:
			pop_collect.dismiss() ;
			break ;
			
		// Uses the id stored by the last long press; the popup closes right away without waiting
		// for the response.
		case R.id.confirm:
			TaskCollect tc = new TaskCollect(id) ;
			tc.execute("https://api.fitness.example/space/wechat/collect") ;
			pop_collect.dismiss() ;
			
			break ;
		}
	}
	
	class TaskCollect extends BaseThread{

		private String id ;
		
		
		public TaskCollect(String id) {
			this.id = id;
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair pair = new  BasicNameValuePair("id", id+"") ;
			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>() ;
			pairList.add(pair) ;
			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// Whatever the response, the list is emptied and rebuilt from a fresh page-1 request.
			list.clear() ;
			adapter.notifyDataSetChanged() ;
			Task t = new Task() ;
			t.execute("https://api.fitness.example/space/wechat/list") ;
		}
		
	}
	
}
