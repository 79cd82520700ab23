/*
 * Holds the string keys that name custom statistics events, such as photo picking, profile edits,
 * collecting, sharing, playback, downloads and app update prompts. Every member is a public static
 * final String, so callers use the values directly and no instance is ever created.
 */
package com.velrabex.umeng;

/**
 * 自定义统计参数
 */
public class CustomEvent {
	public static final String GIRL_PHOTO = "delete";//美女相册
	public static final String NETWORK_PHOTO = "network";//网络图片
	public static final String TAKE = "take";//拍照
	public static final String UPLOAD = "upload";//上传
	public static final String LOCATION = "location";//定位
	public static final String CITY = "city";//切换城市
	public static final String HEAD = "HEAD";//修改头像
	public static final String NAME = "name";//修改名字
	public static final String PHONE = "phone";//修改手机号码
	public static final String SEX = "birthday";//修改性别
	public static final String BIRTHDAY = "birthday";//修改生日
	public static final String INTRODUCTION = "Introduction";//修改个人简介
	public static final String WEIZHAN = "weizhan";//微站
	public static final String COLLECT = "collect";//收藏
	/**
	 * Collecting and cancelling a collect use separate keys, so each action is recorded under its
	 * own name.
	 */
	public static final String CANCEL_COLLECT="cancel_collect";//取消收藏
	public static final String SHARE="share";//分享
	public static final String ZAN="zan";//赞
	public static final String PLAY="play";//播放
	public static final String DOWN="down";//下载
	public static final String FEED_BACK="feed_back";//意见反馈
	public static final String EXIT="exit";//退出应用
	public static final String MODIFY_PASSWORD="modify_password";//修改密码
	public static final String MODIFY_PHONE="modify_phone";//修改手机号码
	public static final String DOWNLIST="downlist";//列表中下载
	public static final String DELETE="delete";//删除
	public static final String AND="/";//分隔符
	public static final String TO="2";
	/**
	 * The update prompt has four keys, one for accepting and one for cancelling, each for the
	 * ordinary update and for the forced update, so every choice is recorded separately.
	 */
	public static final String APP_UPDEATE="app_update";//普通更新
	public static final String APP_CANCEL="app_cancel";//普通更新取消
	public static final String APP_FORCE_UPDEATE="app_force_update";//强制更新
	public static final String APP_FORCE_CANCEL="app_force_cancel";//强制更新取消
	public static final String SEARCH="search";//进入搜索
	public static final String MAP="map";//进入场地
	public static final String SERIES="series";//系列课程
	public static final String MAPLIST="map_list";//场地列表
	public static final String ORDER_COLLECT="order_collect";//收藏列表
	public static final String ORDER_PLAY="order_play";//播放列表
	public static final String BACK="back";//返回
}
