/*
 * Loads a remote image-search page in a WebView and keeps link clicks inside it. After each load
 * it injects script that hides the page's navigation, search box, related searches and footer. A
 * loading indicator runs from init until the first page finishes. The WebView is held in a static
 * field, so the hosting activity can route back presses through the static onKeyDown. Page
 * tracking starts in onResume and ends in onPause.
 */
package com.velrabex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.velrabex.base.BaseWebView;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loading;
import com.umeng.analytics.MobclickAgent;

public class NetworkPhoto extends Fragment {
	
	/*** 百度美图的地址 */
	private final String PATH = "http://image.baidu.com/i?tn=wiseala&ie=utf8&from=index&active=1&word=%E7%91%9C%E4%BC%BD#!search";
	
	private View view;
	
	/**
	 * Set in init by casting the hosting activity, so that activity must be a BeautyPhoto.
	 */
	private static BeautyPhoto beautyPhoto;
	
	/**
	 * Static so onKeyDown can reach it; it holds the view from the most recent onCreateView.
	 */
	public static BaseWebView web;

	private Loading loading;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.network_photo, null);
		init();
		web.loadUrl(PATH);
		return view;
	}
	
	/*** 点击返回按钮 */
	public static boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
			web.goBack();
			flag = true;
			LhyUtils.log("+++++++++++++++++++++");
		}
		return flag;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().toString());
		MobclickAgent.onResume(getActivity());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().toString());
		MobclickAgent.onPause(getActivity());
	}
	
	protected void init() {
		loading = new Loading(getActivity().getLayoutInflater(), (RelativeLayout) view.findViewById(R.id.loading_parent));
		
		web = (BaseWebView) view.findViewById(R.id.baseWebView1);
		beautyPhoto = (BeautyPhoto) getActivity();
		// Stores a new, separate NetworkPhoto instance in the activity's fg field, not this one.
		beautyPhoto.fg = new NetworkPhoto();
		// Started before the URL loads and stopped in onPageFinished.
		loading.start();
		web.setWebViewClient(new WebClient());
		web.setWebChromeClient(new MyWebChromeClient());
	}
	
	/*** 覆写WebViewClient **/
	class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 覆写个方法，确保点击网页上的链接时，由这个 WebView 来处理
			view.loadUrl(url);
			// Returning true after loadUrl keeps the click from being handled a second time.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// 隐藏页面上的导航、搜索框、相关搜索和页脚
			StringBuffer buffer = new StringBuffer();
			// Runs after every page finish, including pages reached by following links.
			buffer.append("var nav=document.getElementsByClassName('nav-cls')[0];nav.style.display='none';");
			buffer.append("var searchBox=document.getElementById('searchBox-top');searchBox.style.display='none';");
			buffer.append("var rsQuery=document.getElementById('rsQuery');rsQuery.style.display='none';");
			buffer.append("var footer=document.getElementsByClassName('footer')[0];footer.style.display='none';");
			view.loadUrl("javascript:" + buffer.toString());
			
			loading.stop();
		}
	}
	
	/**
	 * Overrides nothing, so the WebChromeClient defaults apply.
	 */
	class MyWebChromeClient extends WebChromeClient {
	}
}
