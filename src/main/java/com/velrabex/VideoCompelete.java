/*
 * Lists locally cached videos in a fragment and lets the user clear one video's cache.
 * onCreateView scans the video directory and groups file names by the id before the first
 * underscore. It loads each id's saved JSON into Data rows and hands them to a single lazily built
 * adapter. A row tap opens VideoDetail, and the row's button records the id in vid and shows a
 * confirmation popup whose buttons route back to onClick. Confirming deletes the matching files,
 * their downloadInfo rows and the list entries, so onClick depends on the shared state in
 * filelist, list and vid.
 */
package com.velrabex;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.view.PullToRefreshView;
import com.velrabex.view.PullToRefreshView.OnFooterRefreshListener;
import com.velrabex.view.PullToRefreshView.OnHeaderRefreshListener;
import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.MySql;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class VideoCompelete extends Fragment implements OnClickListener,
		OnHeaderRefreshListener, OnFooterRefreshListener {

	private View view;
	private ListView lv;
	/**
	 * Names of files found under the video directory; filled in onCreateView and scanned again
	 * when a deletion is confirmed.
	 */
	private ArrayList<String> filelist;
	private BaseAdapter adapter;
	/**
	 * Serves as a set of video ids, with key and value the same id, so several files of one video
	 * such as 12_a and 12_b yield a single entry.
	 */
	private Map<String,String> map;
	private LhyUtils lhy;
	private int screen_width;
	private ArrayList<Data> list;
	/**
	 * Anchor view the delete popup drops down from.
	 */
	private View tempview;
	private PopupWindow pop_collect;
	/**
	 * Id of the row whose clear-cache button was pressed last; the confirm branch of onClick reads
	 * it.
	 */
	private String vid;
	private MySql sql;
	private MyUtils util;
	private PullToRefreshView mPullToRefreshView;
	private boolean isfirst = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.collect_video, null);

		init();

		// When the directory is absent the method returns no view at all, so the fragment shows
		// nothing and the adapter is never built.
		if ((new File(Constant.VIDEO_PATH)).exists()) {
			lhy.getFiles(Constant.VIDEO_PATH, filelist);
			for (int i = 0; i < filelist.size(); i++) {
				// The id is the part before the first underscore: a name such as 42_1.mp4 gives
				// 42, and a name without an underscore is used whole.
				String id = filelist.get(i).split("_")[0];
				map.put(id, id);
				LhyUtils.log(id);
			}
			Iterator<Entry<String, String>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, String> pairs = it.next();
				// The key is the Class's toString form ("class com.velrabex.VideoDetail") with
				// the id appended. Only data saved under exactly that string is found.
				String json = util.readData(getActivity(), VideoDetail.class
						+ pairs.getValue());
				// Ids whose saved data is missing or malformed add no row, because parseJson
				// swallows its exceptions.
				parseJson(json);
			}
			LhyUtils.log(map.size());
			
			
			LhyUtils.log("list:"+list.size());
			
			setAdapter();
		} else {
			return null;
		}
		return view;
	}

	/**
	 * Must run after the layout is inflated, since every lookup goes through view; it also creates
	 * empty list, map and filelist for a fresh scan.
	 */
	public void init() {
		lv = (ListView) view.findViewById(R.id.list);
		list = new ArrayList<Data>();
		lhy = new LhyUtils();
		screen_width = lhy.getScreenWidth(getActivity());
		adapter = null;
		tempview = view.findViewById(R.id.text);
		filelist = new ArrayList<String>();

		util = new MyUtils();
		map = new HashMap<String, String>();
		sql = MySql.getInstance(getActivity());

		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// Both refresh callbacks only end the gesture, so pulling never reloads the list.
		mPullToRefreshView.hideFootview();
	}

	class Task extends BaseThread {

		/**
		 * Supplies a single count=20 parameter to the request; processData then empties list and
		 * redraws it with no rows.
		 */
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			NameValuePair count = new BasicNameValuePair("count", "20");
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(count);
			return params;
		}

		@Override
		public void processData(HashMap<String, Object> obj) {
			list.clear();
			list.size();
			setAdapter();
		}
	}

	/**
	 * Reads vid, name, picture, banner and num from res; if any key is missing or the text is not
	 * JSON, nothing is added and only the stack trace is printed.
	 */
	public void parseJson(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			JSONObject res = obj.getJSONObject("res");
			Data videodata = new Data();
			videodata.vid = res.getString("vid");
			videodata.name = res.getString("name");
			videodata.picture = res.getString("picture");
			videodata.banner = res.getString("banner");
			videodata.num = res.getInt("num");
			list.add(videodata);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void del(String album) {
		// Removes every downloadInfo row whose album_id equals the given id, with the id bound as
		// a parameter rather than pasted into the SQL.
		SQLiteDatabase sdb = sql.getWritableDatabase();
		sdb.execSQL("delete from downloadInfo where album_id=?",
				new String[] { album });
	}

	/**
	 * Builds a new full-screen popup on each call; its confirm, cancel and parent views use this
	 * fragment as click listener, so their handling lives in onClick.
	 */
	public void initPopwindow() {
		View view_collect = getActivity().getLayoutInflater().inflate(
				R.layout.pop_collect_video, null);
		pop_collect = new PopupWindow(view_collect,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		pop_collect.setOutsideTouchable(true);
		pop_collect.setFocusable(true);

		pop_collect.setBackgroundDrawable(getResources().getDrawable(
				R.color.transparent1));
		TextView text = (TextView) view_collect.findViewById(R.id.textView1);
		text.setText("是否删除该视频缓存");
		// An ACTION_OUTSIDE touch dismisses the popup; returning false leaves the event unconsumed
		// for other handlers.
		view_collect.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop_collect.dismiss();
				}
				return false;
			}
		});
		view_collect.findViewById(R.id.confirm).setOnClickListener(this);
		view_collect.findViewById(R.id.cancel).setOnClickListener(this);
		view_collect.findViewById(R.id.parent).setOnClickListener(this);
	}

	public void setAdapter() {
		// The adapter is built once and reads list live, so later calls only notify it of changes,
		// while the ListView's setAdapter still runs each time.
		if (adapter == null) {
			adapter = new BaseAdapter() {

				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					// Position is copied into a final local so the click listeners, reattached on
					// every bind, act on the row this view currently shows.
					final int temp = position;
					if (convertView == null) {
						convertView = getActivity().getLayoutInflater()
								.inflate(R.layout.collect_video_listview, null);

					}
					ImageView image = ViewHolder.get(convertView,
							R.id.imageView1);
					new Loader(list.get(position).banner,
							image);

					RelativeLayout rela = ViewHolder.get(convertView,
							R.id.rela);
					// Row height keeps a 64:35 ratio to the screen width using integer division,
					// e.g. 1080 * 35 / 64 = 590.
					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT, screen_width * 35 / 64);
					rela.setLayoutParams(params);

					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent t = new Intent(getActivity(),
									VideoDetail.class);
							t.putExtra("vid", list.get(temp).vid);
							t.putExtra("name", list.get(temp).name);
							startActivity(t);
							
							Map<String, String> map = new HashMap<String, String>();
							map.put("vid", list.get(temp).vid);
							map.put("name", list.get(temp).name);
							
							MobclickAgent.onEvent(getActivity(), VideoCompelete.class+"2"
									+ VideoDetail.class.toString(), map);
						}
					});

					Button btn = (Button) convertView
							.findViewById(R.id.cancel_collect);
					btn.setText("清除缓存");
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							vid = list.get(temp).vid;
							initPopwindow();
							pop_collect.showAsDropDown(tempview, 0, 0);
							Map<String, String> map = new HashMap<String, String>();
							map.put("vid", list.get(temp).vid);
							map.put("name", list.get(temp).name);
							
							MobclickAgent.onEvent(getActivity(),VideoCompelete.class+"/delete",map);
							
						}
					});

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
		} else {
			adapter.notifyDataSetChanged();
		}
		lv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.parent:
			pop_collect.dismiss();
			break;
		case R.id.cancel:
			pop_collect.dismiss();
			LhyUtils.umengEvent(getActivity(), CollectVideo.class+"/cancel_collect", null);
			break;
		case R.id.confirm:
			// Each file of the chosen video is deleted in turn; after a successful file delete,
			// its database rows and list entries are removed.
			for (int i = 0; i < filelist.size(); i++) {
				// cached file names start with the video id followed by "_"
				if (filelist.get(i).split("_")[0].equals(vid)) {
					boolean delete = lhy.deleteFile(Constant.VIDEO_PATH
							+ filelist.get(i));
					if (!delete) {
						Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT)
								.show();
						// This break leaves only the file loop, so the adapter refresh and dismiss
						// below still run after a failure.
						break;
					} else {
						del(vid);
						for (int j = 0; j < list.size(); j++) {
							if (list.get(j).vid.equals(vid)) {
								list.remove(j);
							}
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
			pop_collect.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.onHeaderRefreshComplete();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start here and page end in onPause are paired under the class name.
		MobclickAgent.onPageStart(this.getClass().toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().toString());
	}

}
