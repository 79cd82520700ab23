/*
 * Shows nearby venues on a map and in a list, built around the user's position or a chosen point.
 * A position comes from one of four sources: a city already stored in the application, a one-shot
 * fix from the location client, a long press on the map, or a refresh broadcast. Each source sets
 * the map's location dot and starts a Task. The Task sends coordinates, radius, keyword and city
 * code, then refills the shared venue list from the JSON reply. It then redraws the markers and
 * the list adapter from that list. Three broadcast receivers are registered when the view is
 * created and unregistered when it is destroyed.
 */
package com.draratia.pkapp.baidumap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.velrabex.R;
import com.velrabex.VenueDetail;
import com.velrabex.base.BaseThread;
import com.draratia.pkapp.util.BroadcastConstant;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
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
import org.json.JSONObject;

/**
 * 结合定位SDK实现定位，在地图上绘制场馆标记，点击标记时弹出信息窗
 */
public class LocationOverlayDemo extends Fragment implements BaiduMap.OnMapClickListener,
		BaiduMap.OnMapLongClickListener {

	// 定位相关
	LocationClient mLocClient;
	/**
	 * Receives fixes from the location client; it is registered only when initLocation runs.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	private MyLocationConfiguration.LocationMode mCurrentMode;
	BitmapDescriptor mCurrentMarker;
	MapView mMapView;
	BaiduMap mBaiduMap;

	boolean isFirstLoc = true;// 是否首次定位
	boolean isRequest = false;// 是否手动触发请求定位
	Button requestLocButton;
	RadioGroup.OnCheckedChangeListener radioButtonListener;
	private BaseAdapter adapter;
	private View view;
	private ListView lv;
	private View map;
	/**
	 * Width of the default display in pixels, read once in init and used to scale the distance bar
	 * in each list row.
	 */
	private int screen_width;
	private UILApplication app;
	/**
	 * Centre of the last venue query; the refresh broadcast reuses these when it carries no
	 * latitude.
	 */
	private double mlng, mlat;
	private String mcityCode;
	private InfoWindow mInfoWindow;
	/**
	 * Phone fields may separate numbers with an ASCII comma (SPLIT1) or a full-width comma
	 * (SPLIT2).
	 */
	private final String SPLIT1 = ",";
	private final String SPLIT2 = "，";

	/**
	 * Left margin in dp of the distance bar in each list row.
	 */
	private int margin = 4;
	private PopupWindow pop_phone;
	/**
	 * Venue list shared by the markers, the list adapter and every click listener; marker
	 * z-indexes and list positions are indexes into it.
	 */
	private List<Data> list = new ArrayList<Data>();

	/**
	 * Search radius sent to the server; each location dot's accuracy is set to radius * 1000, so a
	 * radius of 5 gives 5000.
	 */
	private int radius;
	/**
	 * Every receiver registered by this fragment, kept so onDestroyView can unregister each one.
	 */
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

	public LocationOverlayDemo() {
	}

	/**
	 * The radius is set only here or by the refresh broadcast; the no-argument constructor leaves
	 * it at 0.
	 */
	public LocationOverlayDemo(int radius) {
		this.radius = radius;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated root is kept in a field because create, init and the phone popup look up
		// views in it.
		view = inflater.inflate(R.layout.activity_locationoverlay, null); 
		// init must run first because it sets app, and the branch below reads app.lat.
		init();
		registerMapBrocast();
		registerMarkerBrocast();
		registerMapChangeCityBrocast();
		// create must run before either location path, since both use mBaiduMap.
		create();
		// An app.lat other than -1 means coordinates are already stored, so they are used directly
		// and the location client is not started.
		if (app.lat != -1) {
			createNewLocation();
		}else {
			initLocation();
		}
		return view;
	}

	public void init() {
		//禁止自动弹键盘
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		lv = (ListView) view.findViewById(R.id.listView1);
		map = view.findViewById(R.id.map);
		screen_width = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		app = (UILApplication) getActivity().getApplication();
	}
	
	/**
	 * 注册切换城市的广播
	 */
	public void registerMapChangeCityBrocast() {
		BroadMapChangeCity broad = new BroadMapChangeCity();
		IntentFilter mapFilter = new IntentFilter();
		BroadcastConstant constant = new BroadcastConstant();
		mapFilter.addAction(constant.MAP_CHANGE_CITY);
		// Maximum priority puts these receivers first among ordered deliveries of the same action.
		mapFilter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(broad, mapFilter);
		receivers.add(broad);
	}
	
	/**
	 * 更新map
	 */
	public void registerMarkerBrocast() {
		BrocastRefreshMap broad = new BrocastRefreshMap();
		IntentFilter mapFilter = new IntentFilter();
		BroadcastConstant constant = new BroadcastConstant();
		mapFilter.addAction(constant.REFRESH_MAP);
		mapFilter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(broad, mapFilter);
		receivers.add(broad);
	}
	
	/*
	 * 切换城市后定位到当前城市
	 */
	public void createNewLocation() {
		// Puts the location dot at the stored application coordinates and recentres the map there.
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(radius * 1000)
				// 此处设置开发者获取到的方向信息，顺时针0-360
				.direction(360).latitude(app.lat)
				.longitude(app.lng).build();
		mBaiduMap.setMyLocationData(locData);
		LatLng ll = new LatLng(app.lat, app.lng);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		mBaiduMap.animateMapStatus(u);

		// A city code this fragment already holds is kept; a code is looked up from the
		// coordinates only when none is set.
		if (TextUtils.isEmpty(mcityCode)) 
			mcityCode = new LhyUtils().getCityInfo(getActivity(), app.lat, app.lng).get("cityCode");
		mlat = app.lat;
		mlng = app.lng;	
		
		// The Task refills the list and redraws markers once the server replies.
		Task task = new Task(true, mlat, mlng, this.mcityCode);
		task.execute("https://api.venuefinder.example/venues/list");
	}

	/**
	 * 点击切换地图列表显示状态
	 */
	public void registerMapBrocast() {
		BroacastMap broad = new BroacastMap();
		IntentFilter mapFilter = new IntentFilter();
		BroadcastConstant constant = new BroadcastConstant();
		mapFilter.addAction(constant.map_brAction);
		mapFilter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(broad, mapFilter);
		receivers.add(broad);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

	}

	/**
	 * Wires the locate button and sets up the map at zoom level 14, with this fragment handling
	 * map taps and long presses.
	 */
	public void create() {
		requestLocButton = (Button) view.findViewById(R.id.button1);
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		View.OnClickListener btnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// mCurrentMode is always set to NORMAL just above, so every click logs an
				// analytics event and requests a new fix.
				switch (mCurrentMode) {
				case NORMAL:
					LhyUtils.umengEvent(
							getActivity(),
							LocationOverlayDemo.class + "/location",
							null);
					requestLocClick();
					break;
				default:
					break;
				}
			}

		};
		requestLocButton.setOnClickListener(btnClickListener);

		// 地图初始化
		mMapView = (MapView) view.findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(14.0f);
		mBaiduMap.animateMapStatus(u);
		mBaiduMap.setOnMapClickListener(this);
		mBaiduMap.setOnMapLongClickListener(this);
	}

	/**
	 * Turns on the location layer and starts a location client that reports in bd09ll coordinates
	 * with address data.
	 */
	public void initLocation() {
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(getActivity());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all");
		
		// A scan span of 0 is passed here; the listener also stops the client after each fix, and
		// requestLocClick restarts it.
		option.setScanSpan(Integer.parseInt("0"));
		option.setPriority(1);
		option.disableCache(false);

		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/*
	 * 初始化marker点
	 */
	public void initOverlay(double lat, double lng) {
		double max_lat = 0;
		double max_lng = 0;
		double min_lat = 100000000000.0;
		double min_lng = 100000000000.0;
		// Clearing removes the previous markers, so only the current list is drawn.
		if (mBaiduMap != null) {
			mBaiduMap.clear();
		}
		// The bounds always include the query centre, so an empty list still gives bounds holding
		// that one point.
		LatLng latlng = new LatLng(lat, lng);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(latlng);
		for (int i = 0; i < list.size(); i++) {
			if (max_lat < list.get(i).lat)
				max_lat = list.get(i).lat;
			if (max_lng < list.get(i).lng)
				max_lng = list.get(i).lng;

			if (min_lat > list.get(i).lat)
				min_lat = list.get(i).lat;
			if (min_lng > list.get(i).lng)
				min_lng = list.get(i).lng;

			// 添加一个普通体验的点
			BitmapDescriptor bdD = null;
			// Venues with isexp == 1 get the marker_exp icon and all others get the plain marker.
			if (list.get(i).isexp == 1)
				bdD = BitmapDescriptorFactory.fromResource(R.drawable.marker_exp);
			else
				bdD = BitmapDescriptorFactory.fromResource(R.drawable.marker);
			builder.include(new LatLng(list.get(i).lat, list.get(i).lng));
			LatLng llD = new LatLng(list.get(i).lat, list.get(i).lng);
			OverlayOptions ooD = new MarkerOptions().position(llD).icon(bdD)
					.perspective(false);
			Marker mMarkerD = (Marker) (mBaiduMap.addOverlay(ooD));
			// The z-index stores the list index, which the click listener reads back; the list
			// must not change between drawing and a marker click.
			mMarkerD.setZIndex(i);
		}

		if (list.size() == 0) {
			max_lat = app.location_lat;
			max_lng = app.location_lng;
			min_lat = app.location_lat;
			min_lng = app.location_lng;
		}
		// Animates the camera so the query centre and every venue fit on screen.
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory
				.newLatLngBounds(builder.build()));

		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(final Marker marker) {
				// The marker's z-index is the position of its venue in list, as set when the
				// markers were drawn.
				final int index = marker.getZIndex();
				LatLng ll = marker.getPosition();
				Point p = mBaiduMap.getProjection().toScreenLocation(ll); 
				// The anchor moves 35 px up and 3 px left on screen before being turned back into
				// a LatLng, so the info window opens slightly above and left of the marker.
				p.y -= 35;
				p.x -= 3;
				LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
	
				InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					public void onInfoWindowClick() {
						Intent t = new Intent(getActivity(),
								VenueDetail.class);
						t.putExtra("vid", list.get(index).vid);
						startActivity(t);
						Map<String, String> map = new HashMap<String, String>();
						map.put("vid", list.get(index).vid);
						LhyUtils.umengEvent(
								getActivity(),
								LocationOverlayDemo.class
										+ "2"
										+ VenueDetail.class, map);
					}
				};

				// Builds the info window from map_label: name, course count, distance from the
				// last located position, and a phone button.
				View over_view = getActivity().getLayoutInflater().inflate(R.layout.map_label, null);
				TextView venue = (TextView) ViewHolder.get(over_view, R.id.venue_name);
				TextView count = (TextView) ViewHolder.get(over_view, R.id.count);
				TextView tv_distance = (TextView) ViewHolder.get(over_view, R.id.distance);
				TextView weizhan = (TextView) ViewHolder.get(over_view, R.id.weizhan);
				TextView vip = (TextView) ViewHolder.get(over_view, R.id.vipSite);
				venue.setText(list.get(index).vname);
				count.setText("共有" + list.get(index).count+"个课程");
				LhyUtils.log("================"+list.get(index).count+"个课程");
				// 两点之间的距离
				LhyUtils util = new LhyUtils();
				double distance = util.getDistance(new LatLng(app.location_lat,
						app.location_lng),
						new LatLng(list.get(index).lat, list.get(index).lng)) / 1000;
				tv_distance.setText(util.format(distance, 2) + "km");
				// For non-isexp venues the weizhan and vipSite labels are hidden.
				if (list.get(index).isexp == 0) {
					weizhan.setVisibility(View.GONE);
					vip.setVisibility(View.GONE);
				}
				
				// With neither a landline nor a mobile number, the phone icon is greyed and
				// disabled, so the dial listener below cannot fire.
				if (TextUtils.isEmpty(list.get(index).telephone)&&TextUtils.isEmpty(list.get(index).mobile)) {
					ImageView img_phone = (ImageView) over_view.findViewById(R.id.img_phone);
					img_phone.setBackgroundResource(R.drawable.phone_gray);
					img_phone.setEnabled(false);
					over_view.findViewById(R.id.rela_phone).setBackgroundResource(R.drawable.shape_phone_gray);
				}
				
				over_view.findViewById(R.id.img_phone).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String[] phonenum = null;
						// The ASCII comma is tried first, so "111,222" gives two numbers. With no
						// comma, the whole string is one entry. If the landline is empty, the
						// mobile field is split the same way instead.
						if (list.get(index).telephone.contains(SPLIT1)) {
							phonenum = list.get(index).telephone.split(SPLIT1);
						} else {
							phonenum = list.get(index).telephone.split(SPLIT2);
						}
						// 没有座机号码时改用手机号码
						if (phonenum.length <= 0 || TextUtils.isEmpty(list.get(index).telephone)) {
							if (list.get(index).mobile.contains(SPLIT1)) {
								phonenum = list.get(index).mobile.split(SPLIT1);
							} else {
								phonenum = list.get(index).mobile.split(SPLIT2);
							}
						}
						// No number shows a toast, one number opens the dialler directly, and
						// several open a popup to choose from.
						if (phonenum.length <= 0) {
							Toast.makeText(getActivity(), R.string.no_phone,
									Toast.LENGTH_SHORT).show();
						} else if (phonenum.length == 1) {
							Intent intent = new Intent(
									Intent.ACTION_DIAL,
									Uri.parse("tel:" + phonenum[0]));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else {
							initPhonePopwindow(phonenum);
						}
					}
				});
				
				
				// Tapping the label view itself opens the venue detail, the same as the info
				// window's own click listener.
				over_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent t = new Intent(getActivity(),
								VenueDetail.class);
						t.putExtra("vid", list.get(index).vid);
						startActivity(t);
						Map<String, String> map = new HashMap<String, String>();
						map.put("vid", list.get(index).vid);
						LhyUtils.umengEvent(
								getActivity(),
								LocationOverlayDemo.class
										+ "2"
										+ VenueDetail.class, map);
					}
				});

				// The window is stored in mInfoWindow and hidden again by onMapClick.
				mInfoWindow = new InfoWindow(over_view, llInfo,
						listener);
				mBaiduMap.showInfoWindow(mInfoWindow);
				// Returning true marks the marker click as handled.
				return true;

			}
		});
	}

	/*
	 * map 当前位置接口
	 */
	public void requestLocClick() {
		// The client is created lazily, because onCreateView skips initLocation when stored
		// coordinates exist.
		if (mLocClient == null) {
			// 定位初始化
			initLocation();
		}
		// Markers are cleared at once; they come back when the new fix triggers a Task.
		mBaiduMap.clear();
		// isRequest makes the listener recentre the map on the next fix, not only on the first
		// one.
		isRequest = true;
		mLocClient.start();
		mLocClient.requestLocation();
		Toast.makeText(getActivity(), "正在定位……", Toast.LENGTH_SHORT).show();
	}

	/*
	 * 设置list地图
	 */
	public void create_map_list() {
		setAdapter();
		setItemClick();

	}

	/**
	 * The adapter is built once and bound to the list view; later calls only notify it that list
	 * changed.
	 */
	public void setAdapter() {
		if (adapter == null) {
			adapter = new BaseAdapter() {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					if (convertView == null) {
						convertView = getActivity().getLayoutInflater().inflate(R.layout.maplist_listview, null);
					}
					ImageView image = (ImageView) ViewHolder.get(convertView,
							R.id.imageView1);
					TextView venue = (TextView) ViewHolder.get(convertView,
							R.id.venue);
					TextView count = (TextView) ViewHolder.get(convertView,
							R.id.count);
					TextView phone = (TextView) ViewHolder.get(convertView,
							R.id.phone);
					TextView addr = (TextView) ViewHolder.get(convertView,
							R.id.address);
					TextView tv_distance = (TextView) ViewHolder.get(
							convertView, R.id.distance);
					ImageView distance_line = (ImageView) ViewHolder.get(
							convertView, R.id.distance_line);
					TextView type = (TextView) ViewHolder.get(convertView,
							R.id.lesson_type);
					
					new Loader(list.get(position).image, image);

					try {
						venue.setText((list.get(position).vname == null ||
								list.get(position).vname.equals("")) ? "未知" : list.get(position).vname);
					} catch (Exception e) {
					}
					count.setText("共有" + list.get(position).count + "个课程");
					// A missing address is shown as "未知", and the literal text "null" also counts
					// as missing.
					addr.setText((list.get(position).addr == null
							|| list.get(position).addr.equals("null") || list
							.get(position).addr.equals("")) ? "未知" : list
							.get(position).addr);
					phone.setText(list.get(position).telephone);
					LhyUtils util = new LhyUtils();
					double distance = util
							.getDistance(
									new LatLng(app.location_lat,
											app.location_lng),
									new LatLng(list.get(position).lat,
											list.get(position).lng)) / 1000;
					// Distances below 100 are shown with two decimals plus "km"; anything larger
					// shows ">100km".
					if (distance < 100)
						tv_distance.setText(util.format(distance, 2) + "km");
					else
						tv_distance.setText(">100km");

					// The distance bar scales with distance. On a 1080 px screen the base is 540 /
					// 12 = 45 px. Beyond 10 the bar is capped at 450 px, below 1 it is 67 px, and
					// at 3.2 it is 144 px.
					int line_base_width = (screen_width / 2) / 12;
					RelativeLayout.LayoutParams params = null;
					if (distance > 10) {
						params = new RelativeLayout.LayoutParams(
								line_base_width * 10, util.dip2px(getActivity(), 1));
					} else if (distance < 1) {
						params = new RelativeLayout.LayoutParams(
								(int) (line_base_width * 1.5),
								util.dip2px(getActivity(), 1));
					} else {
						params = new RelativeLayout.LayoutParams(
								(int) (line_base_width * distance),
								util.dip2px(getActivity(), 1));
					}
					params.setMargins(util.dip2px(getActivity(), margin), util
							.dip2px(getActivity(), 6), 0, 0);
					distance_line.setLayoutParams(params);
					// The lesson_type label stays INVISIBLE rather than GONE, so rows keep the
					// same layout.
					if (list.get(position).isexp == 1) {
						type.setVisibility(View.VISIBLE);
					} else {
						type.setVisibility(View.INVISIBLE);
					}
					return convertView;
				}

				// getItem and getItemId return placeholders; the click listener reads list by
				// position directly.
				public long getItemId(int position) {
					return 0;
				}

				public Object getItem(int position) {
					return null;
				}

				public int getCount() {
					return list.size();
				}
			};
			lv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Tapping a row opens the venue detail with that row's vid and logs an analytics event
	 * carrying it.
	 */
	public void setItemClick() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent t = new Intent(getActivity(), VenueDetail.class);
				t.putExtra("vid", list.get(position).vid);
				startActivity(t);
				Map<String, String> map = new HashMap<String, String>();
				map.put("vid", list.get(position).vid);
				LhyUtils.umengEvent(
						getActivity(),
						LocationOverlayDemo.class
								+ "2"
								+ VenueDetail.class, map);
			}

		});
	}
	
	
	/**
	 * Appends venues from the "venues" array under the "res" entry; callers must clear list first.
	 * With no "res", nothing is added.
	 */
	public void parseJson(HashMap<String, Object> map) {
		try {
			JSONObject res = (JSONObject) map.get("res");
			if (res != null) {
				JSONArray venues = res.getJSONArray("venues");
				// getString, getDouble and getInt throw on a missing key, which ends the loop;
				// venues parsed before the bad entry stay in the list.
				for (int i = 0; i < venues.length(); i++) {
					JSONObject obj = venues.getJSONObject(i);
					Data data = new Data();
					data.vid = obj.getString("vid");
					data.vname = obj.getString("name");
					data.image = obj.getString("logo");
					data.lng = obj.getDouble("lng");
					data.lat = obj.getDouble("lat");
					data.addr = obj.getString("addr");
					data.count = obj.getString("course_num");
					data.is_try = obj.getInt("is_try");
					data.telephone = obj.getString("tel");
					data.mobile = obj.getString("mobile");
					data.isexp = obj.getInt("isexp");
					list.add(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows a full-screen popup with one row per number; tapping a row dials that number and
	 * closes the popup.
	 */
	public void initPhonePopwindow(final String[] phonenum) {
		View view_phone = getActivity().getLayoutInflater().inflate(R.layout.phone, null);
		pop_phone = new PopupWindow(view_phone, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Focus, outside touch and a drawable background are set together so touches outside can
		// reach the listener below.
		pop_phone.setOutsideTouchable(true);
		pop_phone.setFocusable(true);
		pop_phone.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.transparent));

		view_phone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_OUTSIDE)
					pop_phone.dismiss();
				return false;
			}
		});

		// The popup root fills the screen, so a tap anywhere other than a number row dismisses it.
		view_phone.findViewById(R.id.parent).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						pop_phone.dismiss();
					}
				});

		LinearLayout linear = (LinearLayout) view_phone
				.findViewById(R.id.linear);
		final String[] tem = phonenum;
		for (int i = 0; i < phonenum.length; i++) {
			View v_phone = getActivity().getLayoutInflater().inflate(R.layout.call_phone,
					null);
			TextView phone = (TextView) v_phone.findViewById(R.id.phone);
			phone.setText(phonenum[i]);
			// Each row's listener keeps its own index, so each row dials its own number.
			final int index = i;
			phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + tem[index]));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					pop_phone.dismiss();
				}
			});
			linear.addView(v_phone);
		}
		// The popup is anchored to this fragment's parent view and shown at the bottom.
		pop_phone.showAtLocation((View) view.findViewById(R.id.parent),
				Gravity.BOTTOM, 0, 0);	
	}

	@Override
	public void onPause() {
		// The MapView needs the fragment's pause and resume calls passed on; page-time analytics
		// are ended here and started in onResume.
		mMapView.onPause();
		MobclickAgent.onPageEnd(getClass().toString());
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		MobclickAgent.onPageStart(getClass().toString());
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Undoes every registration made in onCreateView, and the list is emptied so a recreated
		// view starts fresh.
		for (BroadcastReceiver r : receivers)
			getActivity().unregisterReceiver(r);
		receivers.clear();
		super.onDestroyView();
	}

	/**
	 * The location client is stopped only if it was created, then the location layer and the
	 * MapView are torn down.
	 */
	@Override
	public void onDestroy() {
		// 退出时销毁定位
		if (mLocClient != null)
			mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}
	
	@Override
	public void onMapLongClick(LatLng latlng) {
		// A long press moves the query centre to the pressed point and searches around it.
		LhyUtils.log("long click:" + latlng.latitude + ":" + latlng.longitude);
		Vibrator vibrator = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);
		// Gives 50 ms of vibration as feedback for the long press.
		vibrator.vibrate(50);
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(radius * 1000)
				// 此处设置开发者获取到的方向信息，顺时针0-360
				.direction(360).latitude(latlng.latitude)
				.longitude(latlng.longitude).build();
		mBaiduMap.setMyLocationData(locData);
		LatLng ll = new LatLng(latlng.latitude, latlng.longitude);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		mBaiduMap.animateMapStatus(u);
		mlat = latlng.latitude;
		mlng = latlng.longitude;
		// The city code is blanked so the Task looks it up from the pressed coordinates.
		mcityCode = "";
		Task task = new Task(true, mlat, mlng, mcityCode);
		task.execute("https://api.venuefinder.example/venues/list");
	}

	@Override
	public void onMapClick(LatLng arg0) {
		// Any map tap closes the open venue info window.
		mBaiduMap.hideInfoWindow();
	}

	@Override
	public boolean onMapPoiClick(MapPoi arg0) {
		return false;
	}
	
	/**
	 * 地图切换城市显示
	 * */
	class BroadMapChangeCity extends BroadcastReceiver {
		/**
		 * On a city-change broadcast, the map recentres on the application's stored coordinates.
		 */
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			createNewLocation();
		}
	}

	/**
	 * 更新地图
	 * */
	class BrocastRefreshMap extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The radius defaults to 10 if the extra is absent, and it stays in the field for
			// later queries.
			radius = intent.getIntExtra("radius", 10);
			double lat = intent.getDoubleExtra("lat", -1);
			double lng = intent.getDoubleExtra("lng", -1);
			String code = intent.getStringExtra("cityCode");
			
			// Latitude -1 means no coordinates were sent, so the last query centre and city code
			// are searched again; otherwise the broadcast's own point and city code are used.
			if (lat == -1) {
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(radius * 1000)
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(360).latitude(mlat)
						.longitude(mlng).build();
				mBaiduMap.setMyLocationData(locData);
				LatLng ll = new LatLng(mlat, mlng);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				Task task = new Task(true, mlat,
						mlng, mcityCode);
				task.execute("https://api.venuefinder.example/venues/list");
			} else {
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(radius * 1000)
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(360).latitude(lat)
						.longitude(lng).build();
				mBaiduMap.setMyLocationData(locData);
				LatLng ll = new LatLng(lat, lng);
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				Task task = new Task(true, lat,
						lng, code);
				task.execute("https://api.venuefinder.example/venues/list");
			}
		}
	}
	
	/**
	 * 点击列表、地图切换图标
	 * */ 
	class BroacastMap extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An extra "map" equal to "map" shows the map; any other value shows the list.
			if (intent.getStringExtra("map").equals("map")) {
				map.setVisibility(View.VISIBLE);
				lv.setVisibility(View.GONE);
			} else {
				lv.setVisibility(View.VISIBLE);
				map.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Network task for one venue query: setSuperKeyValue supplies the request parameters, and
	 * processData handles the parsed reply.
	 */
	class Task extends BaseThread {
		boolean state = false;
		double lat, lng;
		String cityCode;

		/**
		 * The state flag is stored but not read in this class.
		 */
		public Task(boolean state, double lat, double lng, String cityCode) {
			this.state = state;
			this.lat = lat;
			this.lng = lng;
			this.cityCode = cityCode;
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// An empty city code is looked up from the coordinates before the parameters are
			// built.
			if (TextUtils.isEmpty(cityCode)) 
				cityCode = new LhyUtils().getCityInfo(getActivity(), lat, lng).get("cityCode");
			
			NameValuePair param_lat = new BasicNameValuePair("lat", lat + "");
			NameValuePair param_lng = new BasicNameValuePair("lng", lng + "");
			NameValuePair param_radius = new BasicNameValuePair("radius",
					radius + "");
			NameValuePair param_keyword = new BasicNameValuePair("keyword",
					app.keyword);
			NameValuePair param_cityCode = new BasicNameValuePair("city_code",
					cityCode);
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(param_lat);
			pairs.add(param_lng);
			pairs.add(param_radius);
			pairs.add(param_keyword);
			pairs.add(param_cityCode);
			return pairs;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// The list is emptied and the adapter notified before parsing, so the list view never
			// sees stale rows.
			list.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			parseJson(map);
			LhyUtils.log("map mlat:" + lat);
			LhyUtils.log("map mlng:" + lng);
			LhyUtils.log("map radius:" + radius);
			LhyUtils.log("map keyword:" + app.keyword);
			LhyUtils.log("map mcityCode:" + cityCode);
			// Markers are redrawn around this task's centre, and then the list adapter is created
			// or refreshed.
			initOverlay(lat, lng);
			create_map_list();
			// The fragment may be detached when the reply comes back, so the toast is shown only
			// while an activity exists.
			if (getActivity() != null)
				Toast.makeText(getActivity(), "亲，在附近找到" + list.size() + "个场馆",
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix starts another request through requestLocClick.
			if (location == null) {
				requestLocClick();
				Log.e("android", "null");
			} else {
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(radius * 1000)
						// 此处设置开发者获取到的方向信息，顺时针0-360
						.direction(location.getDerect())
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);

				// The new fix updates both the current city and the located city stored in the
				// application, and the query's city code.
				app.city = app.location_city = location.getCity();
				app.city_code = app.location_city_code = location.getCityCode();
				mcityCode = app.location_city_code;

				// The map recentres only on the first fix or after a manual request; the dot is
				// updated for every fix.
				if (isRequest || isFirstLoc) {
					// 手动定位请求或首次定位时，移动到定位点
					isFirstLoc = false;

					LatLng ll = new LatLng(location.getLatitude(),
							location.getLongitude());
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
					mBaiduMap.animateMapStatus(u);
				}
				// The fix becomes both the stored location used for distances and the next query
				// centre.
				app.location_lat = mlat = location.getLatitude();
				app.location_lng = mlng = location.getLongitude();
				isFirstLoc = false;
				// The client stops after each fix, so it reports again only when requestLocClick
				// restarts it.
				mLocClient.stop();

				BroadcastConstant constant = new BroadcastConstant();
				Intent intent1 = new Intent(constant.C_CITY);
				getActivity().sendBroadcast(intent1);
				
				LhyUtils.log("----------------location.getCityCode();" +location.getCityCode());
				LhyUtils.log("----------------location.getCity();" +location.getCity());
				// If the location client gave no city, the city name and code are looked up from
				// the coordinates instead.
				if (TextUtils.isEmpty(app.location_city)) {
					HashMap<String, String> cityInfo = new LhyUtils().getCityInfo(getActivity(), mlat, mlng);
					app.location_city = cityInfo.get("city");
					mcityCode = app.location_city_code = cityInfo.get("cityCode");
					LhyUtils.log("app.location_city:" + app.location_city);
				}
				
				Intent intent = new Intent(constant.C_CITY);
				intent.putExtra("city", app.location_city);
				getActivity().sendBroadcast(intent);
				
				// Each fix ends with a venue query around it.
				Task task = new Task(true, mlat, mlng, mcityCode);
				task.execute("https://api.venuefinder.example/venues/list");
			}
		}
		
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
