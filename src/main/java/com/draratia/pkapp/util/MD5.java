package com.draratia.pkapp.util;

import java.security.MessageDigest;

/** Lower-case hex MD5 of a string (UTF-8), as the password is sent. */
public class MD5 {
	public static String MD5(String plain) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
