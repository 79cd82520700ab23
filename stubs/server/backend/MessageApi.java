// Stands in for the app's backend hosts: the endpoints of feedback threads and invitations.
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

final class MessageApi {
	static void register() {
		route("/feedback/feed/call_user", MessageApi::threads);
		route("/feedback/feed/msg_list", MessageApi::thread);
		route("/feedback/feed/save_feed", MessageApi::send);
		route("/user/promotion/get_info", MessageApi::info);
		route("/user/promotion/encash", MessageApi::encash);
		route("/user/promotion/encash_lists", MessageApi::encashes);
	}

	static String time(Object ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date((Long) ms));
	}

	static List<Map<String, Object>> messages(Req r, Map<String, Object> u, String cid) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : r.db.feedback.getOrDefault(u.get("uid"), new ArrayList<Map<String, Object>>()))
			if (cid.equals(m.get("c_id")))
				l.add(m);
		return l;
	}

	/** The user's threads with the admins, each with its last message; none for a guest. */
	static Object threads(Req r) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		Map<String, Object> u = r.user();
		if (u != null)
			for (Map<String, Object> a : r.db.list("admins")) {
				List<Map<String, Object>> ms = messages(r, u, str(a.get("c_id")));
				if (ms.isEmpty())
					continue;
				Map<String, Object> last = ms.get(ms.size() - 1);
				l.add(obj("c_id", a.get("c_id"), "c_alias", a.get("c_alias"), "c_img", r.img("admin-" + a.get("c_id")),
						"c_time", time(last.get("time")), "c_msg", last.get("msg")));
			}
		return obj("call_user", l);
	}

	/** One thread (adminid), oldest first; reading it clears its new-message prompt. */
	static Object thread(Req r) {
		Map<String, Object> u = r.user();
		Map<String, Object> a = r.db.find("admins", "c_id", r.p("adminid"));
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		if (u == null || a == null)
			return obj("msg_list", l);
		for (Map<String, Object> m : messages(r, u, str(a.get("c_id")))) {
			boolean admin = "1".equals(m.get("is_admin"));
			l.add(obj("time", time(m.get("time")), "msg", m.get("msg"), "alias", admin ? a.get("c_alias") : u.get("nickname"),
					"is_admin", m.get("is_admin"), "c_img", admin ? r.img("admin-" + a.get("c_id")) : Api.avatar(r, u)));
		}
		r.db.feedbackRead.put(u.get("uid") + ":" + a.get("c_id"), System.currentTimeMillis());
		return obj("msg_list", l);
	}

	static Object send(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(0, "请先登录");
		if (r.db.find("admins", "c_id", r.p("adminid")) == null)
			return fail(0, "客服不存在");
		if (r.p("msg").isEmpty())
			return fail(0, "请输入内容");
		r.db.say(str(u.get("uid")), r.p("adminid"), false, r.p("msg"));
		return null;
	}

	// ---- invitations: "invited" counts sign-ups from before, "encash" holds the exchanges ----

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> encashList(Map<String, Object> u) {
		return (List<Map<String, Object>>) u.computeIfAbsent("encash", k -> new ArrayList<Map<String, Object>>());
	}

	/** {ptid, total_num, encash_num, encash_money}: one yuan of credit per invite exchanged. */
	static Map<String, Object> counts(Req r, Map<String, Object> u) {
		int total = num(u.get("invited")), cashed = 0;
		for (Map<String, Object> o : r.db.users.values())
			if (u.get("uid").equals(o.get("inviter")))
				total++;
		for (Map<String, Object> e : encashList(u))
			cashed += num(e.get("cash"));
		return obj("ptid", u.get("ptid"), "total_num", total, "encash_num", cashed, "encash_money", cashed);
	}

	static Object info(Req r) {
		Map<String, Object> u = r.user();
		return u == null ? fail(0, "请先登录") : counts(r, u);
	}

	/** Exchanges each full ten invites not yet exchanged for ten yuan. */
	static Object encash(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(0, "请先登录");
		Map<String, Object> c = counts(r, u);
		int cash = (num(c.get("total_num")) - num(c.get("encash_num"))) / 10 * 10;
		if (cash == 0)
			return fail(0, "邀请满10人才可兑换");
		encashList(u).add(0, obj("cash", cash, "state", "1", "create_time", time(System.currentTimeMillis())));
		return counts(r, u);
	}

	/** The exchanges, newest first, by page and count. */
	static Object encashes(Req r) {
		Map<String, Object> u = r.user();
		if (u == null)
			return fail(0, "请先登录");
		List<Map<String, Object>> l = encashList(u);
		return obj("total_number", l.size(), "encash_list", Data.page(l, r.i("page", 1), r.i("count", 20)));
	}
}
