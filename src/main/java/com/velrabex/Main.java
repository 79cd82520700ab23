/*
 * Home-screen fragment that loads one combined reply holding five sections (banner, newest videos,
 * music albums, a weixin_space article list and special-column items), parses it into per-section
 * lists and shows each in its own ListView or, for the banner, an auto-rotating pager. A Task
 * built on BaseThread is started from onCreateView and again on each header pull. Its processData
 * clears every list, refills them through parseJson, saves the reply text under key, then rebuilds
 * the banner and resizes each non-empty section. The banner Runnable is posted and removed by
 * onResume, onPause, onHeaderRefresh and processData, so at most one rotation chain is queued.
 * Clicks open detail activities and log an analytics event whose id joins two class names with
 * "2".
 */
package com.velrabex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.view.ChildViewPager;
import com.velrabex.view.GuidePagerAdapter;
import com.velrabex.view.PullToRefreshView;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.MyUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Fragment implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener,
		ChildViewPager.OnSingleTouchListener {

	/**
	 * Root view inflated in onCreateView. init, processData and the banner code all look up child
	 * views through it.
	 */
	private View view;
	/**
	 * Cache key for the saved response. It is the class's toString, e.g. "class
	 * com.velrabex.Main".
	 */
	private final String key = String.valueOf(getClass());
	/**
	 * Section lists, refilled in place on every reply. The adapters and item-click listeners index
	 * them directly by row position.
	 */
	private List<Data> list_video, list_music, list_spe, list_article;
	private AdapterVideo adapterVideo;
	private AdapterMusic adapterMusic;
	private AdapterArticle adapterArticle;
	private AdapterSpe adapterSpe;
	private ListView listView_video, listView_music, listView_special,
			listView_article;
	private List<Data> list_banner; // banner
	private LinearLayout linearDot;
	private ImageView curDot;
	private ChildViewPager pager;
	private GuidePagerAdapter adapterBanner;
	/**
	 * Image views for the banner pages, one per entry of list_banner. They are rebuilt in
	 * processData and handed to GuidePagerAdapter.
	 */
	private List<View> banner;
	/**
	 * Width in pixels of the cur_dot indicator, refreshed on every pre-draw. moveCursorTo
	 * multiplies it by a page index.
	 */
	private int offset;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Argument passed to every Task: the API URL when online, or the text saved under key when
	 * onCreateView found no network. Header refreshes reuse whichever was chosen.
	 */
	private String params;
	private MyUtils util;
	private LhyUtils lhy;
	private final int MARGIN = 8; // 写死了8dp
	private final int TITLE_HEIGHT = 40;
	private final int BANNER_DELAY = 5000;
	private int image_height, screen_width; // 渲染后的图片高度,屏幕宽度
	/**
	 * Rotation counter read by action. onPageSelected sets it to the shown page and
	 * onHeaderRefresh resets it to 0.
	 */
	private int currentBanner;
	private Handler handlerBanner = new Handler();
	private Runnable action = new Runnable() {
		public void run() {
			// The post-increment shows the current counter value, then advances it. With 3 banners
			// and currentBanner at 0, ticks select pages 0, 1, 2, 0 and so on. After a swipe sets
			// the counter to the shown page, the next tick selects that same page and the one
			// after moves on. The size check skips the move while list_banner is empty but keeps
			// the chain alive.
			if (list_banner.size() > 0)
				pager.setCurrentItem((currentBanner++) % list_banner.size());
			handlerBanner.postDelayed(action, BANNER_DELAY);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// init must run after this inflate, because every findViewById in it reads view.
		view = inflater.inflate(R.layout.main, null);
		init();

		params = "https://api.app.example/main/index/index";
		// Offline, the saved reply text is passed to the Task in place of the URL.
		if (!lhy.isNetworkConnected(getActivity()))
			params = util.readData(getActivity(), key);
		Task t = new Task();
		t.execute(params);
		return view;
	}

	/**
	 * Wires click targets, builds the empty lists and adapters, and computes image_height.
	 * Everything here must exist before the first Task reply reaches processData.
	 */
	public void init() {
		view.findViewById(R.id.linear_video).setOnClickListener(this);
		view.findViewById(R.id.linear_music).setOnClickListener(this);
		view.findViewById(R.id.linear_special).setOnClickListener(this);
		view.findViewById(R.id.linear_beauty).setOnClickListener(this);
		view.findViewById(R.id.linear_article).setOnClickListener(this);
		view.findViewById(R.id.linear_collect).setOnClickListener(this);

		view.findViewById(R.id.click_video).setOnClickListener(this);
		view.findViewById(R.id.click_music).setOnClickListener(this);
		view.findViewById(R.id.click_article).setOnClickListener(this);
		view.findViewById(R.id.click_special).setOnClickListener(this);

		lhy = new LhyUtils();
		util = new MyUtils();
		banner = new ArrayList<View>();
		// Screen width in pixels. It sizes both the list images and the banner.
		screen_width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		listView_video = (ListView) view.findViewById(R.id.listView_video);
		listView_music = (ListView) view.findViewById(R.id.listView_music);
		listView_special = (ListView) view.findViewById(R.id.listView_special);
		listView_article = (ListView) view.findViewById(R.id.listView_article);

		list_banner = new ArrayList<Data>();
		list_video = new ArrayList<Data>();
		list_music = new ArrayList<Data>();
		list_spe = new ArrayList<Data>();
		list_article = new ArrayList<Data>();

		adapterVideo = new AdapterVideo();
		adapterMusic = new AdapterMusic();
		adapterArticle = new AdapterArticle();
		adapterSpe = new AdapterSpe();

		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// The footer is hidden, and onFooterRefresh only closes it, so this screen has no
		// load-more.
		mPullToRefreshView.hideFootview();

		// Images fill the width minus both side margins, at a 35:64 height ratio. For example,
		// with screen_width 1080 and dip2px returning 48 for 16, (1080 - 48) * 35 / 64 = 36120 /
		// 64 = 564 after integer division.
		image_height = (screen_width - lhy.dip2px(getActivity(), 2 * MARGIN))
				* 35 / 64;

	}

	/**
	 * Reads map's "res" object and appends one Data per item to each section list, in the order
	 * banner, video, music, article, special. The lists are not cleared here; processData does
	 * that first. A missing key or field throws JSONException, which ends parsing at that point,
	 * so later sections stay empty. A null "res" adds nothing.
	 */
	public void parseJson(HashMap<String, Object> map) {
		JSONObject res = (JSONObject) map.get("res");
		if (res != null) {
			try {
				// Banner and video entries share the same three fields, vid, banner and name.
				JSONArray banner = res.getJSONArray("banner");
				for (int i = 0; i < banner.length(); i++) {
					JSONObject obj = banner.getJSONObject(i);
					Data data = new Data();
					data.id = obj.getString("vid");
					data.banner = obj.getString("banner");
					data.name = obj.getString("name");
					list_banner.add(data);
				}

				JSONArray video_newest = res.getJSONArray("video_newest");
				for (int i = 0; i < video_newest.length(); i++) {
					JSONObject obj = video_newest.getJSONObject(i);
					Data data = new Data();
					data.id = obj.getString("vid");
					data.banner = obj.getString("banner");
					data.name = obj.getString("name");
					list_video.add(data);
				}

				JSONArray music_albumn_newest = res
						.getJSONArray("music_albumn_newest");
				for (int i = 0; i < music_albumn_newest.length(); i++) {
					JSONObject obj = music_albumn_newest.getJSONObject(i);
					Data data = new Data();
					data.id = obj.getString("id");
					data.image = obj.getString("background");
					data.name = obj.getString("name");
					data.collect_count = obj.getString("collect_count");
					list_music.add(data);
				}

				// Articles sit one level deeper, under weixin_space_newest.item_list.
				JSONArray item_list = res
						.getJSONObject("weixin_space_newest").getJSONArray(
								"item_list");
				for (int i = 0; i < item_list.length(); i++) {
					JSONObject obj = item_list.getJSONObject(i);
					Data data = new Data();
					data.id = obj.getString("id");
					data.title = obj.getString("title");
					data.image = obj.getString("pic_url");
					data.url = obj.getString("url");
					data.iscollect = obj.getInt("collect");
					// The first article is marked "1" and the rest "2". AdapterArticle uses this
					// to draw the first row in the large layout, and processData's height formula
					// counts that row as 125 instead of 70.
					if (i == 0)
						data.status = "1";
					else
						data.status = "2";

					list_article.add(data);
				}

				JSONArray space_content_newest = res
						.getJSONArray("space_content_newest");
				for (int i = 0; i < space_content_newest.length(); i++) {
					JSONObject obj = space_content_newest.getJSONObject(i);
					Data data = new Data();
					data.id = obj.getString("id");
					data.title = obj.getString("title");
					data.url = obj.getString("url");

					list_spe.add(data);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the pager adapter over banner on the first call. Later calls only notify the
	 * existing adapter, since banner is refilled in place rather than replaced.
	 */
	public void setPagerAdapter() {
		if (adapterBanner == null) {
			adapterBanner = new GuidePagerAdapter(banner);
			pager.setAdapter(adapterBanner);
		} else
			adapterBanner.notifyDataSetChanged();
	}

	/**
	 * Slides cur_dot from the slot of curPos to the slot of position, each slot being offset
	 * pixels wide. For example, with offset 20 and a move from page 1 to 3, it goes from 20 to 60.
	 * curPos must still hold the old page when this runs, so onPageSelected updates it afterwards.
	 */
	private void moveCursorTo(int position) {
		TranslateAnimation anim = new TranslateAnimation(offset * curPos,
				offset * position, 0, 0);
		anim.setDuration(300);
		// Keeps the dot at its end position after the 300 ms animation, because the view itself is
		// not moved.
		anim.setFillAfter(true);
		curDot.startAnimation(anim);
	}

	/**
	 * Video rows. getItem and getItemId return placeholders because VideoItemClick reads
	 * list_video by position, not through the adapter.
	 */
	class AdapterVideo extends BaseAdapter {

		@Override
		public int getCount() {
			return list_video.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.main_video_listview, null);
			}
			ImageView image1 = ViewHolder.get(convertView,
					R.id.imageView1);

			// The image is loaded from the entry's banner URL into the reused row view.
			new Loader(list_video.get(position).banner, image1);

			// Every bind forces the image to the shared image_height, giving all rows the same
			// height that processData assumes when it sizes res_video.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, image_height);
			image1.setLayoutParams(params);

			return convertView;
		}

	}

	/**
	 * Music rows show the album image at image_height, with the name and collect count below it.
	 */
	class AdapterMusic extends BaseAdapter {

		@Override
		public int getCount() {
			return list_music.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.main_music_listview, null);
			}
			ImageView image1 = ViewHolder.get(convertView,
					R.id.imageView1);
			TextView name = ViewHolder.get(convertView, R.id.name);
			TextView collect = ViewHolder.get(convertView,
					R.id.collect_count);

			name.setText(list_music.get(position).name);
			collect.setText(list_music.get(position).collect_count);

			new Loader(list_music.get(position).image, image1);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, image_height);
			image1.setLayoutParams(params);
			return convertView;
		}

	}

	/**
	 * Article rows. The first one, with status "1", shows view2 with imageView2 and title2. All
	 * others hide view2 and use imageView1.
	 */
	class AdapterArticle extends BaseAdapter {

		@Override
		public int getCount() {
			return list_article.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.main_article_listview, null);
			}
			// Visibility is set on both branches because convertView may come back from a row of
			// the other kind.
			if ("2".equals(list_article.get(position).status)) {
				convertView.findViewById(R.id.view2).setVisibility(View.GONE);
				ImageView img = ViewHolder.get(convertView,
						R.id.imageView1);
				new Loader(list_article.get(position).image, img);
			} else {
				convertView.findViewById(R.id.view2).setVisibility(
						View.VISIBLE);
				ImageView img = ViewHolder.get(convertView,
						R.id.imageView2);
				new Loader(list_article.get(position).image, img);
				TextView title2 = ViewHolder.get(convertView, R.id.title2);
				title2.setText(list_article.get(position).title);
			}
			// Both compelete markers are hidden on every bind, whatever the row's iscollect.
			ImageView compelete1 = ViewHolder.get(convertView,
					R.id.compelete1);
			ImageView compelete2 = ViewHolder.get(convertView,
					R.id.compelete2);
			compelete1.setVisibility(View.INVISIBLE);
			compelete2.setVisibility(View.INVISIBLE);

			TextView title = ViewHolder.get(convertView, R.id.title);
			title.setText(list_article.get(position).title);

			return convertView;
		}

	}

	/**
	 * Special-column rows show only a title.
	 */
	class AdapterSpe extends BaseAdapter {

		@Override
		public int getCount() {
			return list_spe.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.main_special_column_listview, null);
			}
			TextView title = ViewHolder.get(convertView, R.id.title);
			title.setText(list_spe.get(position).title);

			return convertView;
		}

	}

	/**
	 * Entry clicks: each linear_ and click_ pair opens the same activity and logs a Main-to-target
	 * event.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_video:
		case R.id.click_video:
			Intent tv = new Intent(getActivity(), Video.class);
			startActivity(tv);
			// The event id is the two class names joined by "2", e.g. "class
			// com.velrabex.Main2class com.velrabex.Video". Renaming or moving a class therefore
			// changes the id.
			LhyUtils.umengEvent(getActivity(), Main.class.toString() + "2"
					+ Video.class.toString(), null);
			break;
		case R.id.linear_music:
		case R.id.click_music:
			Intent tm = new Intent(getActivity(), Music.class);
			startActivity(tm);
			LhyUtils.umengEvent(getActivity(), Main.class.toString() + "2"
					+ Music.class.toString(), null);
			break;
		case R.id.linear_special:
		case R.id.click_special:
			Intent ts = new Intent(getActivity(), SpecialColumn.class);
			startActivity(ts);
			LhyUtils.umengEvent(getActivity(), Main.class.toString() + "2"
					+ SpecialColumn.class.toString(), null);
			break;
		case R.id.linear_beauty:
			Intent tb = new Intent(getActivity(), BeautyPhoto.class);
			startActivity(tb);
			LhyUtils.umengEvent(getActivity(), Main.class.toString() + "2"
					+ BeautyPhoto.class.toString(), null);
			break;
		case R.id.linear_article:
		case R.id.click_article:
			Intent ta = new Intent(getActivity(), Article.class);
			startActivity(ta);
			LhyUtils.umengEvent(getActivity(), Main.class.toString() + "2"
					+ Article.class.toString(), null);
			break;
		case R.id.linear_collect:
			// Collect needs a login. An empty UILApplication.keyId sends the user to Login, with a
			// "status" extra, instead of CollectList.
			if (TextUtils.isEmpty(UILApplication.keyId)) {
				Intent tp = new Intent(getActivity(), Login.class);
				tp.putExtra("status", "status");
				startActivity(tp);
				// The event id on this path starts with Setting's class name, not Main's.
				LhyUtils.umengEvent(getActivity(), Setting.class.toString()
						+ "2" + Login.class.toString(), null);
			} else {
				Intent tc = new Intent(getActivity(), CollectList.class);
				startActivity(tc);
				LhyUtils.umengEvent(getActivity(), Main.class.toString() + "2"
						+ CollectList.class.toString(), null);
			}
			break;
		}
	}

	/**
	 * Index of the banner page now shown. onPageSelected sets it, and onSingleTouch and
	 * moveCursorTo read it.
	 */
	private int curPos = 0;

	/**
	 * Called by ChildViewPager on a single tap. It opens the video of the banner at curPos, so
	 * curPos must track the selected page.
	 */
	@Override
	public void onSingleTouch() {
		Intent t = new Intent(getActivity(), VideoDetail.class);
		t.putExtra("vid", list_banner.get(curPos).id);
		t.putExtra("name", list_banner.get(curPos).name);
		startActivity(t);
	}

	/**
	 * The footer is hidden in init, so this only closes it.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.onFooterRefreshComplete();
	}

	/**
	 * Stops the rotation and restarts its counter before reloading. processData posts the rotation
	 * again only when at least two banners arrive.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		handlerBanner.removeCallbacks(action);
		currentBanner = 0;
		Task t = new Task();
		t.execute(params);
	}

	/**
	 * Closes the pull-to-refresh header when message 1 arrives. Both handleData and processData
	 * send it, so the header closes whether the request is accepted or refused.
	 */
	private Handler mHandlerLv = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mPullToRefreshView.onHeaderRefreshComplete("");
				break;
			}
		}
	};

	/**
	 * Page timing for analytics is paired with onPause through the same class-name string.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().toString()); // 统计页面
		// onResume and onPause pair the post and the remove. A rotation that a reply posted while
		// the fragment was paused is removed first, so only one chain runs.
		if (handlerBanner != null) {
			handlerBanner.removeCallbacks(action);
			handlerBanner.postDelayed(action, BANNER_DELAY);
		}
	}

	/**
	 * Removing the callback here stops rotation while the fragment is not shown. onResume posts it
	 * again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().toString());
		if (handlerBanner != null)
			handlerBanner.removeCallbacks(action);
	}

	/**
	 * Request for the home data. It names the five sections parseJson reads and routes the reply
	 * into processData or handleData.
	 */
	class Task extends BaseThread {
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> pariList = new ArrayList<NameValuePair>();
			pariList.add(new BasicNameValuePair("data_source",
					"banner,video_newest,music_albumn_newest,weixin_space_newest,space_content_newest"));
			return pariList;
		}

		@Override
		public void handleData(int code) {
			// A refused refresh closes the pull-to-refresh header too.
			mHandlerLv.sendEmptyMessage(1);
		}

		/**
		 * Runs once per accepted reply. It closes the header, empties every list and view,
		 * reparses, saves the raw reply, then rebuilds the banner and resizes each non-empty
		 * section.
		 */
		@Override
		public void processData(HashMap<String, Object> map) {
			Message msg = Message.obtain();
			msg.what = 1;
			mHandlerLv.sendMessage(msg);

			// Clearing before parseJson is needed because parseJson only appends. Without it, each
			// refresh would double every section.
			list_banner.clear();
			banner.clear();
			list_video.clear();
			list_music.clear();
			list_article.clear();
			list_spe.clear();
			// The adapters are told at once, so a section missing from the reply shows empty
			// instead of leaving its view out of step with its cleared list.
			if (adapterBanner != null)
				adapterBanner.notifyDataSetChanged();
			adapterVideo.notifyDataSetChanged();
			adapterMusic.notifyDataSetChanged();
			adapterArticle.notifyDataSetChanged();
			adapterSpe.notifyDataSetChanged();

			parseJson(map);
			// The raw reply is saved under key, the same key onCreateView reads when offline.
			util.saveData(UILApplication.activity, key, map.get("json")
					.toString());

			if (list_banner.size() > 0) { // 如果有banner的话
				linearDot = (LinearLayout) view.findViewById(R.id.linearDot);
				// The old dots are dropped first, so a refresh leaves one dot per banner instead
				// of adding to the previous set.
				linearDot.removeAllViews();
				for (int i = 0; i < list_banner.size(); i++) {
					ImageView iv = new ImageView(getActivity());
					ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					iv.setLayoutParams(param);
					new Loader(list_banner.get(i).banner, iv);
					banner.add(iv);

					ImageView dot = new ImageView(getActivity());
					dot.setImageResource(R.drawable.dot1_w);
					linearDot.addView(dot);

					// Each click listener captures its own index, so a tap opens the entry for
					// that page rather than the last value of i.
					final int temp = i;
					iv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent t = new Intent(getActivity(),
									VideoDetail.class);
							t.putExtra("vid", list_banner.get(temp).id);
							t.putExtra("name", list_banner.get(temp).name);
							startActivity(t);

							Map<String, String> map = new HashMap<>();
							map.put("vid", list_banner.get(temp).id);
							map.put("name", list_banner.get(temp).name);
							LhyUtils.umengEvent(getActivity(),
									Main.class.toString() + "2"
											+ VideoDetail.class.toString(), map);
						}
					});
				}

				curDot = (ImageView) view.findViewById(R.id.cur_dot);
				curDot.getViewTreeObserver().addOnPreDrawListener(
						new ViewTreeObserver.OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								// offset follows the dot's drawn width, which is 0 until layout.
								// Returning true lets drawing go on.
								offset = curDot.getWidth();

								return true;
							}
						});

				// The pager is looked up only when banners exist. action's size check keeps it
				// from being used before then.
				pager = (ChildViewPager) view.findViewById(R.id.contentPager);
				setPagerAdapter();
				pager.setOnSingleTouchListener(Main.this);
				pager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Asks the pager's grandparent and the views above it not to intercept
						// this gesture, so horizontal swipes stay with the banner. Returning false
						// lets the pager still handle the event.
						v.getParent().getParent()
								.requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});

				pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Ignores positions beyond list_banner. In range, it moves the dot before
						// curPos changes, then syncs the rotation counter and tap target.
						if (position < list_banner.size()) {
							moveCursorTo(position);
							currentBanner = position;
							curPos = position;
						}
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				// 设置viewpager宽高
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, screen_width * 35 / 64);
				// The banner and its parent are both sized at 35/64 of the screen width. For
				// example, 1080 * 35 / 64 = 590 after integer division.
				pager.setLayoutParams(params1);
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, screen_width * 35 / 64);
				View banner_parent = view.findViewById(R.id.banner_parent);
				banner_parent.setLayoutParams(params2);
			}
			// A single banner is not rotated. removeCallbacks first keeps one chain when a refresh
			// arrives while rotation is already posted.
			if (list_banner.size() > 1) {
				handlerBanner.removeCallbacks(action);
				handlerBanner.postDelayed(action, BANNER_DELAY);
			}
			// Each non-empty section gets its adapter, click handler and a fixed block height. An
			// empty section keeps its previous layout size.
			if (list_video.size() > 0) {
				listView_video.setAdapter(adapterVideo);
				listView_video.setOnItemClickListener(new VideoItemClick());
				
				// Each row is image_height plus 8 units, plus a 40-unit title and 8 units of
				// padding. Taking dip2px as scaling by 3, image_height 564 and 2 videos give (564
				// + 24) * 2 + 120 + 24 = 1320.
				int height = (image_height + lhy.dip2px(getActivity(), MARGIN)) * list_video.size()
						+ lhy.dip2px(getActivity(), TITLE_HEIGHT)
						+ lhy.dip2px(getActivity(),MARGIN); // padding_bottome,padding_top为8dp;titlebar为40dp;
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				params.setMargins(lhy.dip2px(getActivity(), MARGIN), 0,lhy.dip2px(getActivity(), MARGIN), lhy.dip2px(getActivity(), 2*MARGIN));
				view.findViewById(R.id.res_video).setLayoutParams(params);
			}
			if (list_music.size() > 0) {
				listView_music.setAdapter(adapterMusic);
				listView_music.setOnItemClickListener(new MusicItemClick());
				// Music rows add 35 units (MARGIN + 27) below each image for the name and count.
				int height = (image_height + lhy.dip2px(getActivity(), MARGIN+27)) * list_music.size()+ lhy.dip2px(getActivity(), TITLE_HEIGHT); // titlebar为40dp;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				params.setMargins(lhy.dip2px(getActivity(), MARGIN), 0,lhy.dip2px(getActivity(), MARGIN), lhy.dip2px(getActivity(), 2*MARGIN));
				view.findViewById(R.id.res_music).setLayoutParams(params);
			}
			if (list_article.size() > 0) {
				listView_article.setAdapter(adapterArticle);
				listView_article.setOnItemClickListener(new ArticleItemClick());
				// The first article row is 125 units tall and each further row 70, plus the title.
				// With 4 articles, that is 70 * 3 + 125 + 40 = 375 units before dip2px.
				int height = lhy.dip2px(getActivity(), 70) * (list_article.size() - 1)
						+ lhy.dip2px(getActivity(), 125)
						+ lhy.dip2px(getActivity(), TITLE_HEIGHT); // titlebar为40dp;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				params.setMargins(lhy.dip2px(getActivity(), MARGIN), 0,lhy.dip2px(getActivity(), MARGIN), lhy.dip2px(getActivity(), 2*MARGIN));
				view.findViewById(R.id.res_article).setLayoutParams(params);
			}
			if (list_spe.size() > 0) {
				listView_special.setAdapter(adapterSpe);
				listView_special.setOnItemClickListener(new SpeItemClick());
				// Special rows are 68 units each, plus the 40-unit title.
				int height = lhy.dip2px(getActivity(), 68) * list_spe.size()
						+ lhy.dip2px(getActivity(), TITLE_HEIGHT); // titlebar为40dp;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height);
				params.setMargins(lhy.dip2px(getActivity(), MARGIN), 0,lhy.dip2px(getActivity(), MARGIN), lhy.dip2px(getActivity(), 2*MARGIN));
				view.findViewById(R.id.res_special).setLayoutParams(params);
			}

		}
	}

	/**
	 * Opens the tapped video with its vid and name, and logs both in the event map.
	 */
	class VideoItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent t = new Intent(getActivity(), VideoDetail.class);
			t.putExtra("vid", list_video.get(position).id);
			t.putExtra("name", list_video.get(position).name);
			startActivity(t);

			Map<String, String> map = new HashMap<>();
			map.put("vid", list_video.get(position).id);
			map.put("name", list_video.get(position).name);
			LhyUtils.umengEvent(getActivity(), Main.class.toString() + "2"
					+ VideoDetail.class.toString(), map);
		}

	}

	/**
	 * Opens the Music activity with only the album name, not its id.
	 */
	class MusicItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent t = new Intent(getActivity(), Music.class);
			t.putExtra("name", list_music.get(position).name);
			startActivity(t);

			Map<String, String> map = new HashMap<>();
			map.put("name", list_music.get(position).name);
			LhyUtils.umengEvent(getActivity(), Main.class.toString() + "2"
					+ Music.class.toString(), map);
		}

	}

	/**
	 * Opens the article page with its url, title, collect flag and id. The event map logs the
	 * title and id.
	 */
	class ArticleItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent t = new Intent(getActivity(), ArticleDetail.class);
			t.putExtra("url", list_article.get(position).url);
			t.putExtra("title", list_article.get(position).title);
			t.putExtra("collect", list_article.get(position).iscollect);
			t.putExtra("id", list_article.get(position).id);
			startActivity(t);

			Map<String, String> map = new HashMap<>();
			map.put("title", list_article.get(position).title);
			map.put("id", list_article.get(position).id);
			LhyUtils.umengEvent(getActivity(), Main.class.toString() + "2"
					+ ArticleDetail.class.toString(), map);
		}

	}

	/**
	 * Opens the special-column article with its id, title and url, and logs the title and id.
	 */
	class SpeItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent t = new Intent(getActivity(), SpecialArticle.class);
			t.putExtra("id", list_spe.get(position).id);
			t.putExtra("title", list_spe.get(position).title);
			t.putExtra("url", list_spe.get(position).url);
			startActivity(t);

			Map<String, String> map = new HashMap<>();
			map.put("title", list_spe.get(position).title);
			map.put("id", list_spe.get(position).id);
			LhyUtils.umengEvent(getActivity(), Main.class.toString() + "2"
					+ SpecialArticle.class.toString(), map);
		}

	}
}
