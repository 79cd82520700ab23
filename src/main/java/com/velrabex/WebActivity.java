/*
 * Displays the page whose address arrives in the "url" intent extra inside a BaseWebView that sits
 * in the frame of BaseTitleActivity. setupView inflates the layout and finds the WebView,
 * setContent attaches it, and init wires the two buttons and loads the page. init reads web, which
 * only setupView assigns, so setupView must run first. After every page load, MyClient injects a
 * script that hides page elements and hands the heading text back through InJavaScriptLocalObj
 * into shareText, which the share button sends with the url.
 */
package com.velrabex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velrabex.base.BaseTitleActivity;
import com.velrabex.base.BaseWebView;
import com.velrabex.base.BaseWebViewClient;
import com.draratia.pkapp.util.LhyUtils;

/**
 * 微网站页面
 */
public class WebActivity extends BaseTitleActivity implements View.OnClickListener {

	private View view;
	private BaseWebView web;
	private String url,shareText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	//按下键盘上返回按钮  
    public boolean onKeyDown(int keyCode,  KeyEvent event) {   
                // The back key first steps back through the WebView's own history and closes the
                // activity only when there is no earlier page; any other key returns false and is
                // left unhandled.
                if(keyCode==KeyEvent.KEYCODE_BACK&& web.canGoBack()){   
                    web.goBack(); //goBack()表示返回WebView的上一页面   
                    return true;   
                }else if(keyCode==KeyEvent.KEYCODE_BACK)
                	finish();
        return false;   
    }   
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0://back
			if(web.canGoBack())
				web.goBack();
			else
				finish();
			LhyUtils.umengEvent(this,WebActivity.class+"/back",null);	
			break;
		case R.id.re3://share
			LhyUtils lhy = new LhyUtils();
			// The shared text is shareText followed directly by the url. shareText holds either
			// the preset text from init or the heading most recently reported by the page script.
			lhy.share(this, findViewById(R.id.parent), shareText+url,getClass()+url);
			LhyUtils.umengEvent(this,WebActivity.class+"/share",null);
			break;
		default:
			break;
		}
	}
	class MyClient extends BaseWebViewClient{
		public MyClient(Activity activity, WebView view) {
			super(activity, view);
		}
		/**
		 * The injected statements run in order. If an element id is missing, getElementById
		 * returns null and the script stops at that statement, so the later statements and the
		 * showSource callback do not run for that page.
		 */
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			StringBuffer html = new StringBuffer();
			html.append("var blo=document.getElementsByTagName('blockquote');for(var i=0;i<blo.length;i++){blo[i].style.display='none'};");//小贴
			html.append("document.getElementById('js_toobar').style.display='none';");//点赞
			
			html.append("var js_content=document.getElementById('js_content').childNodes;js_content[js_content.length-1].style.display='none';");
			html.append("window.local_obj.showSource(document.getElementById('activity-name').innerText)");
			view.loadUrl("javascript:"+html);
		}
	}
	
	class Mychromeclient extends WebChromeClient{
		public boolean onJsAlert(
				WebView view, String url, String message, JsResult result) {
			LhyUtils.log("---------------:"+message);
			return super.onJsAlert(view, url, message, result);
		}
	}
	
	class InJavaScriptLocalObj {
		  /**
		   * The WebView calls bridge methods on its own thread, not the main thread; this one only
		   * overwrites shareText, which onClick reads later.
		   */
		  @JavascriptInterface
		  public void showSource(String html) {
			  shareText = html;
		  }
		}
	
	@Override
	protected void setContent() {
		getContent().addView(view);
	}
	@Override
	protected void init() {
		findViewById(R.id.re0).setOnClickListener(this);;
		findViewById(R.id.re3).setOnClickListener(this);;
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		String title_name =intent.getStringExtra("title");
		// Only the title 微网站 gets preset share text; other titles start with shareText unset until
		// the page script reports a heading.
		if(title_name.equals("微网站"))
			shareText = "“练瑜伽”，你的最佳瑜伽伴侣。瑜伽私教，名馆推荐，安全，无广告，放心下载：";	
		
		// The custom string replaces the WebView's whole default user agent rather than appending
		// to it.
		web.getSettings().setUserAgentString("velrabex");
		web.loadUrl(url);
		web.setWebViewClient(new MyClient(this, web));
		web.setWebChromeClient(new Mychromeclient());
		// The name local_obj must match window.local_obj in the script injected by
		// MyClient.onPageFinished.
		web.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		
		setLeftTitleName(title_name);
		setTitleName("");
		hideView(1,2);
		setBackground(3,R.drawable.share_d);
		
	}
	@Override
	protected void setupView() {
		// Inflated with no parent; setContent later adds this view to getContent().
		view = getLayoutInflater().inflate(R.layout.web, null);
		web = (BaseWebView) view.findViewById(R.id.webView1);
	}
	
}
