/*
 * When the broadcast arrives and the static queue list_url is not empty, starts an Async task for
 * the newest queued item. start keeps a single shared task in asyncTask and cancels any earlier
 * task before it makes a new one.
 */
package com.velrabex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.velrabex.view.RoundProgressBar;
import com.draratia.pkapp.util.Async;
import com.draratia.pkapp.util.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownLoadReceiver extends BroadcastReceiver {
	public static List<Data> list_url = new ArrayList<Data>();
	public static Map<String, RoundProgressBar> mapPb = new HashMap<String, RoundProgressBar>();
	public static Map<String, ImageView> compelete = new HashMap<String, ImageView>();
	public static List<Map<String, Async>> listTask = new ArrayList<Map<String, Async>>();
	public static String vid = "";
	public static Async asyncTask;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (list_url.size() > 0) {
			start(context);
		}
	}

	/**
	 * list_url must not be empty; onReceive checks this, but other callers must check it
	 * themselves, or get(-1) throws.
	 */
	public static void start(Context cx) {
		if (asyncTask == null) {
			asyncTask = new Async(cx);

		} else {
			asyncTask.cancel(true);
			asyncTask = new Async(cx);

		}
		// The arguments are the last entry's index as text, then its id, vid and title joined by
		// underscores. With three entries, the first argument is "2" and the rest come from
		// list_url.get(2).
		asyncTask.execute(list_url.size() - 1 + "", list_url
				.get(list_url.size() - 1).id
				+ "_"
				+ list_url.get(list_url.size() - 1).vid
				+ "_"
				+ list_url.get(list_url.size() - 1).title);
	}
}
