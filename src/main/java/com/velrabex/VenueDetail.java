/*
 * Runs a venue detail screen: it requests the venue record for the id passed in the Intent and
 * fills in the title, address, distance, introduction, a self-advancing banner pager with a dot
 * cursor, a weekly course timeline, phone contacts and an optional experience card. Task_Detail
 * posts the request, then parseJson writes the response into the shared Data object and the banner
 * lists and builds the banner and timeline views; processData then picks which card and contact
 * controls to show from isexp. The click handler starts further BaseThread requests (collect, SMS
 * booking, card receive, card cancellation), and each one's processData changes the same views. An
 * embedded WebView can cover the scroll view, and both the back key and the title back button step
 * back through its history before leaving the screen.
 */
package com.velrabex;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.base.BaseWebViewClient;
import com.velrabex.view.ChildViewPager;
import com.velrabex.view.ChildViewPager.OnSingleTouchListener;
import com.velrabex.view.GuidePagerAdapter;
import com.draratia.pkapp.util.Constant;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.Loading;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.UILApplication;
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
 * init uses weizhan, take and loading, which are only assigned in setupView, so setupView has to
 * run before init.
 */
public class VenueDetail extends BaseTitleActivity implements OnClickListener, OnSingleTouchListener{
	private UILApplication app;
	private List<Data> list;
	private ImageView collect,curDot;
	private int curPos=0;
	private String tip;
	private Data data;
	private Loading loading;
	private WebView web;
	private FrameLayout frame_layout;
	private TextView weizhan;
	/**
	 * Starts as an empty array rather than null, so the length checks in onClick and processData
	 * work before the detail arrives; a successful detail load replaces it with the split phone
	 * numbers.
	 */
	private String[] phonenum=new String[]{};
	private String message;
	/**
	 * Date label TaskCancelExp puts on the card after a cancellation request returns; showCard
	 * writes the same text directly when ustate is 2.
	 */
	private final String STATE="已取消";
	private View parent,card;
	private List<View>banner;
	private List<Data>listBanner;
	/**
	 * Labels for the seven course days; index i pairs with the courses key String.valueOf(i+1), so
	 * key "1" takes the first entry.
	 */
	private String[] week=new String[]{"周一","周二","周三","周四","周五","周六","周日"};
	private TextView tv_message;
	private Button take;
	private TextView address;
	private PopupWindow pop_phone;
	/**
	 * X positions of the last ACTION_DOWN and ACTION_UP on the card area; their difference decides
	 * whether a swipe shows or hides the cancel view.
	 */
	private float mDownX;
    private float mUpX;
    private PopupWindow takePopwindow;
    private TextView venue;
    private View view;
    private int height;
	private ScrollView scroll;
	/**
	 * Screen width in pixels, read in init; parseJson uses it to size the banner pager.
	 */
	private int screen_width;
	/**
	 * Venue id taken from the launching Intent's "vid" extra in init; the detail, collect, SMS and
	 * receive requests all send it.
	 */
	private String vid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The detail request needs vid, and processData needs the fields set in setupView and
		// init, so both must be in place before this call.
		Task_Detail task_detail=new Task_Detail();
		task_detail.execute("https://api.venueapp.example/venues/detail");
	}
	/**
	 * Loads the venue detail and turns it into the whole screen: parseJson fills data and builds
	 * the dynamic views, then processData sets texts, icons and which controls are visible.
	 */
	class Task_Detail extends BaseThread{
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			// The server finds the venue by this one parameter.
			list.add(new BasicNameValuePair("vid",vid));
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			// The loading overlay is stopped before parsing, so it goes away even if parseJson
			// fails partway and leaves data mostly unset.
			loading.stop();
			parseJson(map);
			address=(TextView) findViewById(R.id.address);
			
			address.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					LhyUtils lhy=new LhyUtils();
					lhy.copy(address.getText().toString(), getBaseContext());
					Toast.makeText(getBaseContext(), "地址已复制到粘贴板", 2000).show();
					return false;
				}
			});
			
			TextView tv_distance=(TextView) findViewById(R.id.distance);
			TextView introduction=(TextView) findViewById(R.id.introduction);
			
			venue.setText(data.vname);
			address.setText(data.addr);
			introduction.setText(data.introduction.equals("")?"暂无介绍":data.introduction);
			LhyUtils util=new LhyUtils();
			
			// Dividing by 1000 and adding "km" to the label treats getDistance's result as metres,
			// for example 2500 becomes 2.5. The user's position comes from app.location_lat and
			// location_lng.
			double distance=util.getDistance(new LatLng(app.location_lat,app.location_lng), new LatLng(data.lat, data.lng))/1000d;
			tv_distance.setText(util.format(distance, 2)+"km");
			
			// A missing or empty weizhan value hides the link, so onClick can only load it when
			// there is a URL.
			if(data.weizhan==null||data.weizhan.equals("")){
				weizhan.setVisibility(View.GONE);
			}
			if(data.v_verified==1){
				findViewById(R.id.vipSite).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.vipSite).setVisibility(View.GONE);
			}
			DisplayMetrics dm=new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// A collect value of 0 shows the empty collect icon; any other value shows the filled
			// one.
			if(data.iscollect==0){
				collect.setBackgroundResource(R.drawable.collect_d);
			}else {
				collect.setBackgroundResource(R.drawable.collect_p);
			}
			// When there is no mobile number the booking button and message are hidden, and only
			// the telephone field can supply numbers to dial.
			if(TextUtils.isEmpty(data.mobile)){
				findViewById(R.id.take).setVisibility(View.INVISIBLE);
				findViewById(R.id.message).setVisibility(View.INVISIBLE);
				// Splits on the ASCII comma when one is present and otherwise on the full-width
				// comma, so "111,222" and "111，222" both give two numbers; a string containing
				// neither stays a single entry.
				phonenum=data.telephone.contains(SPLIT1)?data.telephone.split(SPLIT1):data.telephone.split(SPLIT2);
				if(TextUtils.isEmpty(data.telephone)){
					ImageView img_phone=(ImageView) findViewById(R.id.img_phone);
					img_phone.setBackgroundResource(R.drawable.phone_gray);
					img_phone.setEnabled(false);
					findViewById(R.id.rela_phone).setBackgroundResource(R.drawable.shape_phone_gray);
				}
			}else{
				if(!TextUtils.isEmpty(data.telephone)){
					phonenum=data.telephone.contains(SPLIT1)?data.telephone.split(SPLIT1):data.telephone.split(SPLIT2);
				}
				// Telephone numbers come first; the mobile field is split only when telephone gave
				// no entries.
				if(phonenum.length<=0){
					phonenum=data.mobile.contains(SPLIT1)?data.mobile.split(SPLIT1):data.mobile.split(SPLIT2);
				}
				findViewById(R.id.take).setVisibility(View.VISIBLE);
				findViewById(R.id.message).setVisibility(View.VISIBLE);
			}
			for(String str:phonenum){
				LhyUtils.log("phonenum:"+str);
			}
			
			// isexp picks the layout. With 0, booking by SMS is offered when there are numbers.
			// With 1, a card can be received unless lapsed is set, in which case it behaves like
			// 0. Any other value means the user already holds a card, so showCard draws it.
			if(data.isexp==0){
				if(phonenum!=null&&phonenum.length>0){
					take.setVisibility(View.VISIBLE);
					tv_message.setVisibility(View.VISIBLE);
					
				}else{
					take.setVisibility(View.INVISIBLE);
					tv_message.setVisibility(View.INVISIBLE);
				}
				card.setVisibility(View.GONE);
				parent.setVisibility(View.GONE);
				findViewById(R.id.image1).setVisibility(View.GONE);
			}else if(data.isexp==1){
				if(data.lapsed){
					if(phonenum!=null&&phonenum.length>0){
						take.setVisibility(View.VISIBLE);
						tv_message.setVisibility(View.VISIBLE);
					}else{
						take.setVisibility(View.INVISIBLE);
						tv_message.setVisibility(View.INVISIBLE);
					}
					card.setVisibility(View.GONE);
					parent.setVisibility(View.GONE);
					findViewById(R.id.image1).setVisibility(View.GONE);
				}else{
					// The take button is relabelled to receive a card, and the message text stays
					// hidden; in onClick, isexp 1 opens the confirmation popup instead of the SMS
					// request.
					take.setVisibility(View.VISIBLE);
					tv_message.setVisibility(View.INVISIBLE);
					card.setVisibility(View.GONE);
					parent.setVisibility(View.GONE);
					take.setText("领取体验卡");
					findViewById(R.id.image1).setVisibility(View.GONE);
				}
			}else{
				showCard();
			}
			
			
			// Autoplay is only scheduled when there is more than one banner; action then posts
			// itself again every BANNER_DELAY until onDestroy removes it.
			if(listBanner.size()>1){
				handlerBanner.postDelayed(action, BANNER_DELAY);
			}
		}
	}
	/**
	 * Sends the collect action for this venue with type "1". The collect icon is set from the
	 * returned msg: only the one success text shows the filled icon, and every other message shows
	 * the empty one.
	 */
	class TaskCollect extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair value1=new BasicNameValuePair("type", "1");
			BasicNameValuePair value2=new BasicNameValuePair("id", vid);
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(value1);
			list.add(value2);
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			message=(String) map.get("msg");
			if(message.equals("收藏成功")){
				collect.setBackgroundResource(R.drawable.collect_p);
			}else{
				collect.setBackgroundResource(R.drawable.collect_d);
			}
		}
		
	}
	/**
	 * Asks the server to notify the venue by SMS. Once any response has been processed, the take
	 * button is switched off with the contacted label and stays that way for the life of the
	 * screen.
	 */
	class TaskMessageBook extends BaseThread{
		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair value1=new BasicNameValuePair("type", "1");
			BasicNameValuePair value2=new BasicNameValuePair("id", vid);
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(value1);
			list.add(value2);
			return list;
		}
		
		@Override
		public void processData(HashMap<String, Object> map) {
			parseMessageBookJson(map);
			// tip keeps its previous value when the response has none, so the message line only
			// changes when the server supplies a non-empty tip.
			if(!TextUtils.isEmpty(tip)){
				tv_message.setText(tip);
			}
			take.setText("已联系场馆");
			take.setBackgroundResource(R.drawable.shape_disable);
			take.setEnabled(false);
		}
		
	}
	
	/**
	 * Reads res.tip into the tip field; when res is missing or has no tip the field is left as it
	 * was and the exception is only printed.
	 */
	public void parseMessageBookJson(HashMap<String, Object> map){
		JSONObject res=(JSONObject) map.get("res");
		if(res!=null){
			try {
				tip=res.getString("tip");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Receives the experience card for vid. The card view is only shown when parseTakeCardJson
	 * read every card field.
	 */
	class TaskTake extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("vid", vid));
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			if(parseTakeCardJson(map))
				showCard();
		}
		
	}
	/**
	 * Draws the held card: it shows the card and its container, hides the booking controls, wires
	 * the call button and fills name, number and expiry from data. Only a card that is neither
	 * cancelled nor lapsed gets the swipe-to-cancel gesture.
	 */
	public void showCard(){
		final Button call=(Button) findViewById(R.id.call);
		card.setVisibility(View.VISIBLE);
		parent.setVisibility(View.VISIBLE);
		take.setVisibility(View.GONE);
		tv_message.setVisibility(View.GONE);
		call.setVisibility(View.VISIBLE);
		call.setOnClickListener(this);
		
		findViewById(R.id.image1).setVisibility(View.VISIBLE);
		
		TextView c_venue=(TextView) findViewById(R.id.venue);
		TextView c_num=(TextView) findViewById(R.id.num);
		TextView name=(TextView) findViewById(R.id.name);
		TextView c_date=(TextView) findViewById(R.id.card_date);
		View card_bg=findViewById(R.id.card_bg);

		c_venue.setText(data.vname);
		c_num.setText("NO."+data.uno);
		name.setText(data.nickname);
		c_date.setText(data.expiry);
		
		take.setVisibility(View.GONE);
		tv_message.setVisibility(View.GONE);
		
		Resources resources=getResources();
		Drawable[]layers=new Drawable[2];
		layers[0]=resources.getDrawable(R.drawable.shape_card1);
		layers[1]=resources.getDrawable(R.drawable.shape_card2);
		// The text_card background is recoloured in place and then used as the top layer of the
		// card_bg drawable.
		GradientDrawable p1 = (GradientDrawable)findViewById(R.id.text_card).getBackground(); 
		// ustate 2 (cancelled) and lapsed both grey the card and replace the expiry with a status
		// label; ustate is checked first, so a card that is both shows the cancelled label.
		if(data.ustate==2){
			p1.setColor(Color.parseColor("#ffb4b4b4"));
			c_date.setText("已取消");
		}else if(data.lapsed){
			p1.setColor(Color.parseColor("#ffb4b4b4"));
			c_date.setText("已失效");
		}else{
			// bgcolor has to be six hex digits with no "#": for example "3a7bd5" becomes
			// "#ff3a7bd5", a fully opaque colour. Anything else makes Color.parseColor throw.
			p1.setColor(Color.parseColor("#ff"+data.bgcolor));
		}
		layers[1]=p1;
		LayerDrawable layerDrawable =new LayerDrawable(layers);
		LhyUtils lhy=new LhyUtils();
		// Insetting the top layer 1.5dp from the bottom leaves a 1.5dp strip of shape_card1
		// visible under the coloured face.
		layerDrawable.setLayerInset(1, 0, 0, 0,lhy.dip2px(VenueDetail.this, 1.5f));
		card_bg.setBackgroundDrawable(layerDrawable);
		if(data.ustate!=2&&!data.lapsed){
			
			// This view sits behind the card and starts hidden; a left swipe reveals it, and
			// tapping it cancels the card.
			final View back=findViewById(R.id.img);
			back.setVisibility(View.GONE);
			back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A zero-length translate with fillAfter snaps the card straight back to its
					// resting position before the cancellation request is sent.
					Animation animation=new TranslateAnimation(0, 0, 0, 0);
					animation.setFillAfter(true);
					animation.setDuration(0);
					findViewById(R.id.card).startAnimation(animation);
					
					TaskCancelExp tc=new TaskCancelExp();
					tc.execute("https://api.venueapp.example/user/card/cancellation");
				}
			});
			//左滑露出取消按钮，其余滑动收回
			parent.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Stops the enclosing scroll view from taking over the gesture, so horizontal
					// swipes on the card reach this listener.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					final View front=parent.findViewById(R.id.card);
					
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						mDownX=event.getX();
					}
					if(event.getAction()==MotionEvent.ACTION_MOVE){
						LhyUtils.log("move:"+mDownX);
					}
					if(event.getAction()==MotionEvent.ACTION_UP){
						mUpX=event.getX();
						LhyUtils.log("down:"+mDownX);
						LhyUtils.log("up:"+mUpX);
						// Movements under 5px count as taps and change nothing. A leftward move
						// over 30px reveals the cancel view; any other movement hides it. For
						// example, down 200 and up 150 gives 50, which reveals it, and down 100
						// and up 180 gives -80, which hides it.
						if(!(Math.abs(mDownX-mUpX)<5)){
							if(mDownX-mUpX>30){
								// The slide-out only runs while the cancel view is hidden, so
								// repeated left swipes do not move the card again.
								if(back.getVisibility()==View.GONE){
									Animation animation=new TranslateAnimation(0, -new LhyUtils().dip2px(VenueDetail.this, Constant.EXP_MOVE_DISTANCE), 0, 0);
									animation.setFillAfter(true);
									animation.setDuration(300);
									front.startAnimation(animation);
									back.setVisibility(View.VISIBLE);
								}
							}else{
								// Moves the card back to its resting position over 300ms and hides
								// the cancel view.
								Animation animation=new TranslateAnimation(0, 0, 0, 0);
								animation.setFillAfter(true);
								animation.setDuration(300);
								front.startAnimation(animation);
								back.setVisibility(View.GONE);
							}
						}
					}
					// Returning true takes in every event on the card area, so it reacts to no
					// other touch handling.
					return true;
				}
			});
		}
	}
	/**
	 * Cancels the user's card for this venue. Once the response is processed it greys the card and
	 * sets the cancelled label, whatever the response says.
	 */
	class TaskCancelExp extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Uses the vid read back from the detail response, not the one from the Intent.
			BasicNameValuePair value=new BasicNameValuePair("vid", data.vid);
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(value);
			return list;
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			TextView c_date=(TextView) findViewById(R.id.card_date);
			View card_bg=findViewById(R.id.card_bg);
			Resources resources=getResources();
			Drawable[]layers=new Drawable[2];
			layers[0]=resources.getDrawable(R.drawable.shape_card1);
			layers[1]=resources.getDrawable(R.drawable.shape_card2);
			GradientDrawable p1 = (GradientDrawable)findViewById(R.id.text_card).getBackground(); 
			p1.setColor(Color.parseColor("#ffb4b4b4"));
			layers[1]=p1;
			LayerDrawable layerDrawable=new LayerDrawable(layers);
			LhyUtils lhy=new LhyUtils();
			layerDrawable.setLayerInset(1, 0, 0, 0,lhy.dip2px(VenueDetail.this, 1.5f));
			card_bg.setBackgroundDrawable(layerDrawable);
			c_date.setText(STATE);
		}
		
	}
	/**
	 * Copies the received card's fields into data and returns true only if all of them were read.
	 * If a key is missing it returns false, but the fields read before it stay changed. ustate is
	 * not part of this response, so it keeps its earlier value.
	 */
	public boolean parseTakeCardJson(HashMap<String, Object> map){
		JSONObject res=(JSONObject) map.get("res");
		if(res!=null){
			try {
				JSONObject card=res.getJSONObject("card");
				data.vname=card.getString("c_venue_name");
				data.bgcolor=card.getString("c_background_color");
				data.type=card.getString("c_type");
				data.uno=card.getString("u_NO");
				data.nickname=card.getString("u_nickname");
				data.expiry=card.getString("u_expiry");
				data.lapsed=card.getBoolean("u_lapsed");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Fills data from the detail response, then builds the banner pages and dots, sets up the
	 * pager and adds a timeline row per course to time_parent. Any missing or mistyped key stops
	 * everything after it, and the exception is only printed.
	 */
	public void parseJson(HashMap<String, Object> map){
		JSONObject res=(JSONObject) map.get("res");
		if(res!=null){
			try {
				data.vid=res.getString("vid");
				data.vname=res.getString("name");
				data.image=res.getString("banner");
				data.lng=res.getDouble("lng");
				data.lat=res.getDouble("lat");
				data.addr=res.getString("addr");
				data.introduction=res.getString("intro");
				data.weizhan=res.getString("weizhan");
				data.iscollect=res.getInt("collect");
				data.telephone=res.getString("tel");
				data.mobile=res.getString("mobile");
				data.v_verified=res.getInt("verified");
				JSONObject courses=res.getJSONObject("courses");
				// This local parent (time_parent) hides the parent field, which is the card
				// container.
				LinearLayout parent=(LinearLayout) findViewById(R.id.time_parent);
				
				LinearLayout linearDot=(LinearLayout) findViewById(R.id.linearDot);
				// Old dots are removed first, so the dot row has exactly one dot per page built
				// below.
				linearDot.removeAllViews();
				
				JSONArray json_banner=res.getJSONArray("banner");
				for(int i=0;i<json_banner.length();i++){
					JSONObject obj=json_banner.getJSONObject(i);
					// This local data hides the field; banner entries only carry an image URL and
					// never touch the venue record.
					Data data=new Data();
					data.image=obj.getString("src");
					listBanner.add(data);
				}
				// Builds one full-size page and one dot for every entry in listBanner, in the same
				// order, so page index and dot index match.
				for(int i=0;i<listBanner.size();i++){
					ImageView iv=new ImageView(this);
					LayoutParams param=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					iv.setScaleType(ScaleType.FIT_XY);
					iv.setLayoutParams(param);
					// Loader is given the URL and the target view, and the page is added to the
					// pager straight away.
					new Loader(listBanner.get(i).image, iv);
					banner.add(iv);
					
					ImageView dot=new ImageView(this);
					dot.setImageResource(R.drawable.dot1_w);
					linearDot.addView(dot);
				}
				
				curDot=(ImageView) findViewById(R.id.cur_dot);
				// Saves the cursor dot's width before each draw; moveCursorTo uses it as the step
				// between dot positions.
				curDot.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
					
					@Override
					public boolean onPreDraw() {
						offset=curDot.getWidth();
						return true;
					}
				});
				
				pager=(ChildViewPager) findViewById(R.id.contentPager);
				setPagerAdapter();
				pager.setOnSingleTouchListener(this);
				pager.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The pager sits two levels below the view that has to be stopped from
						// stealing horizontal swipes, so that view is the one told not to
						// intercept. Returning false lets the pager handle the touch as usual.
						v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
				pager.setOnPageChangeListener(new OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int position) {
						// The cursor moves and both indices are updated only for positions that
						// have a banner entry; this keeps autoplay going on from the page the user
						// selected.
						if(position<listBanner.size()){
							moveCursorTo(position);
							currentBanner=position;
							curPos=position;
						}
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				// The pager height is 35/64 of the screen width, in integer arithmetic: a 1080px
				// width gives 37800/64 = 590px.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,screen_width*35/64);
				pager.setLayoutParams(params);
				// Always reads seven day keys, "1" to "7"; if one is missing the outer catch ends
				// parsing, and the card fields after it are not read.
				for(int i=0;i<7;i++){
					
					final JSONArray ja=courses.getJSONArray(String.valueOf(i+1));
					
					View v=getLayoutInflater().inflate(R.layout.time_line_week, null);
					TextView tv_week=(TextView) v.findViewById(R.id.week);
					tv_week.setText(week[i]);
					
					parent.addView(v);
					
					for(int j=0;j<ja.length();j++){
						JSONObject obj=ja.getJSONObject(j);
						final Data d=new Data();
						d.courses_name=obj.getString("cname");
						d.coach=obj.getString("coach_name");
						d.start_time=obj.getString("start_time");
						d.end_time=obj.getString("end_time");
						d.courses_id=obj.getString("cid");
						View child;
						// The last course of a day uses the bottom timeline layout and the others
						// use the centre one, so the line ends at that day's last entry. A day
						// with no courses gets only its header.
						if(j==ja.length()-1){
							child=getLayoutInflater().inflate(R.layout.time_line_bottom, null);
							parent.addView(child);
						}else{
							child=getLayoutInflater().inflate(R.layout.time_line_center, null);
							parent.addView(child);
						}
						TextView course_name=(TextView) child.findViewById(R.id.course_name);
						TextView coach=(TextView) child.findViewById(R.id.coach);
						TextView time=(TextView) child.findViewById(R.id.time);
						
						course_name.setText(d.courses_name);
						coach.setText(d.coach);
						time.setText(d.start_time+"-"+d.end_time);
						
						child.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Rows without a course id do nothing when tapped; the others open
								// LessonDetail and record an analytics event keyed by the two
								// class names.
								if(d.courses_id!=null&&!d.courses_id.equals("")){
									Bundle t=new Bundle();
									t.putString("courses_id", d.courses_id);
									startActivity(LessonDetail.class,t);
									
									Map<String, String> map=new HashMap<String, String>();
									map.put("courses_id", d.courses_id);
									LhyUtils.umengEvent(VenueDetail.this, VenueDetail.class+"2"+LessonDetail.class.toString(), map);
								}
							}
						});
					}
				}
				// Its own try block, so a response without card fields still keeps isexp and
				// everything parsed before it.
				try {
					data.isexp=res.getInt("isexp");
					LhyUtils.log("isexp========"+data.isexp);
					JSONObject card=res.getJSONObject("card");
					data.vname=card.getString("c_venue_name");
					data.bgcolor=card.getString("c_background_color");
					data.type=card.getString("c_type");
					data.uno=card.getString("u_NO");
					data.nickname=card.getString("u_nickname");
					data.expiry=card.getString("u_expiry");
					data.lapsed=card.getBoolean("u_lapsed");
					data.ustate=card.getInt("u_state");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private GuidePagerAdapter adapter;
	/**
	 * The adapter is created once with the banner list; later calls only tell it that list has
	 * changed.
	 */
	public void setPagerAdapter(){
		if(adapter==null){
			adapter=new GuidePagerAdapter(banner);
			pager.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	private int offset;
	private ChildViewPager pager;
	/**
	 * Moves the cursor dot from the old page's slot to the new one, one dot width per page: with
	 * offset 20, going from page 1 to page 2 animates from 20 to 40. fillAfter keeps it there, and
	 * curPos has to be updated after this call.
	 */
	private void moveCursorTo(int position){
		TranslateAnimation anim=new TranslateAnimation(offset*curPos, offset*position, 0, 0);
		anim.setDuration(300);
		anim.setFillAfter(true);
		curDot.startAnimation(anim);
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// Analytics page tracking starts here and is ended in onPause with the same page name.
    	MobclickAgent.onPageStart(getLocalClassName()); // 统计页面
        MobclickAgent.onResume(this);
        MyUtils util=new MyUtils();
        util.read(this, app);
    }
	
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this); 
        LhyUtils.log("----------onPause--");
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Removing the pending autoplay callback stops action from reposting itself after the
    	// activity is gone.
    	handlerBanner.removeCallbacks(action);
    }
    
    /**
     * The two separators tried, in order, when splitting telephone and mobile fields.
     */
    private final String SPLIT1=",";
    private final String SPLIT2="，";
	private int currentBanner;
	private final int BANNER_DELAY=5*1000;
	private Handler handlerBanner=new Handler();
	/**
	 * Moves to the page at currentBanner modulo the banner count and then schedules itself again.
	 * With 3 banners the pages go 0, 1, 2, 0. After the user selects page 2, the next tick shows 2
	 * again and then goes on from 0.
	 */
	private Runnable action=new Runnable() {
		@Override
		public void run() {
			if(listBanner.size()>0){
				pager.setCurrentItem(currentBanner++%listBanner.size());
			}
			handlerBanner.postDelayed(action, BANNER_DELAY);
		}
	};
	/**
	 * Finds the WebView, sets its user agent string and loads the URL; keeping a non-null web is
	 * what makes the back actions go through page history before closing the screen.
	 */
	public void loadWebView(String url){
		web=(WebView) findViewById(R.id.webview);
		WebSettings webSettings = web.getSettings();
		webSettings.setUserAgentString("venueapp");
		web.loadUrl(url);
		//应用响应超链接
		web.setWebViewClient(new BaseWebViewClient(this, web));
	}

	class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("mailto:")||url.startsWith("geo:")||url.startsWith("tel:")){
				Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse(url));
				startActivity(intent);
				return false;
			}
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode!=KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		if(web==null){//返回键退出当前界面
			finish();
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_BACK&&web.canGoBack()){
			web.goBack();
			return true;
		}else {
			// Clearing web is what makes the next back press finish the activity.
			web=null;
			frame_layout.getChildAt(0).bringToFront();
			frame_layout.invalidate();
			findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
			findViewById(R.id.webview).setVisibility(View.GONE);
			return true;
		}
	}

	@Override
	public void onSingleTouch() {
		
	}
	/**
	 * Builds a new full-screen popup each time with one row per number; tapping a row opens the
	 * dialer with that number, and tapping the backdrop closes the popup.
	 */
	public void initPhonePopwindow(final String[] tem){
		View view_phone=getLayoutInflater().inflate(R.layout.phone, null);
		pop_phone=new PopupWindow(view_phone, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pop_phone.setOutsideTouchable(false);
		pop_phone.setFocusable(true);
		pop_phone.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
		view_phone.findViewById(R.id.parent).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pop_phone.dismiss();
			}
		});
		LinearLayout linear=(LinearLayout) view_phone.findViewById(R.id.linear);
		for(int i=0;i<tem.length;i++){
			View v_phone=getLayoutInflater().inflate(R.layout.call_phone, null);
			TextView phone=(TextView) v_phone.findViewById(R.id.phone);
			phone.setText(tem[i]);
			final int index=i;
			v_phone.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// ACTION_DIAL puts the number in the dialer without placing the call.
					Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+tem[index]));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					pop_phone.dismiss();
				}
			});
			linear.addView(v_phone);
		}
		pop_phone.showAtLocation((View) findViewById(R.id.parent), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_phone:
		case R.id.call:
			// With exactly one number the dialer opens at once; any other count, including zero,
			// goes through the number list popup.
			if(phonenum.length==1){
				Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phonenum[0]));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else{
				initPhonePopwindow(phonenum);
			}
			LhyUtils.umengEvent(this, VenueDetail.class+"/phone", null);
			break;
		// Loads the weizhan URL into the WebView and swaps it in for the scroll view; back actions
		// later reverse this.
		case R.id.weizhan:
			loadWebView(data.weizhan);
			frame_layout.getChildAt(0).bringToFront();
			findViewById(R.id.scrollView1).setVisibility(View.GONE);
			findViewById(R.id.webview).setVisibility(View.VISIBLE);
			LhyUtils.umengEvent(this, VenueDetail.class+"/weizhan", null);
			break;
		// Same steps as the back key: finish, step back through the page history, or close the
		// page view.
		case R.id.re0://返回
			if(web==null){
				finish();
			}else if(web!=null&&web.canGoBack()){
				web.goBack();
			}else {
				web=null;
				frame_layout.getChildAt(0).bringToFront();
				frame_layout.invalidate();
				findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
				findViewById(R.id.webview).setVisibility(View.GONE);
			}
			LhyUtils.umengEvent(this, VenueDetail.class+"/back", null);
			break;
		case R.id.re2://分享
			// Adds up the heights of the scroll view's children so the share helper gets the full
			// height of the scrolled content, not just the visible part.
			scroll=(ScrollView) findViewById(R.id.scrollView1);
			height=0;
			for(int i=0;i<scroll.getChildCount();i++){
				height+=scroll.getChildAt(i).getHeight();
			}
			LhyUtils lhy1=new LhyUtils();
			lhy1.share1(this, scroll, height, "“练瑜伽”，你的最佳瑜伽伴侣。周边瑜伽馆，尽在掌中，安全，无广告，放心下载：http://download.venueapp.example", getClass()+vid);
			LhyUtils.umengEvent(this, VenueDetail.class+"/share", null);
			break;
		case R.id.re3://收藏
			// Collecting needs a logged-in user: with no keyId the login screen opens with a
			// "status" extra instead of sending the request.
			if(TextUtils.isEmpty(UILApplication.keyId)){
				Bundle t=new Bundle();
				t.putString("status", "status");
				startActivity(Login.class,t);
			}else{
				TaskCollect tc=new TaskCollect();
				tc.execute("https://api.venueapp.example/user/collect");
			}
			LhyUtils.umengEvent(this, VenueDetail.class+"/collect", null);
			break;
		case R.id.take:
			// Without a login this opens the login screen; otherwise isexp 0 sends the SMS booking
			// and isexp 1 asks for confirmation before receiving a card. Other values only record
			// the analytics event.
			if(TextUtils.isEmpty(UILApplication.keyId)){//没有登录
				startActivity(Login.class);
			}else if(data.isexp==0){
				
				TaskMessageBook book=new TaskMessageBook();
				book.execute("https://api.venueapp.example/user/sms/book");
			}else if(data.isexp==1){
				initTakePopwindow();
				// Shown below the temp view; takePopwindow is rebuilt on every tap, so the cancel,
				// send and parent cases always dismiss the newest one.
				takePopwindow.showAsDropDown(findViewById(R.id.temp), 0, 0);
			}
			LhyUtils.umengEvent(this, VenueDetail.class+"/take", null);
			break;
		case R.id.cancel:
			takePopwindow.dismiss();
			break;
		// The popup closes straight after the receive request starts; TaskTake shows the card when
		// the response arrives.
		case R.id.send:
			TaskTake take=new TaskTake();
			take.execute("https://api.venueapp.example/user/card/receive");
			takePopwindow.dismiss();
			break;
		// The take popup's backdrop shares this id and closes the popup. The phone popup's
		// backdrop has its own listener, so it never reaches this case.
		case R.id.parent:
			takePopwindow.dismiss();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void setContent() {
		getContent().addView(view);
	}
	@Override
	protected void init() {
		screen_width=getWindowManager().getDefaultDisplay().getWidth();
		app=(UILApplication) this.getApplication();
		UILApplication.mlistActivity.add(this);
		
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.re2).setOnClickListener(this);
		findViewById(R.id.re3).setOnClickListener(this);
		findViewById(R.id.img_phone).setOnClickListener(this);
		weizhan.setOnClickListener(this);
		
		list=new ArrayList<Data>();
		listBanner=new ArrayList<Data>();
		banner=new ArrayList<View>();
		data=new Data();
		vid=this.getIntent().getStringExtra("vid");
		LhyUtils.log("venue_id:"+vid);
		take.setOnClickListener(this);
		loading.start();
		
		setTitleName("");
		hideView(1);
		setBackground(2, R.drawable.share_d);
		setBackground(3,R.drawable.collect_d);
	}
	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.venue_detail, null);
		weizhan=(TextView) view.findViewById(R.id.weizhan);
		collect=(ImageView) findViewById(R.id.view3);
		frame_layout=(FrameLayout) view.findViewById(R.id.frameLayout);
		loading=new Loading(getLayoutInflater(), (RelativeLayout) view.findViewById(R.id.loading_parent));
		tv_message=(TextView) view.findViewById(R.id.message);
		venue=(TextView) findViewById(R.id.left_name);
		
		parent=view.findViewById(R.id.rela1);
		card=view.findViewById(R.id.card);
		take=(Button) view.findViewById(R.id.take);
	}
	

	/**
	 * Builds the confirmation popup for receiving a card, using the venue name in its message; its
	 * buttons go to this activity's onClick.
	 */
	public void initTakePopwindow() {
		View popview = getLayoutInflater().inflate(R.layout.pop_register1, null);
		takePopwindow = new PopupWindow(popview, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		takePopwindow.setOutsideTouchable(true);
		takePopwindow.setFocusable(true);
		takePopwindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent1));
		TextView message=(TextView) popview.findViewById(R.id.message);
		message.setText("您即将领取"+data.vname+"的免费体验卡，我们会发短信通知场馆，要继续吗？");
		popview.setOnTouchListener(new OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_OUTSIDE events close the popup; returning false leaves other touches to
				// the usual handling.
				if(event.getAction()==MotionEvent.ACTION_OUTSIDE){
					takePopwindow.dismiss();
				}
				return false;
			}
		});
		
		TextView send=(TextView) popview.findViewById(R.id.send);
		send.setOnClickListener(this);
		send.setText("确定");
		popview.findViewById(R.id.cancel).setOnClickListener(this);
		popview.findViewById(R.id.parent).setOnClickListener(this);
		
	}
}
