/*
 * Builds a weekly timetable entirely in code and fills it with the signed-in member's scheduled
 * lessons. Each onResume runs init, which reads the uid and registers han on the application
 * object, and then create. create sizes the cells from the screen width, draws the weekday header,
 * hour column and dividers, starts Task_Week and sets the result as the content view. Task_Week
 * fetches on a background thread and calls parseJson, which posts one Runnable per lesson to the
 * grid so that drawing happens on the main thread. Any message sent to han rebuilds the whole
 * screen through create.
 */
package com.velrabex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draratia.pkapp.util.AddView;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.TimeUtil;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeekLesson extends Activity implements View.OnClickListener {
	private RelativeLayout parent;
	private AddView add;
	private View.OnClickListener click;
	private UILApplication app;
	private String member_id;
	private final String MEMBER = "1",COACH = "2",SITE = "3";
	private ScrollView scroll;
	private ArrayList<String> listDate,listTime;
	private ArrayList<Data> list_coach;
	private int messageCount;
	/**
	 * base is the width of the hour-label column and the height of the header row, while
	 * base_width and base_height make each day cell square; see create for the derivation.
	 */
	private int base_width,base_height,title_height,base;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public void init(){
		app = (UILApplication) getApplication();
		app.han_week=han;
		member_id = app.uid;
		listTime = new ArrayList<String>();
		listDate = new ArrayList<String>();
		list_coach = new ArrayList<Data>();
	}
	/**
	 * The JSON must have the shape information.lesson_list[] with courses{courses_id,
	 * courses_name, all_coacher[]}, start_time, end_time, date and id. The first missing key
	 * throws and ends the loop, and lessons already posted stay on screen.
	 */
	public void parseJson(String str,RelativeLayout view){
		
		try{
			JSONObject obj = new JSONObject(str).getJSONObject("information");
			JSONArray arr = obj.getJSONArray("lesson_list");
			log("lesson_list size:"+arr.length());
			for(int j=0;j<arr.length();j++){
				JSONObject object = arr.getJSONObject(j);
				JSONObject courses = object.getJSONObject("courses");
				final Data data = new Data();
				data.courses_id = courses.getString("courses_id");
				data.courses_name = courses.getString("courses_name");
				// Only the first coach is shown. An empty all_coacher array throws JSONException,
				// which stops parsing at this lesson.
				data.coach = courses.getJSONArray("all_coacher").getJSONObject(0).getString("name");
				// An empty value or the literal text "null" is shown as 未知.
				data.coach = data.coach!=null&&!data.coach.equals("")&&!data.coach.equals("null")?data.coach:"未知";
				data.begin = object.getString("start_time");
				data.end = object.getString("end_time");
				data.date = object.getString("date");
				data.courses_schedules_id = object.getString("id");
				// Only the first two characters, the hour, are used. For example, "09:30" to
				// "11:00" gives begin 9 and end 11, and the block spans 11-9+1 = 3 rows. When end
				// is before begin, the span is clamped to 1 row at the addLesson call.
				final int begin = Integer.valueOf(data.begin.substring(0,2));
				final int end = Integer.valueOf(data.end.substring(0,2));
				int weekday;
				weekday=TimeUtil.getDayofweek(data.date);
                if(weekday == 0) weekday = 7;
                final int temp = weekday;
				
				// parseJson runs inside doInBackground, so the views are changed only in Runnables
				// posted to the main thread. data, begin, end and temp are fresh finals on each
				// pass of the loop, so each Runnable draws its own lesson.
				Runnable action = new Runnable() {
					@Override
					public void run() {
						// Math.round of a value in [0,6) gives an index from 0 to 6. Indexes 0 and
						// 6 each come up half as often as the others, because they cover only
						// half-width ranges.
						int random = (int) Math.round(Math.random()*(color.length-1));
						// The shared click field is replaced with an empty listener for each
						// lesson, so tapping a lesson block does nothing.
						click = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						};
						add.addLesson(WeekLesson.this, view, begin, end-begin+1<=0?1:end-begin+1, temp, data.courses_name+"  "+(data.coach.equals("")?"未知":data.coach), -1, color[random], base_width, base_height, base,base+title_height, 12, click);
					}
				};
				view.post(action);
			}
		
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	public void log(Object o) {
		Log.e("android", o.toString());
	}
	
	/**
	 * Rebuilds the whole view tree on every call, from onResume and from han; setContentView at
	 * the end replaces any earlier tree.
	 */
	public void create() {
		title_height = 46;
		
		add = new AddView();
		WindowManager wm = this.getWindowManager();
		// 获取屏幕的宽
		Display display = wm.getDefaultDisplay();
		int screen_width = display.getWidth();
		// Worked example for a 1080 px screen: base = 1080/7/2 = 154/2 = 77, and base_width =
		// (1080-77)/7 = 143, which is also base_height.
		base = screen_width/7/2;
		base_width = (screen_width-base)/7;
		base_height = base_width;
        
		// 定义RelativeLayout变量
		parent = new RelativeLayout(this);
		
		Date date = new Date();

		// title_height is converted in place, so the reset to 46 at the top of create is what
		// keeps repeated calls from converting it twice.
		title_height = add.dip2px(this, title_height);
		RelativeLayout top = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, add.dip2px(this, base+title_height));
		lp.setMargins(0, 0, 0, 0);
		top.setLayoutParams(lp);
		
		int color = Color.rgb(250, 239, 205);
		// i=0 is the blank corner cell above the hour column. Columns 1 to 7 run from 日 to 六 at x
		// = base + base_width*(i-1); with the figures above, 一 starts at 77 + 143 = 220. The last
		// column is given 10 extra pixels of width.
		for (int i = 0; i < 8; i++) {
			if (i == 0) {
				add.addViewPx(this,top, 0, title_height, base, base, " ", 8, 0xff000000,color,null);
			}
			if(i==1){
				add.addViewPx(this,top, base_width*(i-1)+base, title_height, base_width,base, "日", 12, 0xff000000,color,null);
			}
			if(i==2){
				add.addViewPx(this,top, base_width*(i-1)+base, title_height, base_width,base, "一", 12, 0xff000000,color,null);
			}
			if(i==3){
				add.addViewPx(this,top, base_width*(i-1)+base, title_height, base_width,base, "二", 12, 0xff000000,color,null);
			}
			if(i==4){
				add.addViewPx(this,top, base_width*(i-1)+base, title_height, base_width,base, "三", 12, 0xff000000,color,null);
			}
			if(i==5){
				add.addViewPx(this,top, base_width*(i-1)+base, title_height, base_width,base, "四", 12, 0xff000000,color,null);
			}
			if(i==6){
				add.addViewPx(this,top, base_width*(i-1)+base, title_height, base_width,base, "五", 12, 0xff000000,color,null);
			}
			if(i==7){
				add.addViewPx(this,top, base_width*(i-1)+base, title_height, base_width+10,base, "六", 12, 0xff000000,color,null);
			}
		}
		scroll = new ScrollView(this);
		scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		RelativeLayout view = new RelativeLayout(this);
		view.setBackgroundColor(Color.WHITE);
		add.addBasicView(this, view, 10, base_height*25+base_height/2+title_height);
		
		//时间格子的创建
		color = Color.argb(255, 235, 235, 235);
		// There are 25 hour labels, 1 to 25. Row i starts at base_height*i + title_height + base,
		// so the rows begin below the header area.
		for (int i = 0; i < 25; i++) {
			add.addViewPx(this, view, 0, base_height*i+title_height+base, base, base_height, (i+1)+"", 12, Color.BLACK, color, null);
		}
		
		//分割线
		for(int i=1;i<24;i++){
			TextView iv = new TextView(this);
			iv.setBackgroundColor(getResources().getColor(R.color.dividing_week));
			int width = 2000;//长点否则分割线会过一段
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(width,1);
			lParams.setMargins(0,base_height*i+title_height+base , 0, 0);
			iv.setLayoutParams(lParams);
			view.addView(iv);
		}
		//加载订课信息
		Task_Week t1 = new Task_Week(view);
		// The lesson blocks come back as Runnables posted to view, not through onPostExecute.
		t1.execute("https://api.course-app.example/apiCourses/MemberCoursesSchedules/getAllMemberCoursesSchedulesByMemberIdByStartDataByEndDate");
		
		scroll.addView(view);
		
		TextView tv1 = new TextView(this);
		tv1.setBackgroundResource(R.drawable.line);
		// tv1 is the horizontal rule under the header; tv2 is the vertical rule to the right of
		// the hour column.
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(2000,1);
		lParams.setMargins(0,title_height+base , 0, 0);
		tv1.setLayoutParams(lParams);
		
		TextView tv2 = new TextView(this);
		tv2.setBackgroundResource(R.drawable.line);
		RelativeLayout.LayoutParams lParams2 = new RelativeLayout.LayoutParams(1,base_height*24+base_height/2);
		lParams2.setMargins(base,base + title_height, 0, 0);
		tv2.setLayoutParams(lParams2);
		
		//添加顶部星期时间标题
		parent.addView(scroll);
		parent.addView(top);
		parent.addView(tv1);parent.addView(tv2);
		
		setContentView(parent);
		
		Runnable action = new Runnable() {
			@Override
			public void run() {
				scroll.scrollTo(0, base_height*7);
			}
		};
		// The scroll is delayed by 100 ms so that layout has run first. The grid then opens seven
		// cell heights down, with the earliest hours scrolled out of view.
		parent.postDelayed(action, 100);
		
	}
	//解析约课提醒请求结果
	public void parseAlarmJson(String str){
		try{
			JSONObject obj = new JSONObject(str);
			String result = obj.getString("result");
			log("message:"+ obj.get("message"));
			if(!result.equals("0")){
				listDate = new ArrayList<String>();
				listTime = new ArrayList<String>();
				obj = obj.getJSONObject("information");
				JSONArray arr = obj.getJSONArray("all_member_event");
				for(int i=0;i<arr.length();i++){
					listDate.add(arr.getJSONObject(i).getString("datetime")
							.substring(0,10));
					listTime.add(arr.getJSONObject(i).getString("datetime")
							.substring(11));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public class Task_Week extends AsyncTask<String,Void,String>{
		private RelativeLayout view;
		public Task_Week(RelativeLayout view){
			this.view = view;
		}
		@Override
		protected String doInBackground(String... params) {
			try{
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("member_id", member_id));
				
				log("before http:"+System.currentTimeMillis());
				String str = HttpUtils.HTTPGet(params[0] + "?member_id=" + member_id);
				log("after http:"+System.currentTimeMillis());
				
				parseJson(str,view);
			}catch(Exception e){
				e.printStackTrace();
				 Log.e("android", e.toString());
			}
			// Always returns null; all rendering happens through the Runnables that parseJson
			// posts.
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
		
	}
	
	class Task_alarm extends AsyncTask<String,Void,String>{

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			String str = HttpUtils.HTTPPost(params[0], list);
			// Parsing runs on the background thread, and onPostExecute then reads listDate on the
			// main thread.
			parseAlarmJson(str);
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			int size = listDate.size();
		}
	}
	

	public void read() {
		this.getSharedPreferences(
				"parami_save", MODE_PRIVATE);
	}
	/**
	 * Handler 接收到通知，刷新课表
	 */
	private Handler han = new Handler() {
		public void handleMessage(Message msg) {
			log("week handle");
			create();
		}
	};
	
	/**
	 * Seven colors; parseJson picks one at random for each lesson block.
	 */
	private int[] color = new int[]{ Color.rgb(163, 146, 216),
	Color.rgb(153, 195, 83), Color.rgb(237, 83, 108),
		Color.rgb(241, 182, 75), Color.rgb(79, 182, 225),
		Color.rgb(27, 188, 155), Color.rgb(88, 214, 141)
	};
	
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel; for example, at density 3.0, 46 dp
	 * becomes (int)(138.5) = 138.
	 */
	public int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	@Override
	public void onClick(View v) {
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Running both on every resume resets the lists, registers han on the application again
        // and fetches the lessons afresh.
        init();
        create();
        //友盟统计
        MobclickAgent.onPageStart(getLocalClassName()); // 统计页面  
        MobclickAgent.onResume(this);          //统计时长
    }
	@Override
    public void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPageEnd(getLocalClassName()); // 统计页面
        MobclickAgent.onPause(this);
    }
}
