/*
 * Lists the user's cash-exchange records in pages of 20, with pull-down refresh and pull-up
 * loading. Task fetches page 1 and replaces the list, while Task_LoadMome advances page and
 * appends the next page. Both parse through parseJson into the shared list and then call
 * setAdapter. page, total_page and pullToal are shared between the tasks, the scroll listener and
 * mHandlerLv, which ends the header or footer refresh animation after a response is handled.
 */
package com.velrabex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.view.PullToRefreshView;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InviteList extends BaseTitleActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private View view;
	private ArrayList<Data> list;
	private BaseAdapter adapter;
	private Loading loading;
	private PullToRefreshView mPullToRefreshView;
	private ListView lv;
	/**
	 * page is the last page requested and total_page is derived from the server's total_number.
	 * pullToal counts footer loads since the last full reload and lets mHandlerLv keep the scroll
	 * position.
	 */
	private int page = 1, count = 0, total_page = 0, pullToal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first load runs from onCreate; later full reloads come only from a header refresh.
		Task t = new Task();
		t.execute("https://api.promo-app.example/user/promotion/encash_lists");
	}

	/**
	 * Appends one Data per encash_list entry without clearing, so each caller decides whether the
	 * result replaces or extends the list. Every row copies the top-level total_number, which is
	 * how the tasks read the total from list.get(0). A missing key stops the loop and keeps the
	 * rows parsed before it.
	 */
	public void parseJson(HashMap<String, Object> map) {
		JSONObject json = (JSONObject) map.get("res");
		if (json == null) {
			return;
		}
		try {
			JSONArray array = json.getJSONArray("encash_list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject temp = array.getJSONObject(i);
				Data d=new Data();
				d.total=json.getInt("total_number");
				d.encash_money = temp.getInt("cash");
				d.status = temp.getString("state");
				d.date = temp.getString("create_time");
				list.add(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAdapter() {
		// Builds the adapter on the first call and afterwards only notifies it, since the same
		// list object is updated in place.
		if (adapter == null) {
			adapter = new BaseAdapter() {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = null;
					if (list.size() != 0) {
						if (convertView != null)
							v = convertView;
						else
							v = getLayoutInflater().inflate(
									R.layout.invite_listview, null);
						TextView cash = ViewHolder.get(v, R.id.cash);
						TextView status=ViewHolder.get(v, R.id.status);
						TextView date = ViewHolder.get(v, R.id.date);
						cash.setText(list.get(position).encash_money + "元");
						// A state of 3 is shown as exchanged; every other state value shows as in
						// progress.
						if(list.get(position).status.equals("3"))
							status.setText("已兑换");
						else
							status.setText("兑换中");
						date.setText(list.get(position).date);
					}
					return v;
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
		LhyUtils.log("onFooterRefresh");
		Task_LoadMome t = new Task_LoadMome();
		t.execute("https://api.promo-app.example/user/promotion/encash_lists");
	}

	class Task_LoadMome extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> list = null;
			// page is advanced before the bound check. Once it passes the last page it stays above
			// total_page, so the scroll listener stops starting footer loads until a header
			// refresh resets it.
			page++;
			if (page > total_page) {
				// With no page left, message 2 ends the footer animation and null is returned as
				// the parameter list.
				Message msg = Message.obtain();
				msg.what = 2;
				mHandlerLv.sendMessage(msg);
			} else {
				NameValuePair pair1 = new BasicNameValuePair("count", "20");
				NameValuePair pair2 = new BasicNameValuePair("page", page + "");
				list = new ArrayList<NameValuePair>();
				list.add(pair1);
				list.add(pair2);
			}
			return list;

		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// The footer animation is ended before parsing, so it stops even when the response has
			// no res object.
			Message msg = Message.obtain();
			msg.what = 2;
			mHandlerLv.sendMessage(msg);
			parseJson(map);
			if (list.size() > 0) {
				count = list.get(0).total;
				// Recomputed from each appended page, so total_page follows the latest
				// total_number.
				total_page = count % 20 == 0 ? count / 20 : count / 20 + 1;
				setAdapter();
				LhyUtils.log("page:" + page);
				LhyUtils.log("total_page:" + total_page);
			}
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Resets paging and empties the list at once so old rows vanish while the reload runs;
		// Task sets page to 1 again when it builds its parameters.
		page = 1;
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		Task t = new Task();
		t.execute("https://api.promo-app.example/user/promotion/encash_lists");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		findViewById(R.id.re0).setOnClickListener(this);
		// This uses lv and mPullToRefreshView, so setupView must already have run.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Starts a footer load only when scrolling settles with the last row in view and
				// pages remain. Before the first response, page is 1 and total_page is 0, so it
				// never fires then.
				if (lv.getLastVisiblePosition() == (list.size() - 1)
						&& page <= total_page) {
					mPullToRefreshView.footerRefreshing();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// The list is created here, so init must run before either task's processData adds to it.
		list = new ArrayList<Data>();
		hideView(1, 2, 3);
		setTitleName("兑换记录");
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.invite_list, null);
		lv = (ListView) view.findViewById(R.id.list);
		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.main_pull_refresh_view);
		loading = new Loading(getLayoutInflater(),
				(RelativeLayout) view.findViewById(R.id.loading_parent));
	}

	class Task extends BaseThread {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The loading indicator is shown only for full reloads; footer loads use the
			// pull-to-refresh footer instead.
			loading.start();
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			page = 1;
			NameValuePair pair1 = new BasicNameValuePair("count", "20");
			NameValuePair pair2 = new BasicNameValuePair("page", page + "");
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(pair1);
			list.add(pair2);
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			loading.stop();
			// Clearing here as well makes both the first load and every header refresh replace the
			// rows rather than append.
			list.clear();
			parseJson(map);
			// An empty response leaves total_page untouched and shows the emptied list.
			if (list.size() > 0) {
				count = list.get(0).total;
				// Rounds the record count up to whole pages of 20. For example, 45 records give 45
				// % 20 = 5, so 45 / 20 + 1 = 3 pages, while 40 records give exactly 2.
				total_page = count % 20 == 0 ? count / 20 : count / 20 + 1;
			}
			setAdapter();
			Message msg = Message.obtain();
			msg.what = 1;
			mHandlerLv.sendMessage(msg);
		}
	}

	// 1: header refresh finished, 2: footer refresh finished
	private Handler mHandlerLv = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				mPullToRefreshView.onHeaderRefreshComplete();
				// A full reload restarts the footer-load count used by case 2.
				pullToal = 0;
				break;
			case 2:
				mPullToRefreshView.onFooterRefreshComplete();
				// mark is the number of visible rows minus one, and selecting row 20 * pullToal -
				// mark puts row 20 * pullToal, the first newly loaded row, at the bottom edge.
				// After the first load, with rows 0 to 8 visible, pullToal becomes 1, mark is 8,
				// and row 12 is selected.
				int mark = lv.getLastVisiblePosition()
						- lv.getFirstVisiblePosition();
				lv.setSelection(20 * ++pullToal - mark);
				// The extra 50-pixel nudge is applied only while more pages remain.
				if (page <= total_page)
					lv.scrollBy(0, 50);
				break;
			}
		}
	};
}
