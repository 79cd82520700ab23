/*
 * Shows the people who liked a photo, using the Data list passed in the "list" intent extra.
 * setupView inflates the list and init reads the extra, and both must be done before onCreate
 * calls setAdapter, which needs lv and list. Each row loads the person's picture through
 * BitmapUtils, and CallBackCicleImage makes it round once loaded.
 */
package com.velrabex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrabex.base.BaseTitleActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.ImageUtil;
import com.draratia.pkapp.util.ViewHolder;

import java.util.ArrayList;

/**
 * 赞过的人列表
 * */
public class PhotoZanList extends BaseTitleActivity implements View.OnClickListener{
	
	private View view;
	private ListView lv;
	private BaseAdapter adapter;
	private ArrayList<Data> list;
	private BitmapUtils bitmapUtils;
	private ImageUtil iu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate so lv and list are already set; a second call only refreshes
		// the rows that already exist.
		setAdapter();
	}
	
	@Override
	protected void setContent() {
		getContent().addView(view);
	}

	@Override
	protected void init() {
		list = this.getIntent().getParcelableArrayListExtra("list");
		hideView(1 ,2 ,3);
		setTitleName("赞过的人");
		
		bitmapUtils = new BitmapUtils(this);
		iu = new ImageUtil();
	}
	
	@Override
	protected void setupView() {
		view = getLayoutInflater().inflate(R.layout.photo_zan_list, null);
		lv = (ListView) view.findViewById(R.id.listView1);
		// Looks up re0 on the activity rather than on the inflated list view, so it is the title
		// bar's back button.
		findViewById(R.id.re0).setOnClickListener(this);
	}
	
	/** 设置adapter */
	public void setAdapter() {
		if (adapter == null){
			adapter = new BaseAdapter() {
				@Override
				public View getView(int pos, View view, ViewGroup arg2) {
					// Reuses a recycled row when given one and inflates a new one only when
					// needed.
					if (view == null){
						view = getLayoutInflater().inflate(R.layout.photozanlist_listview, null);
					}
					
					ImageView img = ViewHolder.get(view, R.id.imageView1);
					TextView name = ViewHolder.get(view, R.id.name);
					
					// Loading is asynchronous; the callback gets this row's ImageView so the
					// rounded bitmap lands in it.
					bitmapUtils.display(img, list.get(pos).picture ,new CallBackCicleImage(img));
					name.setText(list.get(pos).name);
					
					log(list.get(pos).name);
					log(list.size() + "++++++");
					return view;
				}

				@Override
				public long getItemId(int arg0) {
					// Row ids and items are not used, so these return fixed placeholders; getCount
					// alone sizes the list from the extra.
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
			lv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re0:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Holds the target ImageView so that, after the default display, the loaded bitmap is redrawn
	 * as a circle into it.
	 */
	class CallBackCicleImage extends DefaultBitmapLoadCallBack<ImageView>{
		
		ImageView img ;
		public CallBackCicleImage(ImageView img){
			this.img = img;
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			// The default callback shows the bitmap first, then cicleImge replaces it with the
			// rounded version.
			super.onLoadCompleted(container, uri, bitmap, config, from);
			iu.cicleImge(img, bitmap);

		}
	}
}
