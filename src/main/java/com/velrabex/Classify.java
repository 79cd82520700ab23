/*
 * Builds a category-browsing screen from two requests sent in onCreate: one for a category tree
 * and one for hot search words. The reply handlers build the page. Each category becomes an
 * inflated section, with a title and a grid of child entries, appended to a vertical container.
 * Hot words fill a shared list shown in the top grid. Tapping a category header, a child, or a hot
 * word, or submitting the keyword box, opens VideoList with catId and catName extras and calls
 * defaultFinish. The handlers depend on fields that setupView and init assign.
 */
package com.velrabex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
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

public class Classify extends BaseTitleActivity implements View.OnClickListener {

    private UILApplication app;
    private LhyUtils lhy;

    private View view;
    private GridView grid;

    private EditText keyword;
    private LinearLayout linear;

    /**
     * Hot words parsed from the reply. The list is created empty in init and only ever appended
     * to, never cleared.
     */
    private ArrayList<Data> list_search;
    /**
     * Stays null until the first setAdapter call, which uses it to decide between building the
     * adapter and just refreshing it.
     */
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each task gets its URL through execute. Their processData overrides below pass the reply
        // map to parseJson or parseSearchJson.
        TaskClassify tc = new TaskClassify();
        tc.execute("https://api.catalog.example/video/index/category");

