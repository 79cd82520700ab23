/*
 * Shows the detail page of one course. onCreate starts a detail request for the course id taken
 * from the launching Intent, and Task_Introduct fills the shared Data object and coach list from
 * the reply before it sets up the views. The isexp, lapsed and card fields from that reply decide
 * what the page offers: a venue-contact button, a take-trial-card button, or a card that can be
 * swiped to reveal a cancel control. Other BaseThread subclasses post booking, collect, take-card
 * and cancel-card requests, and each one updates the views in its processData. A coach page can
 * open in a WebView in the same FrameLayout, and both the back key and the re0 title item step
 * back through its history before they return to the detail scroll view.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.base.BaseWebViewClient;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that one onClick, switching on view id, serves the title items,
 * the page buttons and the controls inside the take-card popup.
 */
public class LessonDetail extends BaseTitleActivity implements OnClickListener {

    /**
     * The application object. Its location_lat and location_lng give the user position for the
     * distance label, and it is passed to MyUtils.read on every resume.
     */
    private UILApplication app;
    /**
     * The coach dropdown, built by initPopupWindow only when at least one coach was parsed. The
     * img_click handler uses it on the same condition.
     */
    private PopupWindow popupWindow;
    /**
     * The lesson_detail layout inflated in setupView, which setContent later adds to the content
     * area.
     */
    private View view;
    private TextView tv_course_name;
    /**
     * Non-null only while a coach page is on screen. Both back paths use null to mean that the
     * detail scroll view is showing.
     */
    private WebView web;

    /**
     * The single course record. parseIntroductJson and parseTakeCardJson both write into it in
     * place, so a take-card reply replaces the venue name and card fields that showCard and
     * initTakePopwindow read.
     */
    private Data data;
    /**
     * The take-card confirmation dialog. initTakePopwindow rebuilds it on each take click when
     * isexp is 1, and the cancel, parent and send clicks dismiss it.
     */
    private PopupWindow takePopwindow;
    private Button take;
    /**
     * Course id from the courses_id Intent extra. It is sent as cid in the detail request and as
     * id in the collect and message-book requests, and it stays null if the Intent has no such
     * extra.
     */
    private String courses_id;
    /**
     * Coach entries that parseIntroductJson adds to, one Data per element of the coach array. Only
     * their coach, coach_id and weizhan fields are filled.
     */
    private List<Data> list_coach;
    private ImageView collect;
    private String message;
    private PopupWindow pop_phone;
    /**
     * Tip text from the message-book reply. It keeps its previous value when the reply has no res
     * object or no tip key.
     */
    private String tip;
    private TextView tv_message;
    /**
     * The two separators used to split number strings: an ASCII comma, then a full-width comma. A
     * string is split on the ASCII comma if it contains one and on the full-width comma otherwise.
     * For example, "a,b" and "a，b" both give two entries, and a value with neither gives one
     * entry.
     */
    private final String SPLIT1 = ",";
    private final String SPLIT2 = "，";
    /**
     * Starts as an empty array so that the length checks work before the detail arrives. The call
     * handlers dial directly when it holds exactly one number and open a list popup otherwise.
     */
    private String[] phonenum = new String[] {};
    private Loading loading;
    private FrameLayout frame_layout;
    private LhyUtils lhy;
    /**
     * card is the front face of the trial card and parent is its rela container. They are shown or
     * hidden together depending on the isexp state.
     */
    private View card;
    private final String STATE = "已取消";
    private int mLastMotionY;
    /**
     * X positions of the last press and release on the card container. onTouch compares them on
     * release to tell a tap from a swipe and to find its direction.
     */
    private float mDownX;
    private float mUpX;

