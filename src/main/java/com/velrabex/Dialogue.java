/*
 * Shows a feedback conversation with one contact as a chat list and lets the user send new
 * messages. The code needs setupView to run before init and setContent, because those use view,
 * lv, et, send and loading. init also has to run before Task is built in onCreate, because id
 * comes from the intent extras there. Task posts adminid=id to fetch the message list, then
 * processData clears the list, parses the reply, refreshes the adapter and scrolls to the newest
 * message. Send posts the typed text through TaskSend, whose reply clears the field and fetches
 * the whole list again.
 */
package com.velrabex;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.view.PullToRefreshView;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Dialogue extends BaseTitleActivity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private ListView lv;
	private BaseAdapter adapter;
	private UILApplication app;
	/**
	 * Created in init and shared by the adapter and parseJson; it must exist before any reply
	 * arrives.
	 */
	private List<Data> list;
	private EditText et;
	private Button send;
	private Loading loading;
	/**
	 * Null if the starting intent has no "id" extra; it is then sent as adminid null.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Task task = new Task();
		task.execute("https://api.app.example/feedback/feed/msg_list");
	}

	/**
	 * Receives what 1 from Task.processData; no case acts on it.
	 */
	private Handler mHandlerLv = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				break;

			default:
				break;
			}
		}
	};

	/**
	 * The first call builds the adapter and attaches it to lv; later calls only notify it, and the
	 * adapter reads list directly.
	 */
	public void setadapter() {
		if (adapter == null) {
			adapter = new BaseAdapter() {

				@Override
				public int getCount() {
					return list.size();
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

					// Rows are reused, and every row holds both the client and server layouts, so
					// each branch must set both visibilities.
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(
								R.layout.dialogue_listview, null);

					}
					View client = ViewHolder.get(convertView, R.id.client);
					View server = ViewHolder.get(convertView, R.id.server);

					// is_admin "1" draws the server side with its image, and any other value, for
					// example "0", draws the client side; a null id would throw
					// NullPointerException here.
					if (list.get(position).id.equals("1")) {
						TextView server_time = ViewHolder.get(convertView,
								R.id.server_time);
						TextView server_content = ViewHolder.get(convertView,
								R.id.server_content);
						ImageView s_img = ViewHolder.get(convertView,
								R.id.server_img);
						server_time.setText(list.get(position).time);
						server_content.setText(list.get(position).content);

						new Loader(list.get(position).image, s_img);

						client.setVisibility(View.GONE);
						server.setVisibility(View.VISIBLE);
					} else {
						TextView client_time = ViewHolder.get(convertView,
								R.id.client_time);
						TextView client_content = ViewHolder.get(convertView,
								R.id.client_content);
						client_time.setText(list.get(position).time);
						client_content.setText(list.get(position).content);
						server.setVisibility(View.GONE);
						client.setVisibility(View.VISIBLE);
					}

					return convertView;
				}

			};

			lv.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();

	}

	class Task extends BaseThread {

		public Task() {
			super();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(new BasicNameValuePair("adminid", id));

			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			Message msg = Message.obtain();
			msg.what = 1;
			mHandlerLv.sendMessage(msg);
			// The list is cleared before parsing, so a failed or empty reply shows an empty
			// conversation.
			loading.stop();

			list.clear();

			parseJson(map);
			// An empty reply shows the emptied list.
			setadapter();
			if (list.size() > 0) {
				// Scrolls to the last message, for example index 4 when five were parsed.
				lv.setSelection(list.size() - 1);
			}

		}

	}

	class TaskSend extends BaseThread {

		public TaskSend() {
			super();
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			BasicNameValuePair aliasId = new BasicNameValuePair("adminid", id);
			// The text is read when the request parameters are built, not when the button was
			// pressed.
			BasicNameValuePair msg = new BasicNameValuePair("msg", et.getText()
					.toString());

			pairList.add(aliasId);
			pairList.add(msg);

			return pairList;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// The sent message is not added locally; the refetched list is the only source of what
			// is shown.
			et.setText("");
			Task task = new Task();
			task.execute("https://api.app.example/feedback/feed/msg_list");

		}

	}

	public void parseJson(HashMap<String, Object> map) {
		// A missing "res" leaves the list empty. Parsing stops at the first bad element, so if the
		// third lacks "c_img", only the first two are kept.
		JSONObject temp = (JSONObject) map.get("res");
		Data data;
		if (temp != null) {
			try {
				JSONArray array = temp.getJSONArray("msg_list");

				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					data = new Data();
					data.time = obj.getString("time");
					data.content = obj.getString("msg");
					data.name = obj.getString("alias");
					data.id = obj.getString("is_admin");
					data.image = obj.getString("c_img");
					list.add(data);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	private View view;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;
		case R.id.send:
			// An empty field sends nothing.
			if (et.getText().length() > 0) {
				TaskSend task = new TaskSend();
				task.execute("https://api.app.example/feedback/feed/save_feed");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Pull-to-refresh callbacks do nothing; the list is refreshed only after loading and sending.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(this.getClass().toString());
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(this.getClass().toString());
	}

	@Override
	protected void setContent() {
		getContent().addView(view);

	}

	@Override
	protected void init() {
		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		findViewById(R.id.re0).setOnClickListener(this);
		app = (UILApplication) getApplication();
		// Registers this activity in the application-wide activity list.
		UILApplication.mlistActivity.add(this);

		list = new ArrayList<Data>();
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Started here and stopped in Task.processData, so it stays visible until the first reply.
		loading.start();
		et.addTextChangedListener(new chage());
		send.setOnClickListener(this);
		Intent t = getIntent();
		id = t.getStringExtra("id");
		String name = t.getStringExtra("name");

		LhyUtils.log("id:" + id);
		hideView(1, 2, 3);
		setTitleName(name);

	}

	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.dialogue, null);
		lv = (ListView) view.findViewById(R.id.listView1);
		loading = new Loading(getLayoutInflater(),
				(RelativeLayout) view.findViewById(R.id.loading_parent));

		et = (EditText) view.findViewById(R.id.editText1);
		send = (Button) view.findViewById(R.id.send);
	}

	/**
	 * All three callbacks are empty, so typing triggers nothing.
	 */
	class chage implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

}
