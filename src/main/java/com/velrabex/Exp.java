/*
 * Shows the user's experience cards in a pull-to-refresh list that loads 20 cards per page from
 * the server. TaskExp fetches page 1, parseJson appends one Data per card to the shared list, and
 * setAdapter binds or refreshes the list view. Each footer pull runs Task_LoadMome for the next
 * page. Every refresh posts to mHandlerLv to close the spinner. page, total_page, pullToal and
 * list are shared by the tasks, the handler and the adapter. Swiping a live card left reveals a
 * cancel control that runs TaskCancelExp. A tap shares the card image.
 */
package com.velrabex;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.view.MyLv;
import com.velrabex.view.PullToRefreshView;
import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Exp extends BaseTitleActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private View view;
	private MyLv lv;
	private ArrayList<Data> list;
	UILApplication app;
	PullToRefreshView mPullToRefreshView;
	/**
	 * Last page requested, counting from 1. It is set back to 1 by TaskExp and onHeaderRefresh and
	 * advanced only by Task_LoadMome.
	 */
	int page = 1;
	BaseAdapter adapter;
	/**
	 * count holds the server's total_number and total_page holds count divided by 20, rounded up.
	 * Both stay 0 until a response with at least one card arrives.
	 */
	int count = 0, total_page = 0;
	/**
	 * Footer loads since the last header refresh. The handler multiplies it by the page size to
	 * position the list after each load.
	 */
	private int pullToal;
	Loading loading;
	private final String STATE = "已取消";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TaskExp uses loading and list, so setupView and init must already have created them when
		// this runs.
		TaskExp t = new TaskExp();
		t.execute("https://api.cardapp.example/user/card/lists");
	}

	/**
	 * Loads the next page when the footer is pulled and appends its cards to the existing rows.
	 */
	class Task_LoadMome extends BaseThread {

		@SuppressWarnings("unchecked")
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> params = null;
			// page is raised before the bounds check, so each pull past the end keeps pushing page
			// above total_page. For example, with total_page 3 and page 3, page becomes 4, message
			// 2 closes the footer, and null is returned.
			page++;
			if (page > total_page) {
				Message msg = Message.obtain();
				msg.what = 2;
				mHandlerLv.sendMessage(msg);
				return null;
			}
			BasicNameValuePair pair0 = new BasicNameValuePair("count", "20");
			BasicNameValuePair pair = new BasicNameValuePair("page", page
					+ "");

			params = new ArrayList<NameValuePair>();
			params.add(pair0);
			params.add(pair);
			return params;
		}

		@Override
		public void processData(HashMap<String, Object> result) {
			// The footer spinner is closed before parsing, so it ends even when the page holds no
			// cards.
			Message msg = Message.obtain();
			msg.what = 2;
			mHandlerLv.sendMessage(msg);

			parseJson(result);
			if (list.size() > 0) {
				count = list.get(0).total;
				// This is ceiling division: 45 cards give 45/20+1 = 3 pages, while 40 give exactly
				// 2.
				total_page = count % 20 == 0 ? count / 20 : count / 20 + 1;
				setAdapter();
			}
		}
	}

	/**
	 * Appends to list without clearing it, so callers clear first when they want fresh rows. Every
	 * row copies the same top-level total_number. A missing key or a wrong type throws inside the
	 * loop and is only printed, so rows parsed before the failure stay in the list. is_try starts
	 * at 0, meaning the row is closed.
	 */
	public void parseJson(HashMap<String, Object> result) {
		JSONObject json = (JSONObject) result.get("res");
		if (json != null) {
			try {
				JSONArray jsons = json.getJSONArray("cards");
				for (int i = 0; i < jsons.length(); i++) {
					JSONObject json2 = jsons.getJSONObject(i);
					Data data = new Data();
					data.total = json.getInt("total_number");

					data.vname = json2.getString("c_venue_name");
					data.bgcolor = json2.getString("c_background_color");
					data.type = json2.getString("c_type");
					data.uno = json2.getString("u_NO");
					data.nickname = json2.getString("u_nickname");
					data.expiry = json2.getString("u_expiry");
					data.lapsed = json2.getBoolean("u_lapsed");
					data.id = json2.getString("c_venue_id");
					data.ustate = json2.getInt("u_state");
					data.is_try = 0;
					list.add(data);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * what 1 ends a header refresh and resets the footer counter; what 2 ends a footer refresh and
	 * repositions the list.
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
				// temp is the number of rows spanning the screen. If pullToal goes from 0 to 1 and
				// temp is 5, the selection lands on row 15, so the last rows of the first page
				// stay in view above the new ones.
				int temp = lv.getLastVisiblePosition()
						- lv.getFirstVisiblePosition();
				lv.setSelection((++pullToal) * 20 - temp);

				// The small scroll is applied only while more pages remain.
				if (page <= total_page) {
					lv.scrollBy(0, 50);
				}
				break;

			default:
				break;
			}

		}

	};

	/**
	 * Creates the adapter once and attaches it to lv; later calls only notify it. The item click
	 * listener is set again on every call.
	 */
	public void setAdapter() {

		if (adapter == null) {
			adapter = new BaseAdapter() {

				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					LhyUtils.log("getview--------------");
					if (list.size() == 0) {
						return null;
					}

					if (convertView == null) {
						convertView = getLayoutInflater().inflate(
								R.layout.exp_listview, null);
					}

					// back is the control revealed by a left swipe, and front is the layer that
					// slides over it.
					View back = convertView.findViewById(R.id.img);
					TextView venue = ViewHolder.get(convertView,
							R.id.venue);
					TextView num = ViewHolder.get(convertView,
							R.id.num);
					TextView name = ViewHolder.get(convertView,
							R.id.name);
					TextView card_date = ViewHolder.get(
							convertView, R.id.card_date);
					TextView text_card = ViewHolder.get(
							convertView, R.id.text_card);
					View card_bg = ViewHolder.get(convertView,
							R.id.card_bg);

					venue.setText(list.get(position).vname);
					num.setText("NO." + list.get(position).uno);
					name.setText(list.get(position).nickname);
					card_date.setText(list.get(position).expiry);

					// The row background has two layers: layer 1 is the recoloured card shape,
					// inset 1.5dp at the bottom so layer 0 shows below it as an edge.
					Resources res = getResources();
					Drawable[] layers = new Drawable[2];
					layers[0] = res.getDrawable(R.drawable.shape_card3);
					layers[1] = res.getDrawable(R.drawable.shape_card2);

					// The text_card background is recoloured for each row. Cards in state 2, or
					// lapsed cards, get the grey value and a status word in place of the date.
					// Other cards use bgcolor behind an opaque alpha prefix, so bgcolor must be
					// six hex digits; for example, 3a7bd5 becomes #ff3a7bd5.
					GradientDrawable colorDrawableShape = (GradientDrawable) text_card
							.getBackground();
					if (list.get(position).ustate == 2) {
						colorDrawableShape.setColor(Color
								.parseColor("#ffb4b4b4"));
						card_date.setText("已取消");
					} else if (list.get(position).lapsed) {
						colorDrawableShape.setColor(Color
								.parseColor("#ffb4b4b4"));
						card_date.setText("已失效");

					} else {
						colorDrawableShape.setColor(Color
								.parseColor("#ff" + list.get(position).bgcolor));
					}
					layers[1] = colorDrawableShape;
					LayerDrawable layerDrawable = new LayerDrawable(layers); 
					LhyUtils lhy = new LhyUtils();
					layerDrawable.setLayerInset(1, 0, 0, 0,lhy.dip2px(Exp.this, 1.5f)); 
					card_bg.setBackgroundDrawable(layerDrawable); 
					
					// Copies are taken so the click handler can use the row view and position.
					final View tempView = convertView;
					final int temp = position;
					back.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// A zero-length translate with fillAfter snaps front back to rest
							// before the cancel request goes out.
							Animation animation = new TranslateAnimation(0, 0,
									0, 0);

							animation.setFillAfter(true); // 效果为动画停止在结束位置

							animation.setDuration(0);
							View front = tempView.findViewById(R.id.front);
							front.startAnimation(animation);

							// The task receives the row index and the row's date view so it can
							// mark the card as cancelled once the request returns.
							TaskCancelExp tc = new TaskCancelExp(
									temp,
									(TextView) tempView
											.findViewById(R.id.card_date));
							tc.execute("https://api.cardapp.example/user/card/cancellation");
						}
					});
					// Only cards that are not lapsed and not in state 2 get swipe and tap
					// handling. The other branch clears any listener left on a recycled view and
					// hides back.
					if (list.get(position).lapsed == false
							&& list.get(position).ustate != 2) {
						
						final View tempview = convertView;
						convertView.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									LhyUtils.log("down:---------");
									// mDownX and mUpX are activity fields shared by every row.
									mDownX = event.getX();
								}
								if (event.getAction() == MotionEvent.ACTION_MOVE) {
									LhyUtils.log("move:---------");
								}
								if (event.getAction() == MotionEvent.ACTION_UP) {
									mUpX = event.getX();
									
									LhyUtils.log("down:"+mDownX);
									LhyUtils.log("up:"+mUpX);
									// A move of less than 5 px counts as a tap and shares the card
									// image. A leftward move over 30 px opens the row. Anything
									// else, including rightward moves and moves of 5 to 30 px,
									// closes it. For example, down at 200 and up at 150 gives 50 >
									// 30, which is a left swipe.
									if (Math.abs(mDownX - mUpX) < 5) {// 点击分享
										LhyUtils.log("<5:-------");
										
										LhyUtils lhy = new LhyUtils();
										lhy.share(Exp.this, tempview.findViewById(R.id.card_bg),
												"“乐动”，你的最佳瑜伽伴侣，1000瑜伽馆的体验卡，轻松领取。我已领了，你也来吧，免费下载：：http://xiazai.cardapp.example",
												this.getClass().toString()+ position);
									} else if (mDownX - mUpX > 30) {// 向左滑
										LhyUtils.log(back.getVisibility()+"----"+View.GONE);
										LhyUtils.log(">30:-------");
										
										// is_try stops an already open row from sliding a second
										// time.
										if (list.get(position).is_try == 0) {
											Animation animation = new TranslateAnimation(
													0, -new LhyUtils().dip2px(Exp.this,Constant.EXP_MOVE_DISTANCE), 0, 0);
											animation.setFillAfter(true);
											animation.setDuration(300);
											View front = v.findViewById(R.id.front);
											front.startAnimation(animation);
											back.setVisibility(View.VISIBLE);
											Data obj = list.get(position);
											obj.is_try = 1;
											list.set(position, obj);
										}
									} else {// 其余情况复位
										LhyUtils.log("else:-------");
										
										Animation animation = new TranslateAnimation(0, 0, 0, 0);
										animation.setFillAfter(true);
										animation.setDuration(300);
										View front = v.findViewById(R.id.front);
										front.startAnimation(animation);

										back.setVisibility(View.GONE);
										Data obj = list.get(position);
										obj.is_try = 0;
										list.set(position, obj);

									}
								}
								// Returning true consumes every touch event on the row, which is
								// why taps are detected here by distance.
								return true;
							}
						});
						
					} else {
						convertView.setOnTouchListener(null);
						back.setVisibility(View.GONE);
					}

					return convertView;
				}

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
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				LhyUtils lhy = new LhyUtils();
				 lhy.share(Exp.this,arg1.findViewById(R.id.card_bg),
						 "“乐动”，你的最佳瑜伽伴侣，1000瑜伽馆的体验卡，轻松领取。我已领了，你也来吧，免费下载：：http://xiazai.cardapp.example",
						 this.getClass().toString()+ position);
			}
		});
	}


	/**
	 * Loads page 1 for the first display and for each header refresh, and replaces whatever rows
	 * list holds.
	 */
	class TaskExp extends BaseThread {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			loading.start();
		}

		@SuppressWarnings("unchecked")
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Resetting page here makes a header refresh always restart from the first page.
			page = 1;
			BasicNameValuePair pair0 = new BasicNameValuePair("count", "20");
			BasicNameValuePair pair = new BasicNameValuePair("page", page
					+ "");

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(pair0);
			params.add(pair);
			return params;
		}

		@Override
		public void processData(HashMap<String, Object> result) {
			loading.stop();
			// The adapter is notified right after clearing, so its count matches the emptied list
			// before parsing refills it.
			list.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			parseJson(result);

			if (list.size() > 0) {
				count = list.get(0).total;
				total_page = count % 20 == 0 ? count / 20 : count / 20 + 1;
				setAdapter();
			}

			// Message 1 is sent even when nothing was parsed, so the header spinner always stops.
			Message msg = Message.obtain();
			msg.what = 1;
			mHandlerLv.sendMessage(msg);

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
		Task_LoadMome t = new Task_LoadMome();
		t.execute("https://api.cardapp.example/user/card/lists");
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {

		// Clearing here empties the screen while the request runs; TaskExp clears again when the
		// response arrives.
		page = 1;
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		TaskExp t = new TaskExp();
		t.execute("https://api.cardapp.example/user/card/lists");

	}

	@Override
	public void onResume() {
		super.onResume();
		// These tracking calls are paired with the ones in onPause.
		MobclickAgent.onPageStart(this.getLocalClassName()); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName()); // 统计页面
		MobclickAgent.onPause(this); // 统计时长
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	/**
	 * Reads lv and mPullToRefreshView, so setupView must have run first. The activity also adds
	 * itself to UILApplication.mlistActivity.
	 */
	@Override
	protected void init() {
		app = (UILApplication) getApplication();
		UILApplication.mlistActivity.add(Exp.this);
		findViewById(R.id.re0).setOnClickListener(this);

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// When scrolling stops with the last row visible and pages remain, the footer is
				// put into its refreshing state.
				if (lv.getLastVisiblePosition() == (list.size() - 1)) {
					if (page <= total_page) {
						mPullToRefreshView.footerRefreshing();
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// list is created here; TaskExp and the adapter both need it to be non-null.
		list = new ArrayList<Data>();
		hideView(1, 2, 3);
		setTitleName("体验卡");
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.exp, null);
		lv = (MyLv) view.findViewById(R.id.list);
		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.main_pull_refresh_view);
		loading = new Loading(getLayoutInflater(), (RelativeLayout) view
				.findViewById(R.id.loading_parent));
	}

	private float mDownX;
	private float mUpX;

	/**
	 * Sends the card's venue id as vid. On a response it sets the row at index to state 2,
	 * whatever the result holds, so the adapter greys the card and drops its swipe handling.
	 */
	class TaskCancelExp extends BaseThread {
		private TextView tv;
		private int index;

		public TaskCancelExp(int index, TextView tv) {
			this.index = index;
			this.tv = tv;
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair pair = new BasicNameValuePair("vid",
					list.get(index).id);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(pair);
			return params;

		}

		@Override
		public void processData(HashMap<String, Object> result) {
			Data data = list.get(index);
			data.ustate = 2;
			list.set(index, data);
			tv.setText("已取消");
			adapter.notifyDataSetChanged();
		}

	}

}
