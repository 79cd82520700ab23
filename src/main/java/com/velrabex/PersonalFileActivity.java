/*
 * Shows the signed-in user's profile (avatar, name, sex, city, birthday) and lets each field be
 * changed. A new avatar comes from the gallery or the camera, goes through a 1:1 crop, is
 * re-encoded as a JPEG at PHOTOURI, and is uploaded by TaskUpload. The server path that comes back
 * is then submitted as params[pic] by TaskEdit. Sex is picked in a popup and birthday in a date
 * dialog, and each one sends a single TaskEdit. TaskEdit.processData updates the label, stores the
 * value in the save* fields and persists them with save(). setupView must inflate the views before
 * setContent and init use them, and init runs again on every resume.
 */
package com.velrabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrabex.base.BaseThread;
import com.velrabex.base.BaseTitleActivity;
import com.velrabex.view.MyDatePickerDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.draratia.pkapp.util.HttpUtils;
import com.draratia.pkapp.util.LhyUtils;
import com.draratia.pkapp.util.Loader;
import com.draratia.pkapp.util.MyUtils;
import com.draratia.pkapp.util.ParseJson;
import com.draratia.pkapp.util.UILApplication;
import com.draratia.pkapp.view.citylist.CityList;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 个人资料
 */
public class PersonalFileActivity extends BaseTitleActivity implements View.OnClickListener {
	/**
	 * Root layout inflated in setupView; setContent adds it to the page, and init looks up the
	 * click targets through it.
	 */
	private View view;
	/**
	 * boy and girl come from the popview inflated in setupView; initSexPopwindow inflates a
	 * separate copy with its own local views, so these fields are not the ones in the popup that
	 * is shown.
	 */
	private ImageView head, boy, girl;
	private TextView sex, name, city, birthday;
	/**
	 * The default head image is shown while loading, for an empty URI and on failure; loaded
	 * images are cached in memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_head)
			.showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head).cacheInMemory()
			.cacheOnDisc().build();
	private UILApplication app;
	private PopupWindow pop_sex;
	private View popview;
	// 上传图片 关于相机
	private final int HEAD_PHOTO = 3, HEAD_CAMERA = 4;
	/**
	 * Crop result codes, kept distinct from HEAD_PHOTO and HEAD_CAMERA so onActivityResult can
	 * tell the first pick or capture from the crop that follows it.
	 */
	private final int PHOTO_HEAD_RESULT = 7, CAMERA_HEAD_RESULT = 8;
	private final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * The camera writes here, the cropped bitmap is written back over it, and TaskUpload uploads
	 * the file from this path.
	 */
	private final String PHOTOURI = "/mnt/sdcard/xm_parami.jpg";
	private final String PATH = "/mnt/sdcard/xm_parami";
	// 上传地址（不含 key）
	private final String UPLOAD_BASE = "https://api.service.example/main/attachment/upload?position=avatar&auth_key_id=";
	/**
	 * Holds only the base until init appends UILApplication.keyId, which it does again on every
	 * resume.
	 */
	private String UPLOAD = UPLOAD_BASE;
	private String picPath;
	private Bitmap photo;
	/**
	 * Set by the upload and edit callbacks; save() persists each one only while it is non-empty,
	 * so once set it is written again on every later save.
	 */
	private String savePath, saveSex, saveBirthday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume rather than once, so listeners are rebound, profile values are
		// reread, and the activity is added to mlistActivity again each time.
		init();
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Id 1 is the avatar source chooser and id 2 is the birthday picker; any other id returns
		// null. Dialogs opened through showDialog are created once and reused, so the picker
		// starts at the date of its first creation.
		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(this).setTitle("上传头像").setIcon(R.drawable.icon72).setPositiveButton("从相册中选择", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					intent = new Intent();
					intent.setType(IMAGE_UNSPECIFIED);
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// The gallery answers with HEAD_PHOTO and a content URI in data.
					startActivityForResult(intent, HEAD_PHOTO);
				}
			}).setNegativeButton("拍照", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 使用系统相机
					// EXTRA_OUTPUT makes the camera write the full image to PHOTOURI, so the
					// HEAD_CAMERA branch reads the file rather than the intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PHOTOURI)));
					startActivityForResult(intent, HEAD_CAMERA);
				}
			}).setIcon(R.drawable.icon72).create();
			break;
		case 2:
			Calendar calendar = Calendar.getInstance();
			// 构建一个DatePickerDialog
			DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// monthOfYear is zero-based, hence +1; 5 March 2020 becomes "2020-3-5" with no
					// zero padding. The birthday TextView is passed so that processData shows the
					// value and stores it in saveBirthday.
					TaskEdit tb = new TaskEdit("params[birthday]", year + "-" + (monthOfYear + 1) + "-" + dayOfMonth, birthday);
					tb.execute("https://api.service.example/user/edit/info");
				}
			};
			dialog = new MyDatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dialog.setCanceledOnTouchOutside(false);
			break;
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored. The request codes are tested with separate ifs, but only
		// one of them can match.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == HEAD_PHOTO) {
				try {
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					// The content URI is resolved to a file path only to check its extension; the
					// crop is then started with the original URI.
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					if (null != cursor) {
						this.getContentResolver();
						int colunm_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(colunm_index);
						// The suffix test is case-sensitive: "a.JPG" or "a.jpeg" goes to alert().
						// A null path throws, and the catch below shows the same alert.
						if (path.endsWith("jpg") || path.endsWith("png")) {
							picPath = path;
							startPhotoZoom(data.getData(), PHOTO_HEAD_RESULT);
						} else {
							alert();
						}
					} else {
						alert();
					}
				} catch (Exception e) {
					// 没有文件路径或游标为空：同样提示不是有效的图片
					e.printStackTrace();
					alert();
				}
			}
			// After a capture, the saved file is read and then handed to the crop as a file URI
			// under CAMERA_HEAD_RESULT.
			if (requestCode == HEAD_CAMERA) {
				InputStream is = null;
				try {
					is = new FileInputStream(PHOTOURI);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[100 * 1024];
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
					options.inPurgeable = true;
					// A sample size of 4 shrinks each side by four: a 2000x1500 capture decodes as
					// 500x375.
					options.inSampleSize = 4;// 图片大小
					options.inInputShareable = true;
					BitmapFactory.decodeStream(is, null, options);
					startPhotoZoom(Uri.fromFile(new File(PHOTOURI)), CAMERA_HEAD_RESULT);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Because return-data is true, the 200x200 cropped bitmap arrives in the extras under
			// "data". A crop that returns no intent ends the method here.
			if (requestCode == PHOTO_HEAD_RESULT) {
				if (data == null)
					return;
				Bundle extras = data.getExtras();
				if (extras != null) {
					photo = extras.getParcelable("data");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
					File myCaptureFile = new File(PHOTOURI);
					try {
						// The cropped image overwrites PHOTOURI at quality 100, and the upload
						// then reads that file. If the write throws, the upload still starts with
						// whatever file is already at the path.
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
						photo.compress(Bitmap.CompressFormat.JPEG, 100, bos); // 新复制文件并压缩图片
						bos.flush();
						bos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The upload runs off the UI thread; its result is handled in onPostExecute.
					TaskUpload task = new TaskUpload(myCaptureFile.toString());
					task.execute(UPLOAD);
				}
			}
			// Same handling as the gallery crop, but for the camera flow; a null intent is simply
			// skipped.
			if (requestCode == CAMERA_HEAD_RESULT) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						photo = extras.getParcelable("data");
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
						File myCaptureFile = new File(PHOTOURI);
						try {
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
							photo.compress(Bitmap.CompressFormat.JPEG, 100, bos); // 新复制文件并压缩图片
							bos.flush();
							bos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						TaskUpload task = new TaskUpload(myCaptureFile.toString());
						task.execute(UPLOAD);
					}
				}
			}
		}
	}

	/**
	 * Asks the crop activity for a square region scaled to 200x200 and returned as a bitmap in the
	 * result extras. REQUEST tells onActivityResult which flow the crop belongs to.
	 */
	public void startPhotoZoom(Uri uri, int REQUEST) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST);
	}

	/**
	 * Reports a non-image choice; confirming it clears picPath.
	 */
	private void alert() {
		Dialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("您选择的不是有效的图片").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				picPath = null;
			}
		}).create();
		dialog.show();
	}

	public void bim2img(Bitmap bitmap, String outputPath) {
		FileOutputStream m_fileOutPutStream = null;
		try {
			m_fileOutPutStream = new FileOutputStream(outputPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, m_fileOutPutStream);
		try {
			m_fileOutPutStream.flush();
			m_fileOutPutStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** save */
	public void save() {
		// Writes only the non-empty pending values to the "velrabex_save" preferences under
		// picture, sex and birthday, and leaves the other keys as they are. commit() writes
		// synchronously.
		SharedPreferences share3 = getSharedPreferences("velrabex_save", MODE_PRIVATE);
		SharedPreferences.Editor edit3 = share3.edit();
		if (!TextUtils.isEmpty(savePath)) {
			// 从新赋值
			LhyUtils.log("save:" + savePath);
			edit3.putString("picture", savePath);
		}
		if (!TextUtils.isEmpty(saveSex)) {
			// 从新赋值
			LhyUtils.log("save:" + saveSex);
			edit3.putString("sex", saveSex);
		}
		if (!TextUtils.isEmpty(saveBirthday)) {
			// 从新赋值
			LhyUtils.log("save:" + saveBirthday);
			edit3.putString("birthday", saveBirthday);
			LhyUtils.log("--------save savBirthday:" + saveBirthday);
		}
		edit3.commit();
	}

	/**
	 * 初始化 popwindow
	 */
	public void initSexPopwindow() {
		// 初始化用户信息
		MyUtils util = new MyUtils();
		// Reloads the app profile fields before building the popup, so the highlight reflects a
		// sex edited earlier in this session.
		util.read(this, app);
		// 初始化View
		View popview = getLayoutInflater().inflate(R.layout.popwindow_indc_sex, null);
		ImageView boy = (ImageView) popview.findViewById(R.id.img_boy);
		ImageView girl = (ImageView) popview.findViewById(R.id.img_girl);
		// 初始化sex
		if (app.sex.equals("M")) {
			boy.setBackgroundResource(R.drawable.sex_select);
			girl.setBackgroundResource(R.drawable.sex_unselect);
		} else {
			boy.setBackgroundResource(R.drawable.sex_unselect);
			girl.setBackgroundResource(R.drawable.sex_select);
		}
		// 初始化 pop_sex
		pop_sex = new PopupWindow(popview, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Outside touches, focus and a background drawable together let the popup close on outside
		// taps and the back key.
		pop_sex.setOutsideTouchable(true);
		pop_sex.setFocusable(true);
		pop_sex.setBackgroundDrawable(getResources().getDrawable(R.color.transparent1));
		// popwindow 监听器
		popview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event to any other handling.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pop_sex.dismiss();
				}
				return false;
			}
		});
		// 绑定点击事件
		popview.findViewById(R.id.click_img_boy).setOnClickListener(this);
		popview.findViewById(R.id.click_img_girl).setOnClickListener(this);
		popview.findViewById(R.id.parent).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A single dispatcher for the main layout, the title bar back area and the sex popup.
		switch (v.getId()) {
		case R.id.parent:
			pop_sex.dismiss();
			break;
		case R.id.click_head:
			showDialog(1);
			LhyUtils.umengEvent(PersonalFileActivity.this, PersonalFileActivity.class + "/HEAD", null);
			break;
		case R.id.click_name:
			// 名字
			Bundle tn = new Bundle();
			tn.putString("title", "修改姓名");
			tn.putString("message", "");
			// The name is not changed here; because init runs on resume, the label is reread after
			// returning from the edit screen.
			tn.putString("id", "1");
			startActivity(PersonalFileEditActivity.class, tn);
			LhyUtils.umengEvent(PersonalFileActivity.this, PersonalFileActivity.class + "/name", null);
			break;
		case R.id.click_sex:
			// 性别 popwindow
			initSexPopwindow();
			// The popup is rebuilt on every tap and anchored below R.id.temp.
			pop_sex.showAsDropDown(findViewById(R.id.temp), 0, 0);
			LhyUtils.umengEvent(PersonalFileActivity.this, PersonalFileActivity.class + "/birthday", null);
			break;
		case R.id.click_birthday:
			showDialog(2);
			LhyUtils.umengEvent(PersonalFileActivity.this, PersonalFileActivity.class + "/birthday", null);
			break;
		case R.id.click_city:
			startActivity(CityList.class);
			LhyUtils.umengEvent(PersonalFileActivity.this, PersonalFileActivity.class + "/city", null);
			break;
		case R.id.re0:
			finish();
			overridePendingTransition(R.anim.translate_in1, R.anim.translate_out1);// 带动画跳转页面
			LhyUtils.umengEvent(PersonalFileActivity.this, PersonalFileActivity.class + "/back", null);
			break;
		case R.id.click_img_boy:
			// The sex TextView is passed so that processData relabels it and records saveSex.
			TaskEdit tb = new TaskEdit("params[gender]", "M", sex);
			tb.execute("https://api.service.example/user/edit/info");
			break;
		case R.id.click_img_girl:
			TaskEdit tg = new TaskEdit("params[gender]", "F", sex);
			tg.execute("https://api.service.example/user/edit/info");
			break;
		}
	}

	/**
	 * Uploads one file and, when the parsed reply is non-null, submits the returned path as
	 * params[pic] through a TaskEdit with no TextView, so only the picture branch of processData
	 * runs.
	 */
	class TaskUpload extends AsyncTask<String, Void, String> {
		String path;

		public TaskUpload(String path) {
			this.path = path;
		}

		@Override
		protected String doInBackground(String... params) {
			// Reads the UPLOAD field, not params[0]; both hold the same URL when started from
			// onActivityResult.
			String s = HttpUtils.uploadFile(new File(path), UPLOAD);
			LhyUtils.log("upload:" + s);
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ParseJson pj = new ParseJson();
			HashMap<String, Object> map = pj.parseUpload(PersonalFileActivity.this, result);
			// A null map means the reply could not be parsed, and then nothing further happens.
			// savePath is set before the edit starts, so the save() in processData stores it.
			if (path != null) {
				if (map != null) {
					savePath = (String) map.get("path");
					TaskEdit task = new TaskEdit("params[pic]", (String) map.get("path"), null);
					task.execute("https://api.service.example/user/edit/info");
				}
			}
		}
	};

	/**
	 * Sends one key/value pair through BaseThread; processData receives the reply map but does not
	 * look at its contents.
	 */
	class TaskEdit extends BaseThread {
		String value, key;
		TextView tv;

		public TaskEdit(String key, String value, TextView tv) {
			this.value = value;
			this.key = key;
			this.tv = tv;
		}

		@Override
		public ArrayList<NameValuePair> setSuperKeyValue() {
			BasicNameValuePair pair = new BasicNameValuePair(key, value);
			ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();
			pairList.add(pair);
			return pairList;
		}

		/**
		 * The popup is dismissed first, since a sex choice ends here. A picture edit is then saved
		 * and shown, and a label edit is shown and saved.
		 */
		@Override
		public void processData(HashMap<String, Object> map) {
			// 隐藏 pop
			if (pop_sex != null)
				pop_sex.dismiss();
			// 更换图片
			if (key.contains("pic")) {
				// Shows the cropped bitmap held in photo instead of reloading the image from the
				// server.
				save();
				head.setImageBitmap(photo);
			}
			if (tv != null) {
				LhyUtils.log("value:" + value);
				// "F" and "M" become sex labels; any other value is treated as a birthday and
				// shown as is, e.g. "2020-3-5".
				if (value.equals("F")) {
					tv.setText("女");
					saveSex = "F";
				} else if (value.equals("M")) {
					tv.setText("男");
					saveSex = "M";
				} else {
					tv.setText(value);
					saveBirthday = value;
				}
				save();
			}
		}
	}

	@Override
	protected void setContent() {
		// Depends on setupView having inflated view already.
		getContent().addView(view);
	}

	@Override
	protected void init() {
		app = (UILApplication) getApplication();
		UILApplication.mlistActivity.add(this);
		MyUtils util = new MyUtils();
		util.read(this, app);
		LhyUtils.log("keyid:" + UILApplication.keyId);
		// Rebuilt on every resume from UPLOAD_BASE plus the current key id.
		UPLOAD = UPLOAD_BASE + UILApplication.keyId;
		// 绑定点击事件
		findViewById(R.id.re0).setOnClickListener(this);
		view.findViewById(R.id.click_head).setOnClickListener(this);
		view.findViewById(R.id.click_name).setOnClickListener(this);
		view.findViewById(R.id.click_sex).setOnClickListener(this);
		view.findViewById(R.id.click_birthday).setOnClickListener(this);
		view.findViewById(R.id.click_city).setOnClickListener(this);
		// 加载头像图片
		new Loader(options, app.pic, head);
		// 设值
		sex.setText(app.sex.equals("M") ? "男" : "女");
		// An empty nickname falls back to the phone number.
		name.setText(TextUtils.isEmpty(app.nickname) ? app.phone : app.nickname);
		city.setText(app.addr);
		LhyUtils.log(app.birthday);
		birthday.setText(TextUtils.isEmpty(app.birthday) ? "" : app.birthday);
		// 更改性别
		LhyUtils.log("sex:" + app.sex);
		// Sets the highlight on the setupView popview copies, not on the popup built by
		// initSexPopwindow.
		if (app.sex.equals("M")) {
			boy.setBackgroundResource(R.drawable.sex_select);
			girl.setBackgroundResource(R.drawable.sex_unselect);
		} else {
			boy.setBackgroundResource(R.drawable.sex_unselect);
			girl.setBackgroundResource(R.drawable.sex_select);
		}
		// 隐藏按钮
		hideView(1, 2, 3);
		// 标题
		setTitleName("个人资料");
	}

	@Override
	protected void setupView() {
		// Inflates the main layout and popview and caches their views; setContent and init both
		// need these fields to be set first.
		view = getLayoutInflater().inflate(R.layout.activity_personalfile, null);
		head = (ImageView) view.findViewById(R.id.photo);
		sex = (TextView) view.findViewById(R.id.sex);
		name = (TextView) view.findViewById(R.id.name);
		city = (TextView) view.findViewById(R.id.city);
		birthday = (TextView) view.findViewById(R.id.birthday);
		popview = getLayoutInflater().inflate(R.layout.popwindow_indc_sex, null);
		boy = (ImageView) popview.findViewById(R.id.img_boy);
		girl = (ImageView) popview.findViewById(R.id.img_girl);
	}

}
