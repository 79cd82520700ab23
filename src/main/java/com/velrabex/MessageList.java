/*
 * Shows message entries (alias, image, time and text) fetched from the feedback call_user
 * endpoint. Task requests the list with no parameters, parseJson turns each entry into a Data, and
 * setadapter shows them. A header pull reruns the same Task, while footer pulls complete at once.
 * Rows whose id appears in Home.listFeedBackId show a red dot unless Home.isPush is set. Tapping a
 * row removes its id from that list and opens Dialogue with the id and name.
 */
package com.velrabex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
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
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageList extends BaseTitleActivity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{
	private View view;
	private Loading loading;
	private ListView lv;
	private BaseAdapter adapter;
	private UILApplication app;
	private List<Data> list;
	private PullToRefreshView mPullToRefreshView;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Task task=new Task();
		task.execute("https://api.studio.example/feedback/feed/call_user");
	}
	/**
	 * Created while the activity is built on the main thread, so message 1 closes the pull header
	 * with the "just now" label on that thread.
	 */
	private Handler mHandlerLv = new Handler() {  
		@Override  
		public void handleMessage(Message msg) {  
			switch (msg.what) {  
			case 1:  
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:"+"刚刚");  
				break;  
			default:  
				break;  
			}  
		}  
	};
	/**
	 * Adds one Data per call_user entry, mapping c_id, c_alias, c_img, c_time and c_msg. One try
	 * covers the whole loop, so if the third entry lacks a key, the first two stay in the list and
	 * the rest are dropped. A missing res adds nothing.
	 */
	public void parseJson(HashMap<String,Object> map){
		 JSONObject res=(JSONObject) map.get("res");
		 if(res!=null){
			  try {
				  JSONArray call_user=res.getJSONArray("call_user");
				  for(int i=0;i<call_user.length();i++){
					  Data data=new Data();
					  JSONObject jo=call_user.getJSONObject(i);
					  data.id=jo.getString("c_id");
					  data.name=jo.getString("c_alias");
					  data.image=jo.getString("c_img");
					  data.time=jo.getString("c_time");
					  data.content=jo.getString("c_msg");
					  list.add(data);
				  }
			} catch (Exception e) {
				 e.printStackTrace();
			}
		 }
	}
	class Task extends BaseThread{
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			loading.start();	
		}
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> pairList=new ArrayList<NameValuePair>();
			return pairList;
		}
		@Override
		public void processData(HashMap<String, Object> map) {
			 // Clearing before parsing makes each refresh replace the rows rather than append to
			 // them.
			 list.clear();
			 parseJson(map);
 			 Message msg=Message.obtain();
	         msg.what=1;
	         mHandlerLv.sendMessage(msg);
			 loading.stop();
	         // An empty reply shows the emptied list.
	         setadapter();
	         // The click listener reads list at click time, so setting it again on later refreshes
	         // only replaces an equivalent listener.
	         if(list.size()>0){
	        	setItemClick();
	         }
	         
		}
	}
	/**
	 * The adapter is built and attached only on the first call. Later calls just notify it,
	 * because it reads the shared list directly.
	 */
	public void setadapter(){
		if(adapter==null){
			adapter=new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.messagelist_listview, null);
					}
					TextView name=ViewHolder.get(convertView, R.id.title);
					TextView content=ViewHolder.get(convertView,R.id.content);
					TextView time=ViewHolder.get(convertView,R.id.time);
					ImageView img=ViewHolder.get(convertView,R.id.imageView1);
					ImageView red_cicle=ViewHolder.get(convertView,R.id.red_cicle);
					name.setText(list.get(position).name);
					content.setText(list.get(position).content);
					time.setText(list.get(position).time);
					new Loader(list.get(position).image,img);
					// This is a linear search of Home.listFeedBackId for this row's id. With the
					// id present and Home.isPush false, the dot shows. With Home.isPush true, it
					// stays hidden even for listed ids.
					boolean han=false;
					for(int i=0;i<Home.listFeedBackId.size();i++){
						if(Home.listFeedBackId.get(i).equals(list.get(position).id)){
							han=true;
							break;
						}
					}
					if(han&&!Home.isPush){
						red_cicle.setVisibility(View.VISIBLE);
					}else{
						red_cicle.setVisibility(View.INVISIBLE);
					}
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
	}
	public void setItemClick(){
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) {
				// Removing the id marks the entry as read, so the dot stays off when the row is
				// redrawn; only the first matching entry is removed.
				for(int i=0;i<Home.listFeedBackId.size();i++){
					if(Home.listFeedBackId.get(i).equals(list.get(position).id)){
						Home.listFeedBackId.remove(i);
						break;
					}
				}
				view.findViewById(R.id.red_cicle).setVisibility(View.INVISIBLE);
				Bundle b=new Bundle();
				b.putString("id", list.get(position).id);
				b.putString("name",list.get(position).name);
				startActivity(Dialogue.class,b);
			}
		});		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;

		default:
			break;
		}
		
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// There is no paging: the footer refresh ends at once without loading more.
		mPullToRefreshView.onFooterRefreshComplete(); 
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		Task task=new Task();
		task.execute("https://api.studio.example/feedback/feed/call_user");
	}
	 @Override
	    public void onResume() {
		    super.onResume();
		    MobclickAgent.onResume(this);
		    MobclickAgent.onPageStart(this.getClass().toString());
	    }

   @Override
	public void onPause() {
	  super.onPause();
	  MobclickAgent.onPause(this);
	  MobclickAgent.onPageEnd(this.getClass().toString());
   }
   
   @Override
	protected void setContent() {
		getContent().addView(view);
		
	}
	@Override
	protected void init() {
		findViewById(R.id.re0).setOnClickListener(this);
		app=(UILApplication) getApplication();
		// Registers this activity in the application's shared mlistActivity list.
		UILApplication.mlistActivity.add(this);
		list=new ArrayList<Data>();
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.hideFootview();
		hideView(1,2,3);
    	setTitleName("消息");
		
	}

	@Override
	protected void setupView() {
		view=getLayoutInflater().inflate(R.layout.messagelist,null);
		lv=(ListView) view.findViewById(R.id.listView1);
		// loading and mPullToRefreshView come from the inflated view, so setupView must precede
		// the Task's onPreExecute, which starts loading.
		loading=new Loading(getLayoutInflater(),(RelativeLayout)view.findViewById(R.id.loading_parent));
		mPullToRefreshView= (PullToRefreshView)view.findViewById(R.id.main_pull_refresh_view);
	}

}
