/*
 * Shows one album of videos: a banner, a description, the collect state and a row for each
 * episode. init asks for the album by vid, or works from the saved reply when offline. Task fills
 * list from the reply, reads each episode's download state from the local database and then draws
 * the rows through showEpisodes. A row plays its episode in GetPlayUrl. Its download label queues
 * the episode for DownLoadReceiver and leaves the row's progress ring and done icon in the
 * receiver's shared maps. The collect button opens login first when no key is stored.
 */
package com.velrabex;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.receiver.DownLoadReceiver;
import com.velrabex.view.RoundProgressBar;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.MySql;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One video album: banner, introduction and its episodes. An episode plays through GetPlayUrl and
 * downloads through DownLoadReceiver; the reply is kept under VideoDetail.class+vid, where
 * VideoCompelete reads it back for downloaded albums.
 */
public class VideoDetail extends BaseTitleActivity implements OnClickListener {

	private static final String DETAIL = "https://api.videohub.example/video/index/detail";
	private static final String COLLECT = "https://api.videohub.example/user/collect";

	private View view;
	private String vid;
	private String name;
	private ImageView banner;
	private TextView introduction;
	private LinearLayout container;
	/**
	 * Episodes in the order of the reply, cleared and refilled on each reply; the banner tap and
	 * showEpisodes read them.
	 */
	private ArrayList<Data> list = new ArrayList<Data>();
	private MyUtils util = new MyUtils();

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.video_detail, null);
		banner = (ImageView) view.findViewById(R.id.banner);
		introduction = (TextView) view.findViewById(R.id.introduction);
		container = (LinearLayout) view.findViewById(R.id.container);
	}

	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		vid = getIntent().getStringExtra("vid");
		name = getIntent().getStringExtra("name");
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.re2).setOnClickListener(this);
		view.findViewById(R.id.rela_banner).setOnClickListener(this);
		hideView(1, 3);
		setTitleName(name);
		setBackground(2, R.drawable.collect_d1);

		// Offline, the cached reply stands in for the URL, as in Video.
		String url = DETAIL;
		if (!new LhyUtils().isNetworkConnected(this))
			url = util.readData(this, VideoDetail.class + vid);
		new Task().execute(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;
		case R.id.re2:
			// An empty or null key means no one is logged in, so the login screen opens instead of
			// the request; the event below is logged either way.
			if (TextUtils.isEmpty(UILApplication.keyId)) {
				Intent t = new Intent(this, Login.class);
				t.putExtra("status", "status");
				startActivity(t);
			} else {
				new TaskCollect().execute(COLLECT);
			}
			LhyUtils.umengEvent(this, VideoDetail.class + "/collect", null);
			break;
		case R.id.rela_banner:
			// The banner plays the first episode and does nothing until the list has loaded.
			if (list.size() > 0)
				play(list.get(0));
			break;
		}
	}

	/**
	 * position must be a decimal integer string, since Integer.parseInt throws otherwise. The name
	 * joins the album vid, the episode vid and the title with underscores: album 12, episode 7 and
	 * title Intro give 12_7_Intro.
	 */
	public void play(Data d) {
		Intent t = new Intent(this, GetPlayUrl.class);
		t.putExtra("url", d.url);
		t.putExtra("vid", d.vid);
		t.putExtra("position", Integer.parseInt(d.position));
		t.putExtra("source", d.source);
		t.putExtra("name", vid + "_" + d.vid + "_" + d.title);
		startActivity(t);
	}

	/** Queues the episode for DownLoadReceiver; Async names the file "<album vid>_<vid>_<title>". */
	public void download(Data d) {
		// The job records the album in id and puts the episode's download source, not its play
		// url, in url.
		Data task = new Data();
		task.id = vid;
		task.vid = d.vid;
		task.title = d.title;
		task.url = d.source;
		// list_url is static and shared with DownLoadReceiver; the broadcast goes to that receiver
		// right after the job is queued.
		DownLoadReceiver.list_url.add(task);
		sendBroadcast(new Intent(this, DownLoadReceiver.class));
		// showEpisodes treats a non-null progress as downloading, so a later redraw shows the ring
		// instead of the download label.
		d.progress = "0";
	}

	/** Reads the downloadInfo row of each episode, keyed by its download url. */
	public void readDownload(Data d) {
		Cursor c = MySql.getInstance(this).getReadableDatabase().rawQuery(
				"select compelete, progress from downloadInfo where url=?", new String[] { d.source });
		// With no row, compelete and progress keep whatever they held. A row with a null progress
		// still gets 0, so any queued episode counts as started.
		if (c.moveToFirst()) {
			d.compelete = c.getInt(0);
			d.progress = c.getString(1) == null ? "0" : c.getString(1);
		}
		c.close();
	}

	public void showEpisodes() {
		// Rows are rebuilt from scratch on each call, so a redraw never duplicates them.
		container.removeAllViews();
		for (final Data d : list) {
			final View row = getLayoutInflater().inflate(R.layout.video_epicode_listview, null);
			((TextView) row.findViewById(R.id.title)).setText(d.title);
			final TextView status = (TextView) row.findViewById(R.id.down_status);
			final RoundProgressBar pb = (RoundProgressBar) row.findViewById(R.id.roundProgressBar2);
			ImageView done = (ImageView) row.findViewById(R.id.compelete);
			// Async updates these two views of the episode while it downloads.
			DownLoadReceiver.mapPb.put(d.vid, pb);
			DownLoadReceiver.compelete.put(d.vid, done);
			// The order decides the state: finished first, then started (progress not null), then
			// no source, which means nothing to download, and only then a download label that can
			// be tapped.
			if (d.compelete == 1) {
				status.setText("已下载");
				done.setVisibility(View.VISIBLE);
			} else if (d.progress != null) {
				status.setVisibility(View.GONE);
				pb.setVisibility(View.VISIBLE);
			} else if (TextUtils.isEmpty(d.source)) {
				status.setVisibility(View.GONE);
			} else {
				status.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						download(d);
						status.setVisibility(View.GONE);
						pb.setVisibility(View.VISIBLE);
						LhyUtils.umengEvent(VideoDetail.this, VideoDetail.class + "/download", null);
					}
				});
			}
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					play(d);
				}
			});
			container.addView(row);
		}
	}

	class Task extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("vid", vid));
			return params;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// In the map, res holds the parsed reply and json its raw text.
			JSONObject res = (JSONObject) map.get("res");
			// Cleared before parsing, so a failed parse leaves only the episodes read before the
			// failure.
			list.clear();
			try {
				new Loader(res.getString("banner"), banner);
				introduction.setText(res.getString("description"));
				setBackground(2, res.getInt("collect") == 1 ? R.drawable.collect_p1 : R.drawable.collect_d1);
				JSONArray videos = res.getJSONArray("videos");
				for (int i = 0; i < videos.length(); i++) {
					JSONObject obj = videos.getJSONObject(i);
					Data d = new Data();
					d.vid = obj.getString("vid");
					d.title = obj.getString("title");
					d.url = obj.getString("url");
					d.source = obj.getString("source");
					d.position = obj.getString("position");
					readDownload(d);
					list.add(d);
				}
				// Saved only after every episode has parsed, so a broken reply never replaces the
				// cached copy; init reads it back under this key when offline.
				util.saveData(VideoDetail.this, VideoDetail.class + vid, (String) map.get("json"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even after a parse failure and draws whatever list holds.
			showEpisodes();
		}
	}

	class TaskCollect extends BaseThread {

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("type", "3"));
			params.add(new BasicNameValuePair("id", vid));
			return params;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// The server toggles; its msg tells which way, as in VideoList.
			setBackground(2, "收藏成功".equals(map.get("msg")) ? R.drawable.collect_p1 : R.drawable.collect_d1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(getClass().toString());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(getClass().toString());
	}
}
