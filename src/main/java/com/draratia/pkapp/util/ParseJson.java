/*
 * Converts server JSON responses into app data and user feedback. Lesson and article responses
 * become Data objects appended to the caller's list. An upload response becomes a one-entry map,
 * and a success/error response becomes a code string. The private message field is shared by all
 * four methods: each one sets it from the response or from string resources before showing a
 * Toast, and any toast shows whatever value the field holds at that moment. Failures are printed
 * rather than thrown, and the caller gets back its list (possibly partly filled), null, or a
 * fallback code.
 */
package com.draratia.pkapp.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.velrabex.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseJson {
	private String message;

    public List<Data> parseLessonJson(Activity context, String json, List<Data> list){
    	try {
    		JSONObject jo = new JSONObject(json);
            JSONObject res = jo.getJSONObject("res");
			// optString keeps the current Constant.sessionId when the response has no session_id
			// key, so a reply without one never clears it.
			Constant.sessionId = jo.optString("session_id", Constant.sessionId);
			JSONArray courses= null;
			// A missing or non-array "lessons" entry ends parsing early and returns the caller's
			// list unchanged.
			try {
				courses = res.getJSONArray("lessons");
			} catch (Exception e) {
				if(context!=null){
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
				e.printStackTrace();
				return list;
			}
			JSONObject obj;
			for (int i = 0; i < courses.length(); i++) {
				obj = courses.getJSONObject(i);
				Data data = new Data();
				// Both count fields come from the page rather than the item, so every Data in one
				// call gets the same values; e.g. 10 lessons with total_number "57" gives
				// courses_count 57 and length "10" on each.
				data.courses_count = Integer.parseInt(res.getString("total_number"));
				data.length = String.valueOf(courses.length());
				data.courses_name = obj.getString("name");
				data.image = obj.getString("logo");
				data.courses_id = obj.getString("cid");
				data.start_time = obj.getString("start_time");
				data.end_time = obj.getString("end_time");
				data.date = obj.getString("cdate");
				data.coach = obj.getString("coach_name");
				data.addr = obj.getString("addr");
				data.vname = obj.getString("v_name");
				// Any missing or mistyped key throws into the outer catch, so lessons already
				// added stay in the list and the remaining ones are skipped.
				data.lat = obj.getDouble("lat");
				data.lng = obj.getDouble("lng");
				data.coach_vip = obj.getInt("coach_vip");
				data.type = obj.getString("type");
				data.distance = obj.getDouble("distance");
				data.isexp = obj.getInt("isexp");
				data.v_verified = obj.getInt("v_verified");
				list.add(data);
			}
        } catch (Exception e) {
        	// The message is chosen by network state: connected shows R.string.error, disconnected
        	// shows R.string.connet404; with a null context no toast is shown and message is left
        	// as it was.
        	LhyUtils utils = new LhyUtils();
            if (context != null && utils.isNetworkConnected(context)) {
                message = context.getResources().getText(R.string.error).toString();
            } else if (context != null) {
                message = context.getResources().getText(R.string.connet404).toString();
            }
            if (context != null)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    	return list;
	}
    
    public List<Data> parseArticleJson(Activity context, JSONObject res, List<Data> list){    	
    	try {
            if (res != null) {
            	JSONArray article_list = res.getJSONArray("article_list");
            	JSONArray item_list;
            	JSONObject article,obj;
            	Data data;                      
    			// Flattens article groups into one list: each inner item becomes a Data carrying
    			// its group's create_time and the page-level total_number and collected_num.
    			for(int i = 0;i < article_list.length();i++){
    				article = article_list.getJSONObject(i);
    				item_list = article.getJSONArray("item_list");
    				for(int j = 0; j < item_list.length();j++){
    					obj = item_list.getJSONObject(j);
    					data = new Data();
    					data.vid = obj.getString("id");
    					data.title = obj.getString("title");
    					data.image = obj.getString("pic_url");
						data.url = obj.getString("url");
						data.description = obj.getString("description");
						data.time = article.getString("create_time");
						data.total = res.getInt("total_number");
						data.count = res.getString("collected_num");
						
						// Marks the first item of each group with id "1" and the rest with "2"; a
						// group of three items yields ids 1, 2, 2.
						if(j == 0){
							data.id = "1";
						}else{
							data.id = "2";
						}
						data.iscollect = obj.getInt("collect");
						list.add(data);
    				}
    				
    			}
            }
        } catch (Exception e) {
            // Errors are only printed; items parsed before the failure remain in the list.
            e.printStackTrace();
        }
    	return list;
    }
    
	public HashMap parseUpload(Context context, String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // getString throws when "msg" is absent, which jumps to the outer catch with message
            // still holding its previous value.
            message = jo.getString("msg");
            // An empty message or the literal text "null" counts as missing and falls back to
            // R.string.connet_catch.
            if (message == null || message.equals("") ||
                    message.equals("null")) {
            	message = context.getResources().getText(R.string.connet_catch).toString();
            }
            JSONObject res, file;
            try {
                // Without a "res" object the server's msg is toasted and null is returned instead
                // of a map.
                res = jo.getJSONObject("res");
            } catch (Exception e) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return null;
            }
            file = res.getJSONObject("file");
            // The returned map has only the "path" key, read from res.file.
            HashMap map = new HashMap();
            map.put("path", file.getString("path"));
            return map;
        } catch (Exception e) {
            // If the message is still blank, it is set to connet_catch without a toast; otherwise
            // it is replaced with R.string.error and toasted.
            if (message == null || message.equals("") ||
                    message.equals("null")) {
            	message = context.getResources().getText(R.string.connet_catch).toString();
            } else {
            	message = context.getResources().getText(R.string.error).toString();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
            return null;
        }
	}
	public String parseSucOrErrJson(Context context, String json) {
        String code;
		try {
			JSONObject jo = new JSONObject(json);
			message = jo.getString("message");
            if (message == null || message.equals("") ||
                    message.equals("null")) {
            	message = context.getResources().getText(R.string.error).toString();
            } 
            // A missing "code" throws before the toast on the next line, so the catch shows
            // R.string.error and returns "2" instead.
            code = jo.getString("code");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        	message = context.getResources().getText(R.string.error).toString();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            code = "2";
        }
        return code;
	}
}
