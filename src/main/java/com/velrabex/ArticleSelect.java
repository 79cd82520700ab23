/*
 * Lists article categories in a grid and opens ArticleClass for the chosen one. TaskClass posts an
 * empty parameter list to the category address in the background, and onPostExecute parses the
 * reply into list through parseClassJson. Only a code of 1 builds the adapter and the click
 * handler. A tap passes the category id as catid and its name as name, the extras
 * ArticleClass.init reads.
 */
package com.velrabex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.velrabex.base.BaseTitleActivity;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.JsonUtil;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleSelect extends BaseTitleActivity implements View.OnClickListener {
	
	
	private List<Data> list;
	private BaseAdapter adapter;
	private GridView grid;
	private View view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// parseClassJson fills list, which init creates, so the reply relies on init having run.
		TaskClass tc=new TaskClass();
		tc.execute("https://api.demo.example/space/wechat/category");
		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.re0:
			finish();
			LhyUtils.umengEvent(this, ArticleSelect.class+"/back", null);
			break;

		default:
			break;
		}
	}

	public void setItemClick(){
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Map<String, String> map=new HashMap<String, String>();
				map.put("title", list.get(position).title);
				map.put("id", list.get(position).vid);
				LhyUtils.umengEvent(ArticleSelect.this, ArticleSelect.class+"2"+ArticleDetail.class, map);
				
				Bundle t=new Bundle();
				t.putString("catid", list.get(position).id);
				t.putString("name", list.get(position).name);
				startActivity(ArticleClass.class, t);
				defaultFinish();
			}
		});
			
	}
	public void setAdapter(){
		// Created once and bound to grid; later calls only notify it, and it reads the live list.
		if(adapter==null){
			adapter=new BaseAdapter() {
				
				@Override
				public View getView(int arg0, View view, ViewGroup arg2) {
					
					if(view==null)view=getLayoutInflater().inflate(R.layout.hot_keyword, null);
					TextView name=ViewHolder.get(view, R.id.name);
					name.setText(list.get(arg0).name);
					
					return view;
				}
				
				@Override
				public long getItemId(int arg0) {
					return 0;
				}
				
				@Override
				public Object getItem(int arg0) {
					return null;
				}
				
				@Override
				public int getCount() {
					return list.size();
				}
			};
			grid.setAdapter(adapter);
		}else {
			adapter.notifyDataSetChanged();
		}
	}
	
	
	
	public int parseClassJson(String jsonStr){
		int code=0;
		
		JsonUtil ju=new JsonUtil();
		HashMap<String, Object> map=ju.parseJson(this, jsonStr, 0);
		JSONObject res=(JSONObject)map.get("res");
		// Without res the method returns 0 and list stays empty.
		if(res!=null){
				JSONArray categories;
				// A JSON error stops the loop but keeps the rows already added, and code is still
				// read afterwards, so a partly parsed reply can still report 1.
				try {
					categories = res.getJSONArray("categories");
		        
			        for(int i=0;i<categories.length();i++){
			        	JSONObject obj = categories.getJSONObject(i);
			        	Data data=new Data();
			        	data.id=obj.getString("id");
			        	data.name=obj.getString("name");
			        	list.add(data);
			        	
			        }
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			code=(Integer)map.get("code");
				
		}
		
		
		return code;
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
		
		findViewById(R.id.re0).setOnClickListener(this);
		list=new ArrayList<Data>();
		// The transparent selector means tapping a cell shows no highlight.
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		hideView(1,2,3);
		setTitleName("筛选");
		
	}
	
	/**
	 * 
	 * 设置布局
	 */
	protected void setupView(){
		
		view=getLayoutInflater().inflate(R.layout.article_select, null);
		grid=(GridView)view.findViewById(R.id.gridView1);
	}
	
	
	class TaskClass extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			
			List<NameValuePair> list=new ArrayList<NameValuePair>();
			
			// doInBackground runs off the main thread; the returned string is parsed in
			// onPostExecute on the main thread.
			return HttpUtils.HTTPPost(params[0], list);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			int i=parseClassJson(result);
			// Any code other than 1, including 0 for a missing res, leaves the grid with no
			// adapter or click listener.
			if(i==1){
				setAdapter();
				setItemClick();
			}
		}
		
	}
}
