// Stands in for the app's backend hosts: the endpoints of feedback suggestions and the user's web card.
package backend;

import static backend.Backend.fail;
import static backend.Backend.route;
import static backend.Data.str;

import java.util.Map;

final class AccountApi {
	static void register() {
		route("/main/service/suggest", AccountApi::suggest);
		route("/{uid}", AccountApi::card);
	}

	/** A suggestion from the feedback screen, kept with who sent it. */
	static Object suggest(Req r) {
		if (r.p("content").isEmpty())
			return fail(0, "您好像还没有填建议哦");
		Map<String, Object> u = r.user();
		r.db.suggestions.add(Api.obj("uid", u == null ? "" : u.get("uid"), "content", r.p("content"), "time", System.currentTimeMillis()));
		return null;
	}

	/** /UID: the user's web business card (the app's 微名片 page). */
	static Object card(Req r) {
		Map<String, Object> u = r.db.userBy("uid", r.route.substring(1));
		if (u == null)
			return Api.notFound("页面不存在");
		String tel = str(u.get("tel"));
		return Api.html(str(u.get("nickname")) + "的微名片", "<img src=\"" + Api.avatar(r, u)
				+ "\" width=\"96\"><p>" + tel.substring(0, 3) + "****" + tel.substring(7) + "</p><p>" + str(u.get("addr")) + "</p>");
	}
}
