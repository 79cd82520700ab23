/*
 * Holds one record of many optional fields, which callers fill field by field and pass between
 * Android components as a Parcelable. Only image, id, name and picture cross a Parcel.
 * writeToParcel writes those four strings, and CREATOR reads them back in the same order into a
 * new instance, so every other field arrives at its Java default.
 */
package com.draratia.pkapp.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

//实体类  
public class Data implements Parcelable {

	/**
	 * Reads must stay in the same order as the writes in writeToParcel (image, id, name, picture),
	 * because swapping two of them would quietly put values into the wrong fields.
	 */
	public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator() {
		public Data createFromParcel(Parcel source) {
			Data p = new Data();
			p.image = source.readString();
			p.id = source.readString();
			p.name = source.readString();
			p.picture = source.readString();
			return p;
		}

		public Data[] newArray(int size) {
			return new Data[size];
		}
	};

	public String sessionId;
	public int total;

	public String play_count;
	public String site;
	public String name;
	public String vname;
	public double distance;
	public String city;
	public String picture;
	public String time;
	public String coach;
	public String bgcolor;
	public String isAttend;
	public String image;
	public String logo;
	public String content;
	public String url;
	public String coach_id;
	public String courses_id;
	public String id;
	public int week;
	public String addr;
	public String nickname;
	public String phone;
	public String begin;
	public String end;
	public String status;
	public String vid;
	public String weizhan;
	public String introduction;
	public String comment;
	public String mood;
	public String description;
	public String md5;
	public String post;
	public String mobile;
	public String price;
	public String courses_name;
	public String expiry;
	public String start_time;
	public boolean isCheck;
	public String keyId;// 用户id
	public int courses_count;
	public String length;
	public String portrait;
	public String telephone;
	public String cname;
	public String email;
	public String sign;
	public int num;
	public int iscollect = 0;
	public String site_id;
	public String collect_count;
	public String zan_count;
	public int is_try;
	/**
	 * These are boxed, so they stay null until set, and unboxing an unset one into a double throws
	 * NullPointerException.
	 */
	public Double lng;
	public Double lat;
	public String weekday;
	public String uno;
	public String message_id;
	public String send_id;
	public String send_time;
	public String type;
	public String source;
	public String end_time;
	public String text;
	public String title;
	public String lesson;
	public String count;
	public String member_type;
	public String result;
	public int isZan;
	public String flash;
	public String member_id;
	public String courses_schedules_id;
	public String all_member;
	public String date;
	public String sex;
	public String progress;
	public int compelete;
	public int ptotal;
	public int ustate;
	public int v_verified;

	public int isexp;
	public int encash_num;
	public int encash_money;
	public String birth;
	public String position;

	public String city_code;

	public String image_id;

	public String banner;
	public String pcode;
	public boolean lapsed;// 是否过期
	public String register_message;
	public int coach_vip;

	public ArrayList<String> list_image;
	public int zan;

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// To carry another field, write it here and read it at the same position in
		// createFromParcel.
		dest.writeString(image);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(picture);
	}
}
