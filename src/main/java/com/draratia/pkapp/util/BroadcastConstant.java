package com.draratia.pkapp.util;

/** Broadcast actions, the same strings the other screens send and register as literals. */
public class BroadcastConstant {
	public String MAP_CHANGE_CITY = "com.velrabex.map_change_city";
	public String REFRESH_MAP = "com.velrabex.refresh_map";
	public String map_brAction = "com.velrabex.map";
	public String C_CITY = "com.velrabex.change_city";
	public String refresh_article = "com.velrabex.refresh_article";
	public String REFRESH_ARTICLE = "com.velrabex.refresh_article";
}
