/*
 * Plain holder for APK update details from the server; it has fields only and no behaviour.
 */
package com.draratia.pkapp.util;

/*
 * 提示App更新
 */
public class ServerApk {
	
	/**
	 * Apk的下载路径
	 */
	public String ApkUrl; 
	/**
	 * Apk的大小
	 */
	public int apkSize;
	/**
	 * 都有什么新功能
	 */
	public String updateInfo;
	/**
	 * 更新时间
	 */
	
	public String date; 
	/*
	 * apk的版本号
	 */
	public double serverVersion; //服务器上版本

	public int status; 
}
