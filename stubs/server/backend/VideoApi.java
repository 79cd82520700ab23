// Stands in for the app's backend hosts: the endpoints of videos, history, video favourites, and /user/collect.
package backend;

import static backend.Api.newest;
import static backend.Api.obj;
import static backend.Backend.fail;
import static backend.Backend.raw;
import static backend.Backend.route;
import static backend.Data.num;
import static backend.Data.str;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A video (album) has num episodes, whose vids are "album-n"; plays are logged per episode. */
final class VideoApi {
	/** /user/collect's type to the kind of its marks ("collect:KIND:id"): VenueDetail sends 1, LessonDetail 2, the video screens 3. */
	static final Map<String, String> KINDS = Map.of("1", "venue", "2", "lesson", "3", "video");

	static void register() {
		route("/user/collect", VideoApi::collect);
		route("/video/index/recommended", VideoApi::recommended);
		route("/video/index/category", r -> obj("categories", r.db.list("video_categories")));
		route("/video/search/hot_query", r -> {
			List<Object> l = new ArrayList<Object>();
			for (Object w : (List<?>) r.db.cat.get("hot_words"))
				l.add(obj("word", w));
			return obj("hot_words", l);
		});
		route("/video/index/lists", r -> list(r, v -> r.p("cat_id").equals(v.get("cat")) || r.p("cat_id").equals(parent(r.db, v).get("id"))));
		route("/video/search", r -> list(r, v -> Api.has(r, "keyword", str(v.get("name")), str(category(r.db, v).get("title")),
				str(parent(r.db, v).get("title")))));
		route("/video/like", r -> {
			r.db.mark(r.owner(), "like:video:" + r.p("vid"));
			return null;
		});
		route("/video/index/detail", VideoApi::detail);
		route("/video/index/play", VideoApi::play);
		route("/video/index/playLog", VideoApi::playLog);
		route("/video/collect/video_list", VideoApi::collected);
		route("/video/file/*", r -> raw("video/mp4", Api.bytes(r.route, 65536)));
		route("/video/page/*", r -> Api.html("视频", "<video src=\"" + r.base + "/video/file/" + r.route.substring(12) + ".mp4\"></video>"));
	}

	/** Toggles the owner's mark; code 1 both ways, msg tells which. */
	static Object collect(Req r) {
		String kind = KINDS.get(r.p("type"));
		if (kind == null || r.p("id").isEmpty())
			return fail(0, "收藏失败");
		Backend.Reply out = Backend.ok(null);
		out.msg = r.db.toggle(r.owner(), "collect:" + kind + ":" + r.p("id")) ? "收藏成功" : "取消收藏成功";
		return out;
	}

	static Map<String, Object> category(Data db, Map<String, Object> v) {
		for (Map<String, Object> c : db.list("video_categories"))
			for (Object ch : (List<?>) c.get("children"))
				if (str(((Map<?, ?>) ch).get("id")).equals(v.get("cat")))
					return obj("id", ((Map<?, ?>) ch).get("id"), "title", ((Map<?, ?>) ch).get("title"), "parent", c);
		return obj("parent", obj());
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parent(Data db, Map<String, Object> v) {
		return (Map<String, Object>) category(db, v).get("parent");
	}

	static boolean collected(Req r, Object vid) {
		return r.db.marked(r.owner(), "collect:video:" + vid);
	}

	static int collects(Data db, Map<String, Object> v) {
		return num(v.get("collects")) + db.count("collect:video:" + v.get("vid"));
	}

	static Object recommended(Req r) {
		List<Object> banner = new ArrayList<Object>(), groups = new ArrayList<Object>();
		int mine = 0;
		for (Map<String, Object> v : newest(r.db.list("videos"), "date")) {
			if (num(v.get("banner")) == 1)
				banner.add(obj("vid", v.get("vid"), "banner", r.img("video-banner-" + v.get("vid")), "name", v.get("name")));
			if (collected(r, v.get("vid")))
				mine++;
		}
		for (Map<String, Object> c : r.db.list("video_categories")) {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> v : newest(r.db.list("videos"), "date"))
				if (c == parent(r.db, v))
					l.add(obj("vid", v.get("vid"), "name", v.get("name"), "banner", r.img("video-" + v.get("vid")), "num", v.get("num")));
			groups.add(obj("title", c.get("title"), "href", obj("value", obj("cid", c.get("id"))), "videos", l));
		}
		return obj("banner", banner, "list", groups, "collect_count", String.valueOf(mine));
	}

