/*
 * Runs the home screen's three tabs: a map fragment, a brand fragment and a lesson-selection
 * fragment, stacked in one frame and switched by showing one and hiding the rest. onCreateView
 * inflates the layout, sizes the sliding tab cursor, builds the fragments, popups, receivers and
 * search box, starts a category download and shows the map tab first. currIndex holds the selected
 * tab and decides what the search box, the two function buttons and the city label do. Most
 * actions reach the fragments as broadcasts, not direct calls. When the download ends, the
 * fragment broadcasts to its own receiver, which rebuilds the screening popup with the fetched
 * categories.
 */
package com.velrabex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.velrabex.base.BaseThread;
import com.draratia.pkapp.baidumap.LocationOverlayDemo;
import com.draratia.pkapp.util.BroadcastConstant;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor") public class HomePager extends Fragment implements OnClickListener{
	
	private ViewPager mPager;//页卡内容
	/**
	 * Order is fixed by init(): 0 map, 1 brand, 2 lesson selection. currIndex, the tab listeners'
	 * index and switchContent lookups all use these positions.
	 */
	private List<Fragment> list_fragment;
	private ImageView cursor;// 动画图片
	/**
	 * Set in InitImageView to half of what is left after the cursor image width is taken from half
	 * the screen width. It is also the start x the tab listeners use when the cursor leaves tab 0.
	 */
	private int offset = 0;// 动画图片偏移量
	private int bmpW;// 动画图片宽度
	/**
	 * 0 map, 1 brand, 2 lessons. It is read before the new tab is stored, because animations start
	 * from the old position and the search and function-button handlers branch on it.
	 */
	private int currIndex = 0;// 当前页卡编号
	private TextView t1, t2, t3;
	private int screen_width;
	/**
	 * Both are built in init(). pop_screening is replaced by a new instance each time
	 * initScreeningPopupWindow runs.
	 */
	private PopupWindow pop_screening,pop_order;
	private View view,nav_tab;
	private LayoutInflater inf;
	/**
	 * Categories appended by parseJson and read when the screening popup is built. Nothing here
	 * clears it, so each parse adds to what is already held.
	 */
	private List<Data> list_class;
	/**
	 * Given only to the map fragment's constructor. Later radius changes travel in mdistance
	 * instead.
	 */
	private int radius = 3;//地图模式下取得周边范围信息
	private Home home;
	private UILApplication app;
	private MyPagerAdapter myPagerAdapter;
	private ImageView fun1_img,fun2_img;
	private TextView fun1_text,fun2_text;
	private EditText search;
	private LinearLayout fun1,fun2;
	private BroadcastConstant cast;
	/**
	 * Flipped by taps on the right-hand icon, set to 1 by the keyboard search action, and reset to
	 * 0 by the text watcher whenever the box becomes empty.
	 */
	private int search_state;//0:显示搜索；1显示删除
	private TextView v_city;
	private LhyUtils util;
	FragmentPagerAdapter spa;
	/**
	 * Kept in fields so onDestroyView can unregister the same instances that init() registered.
	 */
	private BroadcastChangeCity changeCityReceiver;
	private ScreeningReceiver screeningReceiver;
	
	/**
	 * Registered on the application object in init(), so other screens can post to it. It forces
	 * currIndex to 2 before showMapTab(), which makes the cursor slide from the third tab back to the
	 * first. It then shows the map fragment and sends a broadcast so the map picks up the new
	 * city.
	 */
	@SuppressLint("HandlerLeak") private Handler hanSwitch=new Handler(){
		@Override
		public void handleMessage(Message msg){
			currIndex = 2;
			showMapTab(null);
			switchContent(list_fragment.get(0), "LocationOverlayDemo");
			Intent t = new Intent("com.velrabex.map_change_city");
			getActivity().sendBroadcast(t);
		}
		};
					
	private final int screening_width = 120;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receivers registered by init() in onCreateView go with the view.
		getActivity().unregisterReceiver(changeCityReceiver);
		getActivity().unregisterReceiver(screeningReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().toString()); // 统计页面(仅有Activity的应用中SDK会自动调用，不需要单独调用)

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().toString());// （仅有Activity的应用中SDK会自动调用，不需要单独调用）
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inf = inflater;
		// Inflated without a parent, so the root's XML layout attributes are not resolved against
		// container. Every later findViewById in this class searches this view.
		view = inflater.inflate(R.layout.home_view_pager, null);
		InitImageView();//初始化动画
		init();
		InitTextView();//初始化菜单
		// The category request runs in the background. When it completes, Task_Class broadcasts
		// the screening action, and the popup that init() built before any categories arrived is
		// rebuilt.
		Task_Class task = new Task_Class();
		task.execute("https://api.course-app.example/course/category");
		
		// init() must run before this line because it creates list_fragment, and InitTextView()
		// must run before any showMapTab() call because showMapTab() colors t1 to t3.
		switchContent(list_fragment.get(0),"LocationOverlayDemo");
		
		return view;
	}

	/**
	 * 点击切换到不同的fragment
	 * @param want_show 要显示的Fragment
	 * @param Tag Fragment的标签
	 */
	public void switchContent(Fragment want_show,String Tag) {
		// The first call for a fragment adds it to home_frame with a back-stack entry. Later calls
		// only hide and show. Every list fragment already added is hidden, and the target is shown
		// last in the same transaction, so it ends up visible. For example, the first tap on tab 2
		// adds SelectLesson, hides the map and shows SelectLesson. The new fragment is not hidden
		// because it is not yet added when the loop runs.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if(!want_show.isAdded()){
			ft.remove(want_show);
			ft.add(R.id.home_frame, want_show,Tag);
			ft.addToBackStack(null);//将fragment加入到返回栈，可按返回退回到上一个Fragment，不至于退回到Activity
		}
		for(int i=0;i<list_fragment.size();i++){
			if(list_fragment.get(i).isAdded()){
				ft.hide(list_fragment.get(i));//隐藏其他Fragment
			}
		}
		ft.show(want_show);//显示当前点击的Fragment
		ft.commitAllowingStateLoss();//允许在状态保存后提交
	}	
	/**
	 * Must run after onCreateView has inflated view, since every lookup below uses it. It also
	 * stores the hosting activity, which must be a Home because of the cast.
	 */
	public void init(){
		list_fragment = new ArrayList<Fragment>();
		list_fragment.add(new LocationOverlayDemo(radius));
		list_fragment.add(new Brand());
		list_fragment.add(new SelectLesson());
		cast = new BroadcastConstant();
		
		
		fun1 = (LinearLayout)view.findViewById(R.id.fun1);
		fun1.setOnClickListener(this);
		fun2 = (LinearLayout)view.findViewById(R.id.fun2);
		fun2.setOnClickListener(this);

		fun1_img = (ImageView)view.findViewById(R.id.fun1_img);
		fun2_img = (ImageView)view.findViewById(R.id.fun2_img);
		fun1_text = (TextView)view.findViewById(R.id.fun1_text);
		fun2_text = (TextView)view.findViewById(R.id.fun2_text);
		
		nav_tab = view.findViewById(R.id.nav_tab);
		
		v_city = (TextView)view.findViewById(R.id.city);
		
		// Each tab switch writes a fresh fragment instance into home.fg. That instance is separate
		// from the one taken from list_fragment and shown.
		home = (Home)getActivity();
		
		util = new LhyUtils();
		list_class = new ArrayList<Data>();
		app = (UILApplication)getActivity().getApplication();
		// Other screens reach this fragment through the application object. Each onCreateView
		// overwrites the stored handler.
		app.hanSwitch = hanSwitch;
		initOrderPopupWindow();
		// list_class is still empty here, because the download starts only after init() returns.
		// This first build therefore has only the placeholder row.
		initScreeningPopupWindow();
		// Each registration here is matched by an unregister in onDestroyView using the same
		// fields.
		registerBrocast();
		registerClassBrocast();
		search = (EditText)view.findViewById(R.id.search);
		// Empty text with the search icon matches the starting search_state of 0.
		search.setText("");
		search.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.selector_search), null);//开始显示的是课程搜索，所以右侧的图标显示的是搜索并且可以操作
		search.addTextChangedListener(tbxSearch_TextChanged);//实时监听此输入框的内容，同时搜索框的右侧图标样式也随之变化
		/*
		 * 搜索框的右侧图标监听事件
		 * 按下的是搜索，那么右侧图标变为：删除
		 * 按下的是删除，那么右侧图标变为：搜索
		 * 按下删除时将搜索框内容清空
		 * 按下搜索时将搜索框内容进行搜索显示在相应的地方上
		 */
		search.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// The rightmost 55 pixels count as the icon. On a 600 px wide box, x above 545
					// qualifies. Taps elsewhere, or on an empty box, fall through unconsumed so
					// normal editing happens.
					int curX = (int) event.getX();
					if (curX > (v.getWidth() - 55)&&!TextUtils.isEmpty(search.getText())) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						//单击右侧按钮时，根据状态改变图标和绑定事件
						if(search_state == 0){
							search.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.clean_search), null);
							search_state = 1;
						}else if(search_state ==1){
							search.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.selector_search), null);
							search.setText("");
							search_state = 0;
						}
						
						
						//弹起后软键盘消失，这样EditText获取的就不是焦点，就不弹出软键盘了，现点击确定后搜索列表
						
						int cacheInputType = search.getInputType();// 备份EditText的Input_Type属性值
						
						search.setInputType(InputType.TYPE_NULL);// 先屏蔽EditText的键盘
						
						search.onTouchEvent(event);// 调用事件处理
						
						search.setInputType(cacheInputType);// 恢复EditText原来Input_Type属性值，使其拥有唤出键盘的功能
						
						// Sent after the state change, so a tap on the clear icon sends an empty
						// keyword. On the brand tab (1) nothing is sent, but analytics are still
						// logged.
						if(currIndex == 2){
							Intent t = new Intent("com.velrabex.adapter_notify");
							t.putExtra("keyword", search.getText().toString());
							getActivity().sendBroadcast(t);
						}else if(currIndex == 0){
							Intent intent= new Intent("com.velrabex.refresh_map");
							intent.putExtra("keyword", search.getText().toString());
							// mdistance is the last radius from change_distance, or 3 if it was
							// never called.
							intent.putExtra("radius", mdistance);
							getActivity().sendBroadcast(intent);
							
						}
						LhyUtils.umengEvent(getActivity(), HomePager.class+"/search", null);
						return true;
					}
					break;
				default:
					// Down and move events are not consumed, so the EditText still handles focus
					// and cursor placement.
					return false;
				}
				return false;
			}
		});
		
		/*
		 * 搜索框的键盘完成事件
		 * 此处是搜索事件
		 */
		search.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only the keyboard's search action is handled. Any other action returns false and
				// keeps its default behaviour. The broadcasts match those of the icon tap.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					
					search.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.clean_search), null);
					search_state = 1;
					
					if(currIndex == 2){
						Intent t = new Intent("com.velrabex.adapter_notify");
						t.putExtra("keyword", search.getText().toString());
						getActivity().sendBroadcast(t);
					}else if(currIndex == 0){
						Intent intent= new Intent("com.velrabex.refresh_map");
						intent.putExtra("keyword", search.getText().toString());
						intent.putExtra("radius", mdistance);
						getActivity().sendBroadcast(intent);
						
					}
					
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);//关闭软键盘
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Expects map key "res" holding a JSONObject with a "categories" array of objects that have
	 * "cat_id" and "name". A missing key or wrong type throws and is caught. Rows added before the
	 * failure stay in list_class.
	 */
	public void parseJson(HashMap<String, Object> map) {
		try {
			JSONObject res = (JSONObject) map.get("res");
			// A missing result leaves list_class as it was, and the caller still sends the
			// screening broadcast.
			if(res == null){
				return;
			}
			JSONArray categories = res.getJSONArray("categories");
			for(int i =0;i<categories.length();i++){
				JSONObject obj = categories.getJSONObject(i);
				Data data = new Data();
				data.id = obj.getString("cat_id");
				data.name = obj.getString("name");
				list_class.add(data);
			}
			LhyUtils.log("list_class:" + list_class.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void registerClassBrocast() {
		screeningReceiver = new ScreeningReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrabex.screening");
		// Receives the action that Task_Class sends after parsing.
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(screeningReceiver, filter);

	}
	public void registerBrocast() {
		changeCityReceiver = new BroadcastChangeCity();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrabex.change_city");
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(changeCityReceiver, filter);

	}
	
	/**
	 * The three rows route to this fragment's onClick, which dismisses the popup and broadcasts
	 * the chosen sort key.
	 */
	public void initOrderPopupWindow(){
		View view_order = inf.inflate(R.layout.popwindow_order, null);
		pop_order = new PopupWindow(view_order, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pop_order.setOutsideTouchable(true);  // 设置可允许在外点击消失
		// A focusable popup takes key input, so the back key can dismiss it.
		pop_order.setFocusable(true);
		
		
		pop_order.setBackgroundDrawable(getResources().getDrawable(R.drawable.translate_white));// 此处作用可以在外点击消失
		view_order.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 // Outside touches reach this listener because the popup is outside-touchable.
				 // Returning false leaves the event unconsumed.
				 if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					 pop_order.dismiss();
                     return false;
		            }
				return false;
			
			}
		});
		view_order.findViewById(R.id.distance).setOnClickListener(this);
		view_order.findViewById(R.id.collect).setOnClickListener(this);
		view_order.findViewById(R.id.experience).setOnClickListener(this);
	}
	/**
	 * 创建PopupWindow
	 */
	public void initScreeningPopupWindow() {
		// Each call inflates a new content view and replaces pop_screening, so rows are never
		// added twice to the same popup. An empty list gives one placeholder row. With three
		// categories you get "全部" plus three rows, and the third gets the bottom background.
		View view_screening = inf.inflate(R.layout.popwindow_screening, null);
		pop_screening = new PopupWindow(view_screening, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pop_screening.setOutsideTouchable(true);  // 设置可允许在外点击消失
		pop_screening.setFocusable(true);
		pop_screening.setBackgroundDrawable(getResources().getDrawable(R.drawable.translate_white));// 此处作用可以在外点击消失
		LinearLayout linearLayout = (LinearLayout) view_screening.findViewById(R.id.linear_popwindow);
		// The placeholder row gets no text and no click listener from this code.
		if (list_class.size() == 0) {
			TextView t = (TextView) inf.inflate(R.layout.screening_text, null);
			t.setBackgroundResource(R.drawable.popwindow_top_over2);
			linearLayout.addView(t);
		} else {
			TextView all = (TextView) inf.inflate(R.layout.screening_text, null);
			all.setText("全部");
			all.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pop_screening.dismiss();
					Intent t = new Intent("com.velrabex.adapter_notify");
					// An empty cat_id is the "all categories" filter.
					t.putExtra("cat_id", "");
					getActivity().sendBroadcast(t);
				}
			});
			all.setBackgroundResource(R.drawable.popwindow_top_over2);
			linearLayout.addView(all);
			for (int i = 0; i < list_class.size(); i++) {
				TextView t = (TextView) inf.inflate(R.layout.screening_text, null);
				t.setText(list_class.get(i).name);
				// The listener captures the index, not the Data, so list_class is read again at
				// click time.
				final int temp = i;
				t.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						pop_screening.dismiss();
						Intent t = new Intent("com.velrabex.adapter_notify");
						t.putExtra("cat_id", list_class.get(temp).id);
						getActivity().sendBroadcast(t);
					}
				});
				// Backgrounds give the stack a top row ("全部"), centre rows, and a bottom row for
				// the last category.
				if (i == list_class.size() - 1) {
					t.setBackgroundResource(R.drawable.popwindow_bottom);
				} else {
					t.setBackgroundResource(R.drawable.popwindow_center);
				}
				linearLayout.addView(t);
			}
		}
		
		view_screening.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					 pop_screening.dismiss();
                     return false;
		            }
				return false;
			
			}
		});
	}

	/**
	 * 定义菜单点击事件
	 */
	public class MyOnClickListener implements OnClickListener{
		/**
		 * Tab position, 0 to 2, matching list_fragment and currIndex.
		 */
		private int index = 0;
		public MyOnClickListener(int i){
			index = i;
		}
		@Override
		public void onClick(View v) {
			// One tab step for the cursor is two offsets, plus the image width, plus 5. With a 720
			// px screen and bmpW 100: offset = (360-100)/2 = 130, one = 260+100+5 = 365, two =
			// 730.
			int one = offset * 2 +bmpW + 5;// 页卡1 -> 页卡2 偏移量
	        int two = one * 2;// 页卡1 -> 页卡3 偏移量 
			Animation animation = null;
			String name = "";
			switch (index) {
			case 0:
				name = "LocationOverlayDemo";
				// showMapTab() builds and starts its own animation and sets currIndex to 0. The local
				// animation here stays null, so the block below does not animate a second time.
				showMapTab(animation);
				break;
			case 1:
				if(currIndex == 0){
					// Start x depends on the old tab. Tab 0 starts at offset, the others at one or
					// two. Tapping the tab already selected leaves animation null, so the cursor
					// does not move.
					animation = new TranslateAnimation(offset, one, 0, 0);
				}else if(currIndex == 2){
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				name = "Brand";
				nav_tab.setVisibility(View.GONE);
				home.fg = new Brand();
				t2.setTextColor(COLOR_TEXT_SELECTED);
				t3.setTextColor(COLOR_TEXT_UNSELECTED);
				t1.setTextColor(COLOR_TEXT_UNSELECTED);
				LhyUtils.umengEvent(getActivity(), HomePager.class+"/"+LocationOverlayDemo.class, null);
				break;
			case 2://切换时需要将上面的过滤和排序按钮显示出来
				if(currIndex == 0){
					animation = new TranslateAnimation(offset, two, 0, 0);
				}else if(currIndex == 1){
					animation = new TranslateAnimation(one,two, 0, 0);
				}
				name = "SelectLesson";
				v_city.setText(app.city);
				nav_tab.setVisibility(View.VISIBLE);
				view.findViewById(R.id.fun1_train).setVisibility(View.VISIBLE);
				view.findViewById(R.id.fun2_train).setVisibility(View.VISIBLE);
				home.fg = new SelectLesson();
				t3.setTextColor(COLOR_TEXT_SELECTED);
				t2.setTextColor(COLOR_TEXT_UNSELECTED);
				t1.setTextColor(COLOR_TEXT_UNSELECTED);
				fun1_img.setImageResource(R.drawable.screening);
				fun1_text.setText("筛选");
				fun2_img.setImageResource(R.drawable.order);
				fun2_text.setText("排序");
				fun2_text.setTextColor(COLOR_TEXT_UNSELECTED);
				fun1_text.setTextColor(COLOR_TEXT_UNSELECTED);
				LhyUtils.umengEvent(getActivity(), HomePager.class+"/"+Brand.class, null);
				break;
			default:
				break;
			}
			// Stored only after the animation is chosen, because that choice needs the previous
			// tab.
			currIndex = index;
			if(animation != null){
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300);
				cursor.startAnimation(animation);
			}
			// The fragment shown comes from list_fragment by index, not from home.fg.
			switchContent(list_fragment.get(index),name);
		}
	}

	/**
	 * Recolours the tabs and restores the map/list buttons from map_selected, then slides the
	 * cursor from the current tab to x 0. For example, from tab 2 with two = 730 it runs 730 to 0.
	 * A passed animation is used only when currIndex is already 0, because the branches below
	 * replace it.
	 */
	public void showMapTab(Animation animation) {
		int one = offset * 2 +bmpW + 5;// 页卡1 -> 页卡2 偏移量
        int two = one * 2;// 页卡1 -> 页卡3 偏移量 
		nav_tab.setVisibility(View.VISIBLE);
		view.findViewById(R.id.fun1_train).setVisibility(View.GONE);
		view.findViewById(R.id.fun2_train).setVisibility(View.GONE);
		home.fg = new LocationOverlayDemo();
		t1.setTextColor(COLOR_TEXT_SELECTED);
		t2.setTextColor(COLOR_TEXT_UNSELECTED);
		t3.setTextColor(COLOR_TEXT_UNSELECTED);
		
		// map_selected keeps the last map/list choice, so coming back to the map tab shows the
		// same button selected.
		if(map_selected){
			fun1_img.setImageResource(R.drawable.selector_map_select);
			fun2_img.setImageResource(R.drawable.selector_map_list_unselect);
			fun1_text.setTextColor(COLOR_TEXT_SELECTED);
			fun2_text.setTextColor(COLOR_TEXT_UNSELECTED);
		}else{
			fun1_img.setImageResource(R.drawable.selector_map_unselect);
			fun2_img.setImageResource(R.drawable.selector_map_list_select);
			fun2_text.setTextColor(COLOR_TEXT_SELECTED);
			fun1_text.setTextColor(COLOR_TEXT_UNSELECTED);
		}
		fun1_text.setText("地图");
		fun2_text.setText("列表");
		if (currIndex == 1) {
			animation = new TranslateAnimation(one, 0, 0, 0);
		} else if (currIndex == 2) {
			animation = new TranslateAnimation(two, 0, 0, 0);
		}
		if(animation!= null){
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
		// Reset after the animation choice, which reads the old tab.
		currIndex = 0;
	}
private static final int COLOR_TEXT_UNSELECTED = 0xff8f8f8f;
private static final int COLOR_TEXT_SELECTED = 0xff2792da;
/**
 * Used for function-button taps and by the page listener, while tab clicks use
 * COLOR_TEXT_SELECTED.
 */
private static final int COLOR_TEXT_HIGHLIGHT = 0xff009aff;
/**
 * True at start, so map mode is shown first. fun1 and fun2 set it on any tab, including tab 2,
 * where the tap opens a popup.
 */
private boolean map_selected = true;
	/**
	 * 页卡切换监听
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Computed when the listener is constructed, from offset and bmpW at that moment.
		 */
		private int one = offset * 2 + bmpW + 5;// 页卡1 -> 页卡2 偏移量
		private int two = one * 2;// 页卡1 -> 页卡3 偏移量
		
		@Override
		public void onPageSelected(int arg0) {
			// Only pages 1 and 2 have cases. Page 0 just stores currIndex, with no animation or
			// colour change.
			Animation animation = null;
			switch (arg0) {
			case 1:
				nav_tab.setVisibility(View.GONE);
				home.fg = new Brand();
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				t3.setTextColor(COLOR_TEXT_HIGHLIGHT);
				t2.setTextColor(COLOR_TEXT_UNSELECTED);
				t1.setTextColor(COLOR_TEXT_UNSELECTED);
				break;
			case 2:
				v_city.setText(app.city);
				nav_tab.setVisibility(View.VISIBLE);
				view.findViewById(R.id.fun1_train).setVisibility(View.VISIBLE);
				view.findViewById(R.id.fun2_train).setVisibility(View.VISIBLE);
				home.fg = new SelectLesson();
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				t1.setTextColor(COLOR_TEXT_HIGHLIGHT);
				t2.setTextColor(COLOR_TEXT_UNSELECTED);
				t3.setTextColor(COLOR_TEXT_UNSELECTED);
				fun1_img.setImageResource(R.drawable.screening);
				fun1_text.setText("筛选");
				fun2_img.setImageResource(R.drawable.order);
				fun2_text.setText("排序");
				fun2_text.setTextColor(COLOR_TEXT_UNSELECTED);
				fun1_text.setTextColor(COLOR_TEXT_UNSELECTED);
				break;
			default:
				break;
			}
			currIndex = arg0;
				if(animation != null){
					animation.setFillAfter(true);// True:图片停在动画结束位置
					animation.setDuration(300);
					cursor.startAnimation(animation);
				}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	}

	/**
	 * 定义FragmentPagerAdapter适配器
	 */
	public void setStatePagerAdapter() {

		// POSITION_NONE makes the pager treat every page as removed on each data-set change and
		// rebuild them all.
		spa = new FragmentPagerAdapter(getActivity().getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return list_fragment.get(position);
			}

			@Override
			public int getCount() {
				return list_fragment.size();
			}

			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}

			@Override
			public Object instantiateItem(View container, int position) {
				instantiateItem(container, position);
				return super.instantiateItem(container, position);
			}
		};

		// mPager must already be assigned. InitViewPager sets it before calling here.
		mPager.setAdapter(spa);
	}
	/**
	 * 初始化ViewPager
	 */
	private void InitViewPager(List<Fragment> list_fragment) {
		mPager = (ViewPager) view.findViewById(R.id.vPager);// 获得ViewPager对象
		setStatePagerAdapter();
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());// 为ViewPager对象设置一个数据改变监听器
		mPager.setOffscreenPageLimit(3);//储存各模块使其有下一模块的"预先载入"，点击切换模块平滑
		
	}

	/**
	 * 初始化动画
	 */
	private void InitImageView() {// 设置动画
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		cursor = (ImageView) view.findViewById(R.id.cursor);// 获得ImageView对象
		// Sets the cursor view's width to half the screen.
		LayoutParams para = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(screen_width/2, LayoutParams.WRAP_CONTENT));
		cursor.setLayoutParams(para); // 改变ImageView的宽度为屏幕的一半
		// offset is derived from bmpW. A 720 px screen with bmpW 100 gives offset (360-100)/2 =
		// 130, and the matrix shifts the image right by that much.
		bmpW = cursor.getWidth();// 获取图片宽度
		offset = (screen_width/2 - bmpW) / 2;// 计算偏移量，使其居中显示
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * 初始化菜单
	 */
	private void InitTextView() {
		t1 = (TextView) view.findViewById(R.id.text1);
		t2 = (TextView) view.findViewById(R.id.text2);
		t3 = (TextView) view.findViewById(R.id.text3);
		// The integer is the tab index passed to each listener.
		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));
		t3.setOnClickListener(new MyOnClickListener(2));
	}
	@Override
	public void onClick(View v) {
		 switch(v.getId()){
		 // The city label gets this listener only in BroadcastChangeCity, so it stays unclickable
		 // until the first change_city broadcast. The "id" extra carries the launching fragment's
		 // class string, SelectLesson on tab 2 and the map otherwise.
		 case R.id.city:
			 Intent t;
			 if(currIndex == 2){
				 t = new Intent(getActivity(),City.class);
					t.putExtra("id", SelectLesson.class.toString());
					startActivity(t);
			 }else{
				 t = new Intent(getActivity(),City.class);
					t.putExtra("id", LocationOverlayDemo.class.toString());
					startActivity(t);
			 }
			 
			LhyUtils.umengEvent(getActivity(), HomePager.class+"2"+City.class, null);
		 break;
		case R.id.fun1:
			if(currIndex == 2){
				// On tab 2 the screening popup drops below fun1, shifted 15 dp left and 3 dp down.
				// On tab 0 the map is told to switch to map mode. On tab 1 only map_selected and
				// analytics change.
				pop_screening.showAsDropDown(view.findViewById(R.id.fun1),util.dip2px(getActivity(), -15), util.dip2px(getActivity(), 3));
			}else if(currIndex == 0){
				
				
				fun1_img.setImageResource(R.drawable.selector_map_select);
				fun2_img.setImageResource(R.drawable.selector_map_list_unselect);
				fun1_text.setTextColor(COLOR_TEXT_HIGHLIGHT);
				fun2_text.setTextColor(COLOR_TEXT_UNSELECTED);
				Intent intent_map = new Intent("com.velrabex.map");
				intent_map.putExtra("map", "map");
				getActivity().sendBroadcast(intent_map);
			}
			map_selected = true;
			LhyUtils.umengEvent(getActivity(), HomePager.class+"/map", null);
			break;
		case R.id.fun2:
			if(currIndex == 2){
				pop_order.showAsDropDown(view.findViewById(R.id.fun2), util.dip2px(getActivity(), -15), util.dip2px(getActivity(), 3));
			}else if(currIndex == 0){
				
				fun1_img.setImageResource(R.drawable.selector_map_unselect);
				fun2_img.setImageResource(R.drawable.selector_map_list_select);
				fun2_text.setTextColor(COLOR_TEXT_HIGHLIGHT);
				fun1_text.setTextColor(COLOR_TEXT_UNSELECTED);
				Intent intent_map = new Intent("com.velrabex.map");
				intent_map.putExtra("map", "map_list");
				getActivity().sendBroadcast(intent_map);
			}
			map_selected = false;
			LhyUtils.umengEvent(getActivity(), HomePager.class+"/map_list", null);
			break;
		case R.id.distance:
		case R.id.collect:
		case R.id.experience:
			// the sort popup's items: SelectLesson sends the order with its searches
			pop_order.dismiss();
			Intent order = new Intent("com.velrabex.adapter_notify");
			order.putExtra("order", v.getId() == R.id.distance ? "distance" : v.getId() == R.id.collect ? "collect" : "exp");
			getActivity().sendBroadcast(order);
			break;

		default:
			break;
		}
		
		
	}
	
	 
	
	/**
	 * 自定义广播
	 * 
	 *
	 */
	class BroadcastChangeCity extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A "refresh" state triggers an adapter_notify broadcast with no extras. A missing
			// city extra leaves the label empty.
			String state = intent.getStringExtra("state");
			String city = intent.getStringExtra("city");
			if(state!= null&&state.equals("refresh")){
				Intent t = new Intent("com.velrabex.adapter_notify");
				getActivity().sendBroadcast(t);
			}
			v_city.setText(city);
			// Setting the listener on each receipt is harmless, because it is the same listener
			// every time.
			v_city.setOnClickListener(HomePager.this);
			LhyUtils.log("receiver:"+city);
		}

	}
	class ScreeningReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the popup from the current list_class, which Task_Class has just filled.
			initScreeningPopupWindow();
		}
		
	}
	private final int NAVCOUNT = 2;//导航栏按钮数
	/**
	 * Search radius shown as km in the label, starting at 3 and sent with every map keyword
	 * search.
	 */
	private int mdistance = 3;
	/**
	 * Stores the radius, asks the map to refresh with only the radius (no keyword), and writes it
	 * into the city label. For example, 5 shows "5km" until the next change_city broadcast or a
	 * switch to tab 2 puts a city back.
	 */
	public void change_distance(int distance){
		mdistance = distance;
		Intent intent= new Intent("com.velrabex.refresh_map");
		intent.putExtra("radius", distance);
		getActivity().sendBroadcast(intent);
		this.v_city.setText(distance+"km");
		this.v_city.setTextColor(COLOR_TEXT_SELECTED);
	}
	//实时监听此搜索输入框，根据输入内容改变图标样式并保存搜索关键字
	private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
		private boolean isnull = true;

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
			// Both branches copy the text into app.keyword on every edit. Only becoming empty also
			// resets the icon and search_state, so clearing the box by hand matches a tap on the
			// clear icon.
			if (TextUtils.isEmpty(s)) {
				search.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.selector_search), null);
				search_state = 0;
				app.keyword = search.getText().toString();
			} else if (!TextUtils.isEmpty(s)) {
				app.keyword = search.getText().toString();
			}
		}
	};
	public class MyPagerAdapter extends FragmentPagerAdapter{

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Object instantiateItem(View container, int position) {
			// Returns the list entry directly, without the FragmentPagerAdapter's own
			// instantiation.
			return list_fragment.get(position);
		}
		@Override
		public Fragment getItem(int position) {
			return list_fragment.get(position);
		}

		@Override
		public int getCount() {
			return list_fragment.size();
		}
	}

	class Task_Class extends BaseThread {
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// The request is built with no key-value pairs.
			return new ArrayList<NameValuePair>();
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// The screening broadcast is sent even if parsing failed or returned early, so the
			// popup is then rebuilt with whatever list_class holds. It is not sent once the
			// fragment has left its activity.
			parseJson(map);
			Intent intent = new Intent("com.velrabex.screening");
			if (getActivity() != null)
				getActivity().sendBroadcast(intent);
		}

	}
	
}
