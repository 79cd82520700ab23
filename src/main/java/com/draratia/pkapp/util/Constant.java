package com.draratia.pkapp.util;

import android.os.Environment;

/**
 * Values shared by the whole app: the session and device ids sent with each request, and the
 * download folders (the ones Welcome creates and Play looks in).
 */
public class Constant {
	public static String sessionId;
	public static String meid;
	public static String MUSIC_PATH = Environment.getExternalStorageDirectory().getPath() + "/velrabex/music/music/";
	public static String VIDEO_PATH = Environment.getExternalStorageDirectory().getPath() + "/velrabex/video/";
	/** dp an experience card slides left to show its button */
	public static int EXP_MOVE_DISTANCE = 80;
}
