// Stands in for the app's backend hosts: the endpoints of photos, likes, publishing.
package backend;

import static backend.Api.obj;
import static backend.Backend.fail;
import static backend.Backend.route;
import static backend.Data.num;
import static backend.Data.str;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class PhotoApi {
	static void register() {
		route("/user/meitu/lists", PhotoApi::lists);
		route("/user/meitu/publish", PhotoApi::publish);
		route("/user/meitu/detail", PhotoApi::detail);
		route("/user/meitu/like", PhotoApi::like);
	}

	/** The users' photos, newest first; pages of count. */
	static Object lists(Req r) {
		List<Map<String, Object>> all = Api.newest(r.db.list("photos"), "date"), l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : Data.page(all, r.i("page", 1), r.i("count", 20)))
			l.add(obj("id", p.get("id"), "picture", picture(r, p), "nickname", p.get("nickname")));
		return obj("total_number", all.size(), "picture_list", l);
	}

	/** A logged-in user's uploaded pictures, picture[N][url], become photos. */
	static Object publish(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(0, "请先登录");
		if (r.p("picture[0][url]").isEmpty())
			return fail(0, "请选择图片");
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		for (int i = 0; !r.p("picture[" + i + "][url]").isEmpty(); i++)
			r.db.list("photos").add(obj("id", String.valueOf(r.db.list("photos").size() + 1), "uid", u.get("uid"),
					"nickname", u.get("nickname"), "date", now, "likes", 0, "url", r.p("picture[" + i + "][url]")));
		return null;
	}

	/** A photo's uploader, views (counted here), likes and the users who liked it. */
	static Object detail(Req r) {
		Map<String, Object> p = r.db.find("photos", "id", r.p("pic_id"));
		if (p == null)
			return fail(0, "图片不存在");
		p.put("views", num(p.get("views")) + 1);
		String mark = "like:photo:" + p.get("id");
		Map<String, Object> owner = r.db.userBy("uid", str(p.get("uid")));
		List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> u : r.db.users.values())
			if (r.db.marked(str(u.get("uid")), mark))
				members.add(obj("id", u.get("uid"), "headerurl", Api.avatar(r, u), "nickname", u.get("nickname")));
		return obj("picture", obj("id", p.get("id"), "headerurl", owner != null ? Api.avatar(r, owner) : r.img("avatar-p" + p.get("id")),
				"nickname", p.get("nickname"), "add_time", p.get("date"), "view_count", str(p.get("views")),
				"like_count", str(num(p.get("likes")) + r.db.count(mark)), "like", r.db.marked(r.owner(), mark) ? 1 : 0,
				"like_member", members));
	}

	/** Likes the photo for a logged-in user, or takes the like back. */
	static Object like(Req r) {
		if (r.user() == null)
			return fail(0, "请先登录");
		Map<String, Object> p = r.db.find("photos", "id", r.p("pic_id"));
		if (p == null)
			return fail(0, "图片不存在");
		return obj("like", r.db.toggle(r.owner(), "like:photo:" + p.get("id")) ? 1 : 0);
	}

	static String picture(Req r, Map<String, Object> p) {
		return p.containsKey("url") ? str(p.get("url")) : r.img("photo-" + p.get("id"));
	}
}
