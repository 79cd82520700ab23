/*
 * Shows a paged list of articles from the article list service, twenty per request, with pull-down
 * to reload and pull-up to load the next page. Task asks for page 1, caches the raw JSON under key
 * and passes the reply to postTaskRecommend, which parses items into list, redraws and recomputes
 * total_page. TaskLoadMore advances page before each request. Both tasks post to mHandlerLv, which
 * ends the header refresh (what 1) or the footer refresh (what 2). Rows whose url is stored in the
 * article_offline table show a completed marker, and a registered receiver reloads or redraws the
 * list on request.
 */
package com.velrabex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.receiver.ArticleReceiver;
import com.velrabex.view.PullToRefreshView;
import com.draratia.pkapp.util.BroadcastConstant;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.MySql;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.ParseJson;
import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 文章
 * */
public class Article extends BaseTitleActivity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener,View.OnClickListener{

	private View view;
	private PullToRefreshView mPullToRefreshView;
	private BaseAdapter adapter;
	private ArrayList<Data> list;
	private ListView lv;
	private Task task;
	private LhyUtils lhy;
	private UILApplication app;
	private TextView collect_count;
	private Loading loading;
	private MyUtils util;
	//缓存数据的键：当前类名
	private String key=this.getClass().toString();
	/**
	 * page is the last page asked for, count the total item count reported in the first item, and
	 * total_page is derived from count at twenty items per page.
	 */
	private int page=1,count=0,total_page=0;
	private MySql sql;
	/**
	 * Urls found in the article_offline table; select rebuilds it before every redraw.
	 */
	private List<String> list_compelete;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two must stay paired.
	 */
	private BroadcastReceiver receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		register();
		String url="https://api.app.example/space/wechat/list";
		// lhy and util are set in init, so they are only usable here once init has run as part of
		// super.onCreate.
		if (!lhy.isNetworkConnected(this)) {
			Toast.makeText(this, getResources().getText(R.string.connet404), Toast.LENGTH_SHORT).show();
			url=util.readData(this,key);
		}
		task=new Task();
		task.execute(url);
	}
	
	/**
	 * 注册广播
	 * */
	public void register(){
		receiver=new BroadcastRefresh();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.velrabex.refresh_article");
		registerReceiver(receiver, filter);
	}
	
	/**
	 * 数据返回调用
	 * */
	public void postTaskRecommend(HashMap<String, Object>map){
		parseJson(map);
		// Counters change only when the list is non-empty. For example a total of 45 gives 45/20 =
		// 2 with remainder 5, so total_page is 3, while a total of 40 gives exactly 2.
		if(list.size()>0){
			setAdapter();
			count=list.get(0).total;
			total_page=count%20==0?count/20:(count/20)+1;
			// An empty keyId is treated as no signed-in user, so the collection badge shows 0
			// instead of the count from the first item.
			if(TextUtils.isEmpty(UILApplication.keyId)){
				collect_count.setText("0");
			}else{
				collect_count.setText(list.get(0).count);
			}
			
		}
	}
	
	
	/**
	 * 解析数据
	 * */
	public void parseJson(HashMap<String, Object>map){
		// With no res entry the list is left as it was.
		JSONObject res=(JSONObject)map.get("res");
		if(res!=null){
			ParseJson pj=new ParseJson();
			pj.parseArticleJson(this, res,list);
		}
	}
	
	public void setAdapter(){
		// select runs before each redraw so the completed markers match the table's current
		// contents.
		select();
		if(adapter==null){
			adapter=new BaseAdapter() {
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if(convertView==null)
						convertView=getLayoutInflater().inflate(R.layout.article_listview, null);
					
					// Views are recycled, so each branch sets visibility explicitly. Items with id
					// "2" use the image-only style with view2 and rela_date hidden, and other
					// items show the second image and title2.
					if("2".equals(list.get(position).id)){
						convertView.findViewById(R.id.view2).setVisibility(View.GONE);
						convertView.findViewById(R.id.rela_date).setVisibility(View.GONE);
						ImageView img=ViewHolder.get(convertView, R.id.imageView1);
						new Loader(list.get(position).image,img);
					}else{
						convertView.findViewById(R.id.view2).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.rela_date).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
						ImageView img=ViewHolder.get(convertView, R.id.imageView2);
						new Loader(list.get(position).image,img);
						TextView title2=ViewHolder.get(convertView, R.id.title2);
						title2.setText(list.get(position).title);
					}
					ImageView compelete1=ViewHolder.get(convertView, R.id.compelete1);
					ImageView compelete2=ViewHolder.get(convertView, R.id.compelete2);
					// compelete1 appears only on id "2" rows and compelete2 only on id "1" rows; a
					// stored url with any other id shows neither marker.
					if(list_compelete.contains(list.get(position).url)&&"2".equals(list.get(position).id)){
						compelete1.setVisibility(View.VISIBLE);
					}else{
						compelete1.setVisibility(View.INVISIBLE);
					}
					if(list_compelete.contains(list.get(position).url)&&"1".equals(list.get(position).id)){
						compelete2.setVisibility(View.VISIBLE);
					}else{
						compelete2.setVisibility(View.INVISIBLE);
					}
					TextView title=ViewHolder.get(convertView, R.id.title);
					TextView time=ViewHolder.get(convertView, R.id.time);
					time.setText(list.get(position).time);
					title.setText(list.get(position).title);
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
			lv.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
		// The click listener is set again on every call. It passes url, title, iscollect and vid
		// to ArticleDetail and logs an analytics event keyed by both class names.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Bundle t=new Bundle();
				t.putString("url", list.get(position).url);
				t.putString("title", list.get(position).title);
				t.putInt("collect", list.get(position).iscollect);
				t.putString("id", list.get(position).vid);
				startActivity(ArticleDetail.class, t);
				Map<String ,String>map=new HashMap<String,String>();
				map.put("title", list.get(position).title);
				map.put("id", list.get(position).vid);
				LhyUtils.umengEvent(Article.this, Article.class+"2"+ArticleDetail.class, map);
			}
		});	
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	//begin stage.
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().toString());
	}
	
	//end stage.
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().toString());
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// TaskLoadMore works out the page number itself, so no page is passed in here.
		TaskLoadMore t=new TaskLoadMore();
		t.execute("https://api.app.example/space/wechat/list");	
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resetting page and clearing the list before the request makes the reload replace the
		// rows, since parsing adds into the same list.
		page=1;
		list.clear();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		loading.start();
		task=new Task();
		task.execute("https://api.app.example/space/wechat/list");
	}
	
	
	class Task extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Task always asks for page 1 and resets page, whether it is started from onCreate, a
			// header refresh or the broadcast.
			page=1;
			BasicNameValuePair pair=new BasicNameValuePair("cat_id", "");
	        BasicNameValuePair pair1=new BasicNameValuePair("count", "20");
	        BasicNameValuePair pair2=new BasicNameValuePair("page", String.valueOf(page));
	        ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(pair); 
			list.add(pair1); 
			list.add(pair2);
	        return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			loading.stop();
			if (Article.this!=null) {
				// The raw JSON is cached under key before parsing.
				util.saveData(Article.this, key, map.get("json").toString());
			}
			postTaskRecommend(map);
			Message msg=Message.obtain();
			msg.what=1;
			mHandlerLv.sendMessage(msg);
			// Clearing task drops the reference to the finished request.
			task=null;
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
			// page is advanced before the check. With total_page 3 and page 3, page becomes 4, the
			// footer refresh is ended and no parameters are returned; page stays 4 until a header
			// refresh resets it.
			page+=1;
			if(page>total_page){
				 Message msg=Message.obtain();
	            msg.what=2;
	            mHandlerLv.sendMessage(msg);
	            return null;
			}
			BasicNameValuePair pair=new BasicNameValuePair("cat_id", "");
	        BasicNameValuePair pair1=new BasicNameValuePair("count", "20");
	        BasicNameValuePair pair2=new BasicNameValuePair("page", String.valueOf(page));
	        ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
	        list.add(pair);
	        list.add(pair1);
	        list.add(pair2);
	        return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// The footer animation is ended before parsing, so it ends even when the reply adds no
			// rows.
			Message msg=Message.obtain();
			msg.what=2;
			mHandlerLv.sendMessage(msg);
			parseJson(map);
			if(list.size()>0){
				setAdapter();
				count=list.get(0).total;
				total_page=count%20==0?count/20:(count/20)+1;
			}
		}
		
		// A failed reply (or no network) ends the footer refresh too; the page is asked for again
		// next time.
		@Override
		public void handleData(int code) {
			page-=1;
			Message msg=Message.obtain();
			msg.what=2;
			mHandlerLv.sendMessage(msg);
		}
	}
	
	/**
	 * 处理listview
	 */
	private Handler mHandlerLv = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	        // what 1 ends the header refresh started by Task, and what 2 ends the footer refresh
	        // started by TaskLoadMore.
	        switch (msg.what) {
	        case 1:
	        	mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
	            // Call onRefreshComplete when the list has been refreshed.
	        	mPullToRefreshView.onHeaderRefreshComplete();
	            break;
	        case 2:
	        	mPullToRefreshView.onFooterRefreshComplete();
	        	break;
	        default:
	            break;
	        }
	    };
	};
	public void select(){
		// The list is replaced on each call instead of appended to, so rows deleted from the table
		// also lose their marker.
		list_compelete=new ArrayList<String>();
		SQLiteDatabase sdb=sql.getWritableDatabase();
		Cursor cursor=sdb.rawQuery("select url from article_offline ", new String[]{});
		for(boolean hasNext=cursor.moveToFirst();hasNext;hasNext=cursor.moveToNext()){
			String url=cursor.getString(cursor.getColumnIndex("url"));
			list_compelete.add(url);
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			LhyUtils.umengEvent(this, Article.class+"/back", null);
			break;
		case R.id.re1:// offline
			// The offline download starts only with a non-empty list and a network connection;
			// otherwise the tap does nothing.
			if(list.size()>0&&lhy.isNetworkConnected(this)){
				Toast.makeText(this, "正在离线文章列表", Toast.LENGTH_SHORT).show();
				// A copy of the current list is handed over through a static field before the
				// broadcast, because the intent carries no items; the receiver drops rows from it.
				ArticleReceiver.list=new ArrayList<Data>(list);
				Intent intent=new Intent();
				intent.setAction("com.velrabex.offline_article");
				sendBroadcast(intent);
				LhyUtils.umengEvent(this, Article.class+"/down", null);
			}
			break;
			
		case R.id.re3:
			startActivity(ArticleSelect.class);
			LhyUtils.umengEvent(this, Article.class+"2"+ArticleSelect.class, null);
			break;
			
		case R.id.re2:
		// Without a keyId the tap opens Login with status SpecialColumn; otherwise it opens
		// CollectFragment at index 2.
		if(TextUtils.isEmpty(UILApplication.keyId)){
			Bundle t=new Bundle();
			t.putString("status", "SpecialColumn");
			startActivity(Login.class,t);
			}else{
				Bundle t=new Bundle();
				t.putInt("index", 2);
				startActivity(CollectFragment.class,t);
				LhyUtils.umengEvent(this, Article.class+"2"+CollectFragment.class, null);
			}
			
			
		}
		
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		lhy=new LhyUtils();
		util=new MyUtils();
		app=(UILApplication)getApplication();
        sql=MySql.getInstance(this);
		findViewById(R.id.re2).setOnClickListener(this);
		list=new ArrayList<Data>();
		loading.start();
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling changes state and the last row is visible while pages remain, the
				// footer refresh is started, which leads to onFooterRefresh.
				if (lv.getLastVisiblePosition()==list.size()-1&&page<=total_page) {
					mPullToRefreshView.footerRefreshing();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		setTitleName("文章");
		setBackground(1, R.drawable.offline);
		collect_count.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setupView() {
		view=getLayoutInflater().inflate(R.layout.special_column, null);
		// re0, re1, re3 and collect_count are looked up in the activity's window, not in the
		// inflated view, while the list, loading area and pull view come from the inflated layout.
		findViewById(R.id.re3).setOnClickListener(this);
		findViewById(R.id.re1).setOnClickListener(this);
		findViewById(R.id.re0).setOnClickListener(this);
		collect_count=(TextView) findViewById(R.id.collect_count);
		lv=(ListView)view.findViewById(R.id.list);
		loading=new Loading(getLayoutInflater(), (RelativeLayout) view.findViewById(R.id.loading_parent));
		mPullToRefreshView=(PullToRefreshView)view.findViewById(R.id.main_pull_refresh_view);
	}
	
	public class BroadcastRefresh extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LhyUtils.log(getClass() + "---------------onReceive");
			// A missing status defaults to 1, which clears the list and reloads page 1; any other
			// value only redraws rows that are already loaded.
			int status = intent.getIntExtra("status", 1);
			if (status==1) {
				list.clear();
				if(adapter!=null)adapter.notifyDataSetChanged();
				task = new Task();
				task.execute("https://api.app.example/space/wechat/list");
			}else{
				if (list.size()>0) {
					setAdapter();
				}
			}
		}
		
	}
	
	
}
