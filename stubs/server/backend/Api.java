// Stands in for the app's backend hosts: the endpoints (start, home feed, lessons, venues, cities, accounts, files).
package backend;

import static backend.Backend.fail;
import static backend.Backend.raw;
import static backend.Backend.route;
import static backend.Backend.text;
import static backend.Data.dbl;
import static backend.Data.num;
import static backend.Data.str;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Api {
	static final String TEL = "1[3-9]\\d{9}";

	static void register() {
		route("/main/service/get_last_version", Api::version);
		route("/feedback/feed/new_prompt", Api::newPrompt);
		route("/main/index/index", Api::index);
		route("/course/category", r -> obj("categories", r.db.list("categories")));
		route("/course/search", Api::lessons);
		route("/venues/list", Api::venues);
		route("/city/list", Api::cities);
		route("/service/getIpInfo.php", Api::ipInfo);
		route("/Home/Brand/pp", Api::brands);
		route("/page/*", Api::page);
		// Any name under /img/ gets a generated one-colour PNG here, where the real hosts serve
		// the stored picture.
		route("/img/*", r -> raw("image/png", png(r.route)));
		route("/files/*", Api::file);
		route("/main/attachment/upload", Api::upload);
		route("/uploads/*", r -> r.db.uploads.containsKey(r.route) ? raw("image/jpeg", r.db.uploads.get(r.route)) : fail(0, "文件不存在"));
		route("/_test/sms", r -> {
			// This test route returns the last code sent to tel as plain text, with status 404
			// when none was sent.
			Backend.Reply out = r.db.sms.containsKey(r.p("tel")) ? text("text/plain", r.db.sms.get(r.p("tel"))) : fail(0, "没有发给该号码的验证码");
			out.status = out.body == null ? 404 : 200;
			return out;
		});
		route("/user/sms/send_verify", Api::sendSms);
		route("/user/sms/check_verify", r -> codeOk(r, r.p("tel"), r.p("verify")) ? null : fail(0, "验证码错误"));
		route("/user/register/check_tel", r -> !r.p("tel").matches(TEL) ? fail(0, "请输入正确的手机号")
				: r.db.userBy("tel", r.p("tel")) != null ? fail(4, "该手机号已注册") : null);
		route("/user/register", Api::register);
		route("/user/login", Api::login);
		route("/user/edit/password", Api::password);
		route("/user/edit/info", Api::editInfo);
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static List<Map<String, Object>> newest(List<Map<String, Object>> l, String dateField) {
		List<Map<String, Object>> s = new ArrayList<Map<String, Object>>(l);
		s.sort(Comparator.comparing((Map<String, Object> m) -> str(m.get(dateField))).reversed());
		return s;
	}

	// ---- start: version, new-message dot ----

	@SuppressWarnings("unchecked")
	static Object version(Req r) {
		Map<String, Object> v = (Map<String, Object>) r.db.map("app_version").get(r.p("type"));
		if (v == null)
			return fail(0, "未知的应用类型");
		Backend.Reply out = Backend.ok(obj("newest_application_version", obj("version", v.get("version"), "description", v.get("description"),
				"file_url", r.base + "/files/" + v.get("file"), "file_size", fileSize(r.db, str(v.get("file"))),
				"date", v.get("date"))));
		if (num(v.get("force")) == 1)
			out.code = 3005; // the newest version must be installed
		return out;
	}

	/** Threads where an admin wrote after the user last read them. */
	static Object newPrompt(Req r) {
		List<Map<String, Object>> unread = new ArrayList<Map<String, Object>>();
		Map<String, Object> u = r.user();
		if (u != null)
			for (Map<String, Object> a : r.db.list("admins")) {
				String cid = str(a.get("c_id"));
				long read = r.db.feedbackRead.getOrDefault(u.get("uid") + ":" + cid, 0L);
				for (Map<String, Object> m : r.db.feedback.getOrDefault(u.get("uid"), new ArrayList<Map<String, Object>>()))
					if (cid.equals(m.get("c_id")) && "1".equals(m.get("is_admin")) && (Long) m.get("time") > read) {
						unread.add(obj("c_id", cid));
						break;
					}
			}
		return obj("new_prompt", unread.isEmpty() ? 0 : 1, "new_msg_list", unread);
	}

	// ---- home feed ----

	/** The sections named in data_source, in that order, each from the newest catalogue entries. */
	static Object index(Req r) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		for (String s : r.p("data_source").split(",")) {
			List<Object> l = new ArrayList<Object>();
			switch (s.trim()) {
			case "banner":
				for (Map<String, Object> v : newest(r.db.list("videos"), "date"))
					if (num(v.get("banner")) == 1)
						l.add(obj("vid", v.get("vid"), "banner", r.img("video-banner-" + v.get("vid")), "name", v.get("name")));
				break;
			case "video_newest":
				for (Map<String, Object> v : Data.page(newest(r.db.list("videos"), "date"), 1, 4))
					l.add(obj("vid", v.get("vid"), "banner", r.img("video-" + v.get("vid")), "name", v.get("name")));
				break;
			case "music_albumn_newest":
				for (Map<String, Object> a : Data.page(newest(r.db.list("albums"), "date"), 1, 4))
					l.add(obj("id", a.get("id"), "background", r.img("album-" + a.get("id")), "name", a.get("name"),
							"collect_count", str(albumCollects(r.db, a))));
				break;
			case "weixin_space_newest":
				List<Map<String, Object>> all = newest(r.db.list("articles"), "date");
				for (Map<String, Object> a : all)
					if (a.get("date").equals(all.get(0).get("date")))
						l.add(article(r, a));
				res.put(s.trim(), obj("create_time", all.get(0).get("date"), "item_list", l));
				continue;
			case "space_content_newest":
				for (Map<String, Object> a : Data.page(newest(columnArticles(r.db), "created"), 1, 5))
					l.add(obj("id", a.get("id"), "title", a.get("title"), "url", r.base + "/page/column/" + a.get("id")));
				break;
			default:
				continue;
			}
			res.put(s.trim(), l);
		}
		return res;
	}

	static int albumCollects(Data db, Map<String, Object> album) {
		int n = num(album.get("collect"));
		for (Object t : (List<?>) album.get("tracks"))
			n += db.count("like:music:" + ((Map<?, ?>) t).get("id"));
		return n;
	}

	/** A WeChat article as the lists show it, collect being this owner's. */
	static Map<String, Object> article(Req r, Map<String, Object> a) {
		return obj("id", a.get("id"), "title", a.get("title"), "pic_url", r.img("article-" + a.get("id")),
				"url", r.base + "/page/article/" + a.get("id"), "description", a.get("description"),
				"collect", r.db.marked(r.owner(), "collect:article:" + a.get("id")) ? 1 : 0);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> columnArticles(Data db) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : db.list("columns"))
			for (Map<String, Object> a : (List<Map<String, Object>>) c.get("articles")) {
				Map<String, Object> x = new LinkedHashMap<String, Object>(a);
				x.put("column", c.get("id"));
				l.add(x);
			}
		return l;
	}

	// ---- lessons and venues ----

	static boolean has(Req r, String k, String... texts) {
		String kw = r.p(k);
		if (kw.isEmpty())
			return true;
		for (String t : texts)
			if (t != null && t.contains(kw))
				return true;
		return false;
	}

	/** Lessons filtered by city, keyword, category and collection, with distances from lat/lng; pages of count. */
	static Object lessons(Req r) {
		double lat = r.d("lat", 0), lng = r.d("lng", 0);
		String order = r.p("order");
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> l : r.db.list("lessons")) {
			Map<String, Object> v = r.db.find("venues", "vid", str(l.get("vid")));
			Map<String, Object> c = r.db.find("coaches", "id", str(l.get("coach")));
			Map<String, Object> cat = r.db.find("categories", "cat_id", str(l.get("cat")));
			String cid = str(l.get("cid"));
			if (!r.p("city_code").isEmpty() && !r.p("city_code").equals(v.get("city"))
					|| !r.p("cat_id").isEmpty() && !r.p("cat_id").equals(l.get("cat"))
					|| "1".equals(r.p("collected")) && !r.db.marked(r.owner(), "collect:lesson:" + cid)
					|| !has(r, "keyword", str(l.get("name")), str(v.get("name")), str(c.get("name")), str(cat.get("name"))))
				continue;
			out.add(obj("cid", cid, "name", l.get("name"), "logo", r.img("lesson-" + cid),
					"cdate", Data.nextDate(num(l.get("day"))), "start_time", l.get("start"), "end_time", l.get("end"),
					"coach_name", c.get("name"), "coach_vip", c.get("vip"), "addr", v.get("addr"), "v_name", v.get("name"),
					"vid", v.get("vid"), "lat", v.get("lat"), "lng", v.get("lng"), "type", l.get("type"),
					"distance", Data.km(lat, lng, dbl(v.get("lat")), dbl(v.get("lng"))),
					"isexp", r.db.cardState(r.owner(), str(v.get("vid"))), "v_verified", v.get("verified"),
					"collect_count", num(l.get("collects")) + r.db.count("collect:lesson:" + cid)));
		}
		Comparator<Map<String, Object>> when = Comparator.comparing((Map<String, Object> m) -> m.get("cdate") + " " + m.get("start_time"));
		if (order.equals("distance"))
			out.sort(Comparator.comparing((Map<String, Object> m) -> (Double) m.get("distance")));
		else if (order.startsWith("collect"))
			out.sort(Comparator.comparing((Map<String, Object> m) -> -(Integer) m.get("collect_count")).thenComparing(when));
		else if (order.startsWith("exp") || order.equals("isexp"))
			out.sort(Comparator.comparing((Map<String, Object> m) -> (Integer) m.get("isexp") == 1 || "1".equals(m.get("type")) ? 0 : 1)
					.thenComparing(when));
		else
			out.sort(when);
		return obj("total_number", out.size(), "lessons", Data.page(out, r.i("page", 1), r.i("count", 20)));
	}

	/** Venues filtered by city, keyword, collection and radius (km) around lat/lng, nearest first; pages only when count is sent. */
	static Object venues(Req r) {
		double lat = r.d("lat", 0), lng = r.d("lng", 0), radius = r.d("radius", 0);
		boolean located = !r.p("lat").isEmpty() && !(lat == -1 && lng == -1);
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> v : r.db.list("venues")) {
			String vid = str(v.get("vid"));
			double km = Data.km(lat, lng, dbl(v.get("lat")), dbl(v.get("lng")));
			if (!r.p("city_code").isEmpty() && !r.p("city_code").equals(v.get("city"))
					|| "1".equals(r.p("collected")) && !r.db.marked(r.owner(), "collect:venue:" + vid)
					|| located && radius > 0 && km > radius
					|| !has(r, "keyword", str(v.get("name")), str(v.get("addr")), str(v.get("brand"))))
				continue;
			int courses = 0;
			for (Map<String, Object> l : r.db.list("lessons"))
				if (vid.equals(l.get("vid")))
					courses++;
			out.add(obj("vid", vid, "name", v.get("name"), "logo", r.img("venue-" + vid), "lng", v.get("lng"),
					"lat", v.get("lat"), "addr", v.get("addr"), "course_num", str(courses), "is_try", v.get("is_try"),
					"tel", v.get("tel"), "mobile", v.get("mobile"), "isexp", r.db.cardState(r.owner(), vid),
					"verified", v.get("verified"), "distance", km));
		}
		if (located)
			out.sort(Comparator.comparing((Map<String, Object> m) -> (Double) m.get("distance")));
		return obj("total_number", out.size(), "venues", r.p("count").isEmpty() ? out : Data.page(out, r.i("page", 1), r.i("count", 20)));
	}

	// ---- cities ----

	/** The city list and its md5; code 3040 when the client already holds this md5. */
	static Object cities(Req r) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : r.db.list("cities"))
			l.add(obj("name", c.get("name"), "code", c.get("code"), "pinyin", c.get("pinyin"),
					"geo", obj("lat", c.get("lat"), "lng", c.get("lng"))));
		l.sort(Comparator.comparing((Map<String, Object> m) -> str(m.get("pinyin"))));
		String md5 = Data.md5(Json.write(l));
		if (md5.equals(r.p("md5"))) {
			Backend.Reply same = fail(3040, "城市列表已是最新");
			same.res = obj("md5", md5);
			return same;
		}
		return obj("md5", md5, "cities", l);
	}

	/** The IP-to-city service's own shape: {code: 0|1, data}; the city found by the catalogue's address prefixes. */
	static Object ipInfo(Req r) {
		String ip = r.p("ip").isEmpty() || r.p("ip").equals("myip") ? r.ip : r.p("ip");
		if (!ip.matches("(\\d{1,3}\\.){3}\\d{1,3}"))
			return text("application/json", Json.write(obj("code", 1, "data", "invaild ip.")));
		Map<String, Object> city = null;
		for (Map<String, Object> c : r.db.list("cities"))
			for (Object p : (List<?>) c.get("ip"))
				if (ip.startsWith((String) p))
					city = c;
		boolean lan = ip.matches("(10|127)\\..*|192\\.168\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*|169\\.254\\..*");
		Map<String, Object> d = obj("country", lan ? "未分配或者内网IP" : city == null ? "XX" : "中国", "country_id", lan ? "IANA" : city == null ? "XX" : "CN",
				"area", "", "area_id", "", "region", city == null ? "" : city.get("region"), "region_id", "",
				"city", city == null ? "" : city.get("name") + "市", "city_id", city == null ? "" : city.get("code"),
				"county", "", "county_id", "", "isp", "", "isp_id", "", "ip", ip);
		return text("application/json", Json.write(obj("code", 0, "data", d)));
	}

	// ---- web pages, pictures and files ----

	static Backend.Reply html(String title, String body) {
		return text("text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>");
	}

	/** Brands, each linking to the micro-site page of its venues. */
	static Object brands(Req r) {
		Map<String, StringBuilder> by = new LinkedHashMap<String, StringBuilder>();
		for (Map<String, Object> v : r.db.list("venues"))
			by.computeIfAbsent(str(v.get("brand")), k -> new StringBuilder()).append("<li><a href=\"").append(r.base)
					.append("/page/venue/").append(v.get("vid")).append("\">").append(v.get("name")).append("</a></li>");
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, StringBuilder> e : by.entrySet())
			b.append("<h3>").append(e.getKey()).append("</h3><ul>").append(e.getValue()).append("</ul>");
		return html("瑜伽品牌馆", b.toString());
	}

	/** /page/article|column|venue/ID: the web page behind an article, column article or venue micro-site. */
	static Object page(Req r) {
		String[] p = r.route.split("/");
		Map<String, Object> m = p.length < 4 ? null
				: p[2].equals("article") ? r.db.find("articles", "id", p[3])
				: p[2].equals("column") ? Data.find(columnArticles(r.db), "id", p[3])
				: p[2].equals("venue") ? r.db.find("venues", "vid", p[3]) : null;
		if (m == null)
			return notFound("页面不存在");
		String title = str(m.containsKey("title") ? m.get("title") : m.get("name"));
		String text = str(m.containsKey("description") ? m.get("description") : m.get("addr") + "<p>" + m.get("intro") + "</p><p>电话：" + m.get("tel"));
		return html(title, "<img src=\"" + r.img(p[2] + "-" + p[3]) + "\" width=\"100%\"><p>" + text + "</p>");
	}

	/** The page a missing item's URL answers, with status 404. */
	static Backend.Reply notFound(String title) {
		Backend.Reply nf = html(title, "");
		nf.status = 404;
		return nf;
	}

	/** A 64x64 PNG of one colour, picked from the name. */
	static byte[] png(String name) throws IOException {
		int[] palette = { 0x7BC5AE, 0xE8A87C, 0x85B8CB, 0xC38D9E, 0x41B3A3, 0xD79922, 0x659DBD, 0x8E8D8A };
		int rgb = palette[Math.floorMod(name.hashCode(), palette.length)], w = 64;
		ByteArrayOutputStream pix = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pix)) {
			for (int y = 0; y < w; y++) {
				z.write(0);
				for (int x = 0; x < w; x++)
					z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(d, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0 });
		chunk(d, "IDAT", pix.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	static int fileSize(Data db, String name) {
		Map<String, Object> files = db.map("files");
		return files != null && files.get(name) != null ? num(files.get(name)) : -1;
	}

	/** /files/NAME: the catalogue's file of that size, its bytes made up from the name. */
	static Object file(Req r) {
		String name = r.route.substring("/files/".length());
		int size = fileSize(r.db, name);
		if (size < 0) {
			Backend.Reply nf = fail(0, "文件不存在");
			nf.status = 404;
			return nf;
		}
		return raw(name.endsWith(".apk") ? "application/vnd.android.package-archive"
				: name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", bytes(name, size));
	}

	/** size bytes made up from the name, the same each time. */
	static byte[] bytes(String name, int size) {
		byte[] b = new byte[size];
		// Pseudo-random bytes seeded by the name's hash replace the real APK or MP3 content, so
		// the same name and size always give the same bytes.
		new Random(name.hashCode()).nextBytes(b);
		return b;
	}

	/** A logged-in user's file (the multipart part "file"), kept under /uploads/; its URL is the reply's file.path. */
	static Object upload(Req r) {
		if (r.user() == null)
			return fail(0, "请先登录");
		byte[] b = r.files.get("file");
		if (b == null || b.length == 0)
			return fail(0, "请选择文件");
		String path = "/uploads/" + r.p("position") + "-" + (r.db.uploads.size() + 1) + "-" + r.fileNames.get("file").replaceAll("[^\\w.]", "_");
		r.db.uploads.put(path, b);
		return obj("file", obj("path", r.base + path, "size", b.length));
	}

	// ---- accounts and the SMS gateway ----

	static Object sendSms(Req r) {
		String tel = r.p("tel");
		if (!tel.matches(TEL))
			return fail(0, "请输入正确的手机号");
		String code = String.format("%06d", r.db.random.nextInt(1000000));
		r.db.sms.put(tel, code);
		// The code is only printed to standard output, not texted to the phone. It stays in db.sms
		// until register, login, a password change or a phone change uses it.
		System.out.println("[sms] " + tel + ": 您的验证码是" + code + "，请勿泄露给他人。");
		return null;
	}

	static boolean codeOk(Req r, String tel, String code) {
		return !code.isEmpty() && code.equals(r.db.sms.get(tel));
	}

	/** The profile the app saves after login, registration and edits. */
	static Map<String, Object> profile(Req r, Map<String, Object> u) {
		return obj("auth_key_id", u.get("auth_key_id"), "pic", avatar(r, u),
				"nickname", u.get("nickname"), "mobile", u.get("tel"), "birthday", u.get("birthday"), "gender", u.get("gender"),
				"addr", u.get("addr"), "uid", u.get("uid"), "session_id", r.sid(), "ptid", u.get("ptid"));
	}

	/** The user's uploaded picture, else a placeholder. */
	static String avatar(Req r, Map<String, Object> u) {
		return u.containsKey("pic") ? str(u.get("pic")) : r.img("avatar-" + u.get("uid"));
	}

	static Map<String, Object> signIn(Req r, Map<String, Object> u) {
		r.db.sessions.put(r.sid(), str(u.get("uid")));
		return profile(r, u);
	}

	static Object register(Req r) {
		String tel = r.p("tel");
		Map<String, Object> inviter = r.db.userBy("ptid", r.p("ptid").toUpperCase());
		if (!tel.matches(TEL))
			return fail(0, "请输入正确的手机号");
		if (r.db.userBy("tel", tel) != null)
			return fail(4, "该手机号已注册");
		if (!codeOk(r, tel, r.p("verify")))
			return fail(0, "验证码错误");
		if (r.p("pwd").isEmpty())
			return fail(0, "请设置密码");
		if (!r.p("ptid").isEmpty() && inviter == null)
			return fail(0, "邀请码不存在");
		r.db.sms.remove(tel);
		Map<String, Object> u = r.db.addUser(obj("tel", tel, "pwd", r.p("pwd").toLowerCase()));
		if (inviter != null)
			u.put("inviter", inviter.get("uid"));
		return signIn(r, u);
	}

	/** By password (pwd, an MD5) or, from the quick login, by SMS code (verify). */
	static Object login(Req r) {
		Map<String, Object> u = r.db.userBy("tel", r.p("tel"));
		if (u == null)
			return fail(0, "该手机号未注册");
		if (r.params.containsKey("verify")) {
			if (!codeOk(r, r.p("tel"), r.p("verify")))
				return fail(0, "验证码错误");
			r.db.sms.remove(r.p("tel"));
		} else if (!r.p("pwd").equalsIgnoreCase(str(u.get("pwd"))))
			return fail(0, "密码错误");
		Map<String, Object> p = signIn(r, u);
		p.put("sessiong_id", r.sid()); // QuickLogin reads the session under this name
		return p;
	}

	static Object password(Req r) {
		Map<String, Object> u = r.db.userBy("tel", r.p("tel"));
		if (u == null)
			return fail(0, "该手机号未注册");
		if (!codeOk(r, r.p("tel"), r.p("verify")))
			return fail(0, "验证码错误");
		if (r.p("pwd").isEmpty())
			return fail(0, "请设置密码");
		r.db.sms.remove(r.p("tel"));
		u.put("pwd", r.p("pwd").toLowerCase());
		return signIn(r, u);
	}

	/** params[name|addr|pic|gender|birthday], or params[tel] with params[verify] sent to the new phone. */
	static Object editInfo(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(0, "请先登录");
		String tel = r.p("params[tel]");
		if (!tel.isEmpty()) {
			if (!tel.matches(TEL))
				return fail(0, "请输入正确的手机号");
			if (r.db.userBy("tel", tel) != null)
				return fail(4, "该手机号已注册");
			if (!codeOk(r, tel, r.p("params[verify]")))
				return fail(0, "验证码错误");
			r.db.sms.remove(tel);
			u.put("tel", tel);
		}
		for (String k : new String[] { "name", "addr", "pic", "gender", "birthday" })
			if (r.params.containsKey("params[" + k + "]"))
				u.put(k.equals("name") ? "nickname" : k, r.p("params[" + k + "]"));
		return profile(r, u);
	}
}
