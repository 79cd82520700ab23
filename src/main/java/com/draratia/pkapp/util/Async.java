package com.draratia.pkapp.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.velrabex.receiver.DownLoadReceiver;
import com.velrabex.view.RoundProgressBar;

/**
 * Downloads one entry of DownLoadReceiver.list_url (params: its index, and the file name
 * "album_vid_title") into Constant.VIDEO_PATH as name.mp4. Progress goes to the downloadInfo
 * table and to the episode's RoundProgressBar; at the end its "compelete" mark is shown.
 */
public class Async extends AsyncTask<String, Integer, Boolean> {
	private Context context;
	private Data data;
	private File file;

	public Async(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		data = DownLoadReceiver.list_url.get(Integer.parseInt(params[0]));
		file = new File(Constant.VIDEO_PATH, params[1] + ".mp4");
		SQLiteDatabase db = MySql.getInstance(context).getWritableDatabase();
		db.execSQL("replace into downloadInfo(url,compelete,progress,length,name,album_id) values(?,0,'0',0,?,?)",
				new Object[] { data.url, data.title, data.id });
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(HttpUtils.backend(data.url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			long length = conn.getContentLength();
			db.execSQL("update downloadInfo set length=? where url=?", new Object[] { length, data.url });
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			int last = -1;
			for (int n; (n = in.read(buf)) > 0;) {
				if (isCancelled()) {
					break;
				}
				out.write(buf, 0, n);
				done += n;
				int percent = length > 0 ? (int) (done * 100 / length) : 0;
				if (percent != last) {
					last = percent;
					db.execSQL("update downloadInfo set progress=? where url=?", new Object[] { percent + "", data.url });
					publishProgress(percent);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			if (isCancelled()) {
				file.delete();
				db.execSQL("delete from downloadInfo where url=?", new Object[] { data.url });
				return false;
			}
			db.execSQL("update downloadInfo set compelete=1,progress='100' where url=?", new Object[] { data.url });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			db.execSQL("delete from downloadInfo where url=?", new Object[] { data.url });
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		RoundProgressBar pb = DownLoadReceiver.mapPb.get(data.vid);
		if (pb != null) {
			pb.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		RoundProgressBar pb = DownLoadReceiver.mapPb.get(data.vid);
		ImageView done = DownLoadReceiver.compelete.get(data.vid);
		if (ok && pb != null) {
			pb.setVisibility(View.GONE);
		}
		if (ok && done != null) {
			done.setVisibility(View.VISIBLE);
		}
	}
}