	/** The videos passing the filter, sorted by order (collected, play, else newest); pages of count. */
	static Object list(Req r, java.util.function.Predicate<Map<String, Object>> keep) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> v : newest(r.db.list("videos"), "date"))
			if (keep.test(v))
				all.add(v);
		if (r.p("order").equals("collected"))
			all.sort(Comparator.comparing((Map<String, Object> v) -> -collects(r.db, v)));
		else if (r.p("order").equals("play"))
			all.sort(Comparator.comparing((Map<String, Object> v) -> -num(v.get("plays"))));
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> v : Data.page(all, r.i("page", 1), r.i("count", 20)))
			out.add(obj("vid", v.get("vid"), "name", v.get("name"), "banner", r.img("video-" + v.get("vid")), "num", v.get("num"),
					"collect", collected(r, v.get("vid")) ? 1 : 0, "like", r.db.marked(r.owner(), "like:video:" + v.get("vid")) ? 1 : 0));
		return obj("total_number", all.size(), "videos", out);
	}

	/** The album with its episodes; each episode's position is where this owner's last play stopped. */
	static Object detail(Req r) {
		Map<String, Object> v = r.db.find("videos", "vid", r.p("vid"));
		if (v == null)
			return fail(0, "视频不存在");
		Map<String, Map<String, Object>> logs = r.db.playLogs.getOrDefault(r.owner(), Map.of());
		List<Object> eps = new ArrayList<Object>();
		for (int n = 1; n <= num(v.get("num")); n++) {
			String ep = v.get("vid") + "-" + n;
			Map<String, Object> log = logs.get(ep);
			eps.add(obj("vid", ep, "title", "第" + n + "集", "url", r.base + "/video/page/" + ep,
					"source", r.base + "/video/file/" + ep + ".mp4", "position", log == null ? "0" : str(log.get("time"))));
		}
		return obj("vid", v.get("vid"), "name", v.get("name"), "picture", r.img("video-" + v.get("vid")),
				"banner", r.img("video-banner-" + v.get("vid")), "num", v.get("num"), "collect", collected(r, v.get("vid")) ? 1 : 0,
				"description", category(r.db, v).get("title") + " · 共" + v.get("num") + "集 · " + v.get("plays") + "次播放", "videos", eps);
	}

	/** The play log of an episode (vid "album-n"): where it stopped (time, s), and when. */
	static Object play(Req r) {
		String ep = r.p("vid");
		if (r.db.find("videos", "vid", ep.split("-")[0]) == null)
			return fail(0, "视频不存在");
		Map<String, Map<String, Object>> logs = r.db.playLogs.computeIfAbsent(r.owner(), k -> new LinkedHashMap<String, Map<String, Object>>());
		logs.remove(ep);
		logs.put(ep, obj("time", r.i("time", 0), "source", r.p("source"), "date", java.time.LocalDate.now().toString()));
		return null;
	}

	/** The videos this owner played, last played first, one row each. */
	static Object playLog(Req r) {
		List<String> eps = new ArrayList<String>(r.db.playLogs.getOrDefault(r.owner(), Map.of()).keySet());
		List<Object> out = new ArrayList<Object>();
		List<String> seen = new ArrayList<String>();
		for (int i = eps.size() - 1; i >= 0; i--) {
			Map<String, Object> v = r.db.find("videos", "vid", eps.get(i).split("-")[0]);
			if (seen.contains(str(v.get("vid"))))
				continue;
			seen.add(str(v.get("vid")));
			out.add(obj("video_pid", v.get("vid"), "video_pname", v.get("name"), "banner", r.img("video-" + v.get("vid")),
					"date", r.db.playLogs.get(r.owner()).get(eps.get(i)).get("date")));
		}
		return obj("video_logs", out);
	}

	/** The owner's favourite videos; pages of count. */
	static Object collected(Req r) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> v : newest(r.db.list("videos"), "date"))
			if (collected(r, v.get("vid")))
				all.add(v);
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> v : Data.page(all, r.i("page", 1), r.i("count", 20)))
			out.add(obj("vid", v.get("vid"), "name", v.get("name"), "num", v.get("num"), "picture", r.img("video-" + v.get("vid")),
					"banner", r.img("video-" + v.get("vid")), "comment", category(r.db, v).get("title")));
		return obj("total_number", all.size(), "videos", out);
	}
}