    private View parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading overlay started here is stopped at the end of Task_Introduct.processData,
        // once the views are filled.
        loading = new Loading(getLayoutInflater(), (RelativeLayout) findViewById(R.id.loading_parent));
        loading.start();
        // With no network, only a toast is shown and no detail request is sent.
        if (!lhy.isNetworkConnected(this)) {
            Toast.makeText(this, getResources().getText(R.string.connet404).toString(), Toast.LENGTH_SHORT).show();
        } else {
            Task_Introduct introduct = new Task_Introduct();
            introduct.execute("https://api.app.example/course/detail");
        }
    }

    /**
     * Fetches the course detail. Everything on the page except the title items is filled from this
     * reply.
     */
    class Task_Introduct extends BaseThread {

        @Override
        public ArrayList<NameValuePair> setSuperKeyValue() {
            BasicNameValuePair cidPair = new BasicNameValuePair("cid", courses_id);
            ArrayList<NameValuePair> nameCouples = new ArrayList<NameValuePair>();
            nameCouples.add(cidPair);
            return nameCouples;
        }

        @Override
        public void processData(HashMap<String, Object> data1) {
            LhyUtils.log("courses id:" + courses_id);
            parseIntroductJson(data1);
            // A collect value of 0 shows the collect_d icon and any other value shows collect_p.
            if (data.iscollect == 0) {
                collect.setBackgroundResource(R.drawable.collect_d);
            } else {
                collect.setBackgroundResource(R.drawable.collect_p);
            }
            TextView time = (TextView) findViewById(R.id.time);// 开始结束时间
            TextView date = (TextView) findViewById(R.id.date);// 上课日期
            TextView introduction = (TextView) findViewById(R.id.introduction);// 课程介绍
            TextView v_name = (TextView) findViewById(R.id.site);// 场馆名称
            TextView address = (TextView) findViewById(R.id.address);// 场馆地址
            TextView tv_distance = (TextView) findViewById(R.id.distance);// 距离
            TextView coach = (TextView) findViewById(R.id.coach);// 教练名称
            ImageView logo = (ImageView) findViewById(R.id.logo);
            TextView vip = (TextView) findViewById(R.id.vip);
            TextView weizhan = (TextView) findViewById(R.id.weizhan);
            ImageView more_coach = (ImageView) findViewById(R.id.more_coach);
            ImageView img_coach = (ImageView) findViewById(R.id.imageView5);
            TextView weekday = (TextView) findViewById(R.id.weekday);
            int screen_width = getWindowManager().getDefaultDisplay().getWidth();
            // Banner height is the screen width times 35/64 in integer arithmetic. For example, a
            // width of 1080 gives 37800 / 64 = 590 pixels.
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, screen_width * 35 / 64);
            logo.setLayoutParams(params);
            tv_course_name.setText(data.courses_name);
            time.setText(data.start_time + "-" + data.end_time);// 设定课程开始结束时间
            // Drops the first five characters, so a value shaped like yyyy-MM-dd shows as MM-dd. A
            // value shorter than five characters makes substring throw.
            date.setText(data.date.substring(5));// 设定课程日期
            if (TextUtils.isEmpty(data.introduction)) {
                data.introduction = "暂无介绍";
            }
            introduction.setText(data.introduction);// 设定课程介绍
            v_name.setText(data.vname);// 设定场馆名称
            address.setText(data.addr);// 设定场馆地址
            weekday.setText(data.weekday);

            // When at least one coach is present, the dropdown is built and the first coach's name
            // is shown. That coach's vip and weizhan labels are hidden when it has no page
            // address.
            if (list_coach.size() > 0) {
                initPopupWindow();
                coach.setText(list_coach.get(0).coach);// 设定教练名称
                if (list_coach.get(0).weizhan == null || list_coach.get(0).weizhan.equals("")) {
                    weizhan.setVisibility(View.GONE);
                    vip.setVisibility(View.INVISIBLE);
                }
            }

            // With more than one coach, a double-coach image replaces the default one and the
            // more_coach arrow is hidden.
            if (list_coach.size() > 1) {
                img_coach.setBackgroundResource(R.drawable.lessdetail_coach_double);
                more_coach.setVisibility(View.GONE);
            }

            if (data.v_verified == 1) {
                findViewById(R.id.vipSite).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.vipSite).setVisibility(View.GONE);
            }

            // No mobile number: the take and message views are hidden and the numbers come from
            // telephone alone. If telephone is empty as well, the phone icon is greyed and
            // disabled.
            if (TextUtils.isEmpty(data.mobile)) {
                findViewById(R.id.take).setVisibility(View.INVISIBLE);
                findViewById(R.id.message).setVisibility(View.INVISIBLE);
                phonenum = data.telephone.contains(SPLIT1) ? data.telephone.split(SPLIT1)
                        : data.telephone.split(SPLIT2);
                if (TextUtils.isEmpty(data.telephone)) {
                    ImageView img_phone = (ImageView) findViewById(R.id.img_phone);
                    img_phone.setBackgroundResource(R.drawable.phone_gray);
                    img_phone.setEnabled(false);
                    findViewById(R.id.rela_phone).setBackgroundResource(R.drawable.shape_phone_gray);
                }
            } else {
                // With a mobile number, telephone numbers are preferred, and mobile is split only
                // when phonenum is still empty. For example, an empty telephone leaves the initial
                // empty array, so the mobile string supplies the numbers.
                if (!TextUtils.isEmpty(data.telephone)) {
                    phonenum = data.telephone.contains(SPLIT1) ? data.telephone.split(SPLIT1) : data.telephone
                            .split(SPLIT2);
                }
                if (phonenum.length <= 0) {
                    phonenum = data.mobile.contains(SPLIT1) ? data.mobile.split(SPLIT1) : data.mobile.split(SPLIT2);
                    LhyUtils.log("phonenum mobile:" + phonenum);
                }
                findViewById(R.id.take).setVisibility(View.VISIBLE);
                findViewById(R.id.message).setVisibility(View.VISIBLE);
            }

            // isexp 0 is the plain contact state. The take and message views appear only when
            // there is a number to show, and every card view is hidden.
            if (data.isexp == 0) {
                if ((phonenum != null && phonenum.length > 0)) {
                    take.setVisibility(View.VISIBLE);
                    tv_message.setVisibility(View.VISIBLE);
                } else {
                    take.setVisibility(View.INVISIBLE);
                    tv_message.setVisibility(View.INVISIBLE);
                }
                card.setVisibility(View.GONE);
                parent.setVisibility(View.GONE);
                findViewById(R.id.image1).setVisibility(View.GONE);
                findViewById(R.id.touch_back).setVisibility(View.GONE);
            } else if (data.isexp == 1) {
                if (data.lapsed) {
                    if ((phonenum != null && phonenum.length > 0)) {
                        take.setVisibility(View.VISIBLE);
                        tv_message.setVisibility(View.VISIBLE);
                    } else {
                        take.setVisibility(View.INVISIBLE);
                        tv_message.setVisibility(View.INVISIBLE);
                    }
                    card.setVisibility(View.GONE);
                    parent.setVisibility(View.GONE);
                    findViewById(R.id.image1).setVisibility(View.GONE);
                } else {
                    take.setVisibility(View.VISIBLE);
                    tv_message.setVisibility(View.INVISIBLE);
                    card.setVisibility(View.GONE);
                    parent.setVisibility(View.GONE);
                    take.setText("领取体验卡");
                    findViewById(R.id.image1).setVisibility(View.GONE);
                }

            } else {
                // Any other isexp value, for example 2, shows the user's existing card.
                showCard();
            }
            LhyUtils util = new LhyUtils();
            // Measures from the application's stored position to the venue coordinates. The result
            // is treated as metres: it is divided by 1000 and shown with a km suffix.
            double distance = util.getDistance(new LatLng(app.location_lat, app.location_lng), new LatLng(data.lat,
                    data.lng));
            distance = distance / 1000;
            tv_distance.setText(util.format((distance), 2) + "km");
            new Loader(data.image, logo);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Rescales whatever drawable logo holds at this point to the screen width in pixels
            // and sets it back as the logo bitmap.
            logo.setImageBitmap(util.getBitmap(LhyUtils.drawableToBitmap(logo.getDrawable()), dm.widthPixels));
            loading.stop();
        }
    }

    /**
     * Reads the res object of the detail reply. Any missing or mistyped key throws, and the outer
     * catch keeps the fields already set but skips the remaining fields and the coach list.
     */
    public void parseIntroductJson(HashMap<String, Object> map) {
        JSONObject json = (JSONObject) map.get("res");
        if (json != null) {
            try {
                data.courses_name = json.getString("name");
                data.image = json.getString("banner");
                data.date = json.getString("cdate");
                data.start_time = json.getString("start_time");
                data.end_time = json.getString("end_time");
                data.introduction = json.getString("intro");
                data.iscollect = json.getInt("collect");
                data.vid = json.getString("vid");
                data.vname = json.getString("v_name");
                data.addr = json.getString("v_addr");
                data.lng = json.getDouble("v_lng");
                data.lat = json.getDouble("v_lat");
                data.telephone = json.getString("v_tel");
                data.mobile = json.getString("v_mobile");
                data.v_verified = json.getInt("v_verified");
                data.weekday = json.getString("weekday");
                LhyUtils.log("mobile:" + data.mobile);
                LhyUtils.log("tel:" + data.telephone);

                JSONArray array1 = json.getJSONArray("coach");
                for (int i = 0; i < array1.length(); i++) {
                    JSONObject obj = array1.getJSONObject(i);
                    Data d = new Data();
                    d.coach = obj.getString("t_name");
                    d.coach_id = obj.getString("t_id");
                    d.weizhan = obj.getString("t_weizhan");
                    list_coach.add(d);
                }

                // 立即领取体验卡数据
                try {
                    data.isexp = json.getInt("isexp");
                    LhyUtils.log("isexp:" + data.isexp);
                    JSONObject card = json.getJSONObject("card");
                    data.vname = card.getString("c_venue_name");
                    data.bgcolor = card.getString("c_background_color");
                    data.type = card.getString("c_type");
                    data.uno = card.getString("u_NO");
                    data.nickname = card.getString("u_nickname");
                    data.expiry = card.getString("u_expiry");
                    data.lapsed = card.getBoolean("u_lapsed");
                    data.ustate = card.getInt("u_state");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the page to the card view. The card and its container are shown, take and message
     * are hidden, and the call button is shown and routed to onClick.
     */
    public void showCard() {
        card.setVisibility(View.VISIBLE);
        parent.setVisibility(View.VISIBLE);
        take.setVisibility(View.GONE);
        tv_message.setVisibility(View.GONE);
        Button call = (Button) findViewById(R.id.call);
        call.setVisibility(View.VISIBLE);
        call.setOnClickListener(this);
        findViewById(R.id.image1).setVisibility(View.VISIBLE);
        TextView c_venue = (TextView) findViewById(R.id.venue);
        TextView c_num = (TextView) findViewById(R.id.num);
        TextView name = (TextView) findViewById(R.id.name);
        TextView c_date = (TextView) findViewById(R.id.card_date);
        View card_bg = findViewById(R.id.card_bg);
        c_venue.setText(data.vname);
        c_num.setText("NO." + data.uno);
        name.setText(data.nickname);
        c_date.setText(data.expiry);
        take.setVisibility(View.GONE);
        tv_message.setVisibility(View.GONE);
        Resources resources = getResources();
        // Builds a two-layer background. shape_card1 is the bottom layer, and layer 1 is replaced
        // by text_card's own GradientDrawable, which gets a 1.5 dp bottom inset so that the lower
        // layer shows as a strip under it.
        Drawable[] layers = { resources.getDrawable(R.drawable.shape_card1),
                resources.getDrawable(R.drawable.shape_card2) };
        GradientDrawable p1 = (GradientDrawable) findViewById(R.id.text_card).getBackground();
        LhyUtils.log("---------------------:" + data.ustate);
        // A u_state of 2 takes priority over lapsed, and both grey the card and replace the expiry
        // text. Otherwise the colour is "#ff" plus bgcolor, so bgcolor must be six hex digits:
        // "3a9bd5" gives opaque "#ff3a9bd5", and any other form makes parseColor throw.
        if (data.ustate == 2) {
            p1.setColor(Color.parseColor("#ffb4b4b4")); // 下线层
            c_date.setText("已取消");
        } else if (data.lapsed) {
            p1.setColor(Color.parseColor("#ffb4b4b4")); // 下线层
            c_date.setText("已失效");
        } else {
            p1.setColor(Color.parseColor("#ff" + data.bgcolor)); // 下线层
        }
        layers[1] = p1;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        LhyUtils lhy = new LhyUtils();
        int i = lhy.dip2px(this, 1.5f);
        layerDrawable.setLayerInset(1, 0, 0, 0, i);
        card_bg.setBackgroundDrawable(layerDrawable);

        // Cancelled or lapsed cards get no cancel control and no swipe handling.
        if (data.ustate == 2 || data.lapsed) {
        } else {
            // The cancel control starts hidden. Clicking it applies a zero-length, fill-after
            // translate that snaps the card face back to its origin, then posts the cancellation.
            final View back = findViewById(R.id.img);
            back.setVisibility(View.GONE);
            back.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    TranslateAnimation animationss1 = new TranslateAnimation(0, 0, 0, 0);
                    animationss1.setFillAfter(true);
                    animationss1.setDuration(0);
                    View front = findViewById(R.id.card);
                    front.startAnimation(animationss1);
                    TaskCancelExp tc = new TaskCancelExp();
                    tc.execute("https://api.app.example/user/card/cancellation");
                }
            });

            // The local parent is the rela container, looked up again here; it shadows the field
            // of the same name.
            final View parent = findViewById(R.id.rela);
            parent.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the enclosing scroll view from taking over the gesture, so horizontal
                    // swipes on the card reach this handler.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    View front = parent.findViewById(R.id.card);
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mDownX = event.getX();
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        LhyUtils.log("move:" + mDownX);
                    }
                    // A release within 5 px of the press counts as a tap and does nothing. A
                    // leftward move of more than 30 px slides the face left by EXP_MOVE_DISTANCE
                    // dp over 300 ms and reveals the cancel control, but only if it is hidden. Any
                    // other move slides the face back and hides the control. For example, a press
                    // at 200 and release at 150 is 50 px left and reveals the control, while a
                    // release at 190 resets it.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mUpX = event.getX();
                        LhyUtils.log("down:" + mDownX);
                        LhyUtils.log("up:" + mUpX);
                        if (Math.abs(mDownX - mUpX) < 5) {

                        } else {
                            if (mDownX - mUpX > 30) {
                                if (back.getVisibility() == View.GONE) {
                                    TranslateAnimation animationss = new TranslateAnimation(0,
                                            -new LhyUtils().dip2px(LessonDetail.this, Constant.EXP_MOVE_DISTANCE), 0,
                                            0);
                                    animationss.setFillAfter(true);
                                    animationss.setDuration(300);
                                    front.startAnimation(animationss);
                                    back.setVisibility(View.VISIBLE);
                                }
                            } else {
                                TranslateAnimation animationss = new TranslateAnimation(0, 0, 0, 0);
                                animationss.setFillAfter(true);
                                animationss.setDuration(300);
                                front.startAnimation(animationss);
                                back.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Consumes every event so that the UP event, where the swipe is decided, is
                    // delivered to this listener.
                    return true;
                }
            });
        }
    }

    /**
     * 加载展示webView界面
     * 
     * @param url
     */
    public void loadWebView(String url) {
        // Uses the user agent "velrabex". The client is attached after loadUrl is called.
        web = (WebView) findViewById(R.id.webview);
        web.getSettings().setUserAgentString("velrabex");
        web.loadUrl(url);
        web.setWebViewClient(new BaseWebViewClient(this, web));
    }

    /**
     * Hands mailto, geo and tel links to an ACTION_CALL intent built from the URL and returns
     * false for them. Every other URL is loaded into the same view, and true is returned.
     */
    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                startActivity(intent);
                return false;
            }
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * 初始化popupwindow
     */
    public void initPopupWindow() {
        View view_pop = getLayoutInflater().inflate(R.layout.popwindow_more_coach, null);
        popupWindow = new PopupWindow(view_pop, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.translate_white));
        LinearLayout parent = (LinearLayout) view_pop.findViewById(R.id.linear_popwindow);
        for (int i = 0; i < list_coach.size(); i++) {
            View child = getLayoutInflater().inflate(R.layout.pop_coach, null);
            TextView coach = (TextView) child.findViewById(R.id.coach);
            ImageView vip = (ImageView) child.findViewById(R.id.vip);
            TextView weizhan = (TextView) child.findViewById(R.id.weizhan);
            coach.setText(list_coach.get(i).coach);
            if (list_coach.get(i).weizhan != null && !list_coach.get(i).weizhan.equals("")) {
                // A final copy of the index, because the anonymous listener can only capture final
                // locals.
                final int temp = i;
                OnClickListener listener_popwindow = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        frame_layout.getChildAt(0).bringToFront();
                        loadWebView(list_coach.get(temp).weizhan);
                        popupWindow.dismiss();
                        findViewById(R.id.scrollView1).setVisibility(View.GONE);
                        findViewById(R.id.webview).setVisibility(View.VISIBLE);

                    }
                };
                child.setOnClickListener(listener_popwindow);
            } else {
                weizhan.setVisibility(View.INVISIBLE);
                vip.setVisibility(View.INVISIBLE);
            }
            // The first row gets the top background, the last row the bottom one, and rows in
            // between the centre one. With a single coach both of the first two conditions hold,
            // and the bottom background wins because it is set later. For three coaches the order
            // is top, centre, bottom.
            if (i == 0) {
                child.setBackgroundResource(R.drawable.lesson_detail_popwind_top2);
            }
            if (i == list_coach.size() - 1) {
                child.setBackgroundResource(R.drawable.lesson_detail_popwind_bottom);
            }
            if (i != (list_coach.size() - 1) && i != 0) {
                child.setBackgroundResource(R.drawable.popwindow_center);
            }
            parent.addView(child);
        }
        // A touch outside the popup dismisses it. Returning false lets the event continue to other
        // handlers.
        view_pop.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Builds a full-screen number chooser anchored at the bottom of R.id.parent. A tap on the
     * backdrop dismisses it, and each row opens the dialer through ACTION_DIAL with a tel: URI,
     * which fills in the number without placing the call.
     */
    public void initPhonePopwindow(String[] phonenum) {
        View view_phone = getLayoutInflater().inflate(R.layout.phone, null);
        pop_phone = new PopupWindow(view_phone, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        pop_phone.setOutsideTouchable(false);
        pop_phone.setFocusable(true);
        pop_phone.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
        View parent_pop_phone = view_phone.findViewById(R.id.parent);
        parent_pop_phone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_phone.dismiss();
            }
        });
        LinearLayout linear = (LinearLayout) view_phone.findViewById(R.id.linear);
        // A final alias of the argument, so that each row's listener can read its number by index.
        final String[] tem = phonenum;
        for (int i = 0; i < phonenum.length; i++) {
            View v_phone = getLayoutInflater().inflate(R.layout.call_phone, null);
            TextView phone = (TextView) v_phone.findViewById(R.id.phone);
            phone.setText(phonenum[i]);
            final int index = i;
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent t = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tem[index]));
                    t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(t);
                    pop_phone.dismiss();
                }
            };
            v_phone.setOnClickListener(listener);
            linear.addView(v_phone);
        }
        pop_phone.showAtLocation((View) findViewById(R.id.parent), Gravity.BOTTOM, 0, 0);
    }

    public boolean isMobileNO(String mobiles) {
        // Requires eleven digits in all: one of the listed three-digit prefixes, then exactly
        // eight digits. In the 15 group, for example, the third digit may be any digit except 4.
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9])|(17[0,1-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * Asks the server to notify the venue about this course. The parameters are type "2" and the
     * course id.
     */
    class TaskMessageBook extends BaseThread {

        @Override
        public ArrayList<NameValuePair> setSuperKeyValue() {
            BasicNameValuePair typePair = new BasicNameValuePair("type", "2");
            BasicNameValuePair idPair = new BasicNameValuePair("id", courses_id);
            ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(typePair);
            list.add(idPair);
            return list;
        }

        @Override
        public void processData(HashMap<String, Object> map) {
            parseMessageBookJson(map);
            // The tip replaces the message text only when the reply carried one. The take button
            // is then disabled and relabelled whatever the reply held.
            if (!TextUtils.isEmpty(tip)) {
                tv_message.setText(tip);
            }
            take.setText("已联系场馆");
            take.setBackgroundResource(R.drawable.shape_disable);
            take.setEnabled(false);
        }
    }

    /**
     * Reads only the tip string from res. A missing res or tip leaves the field unchanged.
     */
    public void parseMessageBookJson(HashMap<String, Object> map) {
        JSONObject json = (JSONObject) map.get("res");
        if (json != null) {
            try {
                tip = json.getString("tip");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class TaskTake extends BaseThread {

        @Override
        public ArrayList<NameValuePair> setSuperKeyValue() {
            // Sends the venue id from the detail reply. This task can run only after the detail
            // has been parsed, because the send button that starts it appears on the take path.
            BasicNameValuePair vidPair = new BasicNameValuePair("vid", data.vid);
            ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(vidPair);
            return list;
        }

        @Override
        public void processData(HashMap<String, Object> map) {
            // parseTakeCardJson does not read u_state, so showCard uses the ustate from the detail
            // response. A reply without a whole card shows none.
            if (parseTakeCardJson(map))
                showCard();
        }

    }

    /**
     * Overwrites the same card fields that the detail parse fills, apart from isexp and ustate,
     * and replaces vname with the card's venue name. If a key is missing partway through, the
     * fields read before it stay overwritten and false is returned.
     */
    public boolean parseTakeCardJson(HashMap<String, Object> map) {
        JSONObject object = (JSONObject) map.get("res");
        // A missing res or card throws inside this try and is caught, and false is returned.
        try {
            JSONObject card = object.getJSONObject("card");
            data.vname = card.getString("c_venue_name");
            data.bgcolor = card.getString("c_background_color");
            data.type = card.getString("c_type");
            data.uno = card.getString("u_NO");
            data.nickname = card.getString("u_nickname");
            data.expiry = card.getString("u_expiry");
            data.lapsed = card.getBoolean("u_lapsed");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Every registered view is handled here by id. Ids that are not listed fall through to the
        // default case and are ignored.
        switch (v.getId()) {
            case R.id.re0:
                // With no coach page open, the screen closes. With page history, it goes back one
                // page. Otherwise it drops the WebView reference and swaps back to the scroll
                // view.
                if (web == null) {
                    finish();
                } else if (web.canGoBack()) {
                    web.goBack();
                } else {
                    frame_layout.getChildAt(0).bringToFront();
                    web = null;
                    frame_layout.invalidate();
                    findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
                    findViewById(R.id.webview).setVisibility(View.GONE);
                }
                // Class.toString adds "class ", so the event name is "class
                // com.velrabex.LessonDetail/back".
                LhyUtils.umengEvent(this, LessonDetail.class + "/back", null);
                break;

            case R.id.re2:
                // Adds up the heights of the scroll view's children, which for a ScrollView is its
                // single content child. This passes the full content height to share1 rather than
                // the visible height.
                ScrollView scroll = (ScrollView) findViewById(R.id.scrollView1);
                int height = 0;
                for (int i = 0; i < scroll.getChildCount(); i++) {
                    height += scroll.getChildAt(i).getHeight();
                }
                LhyUtils lhy1 = new LhyUtils();
                lhy1.share1(
                        this,
                        scroll,
                        height,
                        "“练瑜伽”，你的最佳瑜伽伴侣。覆盖所有瑜伽场馆课表，一览无遗，让您轻松选课，安全，无广告，放心下载：http://xiazai.app.example",
                        getClass().toString() + courses_id);

                LhyUtils.umengEvent(this, LessonDetail.class + "/share", null);

                break;
            case R.id.re3:
                // An empty keyId means no login, so the Login screen is opened with a status extra
                // and no collect request is sent. The event is logged either way.
                if (TextUtils.isEmpty(UILApplication.keyId)) {
                    Bundle tt = new Bundle();
                    tt.putString("status", "status");
                    startActivity(Login.class, tt);
                } else {
                    TaskCollect tc = new TaskCollect();
                    tc.execute("https://api.app.example/user/collect");
                }
                LhyUtils.umengEvent(this, LessonDetail.class + "/collect", null);
                break;

            // Exactly one number dials directly. Any other count opens the chooser popup with the
            // whole array.
            case R.id.img_phone:
            case R.id.call:
                if (phonenum.length == 1) {
                    Intent t = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phonenum[0]));
                    t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(t);
                } else {
                    initPhonePopwindow(phonenum);
                }
                LhyUtils.umengEvent(this, LessonDetail.class + "/phone", null);
                break;

            case R.id.img_click:
                if (list_coach.size() > 0) {
                    // A single coach with a page address opens that page directly and puts the
                    // coach name in the title. Calling dismiss on the unshown dropdown is
                    // harmless.
                    if (list_coach.size() == 1) {
                        if (!TextUtils.isEmpty(list_coach.get(0).weizhan)) {
                            frame_layout.getChildAt(0).bringToFront();
                            loadWebView(list_coach.get(0).weizhan);
                            popupWindow.dismiss();
                            tv_course_name.setText(list_coach.get(0).coach);
                        }
                    }

                    // With several coaches, the dropdown is made as wide as img_click and shown
                    // under more_coach, shifted -142 dp horizontally and -6 dp vertically.
                    if (list_coach.size() > 1) {
                        View img_click = findViewById(R.id.img_click);
                        popupWindow.setWidth(img_click.getWidth());
                        LhyUtils uitil = new LhyUtils();
                        popupWindow.showAsDropDown(findViewById(R.id.more_coach), uitil.dip2px(this, -142),
                                uitil.dip2px(this, -6));
                    }
                }
                break;
            case R.id.take:
                if (TextUtils.isEmpty(UILApplication.keyId)) {
                    Bundle tl = new Bundle();
                    tl.putString("status", "status");
                    startActivity(Login.class, tl);
                } else {
                    // isexp 0 sends the message-book request, and isexp 1 asks for confirmation
                    // before taking a card. Any other value does nothing on this button.
                    if (data.isexp == 0) {
                        TaskMessageBook msgbook = new TaskMessageBook();
                        msgbook.execute("https://api.app.example/user/sms/book");
                    } else if (data.isexp == 1) {
                        initTakePopwindow();
                        takePopwindow.showAsDropDown(findViewById(R.id.temp), 0, 0);
                    }
                }
                LhyUtils.umengEvent(this, LessonDetail.class + "/take", null);
                break;

            case R.id.cancel:
                takePopwindow.dismiss();
                break;

            case R.id.parent:
                takePopwindow.dismiss();
                break;

            // Confirming posts the take-card request and dismisses the dialog. The card view
            // appears once the reply parses.
            case R.id.send:
                TaskTake take = new TaskTake();
                take.execute("https://api.app.example/user/card/receive");
                takePopwindow.dismiss();
                break;

            // Opens the venue screen for the venue id from the detail reply.
            case R.id.start_venue:
                Bundle start_venue = new Bundle();
                start_venue.putString("vid", data.vid);
                startActivity(VenueDetail.class, start_venue);
                LhyUtils.log("vid:" + data.vid);
                Map<String, String> map = new HashMap<String, String>();
                map.put("vid", data.vid);
                // The event name reads "class com.velrabex.LessonDetail2class
                // com.velrabex.VenueDetail", and the map carries the venue id.
                LhyUtils.umengEvent(this, LessonDetail.class + "2" + VenueDetail.class, map);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back keep their default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);
        // With no coach page, the screen closes. Otherwise the key goes back one page, or when
        // there is no history it restores the course title, drops the WebView reference and shows
        // the scroll view again. Back is always consumed.
        if (web == null) {
            finish();
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
                web.goBack();
            } else {
                tv_course_name.setText(data.courses_name);
                web = null;
                frame_layout.getChildAt(0).bringToFront();
                frame_layout.invalidate();
                findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
                return true;
            }
        }
        return true;
    }

    /**
     * Rebuilt on every take click. The message text embeds data.vname, and send, cancel and the
     * parent backdrop all route to this activity's onClick, which dismisses the dialog.
     */
    public void initTakePopwindow() {
        View popview = getLayoutInflater().inflate(R.layout.pop_register1, null);
        takePopwindow = new PopupWindow(popview, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        takePopwindow.setOutsideTouchable(true);
        takePopwindow.setFocusable(true);
        takePopwindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent1));
        TextView message = (TextView) popview.findViewById(R.id.message);
        message.setText("您即将领取" + data.vname + "的免费体验卡，我们会发短信通知场馆，要继续吗？");
        popview.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    takePopwindow.dismiss();
                }
                return false;
            }
        });
        TextView send = (TextView) popview.findViewById(R.id.send);
        send.setOnClickListener(this);
        send.setText("确定");
        View cancel = popview.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        popview.findViewById(R.id.parent).setOnClickListener(this);
    }

    @Override
    protected void setContent() {
        // Adds the layout inflated in setupView, so setupView has to run before this.
        getContent().addView(view);
    }

    @Override
    protected void init() {
        // Registers this screen in the application's mlistActivity list.
        app = (UILApplication) getApplication();
        UILApplication.mlistActivity.add(this);
        data = new Data();
        findViewById(R.id.re0).setOnClickListener(this);
        findViewById(R.id.re2).setOnClickListener(this);
        findViewById(R.id.re3).setOnClickListener(this);
        findViewById(R.id.img_phone).setOnClickListener(this);
        findViewById(R.id.img_click).setOnClickListener(this);
        findViewById(R.id.start_venue).setOnClickListener(this);
        // Uses take, which setupView assigns, so setupView has to run before init.
        take.setOnClickListener(this);
        list_coach = new ArrayList<Data>();
        Intent t = getIntent();
        // courses_id comes only from the launching Intent. Without it, every request that sends
        // the id carries null.
        if (t != null) {
            courses_id = t.getStringExtra("courses_id");
        }
        lhy = new LhyUtils();
        setTitleName("");
        // Hides title item 1 and gives items 2 and 3 the share and collect icons, which onClick
        // handles as re2 and re3.
        hideView(1);
        setBackground(2, R.drawable.share_d);// 设置第3item的背景图片
        setBackground(3, R.drawable.collect_d);// 设置第4item的背景图片
    }

    @Override
    protected void setupView() {
        // The course-name label and the collect icon are looked up on the activity, while the
        // other views come from the inflated lesson_detail layout.
        view = getLayoutInflater().inflate(R.layout.lesson_detail, null);
        tv_course_name = (TextView) findViewById(R.id.left_name);
        take = (Button) view.findViewById(R.id.take);
        tv_message = (TextView) view.findViewById(R.id.message);
        frame_layout = (FrameLayout) view.findViewById(R.id.frameLayout);
        collect = (ImageView) findViewById(R.id.view3);
        card = view.findViewById(R.id.card);
        parent = view.findViewById(R.id.rela);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts Umeng page tracking under the local class name. The matching page end is in
        // onPause.
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
        MyUtils util = new MyUtils();
        // Calls MyUtils.read with this activity and the application object on every resume.
        util.read(this, app);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }

    /**
     * Toggles the course's collected state. The parameters are type "2" and the course id, the
     * same pair the message-book request sends.
     */
    class TaskCollect extends BaseThread {

        @Override
        public ArrayList<NameValuePair> setSuperKeyValue() {
            BasicNameValuePair typePair = new BasicNameValuePair("type", "2");
            BasicNameValuePair idPair = new BasicNameValuePair("id", courses_id);
            ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(typePair);
            list.add(idPair);
            return list;
        }

        @Override
        public void processData(HashMap<String, Object> map) {
            message = (String) map.get("msg");
            // Only the exact success text shows the filled collect icon. Any other message shows
            // the empty one.
            if (message.equals("收藏成功")) {
                collect.setBackgroundResource(R.drawable.collect_p);
            } else {
                collect.setBackgroundResource(R.drawable.collect_d);
            }
        }
    }

    /**
     * Cancels the user's card for this venue by venue id.
     */
    class TaskCancelExp extends BaseThread {

        @Override
        public ArrayList<NameValuePair> setSuperKeyValue() {
            BasicNameValuePair vidPair = new BasicNameValuePair("vid", data.vid);
            ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
            list.add(vidPair);
            return list;
        }

        @Override
        public void processData(HashMap<String, Object> data1) {
            TextView c_date = (TextView) findViewById(R.id.card_date);
            View card_bg = findViewById(R.id.card_bg);
            Resources resources = getResources();
            Drawable[] layers = { resources.getDrawable(R.drawable.shape_card1),
                    resources.getDrawable(R.drawable.shape_card2) };
            GradientDrawable p1 = (GradientDrawable) findViewById(R.id.text_card).getBackground();
            p1.setColor(Color.parseColor("#ffb4b4b4")); // 下线层
            layers[1] = p1;
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            LhyUtils lhy = new LhyUtils();
            int i = lhy.dip2px(LessonDetail.this, 1.5f);
            layerDrawable.setLayerInset(1, 0, 0, 0, i);
            card_bg.setBackgroundDrawable(layerDrawable);
            c_date.setText(STATE);
        }
    }
}
