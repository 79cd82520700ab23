/*
 * Shows a share panel and, on a tap, sends the text from the "message" extra to another app, then
 * closes itself. init wires four views to onClick and reads the message once. onClick picks one of
 * three send intents by view id, or just closes when the background view is tapped. Every branch
 * that starts an activity finishes this one right after, so the panel does not stay open behind
 * the target app.
 */
package com.velrabex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.draratia.pkapp.util.UILApplication;

import java.io.File;

public class Share extends Activity implements View.OnClickListener {
	/**
	 * Reused by both direct-send branches and rebuilt on each tap, so no value carries over
	 * between clicks.
	 */
	private ComponentName comp;

	private String shareMessage;// 分享的文本

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		init();
	}

	private UILApplication app;

	public void init() {
		app = (UILApplication) getApplication();
		// Registers this activity in the application's shared activity list.
		UILApplication.mlistActivity.add(this);

		findViewById(R.id.share_more).setOnClickListener(this);
		findViewById(R.id.send2friend).setOnClickListener(this);
		findViewById(R.id.friend_of_cicle).setOnClickListener(this);
		findViewById(R.id.parent).setOnClickListener(this);

		// Is null when the caller sets no "message" extra; every intent then carries a null text.
		shareMessage = this.getIntent().getStringExtra("message");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.parent:
			finish();
			break;
		case R.id.share_more:// 分享到更多
			// The chooser route attaches a fixed image path on external storage together with the
			// text, which is repeated under several extra keys.
			Uri uri = Uri.parse("file:///sdcard/velrabex/练瑜伽.png");
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			intent.putExtra(Intent.EXTRA_TITLE, "分享");
			intent.putExtra("Kdescription", shareMessage);
			intent.putExtra("sms_body", shareMessage);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, "分享"));
			finish();
			break;

		case R.id.send2friend:// 发给好友
			Intent intent_send2friend = new Intent();
			// Targets one component of an external package directly; startActivity throws
			// ActivityNotFoundException if that package is not installed.
			comp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareImgUI");
			intent_send2friend.setComponent(comp);
			intent_send2friend.setAction(Intent.ACTION_SEND);
			intent_send2friend.setType("text/plain");
			intent_send2friend.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(intent_send2friend);
			finish();
			break;

		case R.id.friend_of_cicle:// 发给朋友圈
			Intent intent_friend_of_cicle = new Intent();
			comp = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareToTimeLineUI");
			intent_friend_of_cicle.setComponent(comp);
			intent_friend_of_cicle.setAction(Intent.ACTION_SEND);
			intent_friend_of_cicle.setType("text/plain;image/*");
			intent_friend_of_cicle.putExtra(Intent.EXTRA_TEXT, shareMessage);
			intent_friend_of_cicle.putExtra("Kdescription", shareMessage);
			// Unlike the send-to-friend branch, this one also attaches the image stream.
			intent_friend_of_cicle.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File("/mnt/sdcard/velrabex/练瑜伽.png")));
			startActivity(intent_friend_of_cicle);
			finish();
			break;

		}

	}

}
