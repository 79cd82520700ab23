/*
 * Shows the user's collected videos as a paged list, loading 20 rows per request from a remote
 * endpoint through three BaseThread subclasses. onCreateView and pull-down header refresh run
 * Task, which reloads page 1. Footer refresh, started by pulling or by scrolling to the last row,
 * runs Task_LoadMome, which appends the next page. Tapping a row opens VideoDetail. Tapping a
 * row's cancel button stores its vid and opens a confirmation popup, whose confirm runs
 * TaskCollect and then reloads page 1. The tasks share list, page and total_page, and report
 * completion to mHandlerLv with codes 1 and 2.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.velrabex.base.BaseThread;
import com.velrabex.view.PullToRefreshView;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CollectVideo extends Fragment implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private ListView lv;
	private PopupWindow pop_collect;
	private View tempview;
	private View view;
	private BaseAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Rows backing the adapter. parseJson appends to it; Task and header refresh clear it.
	 */
	private ArrayList<Data> list;
	/**
	 * One-based page of the latest request. Task resets it to 1, and Task_LoadMome increments it
	 * before building its request.
	 */
	private int page = 1;
	private int screen_width;
    /**
     * Video chosen for removal by a row's cancel button; TaskCollect reads it.
     */
    private String vid;
	private int count = 0;
	/**
	 * Page count derived from the server's total, rounded up; stays 0 until a response yields at
	 * least one row.
	 */
	private int total_page = 0;
	/**
	 * Footer loads since the last header refresh; used to choose the list position after each
	 * append.
	 */
	private int pullToal;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated before init because init looks up every child view through this field.
		view = inflater.inflate(R.layout.collect_video, null);
		init();
		  LhyUtils.log("CollectVideo=======================");
		Task task = new Task();
		task.execute("https://api.videoapp.example/video/collect/video_list");
		return view;
	}

	public void init() {
		LhyUtils pu = new LhyUtils();
		screen_width = pu.getScreenWidth(getActivity());
		lv = (ListView) view.findViewById(R.id.list);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Starts a footer load when the last row is visible and a further page exists.
				// On an empty list total_page stays 0, so nothing starts.
				if (lv.getLastVisiblePosition() == list.size() - 1
						&& page < total_page) {
					mPullToRefreshView.footerRefreshing();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		list = new ArrayList<Data>();
		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// Left null so the first setAdapter call builds the adapter instead of notifying.
		adapter = null;
		tempview = view.findViewById(R.id.text);

	}

	/**
	 * Appends one Data per element of res.videos and copies res.total_number into each. A missing
	 * key or wrong type throws, and the exception is caught, so rows parsed before the failure
	 * stay in the list. A response without "res" adds nothing.
	 */
	public void parseJson(HashMap<String, Object> map) {
		JSONObject res = (JSONObject) map.get("res");
		if (res != null) {
			try {
				JSONArray videos = res.getJSONArray("videos");
				for (int i = 0; i < videos.length(); i++) {
					JSONObject obj = videos.getJSONObject(i);
					Data data = new Data();
					data.vid = obj.getString("vid");
					data.picture = obj.getString("picture");
					data.name = obj.getString("name");
					data.num = obj.getInt("num");
					data.comment = obj.getString("comment");
					data.total = res.getInt("total_number");
					data.banner = obj.getString("banner");
					list.add(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a new full-screen popup on every cancel-button tap. Touches outside the popup dismiss
	 * it, and its confirm, cancel and parent views all route to onClick.
	 */
	public void initPopwindow() {
		View view_collect = getActivity().getLayoutInflater().inflate(
				R.layout.pop_collect_video, null);
		pop_collect = new PopupWindow(view_collect, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		pop_collect.setOutsideTouchable(true);
		pop_collect.setFocusable(true);
		pop_collect.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent1));
		view_collect.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop_collect.dismiss();
				}
				// Returns false, so the touch is not consumed and the child views' click listeners
				// still fire.
				return false;
			}
		});
		view_collect.findViewById(R.id.confirm).setOnClickListener(this);
		view_collect.findViewById(R.id.cancel).setOnClickListener(this);
		view_collect.findViewById(R.id.parent).setOnClickListener(this);
	}

	/**
	 * The first call creates the adapter and later calls only notify it; in both cases the list
	 * view is given the adapter again.
	 */
	public void setAdapter() {
		if (adapter == null) {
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
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					// Final copy of the row index, captured by both click listeners below.
					final int temp = position;
					if (convertView == null)
						convertView = getActivity().getLayoutInflater()
								.inflate(R.layout.collect_video_listview, null);
					ImageView image = ViewHolder.get(convertView,
							R.id.imageView1);
					new Loader(list.get(position).banner, image);
					RelativeLayout rela = ViewHolder.get(convertView,
							R.id.rela);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,  screen_width * 35 /64);
					rela.setLayoutParams(params);
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent t = new Intent(getActivity(),
									VideoDetail.class);
							t.putExtra("vid", list.get(temp).vid);
							t.putExtra(
									"name",
									list.get(temp).name);
							startActivity(t);
							Map<String,String> map =new HashMap<String, String>();
							map.put("vid",list.get(temp).vid);
							map.put("name",list.get(temp).name);
							LhyUtils.umengEvent(getActivity(), CollectVideo.class+"2"+VideoDetail.class.toString(), map);
						}
					});
					convertView.findViewById(R.id.cancel_collect)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Recorded before the popup opens so that confirming removes
									// this row's video.
									vid = list.get(temp).vid;
									initPopwindow();
									pop_collect.showAsDropDown(tempview, 0, 0);
								}
							});
					return convertView;
				}
			};
		} else {
			adapter.notifyDataSetChanged();
		}
		lv.setAdapter(adapter);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		Task_LoadMome t = new Task_LoadMome();
		t.execute("https://api.videoapp.example/video/collect/video_list");
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		page = 1;
		// Clears immediately, and tells the adapter, so the old rows are gone while the reload runs.
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		Task task = new Task();
		task.execute("https://api.videoapp.example/video/collect/video_list");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Requests removal; TaskCollect reloads the list once it finishes.
		case R.id.confirm:
			TaskCollect tc = new TaskCollect();
			tc.execute("https://api.videoapp.example/user/collect");
			pop_collect.dismiss();
			break;
		case R.id.cancel:
			pop_collect.dismiss();
			LhyUtils.umengEvent(getActivity(), CollectVideo.class+"/cancel_collect", null);
			break;
		case R.id.parent:
			pop_collect.dismiss();
			break;
		default:
			break;
		}
	}

	// 1: header refresh finished, 2: footer refresh finished
	private Handler mHandlerLv = new Handler() {
		// Runs on the Handler's thread once a load reports completion.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				mPullToRefreshView.onHeaderRefreshComplete();
				// A header refresh restarts the footer-load count used to position the list.
				pullToal = 0;
				break;
			case 2:
				mPullToRefreshView.onFooterRefreshComplete();
				int current = lv.getLastVisiblePosition()
						- lv.getFirstVisiblePosition();
				// Jumps about one page forward per footer load. For example, on the first load
				// with last minus first visible equal to 5, it selects 20 * 1 - 5 = 15. On the
				// second it selects 35.
				lv.setSelection(20 * ++pullToal - current);
				// The nudge is skipped once page has passed total_page, which is the case after a
				// request that found no further page.
				if (page <= total_page)
					lv.scrollBy(0, 50);
				break;
			default:
				break;
			}
		};
	};

	class Task extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Always requests the first page, whatever page was before.
			page = 1;
			// The page size of 20 must match the divisor used to compute total_page.
			BasicNameValuePair bnv = new BasicNameValuePair("count", "20");
			BasicNameValuePair bnv1 = new BasicNameValuePair("page", page + "");
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(bnv);
			params.add(bnv1);
			return params;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// Clearing before parsing makes a reload replace the rows. If parsing adds nothing,
			// total_page keeps its earlier value.
			list.clear();
			parseJson(map);
			if (list.size() > 0) {
				count = list.get(0).total;
				// Ceiling division: a total of 40 gives 2 pages and 41 gives 3.
				total_page = count % 20 == 0 ? count / 20 : count / 20 + 1;
			}
			setAdapter();
			Message msg = Message.obtain();
			msg.what = 1;
			mHandlerLv.sendMessage(msg);
		}
	}

	class Task_LoadMome extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Incremented before the check, so past the last page page ends up greater than
			// total_page. Code 2 then ends the footer animation, and no parameters are returned.
			page++;
			LhyUtils.log("page:" + page + "\ntotal:" + total_page);
			if (page > total_page) {
				Message msg = Message.obtain();
				msg.what = 2;
				mHandlerLv.sendMessage(msg);
				return null;
			} else {
				BasicNameValuePair bnv = new BasicNameValuePair("count", "20");
				BasicNameValuePair bnv1 = new BasicNameValuePair("page", page
						+ "");
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(bnv);
				params.add(bnv1);
				return params;
			}
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// Recomputes total_page from rows already held, before this page's rows are appended.
			if (list.size() > 0) {
				count = list.get(0).total;
				total_page = count % 20 == 0 ? count / 20 : count / 20 + 1;
			}
			parseJson(map);
			adapter.notifyDataSetChanged();
			mHandlerLv.sendEmptyMessage(2);
		}
	}

	class TaskCollect extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair bnv = new BasicNameValuePair("type", "3");
			// Sends the vid stored by the row's cancel button.
			BasicNameValuePair bnv1 = new BasicNameValuePair("id", vid);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(bnv);
			params.add(bnv1);
			return params;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// Reloads from page 1 after the removal request, whatever the response holds.
			Task task = new Task();
			task.execute("https://api.videoapp.example/video/collect/video_list");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, both keyed by the class name.
		MobclickAgent.onPageStart(getClass().toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().toString());
	}
}
