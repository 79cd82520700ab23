/*
 * Shows a coach's column: a header with a background picture, portrait, name and description,
 * above a list of articles that loads 20 at a time from a server. Task loads page 1 on create and
 * on pull-down, and Task_LoadMome loads each further page on pull-up or on scrolling near the end.
 * Both append to the shared list through parseJson, fill the shared data, and post to mHandlerLv
 * to end the pull-to-refresh state. init uses views that setupView creates, so setupView must have
 * run first.
 */
package com.velrabex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CoachSpecialColumn extends BaseTitleActivity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Header info (photo, name, description, background) for the column; parseJson overwrites it
	 * on every page that is parsed.
	 */
	private Data data;
	private static ImageView image;
	private ImageView background;
	private UILApplication app;
	private View view;
	private String id;
	private String title;
	private View head;
	private ArrayList<Data> list;
	private ListView lv;
	private Loading loading;
	/**
	 * Shows the column background placeholder drawable while loading, for an empty URI and on
	 * failure, and caches the image in memory and on disc.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.shape_coach_special_column_bg)
			.showImageForEmptyUri(R.drawable.shape_coach_special_column_bg)
			.showImageOnFail(R.drawable.shape_coach_special_column_bg)
			.cacheInMemory().cacheOnDisc().build();
	private DisplayImageOptions options1 = new DisplayImageOptions.Builder().cacheInMemory()
			.cacheOnDisc().build();

	private BaseAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Number of footer loads since the last header refresh; used to scroll past rows already seen.
	 */
	private int pullToal;
	/**
	 * page is the last page requested; count is the total number of articles the server reports;
	 * total_page is count divided by 20, rounded up.
	 */
	private int page=1,count=0,total_page=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Task task = new Task();
		task.execute("https://api.yogacoach.example/space");
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().toString());
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().toString());
		MobclickAgent.onPause(this);
	}

	/**
	 * Keeps the header fields in data and appends each article to list without clearing it, so
	 * callers that want a fresh list must clear it first. If "res" is missing nothing changes. A
	 * parse error stops the loop, and the articles added before it stay in list. Every item stores
	 * the same total_number, so list.get(0).total gives the total.
	 */
	public void parseJson(HashMap<String, Object> map) {
		JSONObject jres = (JSONObject) map.get("res");
		if (jres != null) {
			try {
				JSONObject space_info = jres.getJSONObject("space_info");
				data.portrait = space_info.getString("photo");
				data.name = space_info.getString("name");
				data.description = space_info.getString("description");
				data.image = space_info.getString("background");

				JSONArray article_list = jres.getJSONArray("article_list");
				for (int i = 0; i < article_list.length(); i++) {
					JSONObject obj = (JSONObject) article_list.get(i);
					Data data = new Data();
					data.total=jres.getInt("total_number");
					data.zan = obj.getInt("like");
					data.count = obj.getString("view");
					data.id = obj.getString("id");
					data.time = obj.getString("created");
					data.title = obj.getString("title");
					data.url = obj.getString("url");
					data.description = obj.getString("description");
					list.add(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the adapter on the first call and only notifies it on later calls, because the
	 * ListView keeps the same list object.
	 */
	public void setAdapter() {
		if (adapter == null) {
			adapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(
								R.layout.coach_special_column_listview, null);
					}
					TextView title = ViewHolder.get(convertView,
							R.id.title);
					TextView time = ViewHolder.get(convertView,
							R.id.time);
					TextView content = ViewHolder.get(convertView,
							R.id.content);
					TextView zan = ViewHolder.get(convertView,
							R.id.zan);
					TextView read = ViewHolder
							.get(convertView, R.id.read);
					
					title.setText(list.get(position).title);
					time.setText(list.get(position).time);
					zan.setText("赞:"+list.get(position).zan);
					read.setText("阅:"+list.get(position).count);
					// Truncate the description depending on the screen width
					int screen_width=getWindowManager().getDefaultDisplay().getWidth();
					String substring=list.get(position).description;
					int length=substring.length();
					if(screen_width<720&&length>25){
						content.setText(substring.substring(0, 25));
						LhyUtils.log("480");
					}else if(screen_width>=720&&length>35){
						content.setText(substring.substring(0, 35));
						LhyUtils.log("720");
					}else{
						content.setText(substring);
						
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
		} else {
			adapter.notifyDataSetChanged();
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int rowPosition,
					long rowId) {
				// Row 0 is the header view
				if (rowPosition != 0) {
					// Header rows come before the adapter rows, so row 3 maps to list item 2.
					int position = rowPosition - 1;
					Bundle bundle = new Bundle();
					bundle.putString("id", list.get(position).id);
					bundle.putString("title", list.get(position).title);
					bundle.putString("url", list.get(position).url);
					LhyUtils.log("id:"+ list.get(position).id);
					startActivity(SpecialArticle.class, bundle);
					Map<String, String> map = new HashMap<String, String>();
					map.put("title", list.get(position).title);
					map.put("id", list.get(position).id);
					LhyUtils.umengEvent(
							CoachSpecialColumn.this,
							CoachSpecialColumn.class
									+ "2"
									+ SpecialArticle.class.toString(), map);
				}
			}
		});
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Asks for the next page; Task_LoadMome ends the footer refresh itself when no page is
		// left.
		Task_LoadMome t = new Task_LoadMome();
		t.execute("https://api.yogacoach.example/space");
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Clearing the list and notifying the adapter empties the rows at once, so the first page
		// does not show under old rows.
		page=1;
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		Task task = new Task();
		task.execute("https://api.yogacoach.example/space");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back control closes the screen and records an analytics event.
		case R.id.re0:
			finish();
			LhyUtils.umengEvent(this, CoachSpecialColumn.class + "/back", null);
			break;

		default:
			break;
		}
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		app = (UILApplication) getApplication();
		// Adds this activity to the application-wide list held in UILApplication.mlistActivity.
		UILApplication.mlistActivity.add(this);
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		title = intent.getStringExtra("title");
		data = new Data();
		lv.addHeaderView(head);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		list = new ArrayList<Data>();
		// When scrolling stops with the last visible position equal to list.size() - 1 and pages
		// remain, this starts the footer refresh, which calls onFooterRefresh.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (lv.getLastVisiblePosition() == list.size() - 1
						&& page <= total_page) {
					mPullToRefreshView.footerRefreshing();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		hideView(1,2,3);
		// String.valueOf turns a missing "title" extra into the text "null" instead of throwing.
		setTitleName(String.valueOf(title));
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.coach_special_column, null);
		loading = new Loading(getLayoutInflater(),
				(RelativeLayout) view.findViewById(R.id.loading_parent));
		lv = (ListView) view.findViewById(R.id.list);
		head = getLayoutInflater().inflate(R.layout.coach_special_column_head,
				null);
		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.main_pull_refresh_view);
		findViewById(R.id.re0).setOnClickListener(this);
		image = (ImageView) head.findViewById(R.id.imageView1);
		background = (ImageView) head.findViewById(R.id.bg);

	}

	/**
	 * Runs on the main thread: 1 ends a header refresh and resets pullToal; 2 ends a footer
	 * refresh and scrolls to the new rows.
	 */
	private Handler mHandlerLv = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				mPullToRefreshView.onHeaderRefreshComplete();
				pullToal = 0;
				break;
			case 2:
				mPullToRefreshView.onFooterRefreshComplete();
				// Scrolls so the newly loaded rows show. pullToal counts footer loads since the
				// last header refresh. For example, with 8 visible rows after the first load-more,
				// selection = 1*20 - 8 = 12.
				int visible = lv.getLastVisiblePosition()
						- lv.getFirstVisiblePosition(), selection = ++pullToal * 20
						- visible;
				lv.setSelection(selection);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Replaces the portrait shown in image with a round copy of its bitmap; it does nothing unless
	 * the drawable is a BitmapDrawable.
	 */
	public  static Handler han = new Handler() {
		public void handleMessage(Message msg) {
			LhyUtils lhy = new LhyUtils();
			if (!(image.getDrawable() instanceof BitmapDrawable)) return; // the background finished first
			Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
			bitmap = lhy.toRoundBitmap(bitmap);
			image.setImageBitmap(bitmap);
		}
	};
	class Task extends BaseThread {
		@Override
		public void onPreExecute() {
			loading.start();
			super.onPreExecute();
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Always requests page 1, so a header refresh restarts paging even if page had grown.
			page = 1;
			NameValuePair p3 = new BasicNameValuePair("count", "20");
			NameValuePair p4 = new BasicNameValuePair("page", page + "");
			NameValuePair p5 = new BasicNameValuePair("id", id);
			// This local list holds only the request parameters; the article list field is not
			// touched here.
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(p3);
			list.add(p4);
			list.add(p5);
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			parseJson(map);
			// The header and adapter are set up only when at least one article came back.
			if (list.size() > 0) {
				count=list.get(0).total;
				// For example, 45 articles give 45 / 20 + 1 = 3 pages, and 40 give exactly 2.
				total_page=(count % 20==0)?count / 20:count / 20+1;
				TextView coach = (TextView) head.findViewById(R.id.coach);
				TextView descript = (TextView) head
						.findViewById(R.id.descript);
				new Loader(options, data.image, background);
				new Loader(options1, data.portrait, image, 2);
				coach.setText(data.name);
				descript.setText(data.description);
				int screen_width=getWindowManager().getDefaultDisplay().getWidth();
				RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, screen_width*35/64);
				background.setLayoutParams(mParams);
				setAdapter();
			}
			// The loading view stops and the header refresh ends whether or not articles came
			// back.
			loading.stop();
			Message mes=Message.obtain();
			mes.what=1;
			mHandlerLv.sendMessage(mes);
		}

		// A failed reply (or no network) ends the loading and the header refresh as well.
		@Override
		public void handleData(int code) {
			loading.stop();
			Message mes=Message.obtain();
			mes.what=1;
			mHandlerLv.sendMessage(mes);
		}
	}

	class Task_LoadMome extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// When page goes past total_page, the footer refresh is ended and null is returned in
			// place of parameters. For example, with 3 pages, a call at page 3 moves to 4 and
			// stops. page stays past total_page, which keeps the scroll listener from starting
			// another load, until a header refresh resets it to 1.
			page++;
			 if(page>total_page){
				 
				Message s=Message.obtain();
				s.what=2;
				mHandlerLv.sendMessage(s);
				return null;
			 }else{
				NameValuePair p3 = new BasicNameValuePair("count", "20");
				NameValuePair p4 = new BasicNameValuePair("page", page + "");
				NameValuePair p5 = new BasicNameValuePair("id", id);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(p3);
				list.add(p4);
				list.add(p5);
				return list;
			}
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// The footer refresh is ended before parsing; the handler runs it later on the main
			// thread.
			Message ss=Message.obtain();
			ss.what=2;
			mHandlerLv.sendMessage(ss);
			parseJson(map);
			if (list.size() > 0) {
				count=list.get(0).total;
				total_page=(count % 20==0)?count / 20:count / 20+1;
				setAdapter();
			}
			try {
				// Refreshes the rows even when the reply held no articles.
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A failed reply (or no network) ends the footer refresh too; the page is asked for again
		// next time.
		@Override
		public void handleData(int code) {
			page--;
			Message ss=Message.obtain();
			ss.what=2;
			mHandlerLv.sendMessage(ss);
		}
	}

}
