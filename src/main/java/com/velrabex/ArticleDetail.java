/*
 * Shows one article in a WebView and lets the user go back, share it or collect it. init reads
 * url, title, id and collect from the launching intent, sets the collect icon and loads the page.
 * MyClient hides parts of the loaded page with injected script and writes each address that loaded
 * without error into the article_offline table through MySql, unless it is already there.
 * Collecting needs a non-empty UILApplication.keyId; TaskCollect then posts id, sets the icon from
 * the returned msg and broadcasts REFRESH_ARTICLE.
 */
package com.velrabex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.base.BaseWebView;
import com.velrabex.base.BaseWebViewClient;
import com.draratia.pkapp.util.BroadcastConstant;
import com.draratia.pkapp.util.JsonUtil;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.MySql;
import com.draratia.pkapp.util.UILApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ArticleDetail extends BaseTitleActivity implements View.OnClickListener {
	
	private BaseWebView web;
	private UILApplication app;
	private ImageView collect;
	private String url,id,title_name;
	private MySql sql;
	/**
	 * Holds the msg text of the last collect reply or parsed collect JSON.
	 */
	public String message ;
	private View view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back walks the WebView history first and finishes only when none is left; false is
		// returned then, marking the event as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(web.canGoBack()){
				web.goBack();
				return true;
			}else {
				finish();
			}
		}
		return false;
	}
	public int parseCollectJson(String jsonStr){
		
		JsonUtil ju=new JsonUtil();
		HashMap<String, Object>map=ju.parseJson(this, jsonStr,1);
		// Stores msg in message and returns code; the map must hold an Integer under code.
		message=(String)map.get("msg");
		return (Integer) map.get("code");
	}
	 
	public void add(String url) {
		try {
			// Opens the helper's writable database, inserts the address as a bound parameter and
			// closes it; any failure is printed and ignored, so the row may simply be absent.
			SQLiteDatabase sdb = sql.getWritableDatabase();
			
			
			sdb.execSQL("insert into article_offline(url) values(?)", new Object[] { url });
			sdb.close();
			
		} catch (Exception e) {
			e.printStackTrace();

		}
    }
	/**
	 * 返回true表示该地址尚未记录
	 */
    public boolean isHasInfors(String url) {
		
		SQLiteDatabase database = sql.getReadableDatabase();
		
		
		String sql = "select count(*)  from article_offline where url=?";
		// count(*) always returns one row, so moveToFirst and getInt(0) are valid even for an
		// unknown url.
		Cursor cursor = database.rawQuery(sql, new String[] { url });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count == 0;
	}
    public void select (){
    	int count=0;
    	SQLiteDatabase sdb = sql.getWritableDatabase();
    	Cursor cursor=sdb.rawQuery("select url from article_offline ", new String[0] );		
		for (boolean hasNext = cursor.moveToFirst(); hasNext==true; hasNext = cursor.moveToNext()) {
			count++;
		}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.re0:
			if(web.canGoBack()){
				web.goBack();
			}else {
				finish();
			}
			
			LhyUtils.umengEvent(this, ArticleDetail.class+"/back", null);
			break;
		case R.id.re2:
			LhyUtils lhy=new LhyUtils();
			// The share text is the title followed directly by the url; the other text joins the
			// class name and url.
			lhy.share(this, findViewById(R.id.parent), title_name+url,getClass().toString()+url);
			LhyUtils.umengEvent(this, ArticleDetail.class+"/share", null);
			break;
		case R.id.re3:
			// With an empty UILApplication.keyId the Login screen opens with status SpecialColumn
			// and nothing is posted.
			if(TextUtils.isEmpty(UILApplication.keyId)){
				Bundle t4=new Bundle();
				t4.putString("status", "SpecialColumn");
				startActivity(Login.class, t4);
			}else {
				TaskCollect tc=new TaskCollect();
				tc.execute("https://api.demo.example/space/wechat/collect");
				LhyUtils.umengEvent(this, ArticleDetail.class+"/collect", null);
			}
			break;
		default:
			break;
		}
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
		app=(UILApplication)getApplication();
		sql = MySql.getInstance(this);

		Intent t=getIntent();
		url=t.getStringExtra("url");
		title_name=t.getStringExtra("title");
		id=t.getStringExtra("id");
		
		LhyUtils.log("id:"+id);
		LhyUtils.log(url);
		int iscollect=t.getIntExtra("collect", 0);
		// A collect extra of 1 shows collect_p; any other value, including the default 0 when the
		// extra is missing, shows collect_d.
		if(iscollect==1)collect.setBackgroundResource(R.drawable.collect_p);
		else collect.setBackgroundResource(R.drawable.collect_d);
		WebSettings webSettings = web.getSettings();
		// LOAD_CACHE_ELSE_NETWORK uses a cached copy whenever one exists, even an expired one, and
		// goes to the network only otherwise.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		web.loadUrl(url);
		web.setWebViewClient(new MyClient(this, web));
		web.setWebChromeClient(new Mychromeclient());
		// The name local_obj matches the window.local_obj.showSource call in the script MyClient
		// injects.
		web.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		
		hideView(1);
		setTitleName("文章详情");
		setBackground(2, R.drawable.share_d);
		setBackground(3, R.drawable.collect_d);
	}
	
	/**
	 * 
	 * 设置布局
	 */
	protected void setupView(){
		
		 view=getLayoutInflater().inflate(R.layout.article_detail, null);
		findViewById(R.id.re0).setOnClickListener(this);
		findViewById(R.id.re2).setOnClickListener(this);
		findViewById(R.id.re3).setOnClickListener(this);
		collect = (ImageView)findViewById(R.id.view3);
		web=(BaseWebView)view.findViewById(R.id.webView1);
	}
	
	
	class MyClient extends BaseWebViewClient{
		/**
		 * Set by onReceivedError for the current load and cleared at the end of onPageFinished, so
		 * one failed page does not stop later pages from being recorded.
		 */
		private boolean failed;

		public MyClient(Activity context, WebView tipWeb) {
			super(context, tipWeb);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			failed = true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			StringBuffer buffer=new StringBuffer();
			
			// These statements run in order in one script, so if an element such as js_toobar is
			// absent the exception stops the rest, including the showSource call.
			buffer.append("var blo=document.getElementsByTagName('blockquote');for(var i=0;i<blo.length;i++){blo[i].style.display='none'};");
			buffer.append("document.getElementById('js_toobar').style.display='none';");
			buffer.append("var js_content=document.getElementById('js_content').childNodes;js_content[js_content.length-1].style.display='none';");
			buffer.append("window.local_obj.showSource(document.getElementById('activity-name').innerText)");
			view.loadUrl("javascript:"+buffer);
			
			// 记录已打开过的文章地址（加载失败的不记录）
			if(!failed&&isHasInfors(url))add(url);
			failed=false;
	        
		}
		
	}
	class Mychromeclient extends WebChromeClient{

		@Override
		public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
		
		
	}
	
	class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {
		}
	}
class TaskCollect extends BaseThread{

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			// Only the article id is posted.
			BasicNameValuePair t=new BasicNameValuePair("id", id);
			ArrayList<NameValuePair> list=new ArrayList<NameValuePair>();
			list.add(t);
			return list;
			
		}

		@Override
		public void processData(HashMap<String, Object> map) {
			message=(String)map.get("msg");
			// The collected icon is shown only when msg equals the exact success text; any other
			// message shows the uncollected icon, and the broadcast with status 1 is sent either
			// way.
			if(message.equals("收藏成功"))collect.setBackgroundResource(R.drawable.collect_p);
			else collect.setBackgroundResource(R.drawable.collect_d);
			BroadcastConstant cast=new BroadcastConstant();
			
			Intent w=new Intent(cast.REFRESH_ARTICLE);
			w.putExtra("status",1);
			sendBroadcast(w);
		}
		
	}
}
