/*
 * Shows a swipeable pager of pictures passed in through the launching Intent. For each page the
 * user lands on, it fetches that picture's details from the server and fills the page with
 * uploader info, view and like counts, and up to six liker avatars. onCreate opens the pager at
 * the requested index and starts a Task for it, and each page change starts another Task.
 * Task.processData first runs parseJson into the shared data and listLike fields, then reads them
 * back to fill the page whose view id equals its index. The like button starts a TaskZan that
 * refetches the details, and the download button saves the current picture through Down.
 */
package com.velrabex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrabex.base.BaseActivity;
import com.velrabex.base.BaseThread;
import com.velrabex.view.HackyViewPager;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.ImageUtil;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.UILApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImageGallery extends BaseActivity implements View.OnClickListener
{
	/**
	 * Pictures from the "img" extra; a page index is an index into this list, and the entry's id
	 * and image drive every request and download.
	 */
	private ArrayList<Data> list;
	private BitmapUtils bitmapUtils;
	private LhyUtils lhy;
	private MyPagerAdapter pagerAdapter;
	/**
	 * Likers of the most recently parsed picture, rebuilt on each parseJson call and handed to
	 * PhotoZanList when the liker strip is tapped.
	 */
	private ArrayList<Data> listLike;
	/**
	 * Index of the visible page, seeded from the "position" extra and updated by onPageSelected;
	 * the like and download buttons act on this entry.
	 */
	private int position;
	private ImageUtil iu;
	/**
	 * Single detail record overwritten by every parseJson call; processData reads it immediately
	 * after parsing, so it only holds the latest response.
	 */
	private Data data;
	private UILApplication app;

	private TextView zancount;

	private LinearLayout linear;
	private ImageView img_zan;
	private HackyViewPager mPager;

	/**
	 * Relies on list, position, mPager and pagerAdapter being assigned before this body runs. The
	 * page-change listener is attached after setCurrentItem, so it cannot fire for the first page,
	 * and the explicit Task here loads it instead.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		log("positoin:" + position);
		log("id:" + list.get(position).id);
		mPager.setAdapter(pagerAdapter);
		mPager.setCurrentItem(position);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		Task task = new Task(position);
		task.execute("https://api.photoapp.example/user/meitu/detail");

	}

	/**
	 * Copies the "picture" fields of the response's "res" object into data and rebuilds listLike
	 * from "like_member". If "res" is missing, nothing changes. If a key is missing, the exception
	 * is printed, fields parsed before it keep their new values, and the rest keep the previous
	 * picture's values.
	 */
	public void parseJson(HashMap<String, Object> map)
	{

		JSONObject res = (JSONObject) map.get("res");
		if (res != null) {
			try
			{
				JSONObject picture = res.getJSONObject("picture");
				data.id = picture.getString("id");
				data.picture = picture.getString("headerurl");
				data.name = picture.getString("nickname");
				data.time = picture.getString("add_time");
				data.count = picture.getString("view_count");
				data.isZan = picture.getInt("like");
				data.zan_count = picture.getString("like_count");

				JSONArray like_member = picture.getJSONArray("like_member");
				// Cleared before refilling so likers of the previously viewed picture do not mix
				// in.
				listLike.clear();
				for (int i = 0; i < like_member.length(); i++)
				{
					// This local shadows the data field, so liker entries never overwrite the
					// picture record.
					Data data = new Data();
					JSONObject obj = like_member.getJSONObject(i);
					data.id = obj.getString("id");
					data.picture = obj.getString("headerurl");
					data.name = obj.getString("nickname");
					listLike.add(data);
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

	@Override protected int getLayoutId()
	{
		return R.layout.image_gallery;
	}

	@Override protected void setupViews()
	{
		mPager = (HackyViewPager) findViewById(R.id.vpager);
		img_zan = (ImageView) findViewById(R.id.zan);
		img_zan.setOnClickListener(this);

		findViewById(R.id.down).setOnClickListener(this);

	}

	@Override protected void inits()
	{
		Intent intent = getIntent();
		list = intent.getParcelableArrayListExtra("img");
		// A missing "position" extra opens the first picture.
		position = intent.getIntExtra("position", 0);
		bitmapUtils = new BitmapUtils(this);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.ic_error);
		// The same drawable serves as both the loading and the failure placeholder.
		bitmapUtils.configDefaultLoadingImage(R.drawable.ic_error);
		data = new Data();
		listLike = new ArrayList<>();
		lhy = new LhyUtils();
		pagerAdapter = new MyPagerAdapter();
		iu = new ImageUtil();

		app = (UILApplication) getApplication();
	}

	@Override public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.zan:
				// TaskZan stores the two null views, but its response handling only starts a new
				// Task that refreshes the page.
				TaskZan tz = new TaskZan(list.get(position).id, null, null, position);
				tz.execute("https://api.photoapp.example/user/meitu/like");

				break;
			case R.id.linearLayout1:
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("list", listLike);
				startActivity(PhotoZanList.class, bundle);

				break;
			case R.id.down:
				showShortToast("正在下载...");
				Down down = new Down();
				down.execute(list.get(position).image);
				break;

			default:
				break;
		}

	}
	/**
	 * Downloads one URL to external storage under the current picture's id, returning the written
	 * file, or null when nothing was saved.
	 */
	class Down extends AsyncTask<String, Integer, File>
	{

		private File mFile;

		@Override protected File doInBackground(String... params)

		{
			LhyUtils.log("url:" + params[0]);
			InputStream is = null;
			BufferedInputStream br = null;
			OutputStream os = null;
			BufferedOutputStream bw = null;
			try
			{

				URL url = new URL(params[0]); // params[0]图片的地址
				HttpURLConnection hc = (HttpURLConnection) url.openConnection();
				// Only connecting is bounded, at 3000 ms; reads have no timeout set here.
				hc.setConnectTimeout(3000);
				// On a non-200 response or unmounted storage nothing is written and mFile stays
				// null, so onPostExecute shows the failure toast.
				if (hc.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					is = hc.getInputStream();
					br = new BufferedInputStream(is);

					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					{
						File f = Environment.getExternalStorageDirectory();
						// Saved as <id>.jpg in a velrabex folder at the storage root. mkdirs
						// creates the folder on first use, and downloading the same picture again
						// overwrites the file.
						mFile = new File(f.toString() + "/velrabex/" + list.get(position).id + ".jpg");
						mFile.getParentFile().mkdirs();
						f.getFreeSpace();
						os = new FileOutputStream(mFile);
						bw = new BufferedOutputStream(os);
						int len = 0;

						byte[] read = new byte[1024];
						int loadLength = 0;
						// Copies in 1024-byte chunks until read returns -1 at end of stream.
						while ((len = br.read(read)) != -1)
						{
							loadLength += len;
							bw.write(read, 0, len);
						}
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				// Any failure while connecting or copying clears mFile, so failure is reported
				// even if a partial file exists.
				mFile = null;
			} finally
			{
				try
				{
					is.close();
					br.close();
					os.flush();
					bw.flush();
					os.close();
					bw.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return mFile;

		}

		@Override protected void onPostExecute(File result)
		{
			if (result == null)
			{
				Toast.makeText(ImageGallery.this, "下载失败，请重试", Toast.LENGTH_SHORT).show();
			}else
			{
				showShortToast("下载完成，图片路径"+result.getPath());
			}
		}

	}
	/**
	 * One page per entry in list. Pages are inflated empty and filled later by Task.processData.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position)
		{
			 View view = getLayoutInflater().inflate(R.layout.imagegallery_lay1, null) ;

			 // The page index doubles as the view id so Task.processData can find the page through
			 // mPager.findViewById.
			 view.setId(position);
			container.addView(view);
	         return view ;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key returned by instantiateItem is the page view itself.
			return view == object ;
		}

	}

	/**
	 * After the default display, passes the loaded bitmap to iu.setScaleImage to size the main
	 * picture.
	 */
	class CallBackSizeAdapter extends DefaultBitmapLoadCallBack
	{

		ImageView img;

		public CallBackSizeAdapter(ImageView img)
		{
			this.img = img;
		}

		@Override public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from)
		{
			super.onLoadCompleted(container, uri, bitmap, config, from);
			iu.setScaleImage(ImageGallery.this, bitmap, img);

		}
	}

	/**
	 * After the default display, passes the bitmap to iu.cicleImge; used for uploader and liker
	 * avatars.
	 */
	class CallBackCicleImage extends DefaultBitmapLoadCallBack
	{

		ImageView img;

		public CallBackCicleImage(ImageView img)
		{
			this.img = img;
		}

		@Override public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from)
		{
			super.onLoadCompleted(container, uri, bitmap, config, from);
			iu.cicleImge(img, bitmap);

		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override public void onPageScrollStateChanged(int state)
		{

		}

		@Override public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels)
		{

		}

		/**
		 * Updates position so the buttons act on the visible picture, then fetches its details;
		 * returning to a page fetches again.
		 */
		@Override public void onPageSelected(int index)
		{
			position = index;
			Task task = new Task(index);
			task.execute("https://api.photoapp.example/user/meitu/detail");

		}

	}
	class Task extends BaseThread
	{

		/**
		 * Captured at construction and shadowing the activity field, so a response fills the page
		 * it was requested for even after further swipes.
		 */
		private int position;

		public Task(int position)
		{

			this.position = position;

		}

		@Override public ArrayList<NameValuePair> setSuperKeyValue()
		{

			NameValuePair nvp = new BasicNameValuePair("pic_id", list.get(position).id);

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(nvp);
			return nvps;
		}

		@Override public void processData(HashMap<String, Object> data)
		{
			parseJson(data);
			View view = mPager.findViewById(position);
			// The pager has already dropped this page when the user swiped far past it.
			if (view == null) return;

			ImageView pv = (ImageView) view.findViewById(R.id.imageView1);
			ImageView img = (ImageView) view.findViewById(R.id.imageView2);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView time = (TextView) view.findViewById(R.id.time);
			TextView visit = (TextView) view.findViewById(R.id.visit);

			linear = (LinearLayout) view.findViewById(R.id.linearLayout1);
			// Removes avatars left by an earlier fill of this page before adding new ones.
			linear.removeAllViews();
			zancount = (TextView) view.findViewById(R.id.zan_count);

			linear.setOnClickListener(ImageGallery.this);

			// The main picture comes from the list entry rather than the response; tapping it
			// opens LargePhoto with the same URL.
			bitmapUtils.display(pv, list.get(position).image, new CallBackSizeAdapter(pv));

			pv.setOnClickListener(new View.OnClickListener()
			{

				@Override public void onClick(View v)
				{

					Bundle bundle = new Bundle();
					bundle.putString("path", list.get(position).image);

					startActivity(LargePhoto.class, bundle);

				}
			});

			// Uploader avatar, name, time, views and like count come from the data field that
			// parseJson just filled.
			bitmapUtils.display(img, ImageGallery.this.data.picture, new CallBackCicleImage(img));
			name.setText(ImageGallery.this.data.name);

			time.setText(ImageGallery.this.data.time + "上传");
			visit.setText(ImageGallery.this.data.count + "人看过");
			zancount.setText(ImageGallery.this.data.zan_count);

			// Every liker avatar is a 30 dp square with 5 dp margins on the left and right.
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(lhy.dip2px(ImageGallery.this, 30), lhy.dip2px(ImageGallery.this, 30));
			ll.setMargins(lhy.dip2px(ImageGallery.this, 5), 0, lhy.dip2px(ImageGallery.this, 5), 0);

			// A like flag of 0 shows the unliked icon and any other value the liked one. img_zan
			// belongs to the activity, so it shows the state of the most recently processed page.
			if (ImageGallery.this.data.isZan == 0)
			{
				img_zan.setImageResource(R.drawable.zan_d);
			} else
			{
				img_zan.setImageResource(R.drawable.zan_p);
			}

			// show at most six liker avatars
			for (int i = 0; i < listLike.size(); i++)
			{
				// For example, with 9 likers, avatars 0 to 5 are added and the loop stops at i ==
				// 6.
				if (i == 6) break;
				ImageView image = new ImageView(ImageGallery.this);
				image.setLayoutParams(ll);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				bitmapUtils.display(image, listLike.get(i).picture, new CallBackCicleImage(image));

				linear.addView(image);
			}

			pagerAdapter.notifyDataSetChanged();

		}

	}
	/**
	 * Posts pic_id to the like endpoint for the picture at position, then refreshes that page.
	 */
	class TaskZan extends BaseThread
	{

		private String id;
		private ImageView view;
		private TextView tv;
		private int position;

		public TaskZan(String id, ImageView view, TextView tv, int position)
		{
			this.id = id;
			this.view = view;
			this.tv = tv;
			this.position = position;
		}

		@Override public ArrayList<NameValuePair> setSuperKeyValue()
		{

			NameValuePair nvp = new BasicNameValuePair("pic_id", id);

			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(nvp);
			return nvps;
		}

		@Override public void processData(HashMap<String, Object> map)
		{
			// The like response body is not read; the updated icon and count come from the detail
			// fetch started here.
			Task task = new Task(position);
			task.execute("https://api.photoapp.example/user/meitu/detail");

		}

	}
}
