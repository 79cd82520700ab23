/*
 * Shows the user's collected courses in a list, loaded page by page from a course search endpoint
 * and refreshed by pulling the list header or footer. Task_Lesson reloads page 1 on resume, on
 * header pull and on a received broadcast, replacing the list. Task_LoadMome asks for the next
 * page and appends it. Both tasks share the fields list, page, count and total_page with the
 * scroll listener and with the handler mHandlerLv, which ends the pull animations. The adapter
 * reads list live, so the tasks only need to change list and then call setAdapter or
 * notifyDataSetChanged.
 */
package com.velrabex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.velrabex.base.BaseThread;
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 收藏的课程列表
 * 
 */
public class CollectLesson extends Fragment implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	private View view;
	private ListView lv;
	private BaseAdapter adapter;
	private Loading loading;
	private ArrayList<Data> list;

	private PullToRefreshView mPullToRefreshView;
	private Handler mHandler;
	private UILApplication app;

	private LhyUtils util;

	/**
	 * Read once in init and used in getView to scale each row's distance line.
	 */
	private int screen_width;// 获取屏幕分辨率宽
	private int screen_height;// 获取屏幕分辨率高;

	public CollectLesson() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.select_lesson, null);
		loading = new Loading(inflater,
				(RelativeLayout) view.findViewById(R.id.loading_parent));
		// The spinner runs until the first Task_Lesson result arrives; its processData stops it.
		loading.start();
		// init looks up views inside view, so view must be inflated and assigned before this call.
		init();
		return view;
	}

	/**
	 * 设置界面控件
	 */
	public void init() {
		// Keeps the soft keyboard hidden when the screen opens.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mHandler = new Handler();
		util = new LhyUtils();
		app = (UILApplication) getActivity().getApplication();

		screen_width = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		screen_height = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();

		lv = (ListView) view.findViewById(R.id.list);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到最后一条且还有下一页时加载更多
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
		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// A null adapter makes the first setAdapter call build the adapter and attach it to lv;
		// later calls only notify it.
		adapter = null;
		list = new ArrayList<Data>();

		LhyUtils.log("new keyid:" + UILApplication.keyId);
	}

	/**
	 * Added to the row count; at 0 the row count equals the list size.
	 */
	private final int MINSIZE = 0;
	/**
	 * Left margin of the distance line, in dp.
	 */
	private int margin = 5;

	/**
	 * Safe to call after every load: the adapter reads the list field on each getView, so
	 * notifyDataSetChanged is enough once it exists.
	 */
	public void setAdapter() {
		if (adapter == null) {
			adapter = new BaseAdapter() {

				@Override
				public int getCount() {
					return MINSIZE + list.size();
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					View v = null;
					final int index = position;
					if (list.size() == 0) {
						return v;
					}
					v = convertView;

					if (v == null) {
						v = getActivity().getLayoutInflater().inflate(
								R.layout.select_lesson_listview, null);
					}

					// 课程标题
					ImageView image = ViewHolder.get(v,
							R.id.imageView1);
					TextView date = ViewHolder.get(v, R.id.date);
					TextView course_name = ViewHolder.get(v,
							R.id.course_name);
					TextView addr = ViewHolder.get(v, R.id.address);
					TextView venue = ViewHolder.get(v, R.id.venue);
					TextView tv_distance = ViewHolder.get(v,
							R.id.distance);

					TextView type = ViewHolder.get(v,
							R.id.lesson_type);
					ImageView vip = ViewHolder.get(v, R.id.vip);
					TextView coach = ViewHolder.get(v, R.id.coach);
					ImageView distance_line = ViewHolder.get(v,
							R.id.distance_line);

					course_name.setText(list.get(index).courses_name);

					new Loader(list.get(index).image, image);
					venue.setText(list.get(index).vname);
					coach.setText(list.get(index).coach);
					date.setText(list.get(index).date);
					// Shows "未知" when the address is null, empty or the literal text "null".
					addr.setText((list.get(index).addr != null && !list.get(index).addr
							.equals("null") && !list.get(index).addr.equals("")) ? list
							.get(index).addr : "未知");
					// The distance from the app's stored location to the course, divided by 1000
					// and shown with a km suffix. Values of 100 or more show ">100km".
					double temp_distance = util.getDistance(new LatLng(app.location_lat, app.location_lng), new LatLng(list.get(position).lat, list.get(position).lng)) / 1000;
					if(temp_distance < 100)
					{
						tv_distance.setText(util.format(temp_distance, 2) + "km");
					}
					else {
						tv_distance.setText(">100km");
					}
					

					if (list.get(index).type != null
							&& list.get(index).type.equals("1")) {
						type.setVisibility(View.VISIBLE);
					} else {
						type.setVisibility(View.INVISIBLE);
					}
					if (list.get(index).coach_vip == 1) {
						vip.setVisibility(View.VISIBLE);
					} else {
						vip.setVisibility(View.INVISIBLE);
					}

					if (list.get(index).isexp == 1) {
						type.setVisibility(View.VISIBLE);
					} else {
						type.setVisibility(View.INVISIBLE);
					}

					// The line is scaled against half the screen width split into ten units. On a
					// 1080 px screen the unit is (1080 - 540) / 10 = 54 px.
					int line_base_width = (screen_width - screen_width / 2)/ 10;
					LhyUtils.log("line_base_width:"+line_base_width);
					LhyUtils lhy = new LhyUtils();
					RelativeLayout.LayoutParams params;

					// Over 10 km the line is capped at 10 units (540 px in the example). Otherwise
					// it is distance × unit: 4.2 km gives (int) 226.8 = 226 px. Under 1 km the
					// distance is raised to 1.5, giving 81 px. This change comes after the text is
					// set, so the shown distance is not affected.
					if (temp_distance > 10) {
						params = new RelativeLayout.LayoutParams(line_base_width * 10,
								lhy.dip2px(getActivity(), 1));
					} else {
						if (temp_distance < 1) {// 设置短点的线
							temp_distance = 1.5;
						}
						params = new RelativeLayout.LayoutParams((int) (line_base_width * temp_distance),
								lhy.dip2px(getActivity(), 1));
					}
					// Left margin is margin dp, top margin 7 dp, and the line is 1 dp high.
					params.setMargins(lhy.dip2px(getActivity(), margin),
							lhy.dip2px(getActivity(), 7), 0, 0);
					distance_line.setLayoutParams(params);

					return v;
				}
			};
			lv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Any broadcast it receives reloads page 1, the same as onResume.
	 */
	private class BroadcastAdapterNotify extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Task_Lesson t = new Task_Lesson();
			t.execute("https://api.fitness-app.example/course/search");
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getActivity().getLocalClassName());
		Task_Lesson t = new Task_Lesson();
		t.execute("https://api.fitness-app.example/course/search");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getActivity().getLocalClassName());
	}

	/**
	 * Loads the first page of collected courses and replaces the list with it.
	 */
	class Task_Lesson extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Resetting page lets later footer loads continue from page 2. The request asks for 20
			// rows and sends the stored coordinates and the key id.
			page = 1;
			BasicNameValuePair pair = new BasicNameValuePair("count", "20");
			BasicNameValuePair pair1 = new BasicNameValuePair("page", page
					+ "");
			BasicNameValuePair pair2 = new BasicNameValuePair("type", "2");
			BasicNameValuePair pair3 = new BasicNameValuePair("lng",
					app.location_lng + "");
			BasicNameValuePair pair4 = new BasicNameValuePair("lat",
					app.location_lat + "");
			NameValuePair pair5 = new BasicNameValuePair("auth_key_id",
					UILApplication.keyId);
			NameValuePair pair6 = new BasicNameValuePair("collected", "1");
			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(pair);
			pairList.add(pair1);
			pairList.add(pair2);
			pairList.add(pair3);
			pairList.add(pair4);
			pairList.add(pair5);
			pairList.add(pair6);
			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// Clearing before parsing makes this a replacement, not an append.
			loading.stop();
			list.clear();

			ParseJson pj = new ParseJson();
			pj.parseLessonJson(getActivity(), map.get("json").toString(), list);
			// An empty result shows a toast only while the fragment is attached. It still sends
			// message 1 so the header refresh animation ends.
			if (list.size() == 0) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "您还没有收藏的课程哦", Toast.LENGTH_LONG)
							.show();
				setAdapter();
				mHandlerLv.sendEmptyMessage(1);

			} else {
				// The total count is read from the first parsed row. total_page rounds count / 20
				// up: 45 gives 2 remainder 5, so 3 pages; 40 gives exactly 2.
				count = list.get(0).courses_count;

				total_page = ((count % 20) == 0) ? count / 20 : count / 20 + 1;
				setAdapter();
				// The click listener is set again on each load. The position check ignores clicks
				// outside the current list, and a valid click opens LessonDetail with that row's
				// courses_id.
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (list.size() > 0 && position < list.size()) {
							Intent t = new Intent(getActivity(),
									LessonDetail.class);
							t.putExtra("courses_id",
									list.get(position).courses_id);
							LhyUtils.log("courses_id:"
									+ list.get(position).courses_id);
							startActivity(t);
						}
					}
				});

				// Message 1 ends the header refresh and resets pullToal.
				Message msg = Message.obtain();
				msg.what = 1;
				mHandlerLv.sendMessage(msg);
			}

		}

	}

	/**
	 * page is the last page requested, count is the total reported by the server, and total_page
	 * is derived from count.
	 */
	private int page = 1;
	private int count = 0;
	private int total_page = 0;

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// A footer pull always starts a next-page load. Task_LoadMome checks the page limit
		// itself.
		Task_LoadMome t = new Task_LoadMome();
		t.execute("https://api.fitness-app.example/course/search");
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The list is cleared and the adapter notified before reloading, so old rows disappear at
		// once.
		page = 1;
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		Task_Lesson t = new Task_Lesson();
		t.execute("https://api.fitness-app.example/course/search");
	}

	/**
	 * Counts footer loads since the last header refresh; mHandlerLv uses it to place the list
	 * after each page.
	 */
	private int pullToal;
	NameValuePair pair6, pair7;

	class Task_LoadMome extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// page is increased before the request is built. Once it passes total_page, message 2
			// closes the footer spinner and null is returned instead of the parameters.
			page++;
			BasicNameValuePair pair = new BasicNameValuePair("count", "20");
			BasicNameValuePair pair1 = new BasicNameValuePair("page", page
					+ "");
			BasicNameValuePair pair2 = new BasicNameValuePair("type", "2");
			BasicNameValuePair pair3 = new BasicNameValuePair("lng",
					app.location_lng + "");
			BasicNameValuePair pair4 = new BasicNameValuePair("lat",
					app.location_lat + "");
			NameValuePair pair5 = new BasicNameValuePair("auth_key_id",
					UILApplication.keyId);
			NameValuePair pair6 = new BasicNameValuePair("collected", "1");
			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(pair);
			pairList.add(pair1);
			pairList.add(pair2);
			pairList.add(pair3);
			pairList.add(pair4);
			pairList.add(pair5);
			pairList.add(pair6);
			if (page > total_page) {
				Message msg = Message.obtain();
				msg.what = 2;
				mHandlerLv.sendMessage(msg);
				pairList = null;
			}
			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// Message 2 closes the footer spinner and moves the list.
			Message msg = Message.obtain();
			msg.what = 2;
			mHandlerLv.sendMessage(msg);

			ParseJson pj = new ParseJson();
			// The list is not cleared first, so newly parsed rows follow the earlier pages.
			pj.parseLessonJson(getActivity(), map.get("json").toString(), list);

			// total_page is recomputed in case the server's count changed.
			if (list.size() > 0) {
				count = list.get(0).courses_count;
				total_page = ((count % 20) == 0) ? count / 20 : count / 20 + 1;
			}

			// An exception from notifying the adapter is printed and swallowed.
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 进行刷新操作了
	 */
	private Handler mHandlerLv = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Ends the header animation with the label "最近更新:刚刚", then calls the no-argument
				// completion.
				mPullToRefreshView.onHeaderRefreshComplete("最近更新:刚刚");
				mPullToRefreshView.onHeaderRefreshComplete();
				pullToal = 0;
				break;
			case 2:
				mPullToRefreshView.onFooterRefreshComplete();
				// offertLv is the number of visible rows minus one. With rows 12 to 19 visible on
				// the first footer load, pullToal becomes 1 and the selection is 1 × 20 - 7 = 13.
				// That puts row 13 at the top, so the start of the new page shows at the bottom.
				// The view is nudged a further 50 px while pages remain.
				int offertLv = lv.getLastVisiblePosition()
						- lv.getFirstVisiblePosition();
				lv.setSelection((++pullToal) * 20 - offertLv);
				if (page <= total_page)
					lv.scrollBy(0, 50);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Pages a fixed list of views. instantiateItem adds the view to the pager at index 0 and
	 * returns the view itself as the key, so isViewFromObject compares identity. destroyItem
	 * removes the view at that position. saveState returns null, so no pager state is saved.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}

}
