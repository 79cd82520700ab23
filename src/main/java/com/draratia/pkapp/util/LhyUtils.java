package com.draratia.pkapp.util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.baidu.mapapi.model.LatLng;
import com.draratia.pkapp.view.citylist.DBManager;
import com.velrabex.Share;
import com.umeng.analytics.MobclickAgent;

/** Helpers used across the app: logging, statistics, sizes, network, sharing, files, bitmaps. */
public class LhyUtils {

	public static void log(Object o) {
		Log.e("android", String.valueOf(o));
	}

	public static void umengEvent(Context context, String eventId, Map<String, String> attrs) {
		MobclickAgent.onEvent(context, eventId, attrs);
	}

	public int dip2px(Context context, float dipValue) {
		return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * Opens the share sheet (Share) with the text, after saving a picture of the view as the image
	 * its choices send; the tag is logged as the share's statistic.
	 */
	public void share(Activity activity, View view, String text, String tag) {
		sharePicture(view, view == null ? 0 : view.getHeight());
		openShare(activity, text, tag);
	}

	private void openShare(Activity activity, String text, String tag) {
		Intent intent = new Intent(activity, Share.class);
		intent.putExtra("message", text);
		activity.startActivity(intent);
		umengEvent(activity, tag, null);
	}

	/** As share, the picture being the scroll view's whole content, height pixels high. */
	public void share1(Activity activity, ScrollView scroll, int height, String text, String tag) {
		sharePicture(scroll.getChildAt(0), height);
		openShare(activity, text, tag);
	}

	/** Draws the view into /mnt/sdcard/velrabex/练瑜伽.png, the image the share sheet sends. */
	private static void sharePicture(View view, int height) {
		if (view == null || view.getWidth() <= 0 || height <= 0) {
			return;
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("/mnt/sdcard/velrabex/练瑜伽.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String format(double value, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	/** Great-circle distance in metres. */
	public double getDistance(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
				* Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000d * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * The city of the city database nearest to the point (within 200 km): keys "city" and
	 * "cityCode", both "" when there is none or the point is unset (-1).
	 */
	public HashMap<String, String> getCityInfo(Context context, double lat, double lng) {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("city", "");
		info.put("cityCode", "");
		if (lat == -1 && lng == -1) {
			return info;
		}
		DBManager dbManager = new DBManager(context);
		try {
			SQLiteDatabase db = dbManager.openDateBase();
			Cursor c = db.rawQuery("SELECT CityName, CityCode, Lat, Lng FROM T_City", null);
			double best = 200000;
			LatLng here = new LatLng(lat, lng);
			while (c.moveToNext()) {
				double d = getDistance(here, new LatLng(c.getDouble(2), c.getDouble(3)));
				if (d < best) {
					best = d;
					info.put("city", c.getString(0));
					info.put("cityCode", c.getString(1));
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbManager.closeDatabase();
		}
		return info;
	}

	public int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Adds the names of the files in the folder to the list. */
	public void getFiles(String path, ArrayList<String> names) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				names.add(f.getName());
			}
		}
	}

	public boolean deleteFile(String path) {
		File f = new File(path);
		return f.isFile() && f.delete();
	}

	/** The centre square of the bitmap, scaled to edge x edge. */
	public Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edge) {
		if (bitmap == null || edge <= 0) {
			return bitmap;
		}
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, edge, edge, true);
	}

	/** The bitmap drawn into width x height with rounded corners of the given radius. */
	public Bitmap createFramedPhoto(int width, int height, Bitmap bitmap, int radius) {
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, width, height);
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
		return out;
	}

	/** The centre of the bitmap cut to a circle. */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, -(bitmap.getWidth() - side) / 2f, -(bitmap.getHeight() - side) / 2f, paint);
		return out;
	}

	public void copy(String text, Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/** The bitmap scaled to the given width, keeping its proportions. */
	public Bitmap getBitmap(Bitmap bitmap, int width) {
		int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The public IP, as the IP service reports it for this caller ("myip"); offline, the device's
	 * own IPv4 address. Call it off the main thread.
	 */
	public String GetNetIp() {
		try {
			String json = HttpUtils.HTTPGet("http://ip.taobao.com/service/getIpInfo.php?ip=myip");
			if (json != null) {
				return new JSONObject(json).getJSONObject("data").getString("ip");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}
}
