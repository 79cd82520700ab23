/*
 * Makes articles readable offline. On each broadcast it drops from the shared static list every
 * article whose URL is already in the article_offline table. It then loads the remaining pages one
 * after another in an off-screen WebView that prefers cached copies. Each page that finishes
 * without a reported error has its URL inserted into the table. After the last page, a
 * refresh_article broadcast and a toast report that the work is done. index and the client's
 * failed flag carry the progress from one WebView callback to the next.
 */
package com.velrabex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.draratia.pkapp.util.BroadcastConstant;
import com.draratia.pkapp.util.Data;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.MySql;

import java.util.ArrayList;
import java.util.List;

public class ArticleReceiver extends BroadcastReceiver {
	private WebView web;
	private Context context;
	private MySql sql;
	private List<String> list_compelete;
	public static ArrayList<Data> list;
	/**
	 * Position in list of the page now loading; it is reset to 0 on each broadcast that has work
	 * to do.
	 */
	private int index;

	@Override
	public void onReceive(Context contex, Intent arg1) {
		this.context = contex;
		 sql = MySql.getInstance(context);
		LhyUtils.log("-------------------onReceive");
		select();
		LhyUtils.log("******list_compelete*********"+list_compelete.size());
		for (int i = 0; i < list.size(); i++) {
			for (int j = 0; j < list_compelete.size(); j++) {
				// On a match, the entry is removed and i steps back so the element that slid into
				// slot i is checked next. For example, with list [a, b, c] and a stored, a is
				// removed, i goes to -1 and then 0, and b is tested. break stops the comparison
				// against a slot that now holds a different entry.
				if (list.get(i).url.equals(list_compelete.get(j))) {
					list.remove(i);
					i--;
					break;
				}
			}
		}
		LhyUtils.log("********list*******"+list.size());
		// When nothing is left, no WebView is created and no completion broadcast is sent.
		if (list.size() > 0) {
			index = 0;
			initWebView();
			web.loadUrl(list.get(index).url);
		}

	}

	public void initWebView() {
		web = new WebView(context);
		web.setWebViewClient(new MyWebViewClient());
		web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}

	class MyWebViewClient extends WebViewClient {
		private boolean failed;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loaded here, so the web view itself does not load it a second time.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			failed = true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * The next URL is requested only after the previous page finishes. A page that failed to
		 * load is not recorded, so a later broadcast tries it again. Once index reaches the list
		 * size, refresh_article is broadcast with status 0.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				LhyUtils.log(list.get(index).url);
				if (!failed)
					add(list.get(index).url);
				// Cleared after each page, so one failure does not stop later pages from being
				// recorded.
				failed = false;
			} catch (Exception e) {
				e.printStackTrace();
			}

			LhyUtils.log("共" + list.size() + "文章  已完成" + index);
			index++;
			if (index < list.size()) {
				view.loadUrl(list.get(index).url);
			} else {
				BroadcastConstant cast = new BroadcastConstant();
				Intent it = new Intent(cast.refresh_article);
				it.putExtra("status", 0);
				context.sendBroadcast(it);
				Toast.makeText(context, "文章列表已完成，可离线阅读", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public void add(String url) {
		try {
			SQLiteDatabase sdb = sql.getWritableDatabase();
			sdb.execSQL("insert into article_offline(url) values(?)",
					new Object[] { url });
			sdb.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refills list_compelete with every URL stored so far, so the filter in onReceive sees the
	 * table as it is now.
	 */
	public void select() {
		list_compelete = new ArrayList<String>();
		SQLiteDatabase sdb = sql.getWritableDatabase();
		// This local string shadows the sql field for the rest of the method.
		String sql = "select url from article_offline ";
		Cursor cursor = sdb.rawQuery(sql, new String[] {});

		for (boolean more = cursor.moveToFirst(); more; more = cursor
				.moveToNext()) {
			String url = cursor.getString(cursor.getColumnIndex("url"));
			list_compelete.add(url);
		}

	}
}
