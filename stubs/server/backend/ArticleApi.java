// Stands in for the app's backend hosts: the endpoints of articles, columns, article favourites.
package backend;

import static backend.Api.obj;
import static backend.Backend.fail;
import static backend.Backend.route;
import static backend.Data.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ArticleApi {
	static void register() {
		route("/space/wechat/list", ArticleApi::articles);
		route("/space/wechat/category", r -> obj("categories", r.db.list("article_categories")));
		route("/space/wechat/collect", ArticleApi::collect);
		route("/space/index/list", ArticleApi::columns);
		route("/space", ArticleApi::column);
	}

	@SuppressWarnings("unchecked")
	/** WeChat articles, newest first, of cat_id (and the owner's collection when collected=1); a page of count grouped by day. */
	static Object articles(Req r) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		int collected = 0;
		for (Map<String, Object> a : Api.newest(r.db.list("articles"), "date")) {
			boolean mine = r.db.marked(r.owner(), "collect:article:" + a.get("id"));
			collected += mine ? 1 : 0;
			if ((r.p("cat_id").isEmpty() || r.p("cat_id").equals(a.get("cat"))) && (mine || !"1".equals(r.p("collected"))))
				out.add(a);
		}
		List<Map<String, Object>> days = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : Data.page(out, r.i("page", 1), r.i("count", 20))) {
			if (days.isEmpty() || !a.get("date").equals(days.get(days.size() - 1).get("create_time")))
				days.add(obj("create_time", a.get("date"), "item_list", new ArrayList<Object>()));
			((List<Object>) days.get(days.size() - 1).get("item_list")).add(Api.article(r, a));
		}
		return obj("total_number", out.size(), "collected_num", str(collected), "article_list", days);
	}

	/** Collects the article, or un-collects it when collected; the msg tells which. */
	static Object collect(Req r) {
		if (r.user() == null)
			return fail(0, "请先登录");
		if (r.db.find("articles", "id", r.p("id")) == null)
			return fail(0, "文章不存在");
		Backend.Reply out = Backend.ok(null);
		out.msg = r.db.toggle(r.owner(), "collect:article:" + r.p("id")) ? "收藏成功" : "已取消收藏";
		return out;
	}

	@SuppressWarnings("unchecked")
	static Object columns(Req r) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> c : Data.page(r.db.list("columns"), r.i("page", 1), r.i("count", 20))) {
			Map<String, Object> last = Api.newest((List<Map<String, Object>>) c.get("articles"), "created").get(0);
			l.add(obj("id", c.get("id"), "name", c.get("name"), "photo", r.img("coach-" + c.get("coach")),
					"last_article", obj("created", last.get("created"), "title", last.get("title"))));
		}
		return obj("total_number", r.db.list("columns").size(), "space_list", l);
	}

	/** One column: its owner and a page of its articles, newest first. */
	@SuppressWarnings("unchecked")
	static Object column(Req r) {
		Map<String, Object> c = r.db.find("columns", "id", r.p("id"));
		if (c == null)
			return fail(0, "专栏不存在");
		List<Map<String, Object>> all = Api.newest((List<Map<String, Object>>) c.get("articles"), "created");
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> a : Data.page(all, r.i("page", 1), r.i("count", 20)))
			l.add(obj("id", a.get("id"), "title", a.get("title"), "created", a.get("created"), "like", a.get("like"),
					"view", str(a.get("view")), "description", a.get("description"), "url", r.base + "/page/column/" + a.get("id")));
		return obj("space_info", obj("name", c.get("name"), "description", c.get("description"),
				"photo", r.img("coach-" + c.get("coach")), "background", r.img("column-" + c.get("id"))),
				"total_number", all.size(), "article_list", l);
	}
}
