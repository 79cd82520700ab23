/*
 * Shows a paged list of videos, either for one category (when the launching intent carries a
 * catId) or as a keyword search on catName (when it doesn't). Each network task builds its request
 * in setSuperKeyValue and gets the response in processData. parseJson appends rows to the shared
 * list, and setAdapter binds or refreshes the ListView. Pull-down and first-page loads reset page
 * to 1, while pull-up or scrolling to the bottom fetches the next page until total_page.
 * mHandlerLv ends the refresh animations. The order popup changes the sort order and reloads, and
 * the like and collect buttons on each row run their own tasks that update that row's Data.
 */
package com.velrabex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.view.PullToRefreshView;
import com.velrabex.view.PullToRefreshView.OnFooterRefreshListener;
import com.velrabex.view.PullToRefreshView.OnHeaderRefreshListener;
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

/**
 * The activity handles its own clicks and both pull-to-refresh callbacks. The fields page,
 * total_page, order and list are shared by every task below.
 */
@SuppressLint("HandlerLeak")
public class VideoList extends BaseTitleActivity implements OnClickListener, OnHeaderRefreshListener, OnFooterRefreshListener {

	/**
	 * Holds the last msg text returned by a collect request. It is only written in
	 * TaskCollect.processData.
	 */
	private String message;
	/**
	 * Decides the mode: an empty or null catId means search by catName, anything else means
	 * category listing.
	 */
	private String catId;
	private ListView lv;
	/**
	 * page is the last page requested (1-based, 20 rows per page), count is the server's
	 * total_number, and total_page is count rounded up to whole pages.
	 */
	private int page = 1, count = 0, total_page = 0;
	/**
	 * The rows the adapter shows; getCount reads its size each time, so every task changes the
	 * screen by changing this list.
	 */
	private List<Data> list;
	private BaseAdapter adapter;
	private UILApplication app;
	private PopupWindow pop_order;
	private PullToRefreshView mPullToRefreshView;
	private Loading loading;
	private View view;
	private String catName;
	/**
	 * Sent as the "order" request parameter; it stays null until the user picks an entry in the
	 * order popup, which sets it to "collected" or "play".
	 */
	private String order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().toString());
		MobclickAgent.onResume(this);

		init();

		// Empty catId means search mode, otherwise category mode; the same split is repeated for
		// refresh, load-more and reordering.
		if (TextUtils.isEmpty(catId)) {
			TaskSearch task = new TaskSearch();
			task.execute("https://api.videohub.example/video/search");
		} else {
			Task task = new Task();
			task.execute("https://api.videohub.example/video/index/lists");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(this.getClass().toString());
		MobclickAgent.onPause(this);
	}

	/**
	 * Json解析
	 * 
	 * @param map
	 */
	public void parseJson(HashMap<String, Object> map) {
		// Appends one Data per entry of res.videos without clearing the list first, so first-page
		// callers clear it and load-more callers rely on the append. If "res" is absent, nothing
		// is added. A missing key throws inside the loop and is only printed, so rows parsed
		// before the bad entry stay in the list.
		JSONObject res = (JSONObject) map.get("res");
		if (res != null) {
			try {

				JSONArray videos = res.getJSONArray("videos");

				for (int i = 0; i < videos.length(); i++) {
					JSONObject obj = videos.getJSONObject(i);
					Data data = new Data();

					data.vid = obj.getString("vid");
					// total_number comes from the outer object and is copied into every row;
					// callers later read it back from list.get(0).
					data.total = res.getInt("total_number");
					data.name = obj.getString("name");
					data.image = obj.getString("banner");
					data.num = obj.getInt("num");
					data.iscollect = obj.getInt("collect");
					data.isZan = obj.getInt("like");

					list.add(data);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	public void setAdapter() {
		// The first call creates the adapter and attaches it; later calls only notify, because the
		// adapter reads the list field live.
		if (adapter == null) {
			adapter = new BaseAdapter() {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					if (convertView == null)
						convertView = getLayoutInflater().inflate(R.layout.videolist_listview, null);

					ImageView image = ViewHolder.get(convertView, R.id.imageView1);

					final ImageView zan = ViewHolder.get(convertView, R.id.zan);
					final ImageView collect = ViewHolder.get(convertView, R.id.collect);

					TextView name = ViewHolder.get(convertView, R.id.name);
					TextView num = ViewHolder.get(convertView, R.id.num);

					int screen_width = getWindowManager().getDefaultDisplay().getWidth();
					// The banner keeps a 64:35 shape based on screen width; for example a
					// 1080-pixel-wide screen gives 1080*35/64 = 590 pixels of height after integer
					// division.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, screen_width * 35 / 64);
					image.setScaleType(ScaleType.FIT_XY);
					image.setLayoutParams(params);

					new Loader(list.get(position).image, image);

					// Liked rows get a disabled button so a row can't be liked twice. The else
					// branch must re-enable it, because a recycled row view may still carry the
					// disabled state from another item.
					if (list.get(position).isZan == 1) {
						zan.setImageResource(R.drawable.zan_p);
						zan.setEnabled(false);
						zan.setClickable(false);
					} else {
						zan.setEnabled(true);
						zan.setClickable(true);
						zan.setImageResource(R.drawable.zan_d);
					}

					// The collect button stays clickable in both states; TaskCollect decides the
					// new state from the server's reply.
					if (list.get(position).iscollect == 1) {
						collect.setImageResource(R.drawable.collect_p1);
					} else {
						collect.setImageResource(R.drawable.collect_d1);
					}

					name.setText(list.get(position).name);
					num.setText("(" + list.get(position).num + "集)");

					// Captures the position for the listeners below; they are set again on every
					// bind, so a recycled view always acts on the row it currently shows.
					final int temp = position;

					zan.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							TaskZan tz = new TaskZan(list.get(temp).vid, zan);
							tz.execute("https://api.videohub.example/video/like");

							LhyUtils.umengEvent(VideoList.this, VideoList.class + "/zan", null);
						}
					});

					collect.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							// Collecting needs a logged-in user: with no keyId the Login screen
							// opens with a "status" extra and no request is sent.
							if (TextUtils.isEmpty(UILApplication.keyId)) {

								Bundle tp = new Bundle();
								tp.putString("status", "status");
								startActivity(Login.class, tp);
							} else {
								TaskCollect tc = new TaskCollect(list.get(temp).vid, collect);
								tc.execute("https://api.videohub.example/user/collect");

								LhyUtils.log("vid:----" + list.get(temp).vid);
							}

							LhyUtils.umengEvent(VideoList.this, VideoList.class + "/collect", null);

						}
					});

					return convertView;
				}

				// Item ids and items are not used; the click listener below reads list by position
				// directly.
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

		// Set on every setAdapter call, so each call replaces the listener; it opens VideoDetail
		// with the row's vid and name.
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				Bundle t = new Bundle();
				t.putString("vid", list.get(position).vid);
				t.putString("name", list.get(position).name);
				startActivity(VideoDetail.class, t);

				Map<String, String> map = new HashMap<String, String>();

				map.put("vid", list.get(position).vid);
				map.put("name", list.get(position).name);

				// Sends an analytics event carrying the same vid and name that were passed to
				// VideoDetail.
				LhyUtils.umengEvent(VideoList.this, VideoList.class + "2" + VideoDetail.class, map);

			}
		});
	}

	/**
	 * Counts footer loads since the last header refresh; mHandlerLv uses it to work out where to
	 * scroll after each page is appended.
	 */
	private int pullToal;

	@Override
	public void onFooterRefresh(PullToRefreshView view) {

		if (TextUtils.isEmpty(catId)) {
			Task_Search_LoadMome t = new Task_Search_LoadMome();
			t.execute("https://api.videohub.example/video/search");

		} else {

			Task_LoadMome t = new Task_LoadMome();
			t.execute("https://api.videohub.example/video/index/lists");
		}

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {

		// Resets paging for a full reload; the first-page tasks also set page to 1 when they build
		// their parameters.
		page = 1;

		if (TextUtils.isEmpty(catId)) {
			TaskSearch task = new TaskSearch();
			task.execute("https://api.videohub.example/video/search");

		} else {

			Task task = new Task();
			task.execute("https://api.videohub.example/video/index/lists");
		}

	}

	/**
	 * Builds the sort popup, which offers two orderings, and it is rebuilt on every init. Outside
	 * touches and focus let it close when the user taps elsewhere, and on older Android versions
	 * outside-touch dismissal also depends on a background drawable being set.
	 */
	public void initOrderPopupWindow() {

		View view_order = getLayoutInflater().inflate(R.layout.popwindow_order_series, null);
		pop_order = new PopupWindow(view_order, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pop_order.setOutsideTouchable(true); // 设置可允许在外点击消失
		pop_order.setFocusable(true);
		pop_order.setBackgroundDrawable(getResources().getDrawable(R.drawable.translate_white));

		view_order.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Dismisses on touches outside the popup and returns false so the event is not
				// consumed.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

					pop_order.dismiss();
				}
				return false;
			}
		});

		// Both popup entries are handled by this activity's onClick through their ids.
		view_order.findViewById(R.id.collect).setOnClickListener(this);
		view_order.findViewById(R.id.play).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// re0 closes the screen, re3 opens Classify and finishes this one, and re2 shows the order
		// popup just under view2, shifted 65dp left and 3dp down.
		switch (v.getId()) {
		case R.id.re0:
			VideoList.this.finish();
			LhyUtils.umengEvent(this, Video.class + "/back", null);
			break;

		case R.id.re3:
			startActivity(Classify.class);
			defaultFinish();
			LhyUtils.umengEvent(this, Video.class + "2" + Classify.class.toString(), null);
			break;

		case R.id.re2:

			LhyUtils lhy = new LhyUtils();

			pop_order.showAsDropDown(findViewById(R.id.view2), lhy.dip2px(this, -65), lhy.dip2px(this, 3));
			break;

		case R.id.collect:

			pop_order.dismiss();
			// order is set before the task runs because setSuperKeyValue reads the field when it
			// builds the request.
			order = "collected";
			if (TextUtils.isEmpty(catId)) {
				TaskSearch task = new TaskSearch();
				task.execute("https://api.videohub.example/video/search");
			} else {

				Task task = new Task();
				task.execute("https://api.videohub.example/video/index/lists");
			}
			LhyUtils.umengEvent(this, VideoList.class + "/order_play", null);
			break;

		case R.id.play:

			pop_order.dismiss();
			// Same reload as above with the other sort order; the list is cleared and page goes
			// back to 1.
			order = "play";
			if (TextUtils.isEmpty(catId)) {
				TaskSearch task = new TaskSearch();
				task.execute("https://api.videohub.example/video/search");
			} else {

				Task task = new Task();
				task.execute("https://api.videohub.example/video/index/lists");
			}
			LhyUtils.umengEvent(this, VideoList.class + "/order_collect", null);
			break;

		default:
			break;
		}
	}

	@Override
	protected void setContent() {

		// Needs view to have been inflated by setupView first.
		this.getContent().addView(view);
	}

	@Override
	protected void init() {

		app = (UILApplication) getApplication();
		// Gives list a fresh ArrayList. The adapter reads the field, not a copy, so an existing
		// adapter shows the new list after the next notify.
		UILApplication.mlistActivity.add(this);

		list = new ArrayList<Data>();

		Intent t = getIntent();

		// Both extras come from the launching intent; catName is used both as the title and as the
		// search keyword.
		catId = t.getStringExtra("catId");
		catName = t.getStringExtra("catName");

		log("catId:" + catId);

		initOrderPopupWindow();

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// When scrolling stops with the last row visible and more pages remain, the footer refresh
		// is started from code. For example, with 20 rows loaded, page 1 and total_page 3, a last
		// visible position of 19 triggers it.
		lv.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lv.getLastVisiblePosition() == (list.size() - 1) && page < total_page) {
					mPullToRefreshView.footerRefreshing();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});

		setLeftTitleName(catName);
		setTitleName("");
		hideView(1);
		setBackground(2, R.drawable.video_order);
		setBackground(3, R.drawable.article_select);
	}

	@Override
	protected void setupView() {

		// Inflates the page and looks up the views that init and the tasks use; init needs lv and
		// mPullToRefreshView set here. The re0, re2 and re3 buttons are looked up on the activity,
		// not on view.
		view = getLayoutInflater().inflate(R.layout.video_list, null);
		findViewById(R.id.re3).setOnClickListener(this);
		findViewById(R.id.re2).setOnClickListener(this);
		findViewById(R.id.re0).setOnClickListener(this);

		loading = new Loading(getLayoutInflater(), (RelativeLayout) view.findViewById(R.id.loading_parent));
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		lv = (ListView) view.findViewById(R.id.list);
	}

	/**
	 * what 1 ends a header refresh, setting a last-updated label, and resets the footer counter;
	 * what 2 ends a footer refresh and scrolls.
	 */
	private Handler mHandlerLv = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				mPullToRefreshView.onHeaderRefreshComplete();
				pullToal = 0;
				break;
			case 2:
				mPullToRefreshView.onFooterRefreshComplete();
				// Keeps roughly the same screenful of rows in view after a page is appended. For
				// example, on the first load-more with visible positions 12 to 19, visitCount is 7
				// and the selection becomes 1*20-7 = 13; the second load-more gives 2*20-7 = 33.
				int visitCount = lv.getLastVisiblePosition() - lv.getFirstVisiblePosition();
				lv.setSelection((++pullToal * 20) - visitCount);

				break;
			}
		}
	};

	/**
	 * Loads the first page of a category, replacing the list, and shows the loading indicator
	 * while the request runs.
	 */
	class Task extends BaseThread {

		public void onPreExecute() {

			super.onPreExecute();

			loading.start();
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {

			// Any first-page load forces page back to 1 before it is sent.
			page = 1;

			BasicNameValuePair pair = new BasicNameValuePair("page", page + "");
			BasicNameValuePair pair1 = new BasicNameValuePair("count", "20");
			BasicNameValuePair pair2 = new BasicNameValuePair("order", order);
			BasicNameValuePair pair3 = new BasicNameValuePair("cat_id", catId);

			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(pair);
			pairList.add(pair1);
			pairList.add(pair2);
			pairList.add(pair3);
			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {

			loading.stop();

			// The list is emptied before parsing. An empty or failed response leaves it empty, and
			// the adapter is told either way.
			list.clear();

			parseJson(map);

			if (list.size() > 0) {

				count = list.get(0).total;
				// Rounds up to whole pages of 20. For example, count 45 gives 45/20 = 2 with
				// remainder 5, so total_page is 3; count 40 gives exactly 2.
				total_page = count % 20 == 0 ? count / 20 : (count / 20) + 1;

				LhyUtils.log("size:" + list.size());
			}
			setAdapter();

			// what 1 makes mHandlerLv finish the header refresh and reset pullToal.
			Message msg = Message.obtain();
			msg.what = 1;
			mHandlerLv.sendMessage(msg);
		}
	}

	/**
	 * Search version of Task: it sends catName as the keyword plus the user's auth_key_id instead
	 * of cat_id.
	 */
	class TaskSearch extends BaseThread {

		public void onPreExecute() {

			super.onPreExecute();

			loading.start();
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {

			page = 1;

			BasicNameValuePair pair = new BasicNameValuePair("page", page + "");
			BasicNameValuePair pair1 = new BasicNameValuePair("count", "20");
			BasicNameValuePair pair2 = new BasicNameValuePair("order", order);
			BasicNameValuePair pair3 = new BasicNameValuePair("keyword", catName);
			BasicNameValuePair pair4 = new BasicNameValuePair("auth_key_id", UILApplication.keyId);

			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(pair);
			pairList.add(pair1);
			pairList.add(pair2);
			pairList.add(pair3);
			pairList.add(pair4);
			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {

			loading.stop();

			list.clear();

			parseJson(map);

			if (list.size() > 0) {

				count = list.get(0).total;
				total_page = count % 20 == 0 ? count / 20 : (count / 20) + 1;
			}
			setAdapter();

			Message msg = Message.obtain();
			msg.what = 1;
			mHandlerLv.sendMessage(msg);
		}
	}

	/**
	 * Sends a like for one video, then updates both the tapped button and the row's stored state.
	 */
	class TaskZan extends BaseThread {

		private String vid;
		private ImageView zan;

		public TaskZan(String vid, ImageView zan) {
			this.vid = vid;
			this.zan = zan;
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {

			BasicNameValuePair pair = new BasicNameValuePair("vid", vid);

			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(pair);
			return pairList;

		}

		@Override
		public void processData(HashMap<String, Object> map) {

			// The button shows as liked once a response arrives, whatever it contains; the row
			// keeps it, so a rebind shows it too.
			zan.setImageResource(R.drawable.zan_p);
			zan.setEnabled(false);
			zan.setClickable(false);
			// Every row with a matching vid is updated, so duplicate entries of the same video
			// stay consistent.
			for (Data data : list) {
				if (data.vid.equals(vid)) {
					data.isZan = 1;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends a collect request for one video and updates the button from the reply's msg text.
	 */
	class TaskCollect extends BaseThread {

		private String vid;
		private ImageView img_collect;

		public TaskCollect(String vid, ImageView img_collect) {

			this.vid = vid;
			this.img_collect = img_collect;
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {

			BasicNameValuePair pair = new BasicNameValuePair("type", "3");
			BasicNameValuePair pair1 = new BasicNameValuePair("id", vid);

			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(pair);
			pairList.add(pair1);

			return pairList;

		}

		@Override
		public void processData(HashMap<String, Object> map) {

			message = (String) map.get("msg");

			// Only the exact success text counts as collected; any other message shows the
			// not-collected icon.
			if (message.equals("收藏成功")) {

				img_collect.setImageResource(R.drawable.collect_p1);
			} else {
				img_collect.setImageResource(R.drawable.collect_d1);
			}
			// The row keeps the state, so a rebind shows it too.
			for (Data data : list) {
				if (data.vid.equals(vid)) {
					data.iscollect = message.equals("收藏成功") ? 1 : 0;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Appends the next page of a category. setSuperKeyValue advances page before checking it
	 * against total_page.
	 */
	class Task_LoadMome extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {

			int currentpage = ++page;
			LhyUtils.log("page:" + currentpage + "\ntotal:" + total_page);
			LhyUtils.log("cat_id:" + catId);

			// Past the last page, the footer animation is closed through what 2 and null is
			// returned instead of a parameter list. For example, with total_page 3 and page 3,
			// ++page gives 4 > 3. page keeps the incremented value until a first-page load resets
			// it.
			if (page > total_page) {

				Message msg = Message.obtain();
				msg.what = 2;
				mHandlerLv.sendMessage(msg);

				return null;
			} else {
				BasicNameValuePair pair = new BasicNameValuePair("page", currentpage + "");
				BasicNameValuePair pair1 = new BasicNameValuePair("count", "20");
				BasicNameValuePair pair2 = new BasicNameValuePair("order", order);
				BasicNameValuePair pair3 = new BasicNameValuePair("cat_id", catId);

				ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
				pairList.add(pair);
				pairList.add(pair1);
				pairList.add(pair2);
				pairList.add(pair3);

				return pairList;
			}
		}

		@Override
		public void processData(HashMap<String, Object> map) {

			// The footer is closed first, whatever the response contains.
			Message msg = Message.obtain();
			msg.what = 2;
			mHandlerLv.sendMessage(msg);

			// Only appends when the list already has rows. total_page is recomputed from the first
			// existing row before the new rows are parsed onto the end.
			if (list.size() > 0) {

				count = list.get(0).total;
				total_page = count % 20 == 0 ? count / 20 : (count / 20) + 1;
				parseJson(map);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Search version of Task_LoadMome, with the same end-of-pages check; it sends the keyword but
	 * no auth_key_id.
	 */
	class Task_Search_LoadMome extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {

			int currentpage = ++page;

			if (page > total_page) {

				Message msg = Message.obtain();
				msg.what = 2;
				mHandlerLv.sendMessage(msg);

				return null;
			} else {
				BasicNameValuePair pair = new BasicNameValuePair("page", currentpage + "");
				BasicNameValuePair pair1 = new BasicNameValuePair("count", "20");
				BasicNameValuePair pair2 = new BasicNameValuePair("order", order);
				BasicNameValuePair pair3 = new BasicNameValuePair("keyword", catName);

				ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
				pairList.add(pair);
				pairList.add(pair1);
				pairList.add(pair2);
				pairList.add(pair3);

				return pairList;

			}
		}

		@Override
		public void processData(HashMap<String, Object> map) {

			// Closes the footer first, then appends only when earlier rows exist, reading the
			// total from the first row as above.
			Message msg = Message.obtain();
			msg.what = 2;
			mHandlerLv.sendMessage(msg);

			if (list.size() > 0) {

				count = list.get(0).total;
				total_page = count % 20 == 0 ? count / 20 : (count / 20) + 1;
				parseJson(map);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
