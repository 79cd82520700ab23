/*
 * Saves and loads the signed-in user's profile and arbitrary string values in the private
 * velrabex_save preferences. save(Context, Data) writes a fixed set of profile keys, and read
 * copies them back into the UILApplication. The other methods store or fetch one key each.
 */
package com.draratia.pkapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every method uses the same "velrabex_save" file, so keys passed to saveData or save(key, value)
 * can overwrite profile keys such as "uid".
 */
public class MyUtils {
	public void save(Context context, Data data) {
		SharedPreferences share = context.getSharedPreferences(
				"velrabex_save", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		// Some keys differ from the field names: mobile holds phone, birthday holds birth and uid
		// holds id.
		editor.putString("key_id", data.keyId);
		editor.putString("picture", data.picture);
		editor.putString("nickname", data.nickname);
		editor.putString("addr", data.addr);
		editor.putString("mobile", data.phone);
		editor.putString("sex", data.sex);
		editor.putString("birthday", data.birth);
		editor.putString("uid", data.id);
		// commit writes synchronously, and its boolean result is ignored here.
		editor.commit();
	}

	public void read(Context context,UILApplication app) {
		SharedPreferences share = context.getSharedPreferences(
				"velrabex_save", Context.MODE_PRIVATE);
		// keyId goes into a static field and the rest into the given app instance, and any missing
		// key becomes an empty string.
		UILApplication.keyId = share.getString("key_id", "");
		app.pic = share.getString("picture", "");
		app.nickname = share.getString("nickname", "");
		app.phone = share.getString("mobile", "");
		app.birthday = share.getString("birthday", "");
		app.sex = share.getString("sex", "");
		app.addr = share.getString("addr", "");
		app.uid = share.getString("uid", "");
	}

	public void saveData(Context context, String Key, String json_Data) {
		SharedPreferences share = context.getSharedPreferences(
				"velrabex_save", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(Key, json_Data);
		editor.commit();
	}

	public String readData(Context context, String Key) {
		SharedPreferences share = context.getSharedPreferences(
				"velrabex_save", Context.MODE_PRIVATE);
		// Returns an empty string both for a missing key and for a stored empty value.
		return share.getString(Key, "");
	}

	// 缓存数据接口
	public void save(Context context, String key, String value) {

		SharedPreferences share = context.getSharedPreferences(
				"velrabex_save", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
