/*
 * Shows the user's play history fetched from the server. Each onResume starts a new Task, whose
 * processData stops the loading indicator and clears list. It then parses res.video_logs into Data
 * rows and builds or refreshes the adapter, showing a toast when nothing came back. Tapping a row
 * opens VideoDetail with the video's id and name and logs an analytics event. setupView must
 * create loading and lv before init uses them, and setContent adds the inflated layout.
 */
package com.velrabex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class VideoHistory extends BaseTitleActivity implements OnClickListener {

	private View view;
	private List<Data> list;
	private ListView lv;
	private BaseAdapter adapter;
	private int screen_width;
	private Loading loading;
	private UILApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Maps video_pid to vid and video_pname to name, along with banner and date; a missing res
	 * adds nothing, and a bad entry stops the loop but keeps rows already added.
	 */
	public void parseJson(HashMap<String, Object> map) {
		JSONObject res = (JSONObject) map.get("res");
		if (res != null) {
			try {
				JSONArray video_logs = res.getJSONArray("video_logs");
				for (int i = 0; i < video_logs.length(); i++) {

					JSONObject obj = video_logs.getJSONObject(i);

					Data data = new Data();
					data.vid = obj.getString("video_pid");
					data.banner = obj.getString("banner");
					data.date = obj.getString("date");
					data.name = obj.getString("video_pname");
					list.add(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setAdapter() {
		// Only the first call builds the adapter, attaches it and installs the item click handler;
		// later calls just notify it, since it reads list directly.
		if (adapter == null) {
			adapter = new BaseAdapter() {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					if (convertView == null) {

						convertView = getLayoutInflater().inflate(
								R.layout.video_history_listview, null);

					}
					ImageView image = ViewHolder.get(convertView,
							R.id.imageView1);
					TextView date = ViewHolder.get(convertView, R.id.date);

					RelativeLayout rela = ViewHolder.get(convertView,
							R.id.rela);
					// Same 64:35 ratio as the cached-video list: a 720-pixel-wide screen gives
					// rows 720 * 35 / 64 = 393 pixels high.
					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT, screen_width * 35 / 64);
					rela.setLayoutParams(params);

					new Loader(list.get(position).banner, image);
					date.setText(list.get(position).date);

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
			setItemClick();

		} else {
			adapter.notifyDataSetChanged();
		}
	}

	public void setItemClick() {
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The id and name travel in a Bundle passed with the target class to
				// startActivity.
				Bundle t = new Bundle();
				t.putString("vid", list.get(position).vid);
				t.putString("name", list.get(position).name);
				startActivity(VideoDetail.class, t);
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("vid", list.get(position).vid);
				map.put("name", list.get(position).name);
				
				LhyUtils.umengEvent(VideoHistory.this, VideoHistory.class+"2"
						+ VideoDetail.class.toString(), map);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// re0 is looked up on the activity rather than the inflated layout, and it closes the
		// screen.
		case R.id.re0:
			finish();
			LhyUtils.umengEvent(this, VideoHistory.class+"2back",null);
			break;
		default:
			break;
		}
	}

	class Task extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// The history request is sent with no parameters.
			return new ArrayList<NameValuePair>();
		}

		@Override
		public void processData(HashMap<String, Object> obj) {
			loading.stop();
			// Clearing before parsing keeps each reload from stacking rows on top of the previous
			// response.
			list.clear();
			parseJson(obj);
			// The list is shown either way, so an emptied history leaves no rows; it also shows a toast.
			setAdapter();
			if (list.size() == 0) {
				Toast.makeText(VideoHistory.this, "您还没有播放历史哦",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().toString());
		MobclickAgent.onResume(this);
		// A fresh Task on every resume reloads the history whenever the screen returns to the
		// front, such as after VideoDetail closes.
		Task task = new Task();
		task.execute("https://api.videoapp.example/video/index/playLog");
		LhyUtils.log("================onresume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().toString());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.video_history, null);
		findViewById(R.id.re0).setOnClickListener(this);
		loading = new Loading(getLayoutInflater(),
				(RelativeLayout) view.findViewById(R.id.loading_parent));
		lv = (ListView) view.findViewById(R.id.listView1);
	}

	@Override
	protected void init() {
		app = (UILApplication) getApplication();
		// Adds this activity to the application's shared mlistActivity list.
		UILApplication.mlistActivity.add(this);
		LhyUtils lhy = new LhyUtils();
		screen_width = lhy.getScreenWidth(this);
		// The indicator started here keeps running until processData calls stop.
		loading.start();
		list = new ArrayList<Data>();
		// A transparent selector: pressed rows show no highlight.
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		setTitleName("播放历史");
		hideView(1, 2, 3);
	}

}
