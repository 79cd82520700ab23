/*
 * Lets the user pick a city from a server-supplied list, a name filter, the located city, or up to
 * three most-visited cities kept in a local SQLite table. onCreate shows a loading view, init
 * wires the views, and Task posts the stored list hash to the server. onPostExecute parses the
 * reply into list, or re-reads the cached reply, then binds LvAdapter. Each selection path records
 * a visit with add, copies the choice into the shared application object, sends broadcasts and
 * finishes. list, alphaIndexer and sections are shared: each LvAdapter construction rebuilds the
 * index that the letter bar listener reads.
 */
package com.velrabex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.JsonUtil;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.MySql;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.view.citylist.CityModel;
import com.draratia.pkapp.view.citylist.MyLetterListView;
import com.draratia.pkapp.view.citylist.MyLetterListView.OnTouchingLetterChangedListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class City extends Activity implements OnClickListener {
	private MySql sql;
	private TextView location_city;
	private ListView lv;
	/**
	 * list holds every city parsed from the server in response order; list_history holds the top
	 * visited cities read by select() and shown in the header grid.
	 */
	private List<Data> list, list_history;
	private Loading loading;
	private BaseAdapter adapter;
	/**
	 * sections is indexed by list row and is non-null only at rows where the pinyin text differs
	 * from the previous row; alphaIndexer maps that pinyin text to the row.
	 */
	private String[] sections;
	private ArrayList<Data> listSearch;
	private MyLetterListView letterListView;
	private HashMap<String, Integer> alphaIndexer;
	private Handler handler;
	private OverlayThread overlayThread;
	private TextView overlay;
	private EditText search;
	private UILApplication app;
	/**
	 * id comes from the "id" intent extra and decides which broadcast a selection sends; md5 is
	 * read from storage under CITYMD5 and posted with the request.
	 */
	private String id, md5;
	private View head_view;
	private GridView grid;
	/**
	 * Storage key under which the raw server reply is cached for reuse when the server answers
	 * with code 3040.
	 */
	private String key = this.getClass().toString();
	private MyUtils util;

	private final String CITYMD5 = "cityMd5";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city);
		loading = new Loading(getLayoutInflater(),
				(RelativeLayout) findViewById(R.id.loading_parent));
		loading.start();
		init();
		Task task = new Task();
		// The request runs in the background while select() runs on the main thread, so the grid
		// can fill before the city list is bound in onPostExecute.
		task.execute("https://api.cityapp.example/city/list");
		try {
			// select() must fill list_history before AdapterGv is attached, because the adapter
			// reads the list size directly; an exception here skips the grid adapter and click
			// listener.
			select();

			grid.setSelector(new ColorDrawable(0));
			grid.setAdapter(new AdapterGv());
			grid.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long rowId) {
					// Grid positions map straight onto list_history because the grid has no header
					// row, unlike the list view.
					add(list_history.get(position));
					Intent t = new Intent("com.velrabex.adapter_notify");
					t.putExtra("city_code", list_history.get(position).city_code);
					t.putExtra("city", list_history.get(position).city);

					app.city = list_history.get(position).city;
					app.city_code = list_history.get(position).city_code;

					app.lat = list_history.get(position).lat;
					app.lng = list_history.get(position).lng;
					LhyUtils.log("========city=" + list_history.get(position).city);
					LhyUtils.log("========lat=" + list_history.get(position).lat);
					LhyUtils.log("========lng=" + list_history.get(position).lng);
					LhyUtils.log("========city_code="
							+ list_history.get(position).city_code);
					sendBroadcast(t);

					// When the caller was SelectLesson, a change_city broadcast with state
					// "refresh" goes out; otherwise refresh_map carries a radius of 10 with the
					// new coordinates and city code. Either way a second change_city follows with
					// the city name.
					if (id.equals(SelectLesson.class.toString())) {
						Intent intent = new Intent("com.velrabex.change_city");
						intent.putExtra("state", "refresh");
						sendBroadcast(intent);
					} else {

						Intent intent = new Intent("com.velrabex.refresh_map");
						intent.putExtra("radius", 10);
						intent.putExtra("lat", app.lat);
						intent.putExtra("lng", app.lng);
						intent.putExtra("cityCode", app.city_code);
						sendBroadcast(intent);
					}

					Intent tc = new Intent("com.velrabex.change_city");
					tc.putExtra("city", app.city);
					sendBroadcast(tc);
					finish();

				}
			});
		} catch (Exception e) {
		}

	}

	public void init() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		findViewById(R.id.back).setOnClickListener(this);
		sql = MySql.getInstance(this);
		id = getIntent().getStringExtra("id");
		app = (UILApplication) getApplication();
		// Registers this activity in the application's shared activity list.
		UILApplication.mlistActivity.add(this);

		head_view = getLayoutInflater().inflate(R.layout.city_head, null);
		grid = (GridView) head_view.findViewById(R.id.gridView1);
		location_city = (TextView) head_view.findViewById(R.id.location_city);
		location_city.setOnClickListener(this);
		location_city.setText(app.location_city);
		LhyUtils.log("city===========app.location_city:" + app.location_city);
		lv = (ListView) findViewById(R.id.city_list);
		// The header occupies list position 0, which is why the list click handlers subtract one
		// from the position.
		lv.addHeaderView(head_view);

		lv.setSelector(new ColorDrawable(0));
		list = new ArrayList<Data>();
		list_history = new ArrayList<Data>();

		letterListView = (MyLetterListView) findViewById(R.id.cityLetterListView);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		initOverlay();

		util = new MyUtils();
		md5 = util.readData(this, CITYMD5);

		search = (EditText) findViewById(R.id.search);
		search.setText("");
		// The watcher is attached after the text is cleared, so that reset does not trigger a
		// filter pass.
		search.addTextChangedListener(tbxSearch_TextChanged);
		search.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
				.getDrawable(R.drawable.selector_search), null);

		search.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// a tap on the right-hand drawable area does not bring up the keyboard
					int curX = (int) event.getX();
					// Only an ACTION_UP within 38 pixels of the right edge counts as a tap on the
					// drawable; with a width of 400, x = 370 qualifies because 370 > 362. Input
					// type is set to TYPE_NULL while the EditText handles the event, so it reacts
					// without opening the keyboard, then it is restored.
					if (curX > v.getWidth() - 38) {
						if (!TextUtils.isEmpty(search.getText())) {
							int cacheInputType = search.getInputType();
							search.setInputType(InputType.TYPE_NULL);
							search.onTouchEvent(event);
							search.setInputType(cacheInputType);
							consumed = true;
						}
					}
					break;
				}
				return consumed;
			}
		});

	}

	/**
	 * Returns 3040 without touching list, 0 when the reply has no res object, and otherwise the
	 * reply code after appending each city to list. The list is not cleared first. A parse failure
	 * partway through keeps the cities already appended and still returns the code. The top-level
	 * md5 is copied into every city record.
	 */
	public int parseJson(String result) {
		JsonUtil jt = new JsonUtil();
		HashMap<String, Object> map = jt.parseJson(City.this, result, 2);
		if ((Integer) map.get("code") == 3040) {
			return 3040;
		} else {
			JSONObject res = (JSONObject) map.get("res");

			if (res == null) {
				return 0;
			} else {
				try {
					JSONArray city = res.getJSONArray("cities");
					for (int i = 0; i < city.length(); i++) {
						JSONObject obj = city.getJSONObject(i);
						Data da = new Data();
						da.city = obj.getString("name");
						da.city_code = obj.getString("code");
						da.comment = obj.getString("pinyin");
						da.md5 = res.getString("md5");
						JSONObject geo = obj.getJSONObject("geo");
						da.lat = geo.getDouble("lat");
						da.lng = geo.getDouble("lng");
						list.add(da);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return (Integer) map.get("code");
			}
		}
	}

	/**
	 * Building a new LvAdapter also rebuilds alphaIndexer and sections for the given list, so the
	 * letter bar then indexes whatever list is shown.
	 */
	public void setAdapter(List<Data> list) {
		adapter = new LvAdapter(list);
		lv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.location_city) {
			// The located city is wrapped in a Data record so it is counted in visit history like
			// any other pick.
			Data da = new Data();
			da.city = app.location_city;
			da.city_code = app.location_city_code;
			da.lat = app.location_lat;
			da.lng = app.location_lng;
			add(da);
			Intent t = new Intent("com.velrabex.adapter_notify");
			t.putExtra("city", app.location_city);
			t.putExtra("city_code", app.location_city_code);

			sendBroadcast(t);

			app.city = app.location_city;
			app.city_code = app.location_city_code;
			app.lat = app.location_lat;
			app.lng = app.location_lng;

			if (id.equals(SelectLesson.class.toString())) {
				Intent intent = new Intent("com.velrabex.change_city");
				intent.putExtra("state", "refresh");
				sendBroadcast(intent);
			} else {

				Intent intent = new Intent("com.velrabex.refresh_map");
				intent.putExtra("radius", 10);
				// These are the same values just copied into app.lat and app.lng.
				intent.putExtra("lat", app.location_lat);
				intent.putExtra("lng", app.location_lng);
				intent.putExtra("cityCode", app.city_code);
				sendBroadcast(intent);
			}
			Intent tc = new Intent("com.velrabex.change_city");
			tc.putExtra("city", app.city);
			sendBroadcast(tc);
			finish();
		}

		if (v.getId() == R.id.back) {
			finish();
		}

	}

	class LvAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<CityModel> list;
		private List<Data> lvlist;

		/**
		 * Marks the first row of each run of equal pinyin strings. For comments ["a","a","b"],
		 * alphaIndexer becomes {a:0, b:2} and sections becomes [a, null, b]. Row 0 always starts a
		 * run because it is compared with " ". If a pinyin string appears in two separate runs,
		 * alphaIndexer keeps the later row.
		 */
		public LvAdapter(List<Data> Lvlist) {
			this.lvlist = Lvlist;
			inflater = LayoutInflater.from(City.this);
			alphaIndexer = new HashMap<String, Integer>();
			// Sized to the full row count, not the number of groups, so a row position can index
			// it directly.
			sections = new String[lvlist.size()];
			for (int i = 0; i < lvlist.size(); i++) {
				String currentStr = lvlist.get(i).comment;
				String previewStr = (i - 1) >= 0 ? Lvlist.get(i - 1).comment
						: " ";
				if (!previewStr.equals(currentStr)) {
					String name = Lvlist.get(i).comment;
					alphaIndexer.put(name, i);
					sections[i] = name;
				}
			}
		}

		@Override
		public int getCount() {
			return lvlist.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		/**
		 * Applies the same previous-row comparison as the constructor, so the letter label appears
		 * only on the first row of each group. Visibility is set on both branches, so a recycled
		 * view never keeps a stale label.
		 */
		@Override
		public View getView(int i, View v, ViewGroup viewGroup) {
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.list_item, null);
			}
			TextView city = (TextView) v.findViewById(R.id.name);
			city.setText(lvlist.get(i).city);
			TextView alpha = (TextView) v.findViewById(R.id.alpha);
			String currentStr = lvlist.get(i).comment;
			String previewStr = (i - 1) >= 0 ? lvlist.get(i - 1).comment : " ";
			if (!previewStr.equals(currentStr)) {
				alpha.setVisibility(View.VISIBLE);
				alpha.setText(currentStr);
			} else {
				alpha.setVisibility(View.GONE);
			}
			return v;
		}
	}

	private class LetterListViewListener implements
			OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// The touched letter must equal a pinyin string exactly to be found;
			// sections[position] is non-null here because every indexed row starts a group.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				// Adds the header count so the row index lines up with list positions that include
				// the header.
				lv.setSelection(position + lv.getHeaderViewsCount());
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Removing the pending hide before posting a new one restarts the 1.5-second timer
				// on every letter change.
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 1500);
			}
		}
	}

	/**
	 * Runs on the main thread through handler.postDelayed; it is a Runnable, not a thread.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * The overlay is a separate window that cannot take focus or touches, so list and letter bar
	 * input passes through it; it starts invisible and is removed in onDestroy.
	 */
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this
				.getSystemService(WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		boolean isnull = true;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Non-empty text filters by substring match on the city name, not the pinyin, and
			// rebinds the list with a click handler tied to listSearch. Empty text restores the
			// full list and its handler.
			if (!TextUtils.isEmpty(s)) {
				listSearch = new ArrayList<Data>();
				for (int i = 0; i < list.size(); i++) {
					Data data = list.get(i);
					if (data.city.contains(search.getText().toString())) {
						listSearch.add(data);
					}

				}
				adapter = null;
				setAdapter(listSearch);
				lv.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long rowId) {
						// Subtracts one for the header row so the index matches listSearch.
						int index = position - 1;
						if (index >= 0) {
							add(listSearch.get(index));
							Intent t = new Intent("com.velrabex.adapter_notify");
							t.putExtra("city_code",
									listSearch.get(index).city_code);
							t.putExtra("city", listSearch.get(index).city);

							app.city = listSearch.get(index).city;
							app.city_code = listSearch.get(index).city_code;

							app.lat = listSearch.get(index).lat;
							app.lng = listSearch.get(index).lng;
							sendBroadcast(t);
							LhyUtils.log("---------" + app.lat + "," + app.lng);
							if (id.equals(SelectLesson.class.toString())) {
								Intent intent = new Intent("com.velrabex.change_city");
								intent.putExtra("state", "refresh");
								sendBroadcast(intent);
							} else {

								Intent intent = new Intent("com.velrabex.refresh_map");
								intent.putExtra("radius", 10);
								intent.putExtra("lat", app.lat);
								intent.putExtra("lng", app.lng);
								intent.putExtra("cityCode", app.city_code);
								sendBroadcast(intent);
							}
							Intent tc = new Intent("com.velrabex.change_city");
							tc.putExtra("city", app.city);
							sendBroadcast(tc);
							LhyUtils.log("===========1" + app.city);
							finish();
						}
					}
				});

			} else {
				adapter = null;
				setAdapter(list);
				lv.setOnItemClickListener(new CityOnItemClick(list));
			}
		}

	};

	/**
	 * Each selection inserts a fresh row with visitCount 1 instead of updating one. select() sums
	 * these per cityCode, so three picks of one city give it a total of 3. Coordinates are stored
	 * as strings and parsed back in select(). Failures are printed and ignored.
	 */
	public void add(Data data) {

		try {
			SQLiteDatabase sdb = sql.getWritableDatabase();
			String inserSql = "insert into city(cityCode,city,lat,lng,visitCount) values(?,?,?,?,1)";
			sdb.execSQL(inserSql, new Object[] { data.city_code, data.city,
					String.valueOf(data.lat), String.valueOf(data.lng) });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void del(Data data) {
		SQLiteDatabase sdb = sql.getWritableDatabase();
		String deleteSql = "delete from person where id=2";
		sdb.execSQL(deleteSql);
	}

	/**
	 * Sets visitCount to data.count on every row that has this city code.
	 */
	public void update(Data data) {
		SQLiteDatabase sdb = sql.getWritableDatabase();
		String updateSql = "update city set visitCount=? where cityCode=?";
		sdb.execSQL(updateSql, new Object[] { data.count, data.city_code });
	}

	/**
	 * Groups visit rows by city code, sorts by summed visits in descending order, and LIMIT 0,3
	 * keeps at most three. Non-aggregated columns come from one row of each group.
	 */
	public void select() {

		SQLiteDatabase sdb = sql.getWritableDatabase();
		Cursor cursor = sdb
				.rawQuery(
						"select  *,sum(visitCount) from city group by cityCode order by sum(visitCount) desc limit 0,3;",
						new String[] {});
		for (boolean next = cursor.moveToFirst(); next; next = cursor
				.moveToNext()) {
			Data data = new Data();
			data.city = cursor.getString(cursor.getColumnIndex("city"));
			data.city_code = cursor.getString(cursor.getColumnIndex("cityCode"));
			data.lat = Double.parseDouble(cursor.getString(cursor
					.getColumnIndex("lat")));
			data.lng = Double.parseDouble(cursor.getString(cursor
					.getColumnIndex("lng")));
			// Reads the sixth result column; with select *, that is the visit sum only when the
			// city table has exactly five columns.
			data.num = cursor.getInt(5);
			LhyUtils.log(data.city + ":" + data.num);
			list_history.add(data);
		}
		LhyUtils.log("最常访问list_history:" + list_history.size());
	}

	/**
	 * Grid adapter for the most-visited cities; it reuses recycled views and sets only the name.
	 */
	class AdapterGv extends BaseAdapter {

		@Override
		public int getCount() {
			return list_history.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.city_listview, null);
			}
			TextView city = (TextView) view.findViewById(R.id.city);
			city.setText(list_history.get(position).city);

			return view;
		}
	}

	class Task extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Sends the stored hash as the form field "md5" so the server can compare it with its
			// current list.
			BasicNameValuePair bnvp = new BasicNameValuePair("md5", md5);
			List<NameValuePair> ls = new ArrayList<NameValuePair>();
			ls.add(bnvp);
			String result = HttpUtils.HTTPPost(params[0], ls);
			LhyUtils.log("city:" + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.stop();

			// Code 3040 re-parses the cached reply stored under key. Code 1 with at least one city
			// caches the raw reply and its hash, then binds the list. Any other result, including
			// 0, leaves the list unbound with the loading view already stopped.
			switch (parseJson(result)) {
			case 3040:
				// list unchanged on the server: use the cached response
				parseJson(util.readData(City.this, key));
				// list is still empty at this point because parseJson returned 3040 before adding
				// anything, so only the cached cities are shown.
				lv.setAdapter(new LvAdapter(list));
				lv.setFocusable(false);
				lv.setOnItemClickListener(new CityOnItemClick(list));
				break;
			case 1:
				if (list.size() > 0) {
					util.saveData(City.this, key, result);
					// Every record carries the same top-level md5, so the first element is enough.
					util.saveData(City.this, CITYMD5, list.get(0).md5);
					lv.setAdapter(new LvAdapter(list));
					lv.setFocusable(false);
					lv.setOnItemClickListener(new CityOnItemClick(list));
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Click handler bound to a specific list, so the header-adjusted position indexes the list
	 * that is currently shown.
	 */
	class CityOnItemClick implements OnItemClickListener {
		private List<Data> list;

		public CityOnItemClick(List<Data> list) {
			this.list = list;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowId) {

			// position 0 is the header view
			int index = position - 1;
			if (index >= 0) {
				add(list.get(index));
				Intent t = new Intent("com.velrabex.adapter_notify");
				t.putExtra("city_code", list.get(index).city_code);
				t.putExtra("city", list.get(index).city);

				app.city = list.get(index).city;
				app.city_code = list.get(index).city_code;

				app.lat = list.get(index).lat;
				app.lng = list.get(index).lng;
				sendBroadcast(t);
				LhyUtils.log("---------" + app.lat + "," + app.lng);
				if (id.equals(SelectLesson.class.toString())) {
					Intent intent = new Intent("com.velrabex.change_city");
					intent.putExtra("state", "refresh");
					sendBroadcast(intent);
				} else {

					Intent intent = new Intent("com.velrabex.refresh_map");
					intent.putExtra("radius", 10);
					intent.putExtra("lat", app.lat);
					intent.putExtra("lng", app.lng);
					intent.putExtra("cityCode", app.city_code);
					sendBroadcast(intent);
				}
				Intent tc = new Intent("com.velrabex.change_city");
				tc.putExtra("city", app.city);
				sendBroadcast(tc);
				LhyUtils.log("===========1" + app.city);
				finish();
			}
		}

	}

	/**
	 * Grid adapter over list_history that inflates a new view on every call instead of reusing the
	 * recycled one.
	 */
	class GridAdapter extends BaseAdapter {

		public GridAdapter() {

		}

		@Override
		public int getCount() {
			return list_history.size();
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
		public View getView(int position, View view, ViewGroup parent) {

			view = getLayoutInflater().inflate(R.layout.city_listview, null);
			TextView city = (TextView) view.findViewById(R.id.city);
			city.setText(list_history.get(position).city);
			return view;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts page and session tracking in the analytics agent; onPause ends both.
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
	}
}
