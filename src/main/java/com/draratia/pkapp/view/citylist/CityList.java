/*
 * Activity for picking a city from a bundled SQLite table sorted by NameSort. A letter header
 * appears above the first city of each group, and a side letter bar jumps to a group while showing
 * a floating overlay letter. Typing in the search box rebuilds the adapter over matching cities.
 * Picking a city, or the located city, posts it as the user's addr. On code 1 the addr is also
 * saved to SharedPreferences and the screen closes. init uses locationCity and search, which
 * setupView assigns, so setupView must run first.
 */
package com.draratia.pkapp.view.citylist;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrabex.R;
import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.JsonUtil;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.UILApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * 城市选择列表（A-Z排序）
 */
public class CityList extends BaseTitleActivity implements View.OnClickListener {
    private ListView mCityLit;
    private MyLetterListView letterListView;
    /**
     * Maps a NameSort value to the index of its first city in the list the adapter currently
     * shows; it is rebuilt on every new ListAdapter.
     */
    private HashMap<String, Integer> alphaIndexer;
    private TextView overlay;
    private OverlayThread overlayThread;
    private Handler handler;
    private BaseAdapter adapter;
    /**
     * Indexed by list position and holds a NameSort only at the first position of each group;
     * every other slot is null.
     */
    private String[] sections;
    private ArrayList<CityModel> listSearch;
    private SQLiteDatabase database;
    private ArrayList<CityModel> mCityNames;
    private UILApplication app;
    private TextView locationCity;
    private EditText search;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These lookups only succeed if the base class's onCreate has already attached the layout
        // that holds them.
        mCityLit = (ListView) findViewById(R.id.city_list);
        letterListView = (MyLetterListView) findViewById(R.id.cityLetterListView);
        // The DBManager is opened and closed before the file is opened directly at
        // DB_PATH/DB_NAME.
        DBManager dbManager = new DBManager(this);
        dbManager.openDateBase();
        dbManager.closeDatabase();
        // Rows are copied into mCityNames and the database is closed right away, so later
        // filtering works only on the in-memory list.
        database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/"
                + DBManager.DB_NAME, null);
        mCityNames = getCityNames();
        database.close();
        letterListView
                .setOnTouchingLetterChangedListener(new LetterListViewListener());
        alphaIndexer = new HashMap<String, Integer>();
        handler = new Handler();
        overlayThread = new OverlayThread();
        initOverlay();
        setAdapter(mCityNames);
        mCityLit.setOnItemClickListener(new CityListOnItemClick());

    }

    public int parseEditJson(String json) {
        JsonUtil jsonUtil = new JsonUtil();
        // Casting to Integer and returning int unboxes the value, so a map without a "code" entry
        // throws NullPointerException here.
        Map map = jsonUtil.parseJson(this, json, 0);
        return (Integer) map.get("code");
    }

    public void save(String addr) {
        //保存相关信息到文件
        SharedPreferences share = getSharedPreferences("velrabex_save", MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("addr", addr);
        edit.commit();

    }

    private ArrayList<CityModel> getCityNames() {
        ArrayList<CityModel> names = new ArrayList<CityModel>();
        // Reads every row in NameSort order; the adapter's grouping relies on this order, since
        // equal NameSort values must be adjacent.
        Cursor cursor = database.rawQuery("SELECT * FROM T_City ORDER BY NameSort", null);
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            CityModel cityModel = new CityModel();
            cityModel.setCityName(cursor.getString(cursor
                    .getColumnIndex("CityName")));
            cityModel.setNameSort(cursor.getString(cursor
                    .getColumnIndex("NameSort")));
            names.add(cityModel);
        }
        return names;
    }

    class CityListOnItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                long arg3) {
            // Reads the item through the current adapter, so the position maps into the filtered
            // list when a search is active.
            CityModel cityModel = ((CityModel) mCityLit.getAdapter().getItem(
                    pos));

            TaskEdit tb = new TaskEdit("params[addr]", cityModel.getCityName());
            tb.execute("https://api.cityapp.example/user/edit/info");

        }

    }

    class TaskEdit extends AsyncTask<String, Void, String> {
        String value;
        String key;

        public TaskEdit(String key, String value) {
            this.value = value;
            this.key = key;
        }

        /**
         * Posts the chosen value under the given key together with UILApplication.keyId as
         * auth_key_id.
         */
        @Override
        protected String doInBackground(String... arg0) {
            BasicNameValuePair city = new BasicNameValuePair(key, value);
            BasicNameValuePair id = new BasicNameValuePair("auth_key_id",
                    UILApplication.keyId);
            List<NameValuePair> userInfoVal = new ArrayList<NameValuePair>();
            userInfoVal.add(city);
            userInfoVal.add(id);
            String json = HttpUtils.HTTPPost(arg0[0], userInfoVal);
            LhyUtils.log("personalFile edit:" + json);
            return json;

        }

        /**
         * Runs on the UI thread; only code 1 saves the addr and closes the screen, and any other
         * code leaves the list open.
         */
        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            int code = parseEditJson(json);
            if (code == 1) {
                CityList.this.save(value);
                CityList.this.finish();
                CityList.this.overridePendingTransition(R.anim.translate_in1, R.anim.translate_out1);
            }
        }
    }

    private class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<CityModel> list;

        /**
         * Builds the section index in one pass. For NameSort values A, A, B this gives
         * alphaIndexer {A:0, B:2} and sections ["A", null, "B"]. The first item is compared with "
         * ", so it always opens a section.
         */
        public ListAdapter(Context context, List<CityModel> list) {
            this.inflater = LayoutInflater.from(context);
            this.list = list;

            alphaIndexer = new HashMap<String, Integer>();
            sections = new String[list.size()];

            for (int i = 0; i < list.size(); i++) {
                // 当前城市名的首字母
                String currentStr = (list.get(i)).getNameSort();
                // 上一个城市名的首字母
                String previewStr = (i - 1) >= 0 ? list.get(i - 1).getNameSort() : " ";
                if (!previewStr.equals(currentStr)) {
                    String name = list.get(i).getNameSort();
                    alphaIndexer.put(name, i);
                    sections[i] = name;
                }
            }

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(list.get(position).getCityName());

            String currentStr = list.get(position).getNameSort();
            String previewStr = (position - 1) >= 0 ? list.get(position - 1).getNameSort() : " ";

            // The header is shown only where NameSort differs from the previous row. It must be
            // set to GONE explicitly, or a recycled row would keep a stale header.
            if (!previewStr.equals(currentStr)) {
                holder.alpha.setVisibility(View.VISIBLE);
                holder.alpha.setText(currentStr);
            } else {
                holder.alpha.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView alpha;
            TextView name;
        }
    }

    /**
     * An existing adapter is only notified and keeps its old list, so callers that switch lists
     * set adapter to null first to force a new ListAdapter.
     */
    private void setAdapter(List<CityModel> list) {
        if (list != null) {
            if (adapter == null) {
                adapter = new ListAdapter(this, list);
                mCityLit.setAdapter(adapter);
            } else {
                LhyUtils.log("---notifyDataSetChanged");
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class LetterListViewListener implements
            MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(final String s) {
            // Letters with no city in the current list are ignored.
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                mCityLit.setSelection(position);
                overlay.setText(sections[position]);
                overlay.setVisibility(View.VISIBLE);
                // Removing the pending hide before reposting restarts the 1500 ms timer, so the
                // overlay stays visible while the user keeps sliding across letters.
                handler.removeCallbacks(overlayThread);
                handler.postDelayed(overlayThread, 1500);
            }
        }

    }

    /**
     * Adds the overlay TextView as its own window. Its not-touchable and not-focusable flags let
     * touches pass through to the activity, and onDestroy must remove it again.
     */
    private void initOverlay() {
        overlay = (TextView) LayoutInflater.from(this).inflate(
                R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(overlay, lp);
    }

    /**
     * Despite the name, this is a Runnable posted on the main-thread handler, not a thread.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }

    }

    @Override
    protected void setContent() {
        getContent().addView(view);
    }

    @Override
    protected void init() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        app = (UILApplication) getApplication();
        // "定位中" is the placeholder shown until a located city exists; the click handler below
        // refuses to submit it.
        locationCity.setText(TextUtils.isEmpty(app.location_city) ? "定位中" : app.location_city);
        locationCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!locationCity.getText().toString().equals("定位中")) {
                    TaskEdit tb = new TaskEdit("params[addr]", locationCity.getText().toString());
                    tb.execute("https://api.cityapp.example/user/edit/info");
                }
            }
        });
        findViewById(R.id.re0).setOnClickListener(this);
        // The text is cleared before the watcher is attached, so this reset does not trigger a
        // filter pass.
        search.setText("");
        search.addTextChangedListener(tbxSearch_TextChanged);
        search.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.selector_search), null);
        // Tapping the right-hand drawable area clears nothing itself but is consumed without showing the keyboard
        search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean performCleanHandler = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        int curX = (int) event.getX();
                        // Only touch-ups within 38 px of the right edge, and only with text
                        // present, are handled. The input type is set to TYPE_NULL while the event
                        // is passed on so no keyboard appears, then restored; returning true
                        // consumes the event.
                        if (curX > v.getWidth() - 38) {
                            if (!TextUtils.isEmpty(search.getText())) {
                                int cacheInputType = search.getInputType();
                                search.setInputType(InputType.TYPE_NULL);
                                search.onTouchEvent(event);
                                search.setInputType(cacheInputType);
                                performCleanHandler = true;
                            }
                        }
                        break;
                }
                return performCleanHandler;
            }
        });
        hideView(1, 2, 3);
        setTitleName("选择城市");
    }

    @Override
    protected void setupView() {
        view = getLayoutInflater().inflate(R.layout.city_list, null);
        locationCity = (TextView) view.findViewById(R.id.location_city);
        search = (EditText) view.findViewById(R.id.search);
    }

    private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
        private boolean isnull = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The match is a plain substring test on the city name, so any city whose name
            // contains the typed text is kept.
            if (!TextUtils.isEmpty(s)) {
                listSearch = new ArrayList<CityModel>();
                for (int i = 0; i < mCityNames.size(); i++) {
                    CityModel city = mCityNames.get(i);
                    if (city.getCityName().contains(search.getText().toString())) {
                        listSearch.add(city);
                    }
                }
                LhyUtils.log("listSearch:" + listSearch.size());
                // Clearing adapter makes setAdapter build a new ListAdapter, which also rebuilds
                // alphaIndexer and sections for the new list.
                adapter = null;
                setAdapter(listSearch);
            } else {
                adapter = null;
                setAdapter(mCityNames);

            }
        }

    };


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
    protected void onDestroy() {
        // The overlay was added straight to the WindowManager, so it must be removed here or its
        // window would outlive the activity.
        super.onDestroy();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
    }

}
