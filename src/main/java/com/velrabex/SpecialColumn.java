/*
 * Lists columns fetched page by page, 20 rows per request, from a fixed JSON endpoint, with
 * pull-down to reload and pull-up to append. Task loads page 1 and Task_LoadMome loads the next
 * page. Both feed parseJson, which appends rows to list, then recompute total_page from the
 * reported total and refresh the adapter. page, total_page and list are shared by the tasks, the
 * scroll listener and mHandlerLv, which ends the header (what 1) or footer (what 2) spinner and
 * repositions the list after a load. Tapping a row opens CoachSpecialColumn with that row's id and
 * name.
 */
package com.velrabex;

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
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.view.PullToRefreshView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialColumn extends BaseTitleActivity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private ListView lv;
	private BaseAdapter adapter;
	private LhyUtils lhy;
	private View view;
	private Loading loading;
	private ArrayList<Data> list;
	private MyUtils util;
	/**
	 * Evaluates to "class com.velrabex.SpecialColumn", so the cache is one entry per activity
	 * class.
	 */
	private String key = getClass().toString();// 缓存key
	private PullToRefreshView mPullToRefreshView;
	/**
	 * The 1-based page last requested; Task resets it to 1, and Task_LoadMome advances it and
	 * steps it back on failure.
	 */
	private int page = 1;
	private int count = 0;
	/**
	 * Holds ceil(total_number / 20) and stays 0 until the first reply with rows.
	 */
	private int total_page = 0;

	/**
	 * Counts load-more completions since the last header refresh; mHandlerLv uses it to choose the
	 * row to select.
	 */
	private int pullToal;

	/**
	 * Shows ic_error while loading, for an empty uri and on failure, caches in memory and on disc,
	 * and rounds corners with radius 20.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_error)
			.showImageForEmptyUri(R.drawable.ic_error)
			.showImageOnFail(R.drawable.ic_error).cacheInMemory()
			.cacheOnDisc().displayer(new RoundedBitmapDisplayer(20)).build();

	private Handler mHandlerLv = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// 下拉刷新
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				// Resets the load-more counter, so positioning starts again from the first block.
				pullToal = 0;
				break;

			case 2:
				// 上拉加载更多
				mPullToRefreshView.onFooterRefreshComplete();
				// Selects the row that ends the block just loaded, minus one screenful: with 7
				// rows visible, the first load-more selects 1 * 20 - 7 = 13 and the second selects
				// 2 * 20 - 7 = 33.
				int visble = lv.getLastVisiblePosition()
						- lv.getFirstVisiblePosition();
				lv.setSelection(++pullToal * 20 - visble);
				// Scrolls 50 pixels further only while more pages remain.
				if (page <= total_page) {
					lv.scrollBy(0, 50);
				}
				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = "https://api.sample-host.example/space/index/list";
		// lhy and util are created in init, which must run before this line. When offline, a toast
		// is shown and the value readData returns for key is passed to the task in place of the
		// endpoint.
		if (!lhy.isNetworkConnected(this)) {
			Toast.makeText(this, getResources().getText(R.string.connet404),
					Toast.LENGTH_SHORT).show();
			url = util.readData(this, key);
		}
		Task task = new Task();
		task.execute(url);
	}

	public void parseJson(HashMap<String, Object> hashMap) {

		// "res" holds the parsed reply; when it is missing, nothing is added.
		JSONObject json = (JSONObject) hashMap.get("res");
		if (json != null) {
			try {
				JSONArray space_list = json.getJSONArray("space_list");
				// A missing field throws a JSONException that ends the loop, and rows added before
				// it stay in list.
				for (int i = 0; i < space_list.length(); i++) {
					JSONObject obj = space_list.getJSONObject(i);
					JSONObject last_article = obj
							.getJSONObject("last_article");
					Data data = new Data();
					// Every row copies the top-level total_number, so list.get(0).total yields the
					// total used for page math.
					data.total = json.getInt("total_number");
					data.image = obj.getString("photo");
					data.name = obj.getString("name");
					data.id = obj.getString("id");
					data.time = last_article.getString("created");
					data.title = last_article.getString("title");
					list.add(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setAdapter() {
		// The adapter is built once and reads list live; later calls only notify it of changes.
		if (adapter == null) {
			adapter = new BaseAdapter() {
				@Override
				public View getView(int arg0, View arg1, ViewGroup arg2) {
					if (arg1 == null) {
						arg1 = getLayoutInflater().inflate(
								R.layout.special_column_listview, null);
					}
					// ViewHolder.get finds the child views of a recycled row.
					ImageView imageView = ViewHolder.get(arg1,
							R.id.imageView1);
					TextView name = ViewHolder.get(arg1, R.id.name);
					TextView time = ViewHolder.get(arg1, R.id.time);
					TextView content = ViewHolder.get(arg1, R.id.content);

					// Each bind starts a Loader that puts the row's image into the reused
					// ImageView.
					new Loader(options, list.get(arg0).image, imageView);
					time.setText(list.get(arg0).time);
					name.setText(list.get(arg0).name);
					content.setText(list.get(arg0).title);
					return arg1;
				}

				// getItemId and getItem return placeholders; the click handler reads list directly
				// by position.
				@Override
				public long getItemId(int arg0) {
					return 0;
				}

				@Override
				public Object getItem(int arg0) {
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

		// Replaced on every call, so only one item listener is active.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Bundle t = new Bundle();
				t.putString("id", list.get(arg2).id);
				t.putString("title", list.get(arg2).name);
				startActivity(CoachSpecialColumn.class, t);
				// The analytics event carries the tapped row's article title and id.
				Map<String, String> map = new HashMap<String, String>();
				map.put("title", list.get(arg2).title);
				map.put("id", list.get(arg2).id);
				LhyUtils.umengEvent(SpecialColumn.this, SpecialColumn.class + "2"
						+ CoachSpecialColumn.class, map);
			}
		});
	}

	// 上拉加载更多
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		Task_LoadMome t = new Task_LoadMome();
		t.execute("https://api.sample-host.example/space/index/list");
	}

	// 下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Clearing list and notifying before the reload stops the ListView from reading rows that
		// no longer exist.
		page = 1;
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		Task task = new Task();
		task.execute("https://api.sample-host.example/space/index/list");
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			LhyUtils.umengEvent(this, SpecialColumn.class + "/back", null);
			break;

		}
	}

	// 开始
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(getClass().toString());
	}

	// 结束
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(getClass().toString());
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		lhy = new LhyUtils();
		util = new MyUtils();

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		list = new ArrayList<Data>();
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Runs on a scroll-state change while the last row is in view and pages remain,
				// then calls footerRefreshing.
				if (lv.getLastVisiblePosition() == list.size() - 1) {
					if (page <= total_page) {
						mPullToRefreshView.footerRefreshing();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		hideView(1, 2, 3);
		setTitleName("专栏");
	}

	// 添加视图
	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(
				R.layout.activity_special_column, null);
		loading = new Loading(getLayoutInflater(),
				(RelativeLayout) view.findViewById(R.id.loading_parent));
		lv = (ListView) view.findViewById(R.id.list);
		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.main_pull_refresh_view);
		// Looked up on the activity window, not on the inflated view.
		findViewById(R.id.re0).setOnClickListener(this);
	}

	// 首次加载异步执行类
	class Task extends BaseThread {
		@Override
		public void onPreExecute() {
			loading.start();
			super.onPreExecute();
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Always asks for page 1 with count 20; the local list below shadows the Data list
			// field.
			page = 1;
			BasicNameValuePair basicNameValuePair = new BasicNameValuePair(
					"count", "20");
			BasicNameValuePair basicNameValuePair1 = new BasicNameValuePair(
					"page", page + "");
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(basicNameValuePair);
			list.add(basicNameValuePair1);
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> hashMap) {
			parseJson(hashMap);
			if (list.size() > 0) {
				count = list.get(0).total;
				// Ceiling division: a total of 45 gives 45 % 20 = 5, so 45 / 20 + 1 = 3 pages,
				// while 40 gives exactly 2.
				if (count % 20 == 0) {
					total_page = count / 20;
				} else {
					total_page = count / 20 + 1;
				}
				setAdapter();
			}
			// Stores the raw reply under key; onCreate reads it back when there is no network.
			util.saveData(SpecialColumn.this, key, hashMap.get("json")
					.toString());
			loading.stop();
			//下拉刷新
			Message msg= Message.obtain();
			msg.what=1;
			mHandlerLv.sendMessage(msg);
		}

		// A failed reply (or no network) ends the loading and the header refresh as well.
		@Override
		public void handleData(int code) {
			loading.stop();
			Message msg= Message.obtain();
			msg.what=1;
			mHandlerLv.sendMessage(msg);
		}
	}

	// 上拉下载异步执行类
	class Task_LoadMome extends BaseThread {
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Advances before the request. Past the last page, no pairs are built, null is
			// returned, and a what 2 message only ends the footer spinner.
			page++;
			BasicNameValuePair basicNameValuePair;
			BasicNameValuePair basicNameValuePair1;
			ArrayList<NameValuePair> list = null;
			if (page > total_page) {
				Message msg = Message.obtain();
				msg.what = 2;
				mHandlerLv.sendMessage(msg);
			} else {
				basicNameValuePair = new BasicNameValuePair("count", "20");
				basicNameValuePair1 = new BasicNameValuePair("page", page + "");
				list = new ArrayList<NameValuePair>();
				list.add(basicNameValuePair);
				list.add(basicNameValuePair1);
			}
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> hashMap) {
			// The footer-completion and repositioning message is sent before the new rows are
			// parsed.
			Message msg = Message.obtain();
			msg.what = 2;
			mHandlerLv.sendMessage(msg);
			parseJson(hashMap);
			if (list.size() > 0) {
				count = list.get(0).total;
				if (count % 20 == 0) {
					total_page = count / 20;
				} else {
					total_page = count / 20 + 1;
				}
				setAdapter();
			}
			try {
				// Notifies again after setAdapter; any exception here is caught and printed.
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
			Message msg = Message.obtain();
			msg.what = 2;
			mHandlerLv.sendMessage(msg);
		}
	}
}
