/*
 * A fragment that shows the brand page in a web view and opens every other link in WebActivity
 * instead of navigating in place. onCreateView inflates the layout and calls init, which finds the
 * web view, loads the page, attaches MyWebViewClient and sets a custom user agent.
 */
package com.velrabex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velrabex.base.BaseWebView;
import com.velrabex.base.BaseWebViewClient;
import com.umeng.analytics.MobclickAgent;

/**
 * webview显示品牌
 */
public class Brand extends Fragment implements View.OnClickListener {

    private View view;
    /**
     * Static, so all instances share one field, and each new instance's init replaces it.
     */
    private static BaseWebView web;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.brand, null);
        init();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().toString());
    }

    @Override
    public void onClick(View view) {

    }

    public void init(){
        web = (BaseWebView) view.findViewById(R.id.webView1);
        web.loadUrl("https://brand.photoapp.example/Home/Brand/pp");
        web.setWebViewClient(new MyWebViewClient(getActivity(), web));
        web.getSettings().setUserAgentString("velrabex");
    }

    /**
     * Always returns false, so the back key is never consumed here.
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event){
        return false;
    }

    class MyWebViewClient extends BaseWebViewClient {

        public MyWebViewClient(Activity activity, WebView main_web) {
            super(activity, main_web);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only an exact match with the brand URL loads in place; any other URL, even one with
            // an added query, opens WebActivity with url and title extras.
            if (!url.equals("https://brand.photoapp.example/Home/Brand/pp")){
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "微名片");
                startActivity(intent);
            }else{
                view.loadUrl(url);
            }
            // Returning true means the web view never loads the URL itself; the in-place case is
            // loaded explicitly above.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