        TaskHotKeyword th = new TaskHotKeyword();
        th.execute("https://api.catalog.example/video/search/hot_query");
    }

    /**
     * Reads res.hot_words and appends one Data per entry, holding only the word as its name. A
     * missing res does nothing. A JSON error stops the loop but keeps the words already appended.
     */
    public void parseSearchJson(HashMap<String, Object> map) {

        JSONObject res = (JSONObject) map.get("res");

        if (res != null) {
            try {
                JSONArray hot_word = res.getJSONArray("hot_words");

                for (int i = 0; i < hot_word.length(); i++) {
                    JSONObject obj = hot_word.getJSONObject(i);
                    Data data = new Data();
                    data.name = obj.getString("word");

                    list_search.add(data);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The first call creates the adapter and binds it and the click listener to the top grid.
     * Later calls only notify it, so the grid shows the current contents of list_search.
     */
    public void setAdapter() {

        if (adapter == null) {
            adapter = new BaseAdapter() {

                @Override
                public View getView(int position, View convertView,
                        ViewGroup parent) {
                    // Rows are recycled: a layout is inflated only when no convertView is
                    // supplied, and ViewHolder.get finds the name view on it.
                    if (convertView == null)
                        convertView = getLayoutInflater().inflate(
                                R.layout.hot_keyword, null);

                    TextView name = ViewHolder.get(convertView, R.id.name);
                    name.setText(list_search.get(position).name);
                    return convertView;
                }

                @Override
                public long getItemId(int position) {
                    // No stable ids or item objects are exposed; the click handler reads
                    // list_search by position instead.
                    return 0;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public int getCount() {
                    return list_search.size();
                }
            };

            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                        int position, long arg3) {

                    Bundle t = new Bundle();
                    t.putString("catId", list_search.get(position).id);
                    t.putString("catName", list_search.get(position).name);
                    startActivity(VideoList.class, t);
                    defaultFinish();
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the keyword box and, when it has text, hides the keyboard and opens VideoList for that
     * text.
     */
    public void search() {
        String key = keyword.getText().toString();

        // An empty box does nothing: the keyboard stays up and no screen opens.
        if (!TextUtils.isEmpty(key)) {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.parent)
                    .getWindowToken(), 0);

            Bundle t = new Bundle();
            // An empty catId with the typed text as catName marks a free-text search, unlike the
            // category paths, which send an id from the reply.
            t.putString("catId", "");
            t.putString("catName", key);
            startActivity(VideoList.class, t);
            defaultFinish();

            // The event id begins with "class com.velrabex.Classify". Switching to getName would
            // change the logged ids.
            LhyUtils.umengEvent(this, Classify.class + "search",null);
        }
    }

    /**
     * Reads res.categories. For each category it parses the children, inflates a classify_child
     * section, wires the header and grid clicks, sizes the grid and appends the section to linear.
     */
    public void parseJson(HashMap<String, Object> map) {
        JSONObject res = (JSONObject) map.get("res");

        if (res != null) {

            try {
                JSONArray categories = res.getJSONArray("categories");

                for (int i = 0; i < categories.length(); i++) {

                    // A fresh list per category gives each section's adapter and click handler
                    // their own entries.
                    List<Data> list = new ArrayList<Data>();
                    JSONObject obj = categories.getJSONObject(i);

                    JSONArray children = obj.getJSONArray("children");
                    for (int j = 0; j < children.length(); j++) {
                        Data data = new Data();
                        JSONObject child = children.getJSONObject(j);
                        data.name = child.getString("title");
                        data.id = child.getString("id");
                        list.add(data);
                    }

                    LhyUtils lhy = new LhyUtils();
                    View view = getLayoutInflater().inflate(
                            R.layout.classify_child, null);
                    TextView title = (TextView) view.findViewById(R.id.title);
                    GridView grid = (GridView) view
                            .findViewById(R.id.gridView1);

                    // These final copies let the anonymous listeners below capture this
                    // iteration's values.
                    final List<Data> tempList = list;
                    final String tempTitle = obj.getString("title");
                    final String tempId = obj.getString("id");
                    
                    View clickTv = view.findViewById(R.id.clickTv);
                    clickTv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						    Bundle t = new Bundle();
		                    t.putString("catId", tempId);
		                    t.putString("catName", tempTitle);
		                    startActivity(VideoList.class, t);
		                    defaultFinish();
		                    
		                    Map<String, String> map = new HashMap<String, String>();
		                    map.put("catId", tempId);
		                    map.put("catName", tempTitle);
		                    // The event id is the Classify class string, then "2", then the
		                    // VideoList class string, e.g. "class com.velrabex.Classify2class
		                    // com.velrabex.VideoList".
		                    LhyUtils.umengEvent(Classify.this, Classify.class + "2"
		                            + VideoList.class.toString(), map);
						}
					});

                    // each grid row is 43dp high, four items per row
                    int gridHeight = 0;
                    // For 6 children, 6 % 4 is 2, so the height is 43 * (1 + 1) = 86dp. For 8
                    // children it is 43 * 8 / 4 = 86dp, and 0 children give a height of 0.
                    if (list.size() % 4 == 0) {
                        gridHeight = 43 * list.size() / 4;
                    } else {
                        gridHeight = 43 * (list.size() / 4 + 1);
                    }

                    // dip2px turns the dp height and the 12dp side margins into pixels, so the
                    // grid is tall enough to show every row.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, lhy.dip2px(this, gridHeight));
                    params.setMargins(lhy.dip2px(this, 12), 0, lhy.dip2px(this,
                            12), 0);
                    grid.setLayoutParams(params);
                    // A transparent selector removes the tap highlight on grid cells.
                    grid.setSelector(new ColorDrawable(Color.TRANSPARENT));

                    title.setText(obj.getString("title"));
                    grid.setAdapter(new AdapterGv(list));

                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							Bundle t = new Bundle();
		                    t.putString("catId", tempList.get(position).id);
		                    t.putString("catName", tempList.get(position).name);
		                    startActivity(VideoList.class, t);
		                    defaultFinish();
		                    
		                    Map<String, String> map = new HashMap<String, String>();
		                    map.put("catId", tempList.get(position).id);
		                    map.put("catName", tempList.get(position).name);
		                    // Concatenating VideoList.class directly yields the same text as
		                    // toString above. Header taps and child taps therefore log the same
		                    // event id and differ only in the map values.
		                    LhyUtils.umengEvent(Classify.this, Classify.class + "2"
		                            + VideoList.class, map);
						}
					});
                    // Sections are added in reply order after any already in linear.
                    linear.addView(view);
                }
            } catch (Exception e) {
                // An error in any category, such as a missing children array, stops the loop;
                // sections already added stay on screen.
                e.printStackTrace();
            }
        }
    }

    /**
     * Grid adapter for one category's children. It reuses the hot_keyword row layout and reads
     * names by position from the list it was given.
     */
    class AdapterGv extends BaseAdapter {

        private List<Data> list;

        public AdapterGv(List<Data> list) {
            this.list = list;
        }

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
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.hot_keyword,
                        null);

            TextView name = ViewHolder.get(convertView, R.id.name);
            name.setText(list.get(position).name);
            return convertView;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // re0 is the back control: it closes the screen without opening VideoList, then logs
            // the back event.
            case R.id.re0:
                finish();
                LhyUtils.umengEvent(this, Classify.class + "back",null);
                break;

            case R.id.search:
                search();
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The page name is getClass().toString(), i.e. "class com.velrabex.Classify" here, the
        // same string onPause passes to onPageEnd.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(getClass().toString());
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(getClass().toString());

    }

    @Override
    protected void setContent() {
        // Adds the layout inflated in setupView, so setupView has to run first or view is null.
        getContent().addView(view);
    }

    @Override
    protected void init() {
        // Keeps the soft keyboard hidden when the screen opens, even though the page has a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        app = (UILApplication) getApplication();
        app.mlistActivity.add(this);
        lhy = new LhyUtils();

        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));

        list_search = new ArrayList<Data>();

        keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean flag = false;
                // Only the keyboard's search action runs search and consumes the event. Other
                // actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    search();
                    flag = true;
                }
                return flag;
            }
        });

        setTitleName("筛选");
        hideView(1, 2, 3);
    }

    @Override
    protected void setupView() {
        view = getLayoutInflater().inflate(R.layout.classify, null);
        linear = (LinearLayout) view.findViewById(R.id.linearLayout);
        // re0 is looked up on the activity, not on the inflated classify layout.
        findViewById(R.id.re0).setOnClickListener(this);

        keyword = (EditText) view.findViewById(R.id.keyword);
        view.findViewById(R.id.search).setOnClickListener(this);

        grid = (GridView) view.findViewById(R.id.gridView1);
    }

    /********************* 网络请求 *************************/
    class TaskClassify extends BaseThread {

        @Override
        public ArrayList<NameValuePair> setSuperKeyValue() {
            return new ArrayList<NameValuePair>();
        }

        @Override
        public void processData(HashMap<String, Object> map) {
            parseJson(map);
        }
    }

    class TaskHotKeyword extends BaseThread {

        @Override
        public void processData(HashMap<String, Object> map) {

            parseSearchJson(map);

            // The top grid is bound and sized only when at least one hot word exists. An empty or
            // failed reply leaves it without an adapter.
            if (list_search.size() > 0) {

                setAdapter();
                LinearLayout.LayoutParams params = null;
                int gridHeight = 0;
                // Same row rule as the category grids, e.g. 5 words give 5 / 4 + 1 = 2 rows, so
                // 86dp.
                if (list_search.size() % 4 == 0) {
                    gridHeight = 43 * list_search.size() / 4;
                } else {
                    gridHeight = 43 * (list_search.size() / 4 + 1);
                }

                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, lhy.dip2px(Classify.this, gridHeight));
                params.setMargins(lhy.dip2px(Classify.this, 12), 0, lhy.dip2px(
                        Classify.this, 12), 0);
                grid.setLayoutParams(params);
            }
        }

        @Override
        public ArrayList<NameValuePair> setSuperKeyValue() {
            return new ArrayList<NameValuePair>();

        }

    }
    /********************* /网络请求 *************************/

}
