// Stands in for the app's backend hosts: the endpoints of lesson and venue details, cards, collections.
package backend;

import static backend.Api.obj;
import static backend.Backend.fail;
import static backend.Backend.route;
import static backend.Data.num;
import static backend.Data.str;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VenueApi {
	static final String[] WEEK = { "", "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	static void register() {
		route("/course/detail", VenueApi::lesson);
		route("/venues/detail", VenueApi::venue);
		route("/user/sms/book", VenueApi::book);
		route("/user/card/receive", VenueApi::take);
		route("/user/card/cancellation", VenueApi::cancel);
		route("/user/card/lists", VenueApi::cards);
		route("/apiCourses/MemberCoursesSchedules/getAllMemberCoursesSchedulesByMemberIdByStartDataByEndDate", VenueApi::week);
		route("/coach/*", r -> {
			Map<String, Object> c = r.db.find("coaches", "id", r.route.substring(7));
			return Api.html(c == null ? "页面不存在" : c.get("name") + "的微站", "");
		});
	}

	static Map<String, Object> coach(Req r, String id) {
		Map<String, Object> c = r.db.find("coaches", "id", id);
		return obj("t_name", c.get("name"), "t_id", id, "t_weizhan", num(c.get("vip")) == 1 ? r.base + "/coach/" + id : "");
	}

	/** The owner's card at the venue in the app's shape, or null. */
	static Map<String, Object> card(Req r, String vid) {
		Map<String, Map<String, Object>> held = r.db.cards.get(r.owner());
		return held == null ? null : held.get(vid);
	}

	/** The venue fields both details carry; prefix "v_" for the lesson's. */
	static void venueFields(Req r, Map<String, Object> out, Map<String, Object> v, String p) {
		String vid = str(v.get("vid"));
		out.put(p.isEmpty() ? "name" : "v_name", v.get("name"));
		out.put(p + "addr", v.get("addr"));
		out.put(p + "lng", v.get("lng"));
		out.put(p + "lat", v.get("lat"));
		out.put(p + "tel", v.get("tel"));
		out.put(p + "mobile", v.get("mobile"));
		out.put(p + "verified", v.get("verified"));
		out.put("isexp", r.db.cardState(r.owner(), vid));
		if (card(r, vid) != null)
			out.put("card", card(r, vid));
	}

	static Object lesson(Req r) {
		Map<String, Object> l = r.db.find("lessons", "cid", r.p("cid"));
		if (l == null)
			return fail(0, "课程不存在");
		Map<String, Object> v = r.db.find("venues", "vid", str(l.get("vid")));
		Map<String, Object> out = obj("name", l.get("name"), "banner", r.img("lesson-" + l.get("cid")),
				"cdate", Data.nextDate(num(l.get("day"))), "start_time", l.get("start"), "end_time", l.get("end"),
				"intro", str(l.get("intro")), "collect", r.db.marked(r.owner(), "collect:lesson:" + l.get("cid")) ? 1 : 0,
				"vid", v.get("vid"));
		venueFields(r, out, v, "v_");
		out.put("weekday", WEEK[num(l.get("day"))]);
		out.put("coach", List.of(coach(r, str(l.get("coach")))));
		return out;
	}

	static Object venue(Req r) {
		Map<String, Object> v = r.db.find("venues", "vid", r.p("vid"));
		if (v == null)
			return fail(0, "场馆不存在");
		String vid = str(v.get("vid"));
		Map<String, Object> courses = new LinkedHashMap<String, Object>();
		for (int d = 1; d <= 7; d++) {
			List<Object> day = new ArrayList<Object>();
			for (Map<String, Object> l : r.db.list("lessons"))
				if (vid.equals(l.get("vid")) && num(l.get("day")) == d)
					day.add(obj("cname", l.get("name"), "coach_name", r.db.find("coaches", "id", str(l.get("coach"))).get("name"),
							"start_time", l.get("start"), "end_time", l.get("end"), "cid", l.get("cid")));
			courses.put(String.valueOf(d), day);
		}
		Map<String, Object> out = obj("vid", vid, "banner", List.of(obj("src", r.img("venue-banner-" + vid + "-1")),
				obj("src", r.img("venue-banner-" + vid + "-2"))), "intro", str(v.get("intro")),
				"weizhan", r.base + "/page/venue/" + vid, "collect", r.db.marked(r.owner(), "collect:venue:" + vid) ? 1 : 0,
				"courses", courses);
		venueFields(r, out, v, "");
		return out;
	}

	/** The stand-in SMS gateway tells the venue (of a venue, type 1, or of a lesson, type 2) to call the user back. */
	static Object book(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(0, "请先登录");
		Map<String, Object> l = r.p("type").equals("2") ? r.db.find("lessons", "cid", r.p("id")) : null;
		Map<String, Object> v = r.db.find("venues", "vid", l != null ? str(l.get("vid")) : r.p("id"));
		if (v == null)
			return fail(0, "场馆不存在");
		if (l != null)
			r.db.mark(r.owner(), "book:lesson:" + l.get("cid"));
		System.out.println("[sms] " + v.get("tel") + ": 会员" + u.get("nickname") + "(" + u.get("tel") + ")想了解"
				+ (l != null ? "课程" + l.get("name") : "贵馆课程") + "，请尽快联系。");
		return obj("tip", "已通知" + v.get("name") + "，场馆会尽快与您联系");
	}

	@SuppressWarnings("unchecked")
	static Object take(Req r) {
		Map<String, Object> u = r.user();
		Map<String, Object> v = r.db.find("venues", "vid", r.p("vid"));
		if (u == null)
			return fail(0, "请先登录");
		if (v == null || v.get("card") == null)
			return fail(0, "该场馆暂无体验卡");
		if (card(r, r.p("vid")) != null)
			return fail(0, "您已领取过该场馆的体验卡");
		Map<String, Object> c = (Map<String, Object>) v.get("card");
		int n = 0;
		for (Map<String, Map<String, Object>> h : r.db.cards.values())
			n += h.size();
		Map<String, Object> card = obj("c_venue_name", v.get("name"), "c_background_color", c.get("color"), "c_type", c.get("type"),
				"u_NO", String.format("%06d", n + 1), "u_nickname", u.get("nickname"),
				"u_expiry", "有效期至" + LocalDate.now().plusDays(num(c.get("days"))), "u_lapsed", false, "u_state", 1,
				"c_venue_id", v.get("vid"));
		r.db.cards.computeIfAbsent(r.owner(), k -> new LinkedHashMap<String, Map<String, Object>>()).put(str(v.get("vid")), card);
		System.out.println("[sms] " + v.get("tel") + ": 会员" + u.get("nickname") + "领取了贵馆的" + c.get("type") + "，NO." + card.get("u_NO"));
		return obj("card", card);
	}

	static Object cancel(Req r) {
		Map<String, Object> c = card(r, r.p("vid"));
		if (c == null || num(c.get("u_state")) == 2)
			return fail(0, "没有可取消的体验卡");
		c.put("u_state", 2);
		return null;
	}

	static Object cards(Req r) {
		if (r.user() == null)
			return fail(0, "请先登录");
		Map<String, Map<String, Object>> held = r.db.cards.get(r.owner());
		List<Map<String, Object>> all = held == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(held.values());
		return obj("total_number", all.size(), "cards", Data.page(all, r.i("page", 1), r.i("count", 20)));
	}

	/** The old course host's shape: the member's booked lessons on their dates this coming week. */
	static Object week(Req r) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> l : r.db.list("lessons"))
			if (r.db.marked(r.p("member_id"), "book:lesson:" + l.get("cid")))
				out.add(obj("courses", obj("courses_id", l.get("cid"), "courses_name", l.get("name"),
						"all_coacher", List.of(obj("name", r.db.find("coaches", "id", str(l.get("coach"))).get("name")))),
						"start_time", l.get("start"), "end_time", l.get("end"), "date", Data.nextDate(num(l.get("day"))), "id", l.get("cid")));
		return Backend.text("application/json", Json.write(obj("result", "1", "information", obj("lesson_list", out))));
	}
}
