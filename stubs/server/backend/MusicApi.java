// Stands in for the app's backend hosts: the endpoints of the music index.php calls: songs, likes, search words.
package backend;

import static backend.Api.obj;
import static backend.Backend.fail;
import static backend.Backend.route;
import static backend.Data.str;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MusicApi {
	static void register() {
		route("/Music/Public/audios", MusicApi::audios);
		route("/Music/Public/addAudioLike", r -> like(r, true));
		route("/Music/Public/delAudioLike", r -> like(r, false));
		route("/Music/Public/addSearchValue", r -> {
			if (!r.p("var").isEmpty())
				r.db.mark(r.owner(), "search:music:" + r.p("var"));
			return null;
		});
		route("/Music/Public/play/*", MusicApi::play);
	}

	/** Albums, newest first, with their songs (file URL, like state, like count); collected=1: only the user's liked songs. */
	@SuppressWarnings("unchecked")
	static Object audios(Req r) {
		String owner = r.owner();
		List<Object> albums = new ArrayList<Object>();
		for (Map<String, Object> a : Api.newest(r.db.list("albums"), "date")) {
			List<Object> songs = new ArrayList<Object>();
			for (Map<String, Object> t : (List<Map<String, Object>>) a.get("tracks")) {
				String mark = "like:music:" + t.get("id");
				boolean like = r.db.marked(owner, mark);
				if (!like && "1".equals(r.p("collected")))
					continue;
				songs.add(obj("id", t.get("id"), "name", t.get("name"), "artist", t.get("artist"), "duration", t.get("duration"),
						"src", r.base + "/files/song-" + t.get("id") + ".mp3", "like", like ? 1 : 0, "like_count", r.db.count(mark)));
			}
			if (!songs.isEmpty())
				albums.add(obj("id", a.get("id"), "name", a.get("name"), "cover", r.img("album-" + a.get("id")), "songs", songs));
		}
		return obj("albums", albums, "hot", hot(r.db));
	}

	/** The words most owners searched for, most first. */
	static List<String> hot(Data db) {
		Map<String, Integer> n = new LinkedHashMap<String, Integer>();
		for (Set<String> s : db.marks.values())
			for (String m : s)
				if (m.startsWith("search:music:"))
					n.merge(m.substring(13), 1, Integer::sum);
		List<String> words = new ArrayList<String>(n.keySet());
		words.sort((a, b) -> n.get(b) - n.get(a));
		return words.subList(0, Math.min(6, words.size()));
	}

	static Map<String, Object> track(Data db, String id) {
		for (Map<String, Object> a : db.list("albums"))
			for (Object t : (List<?>) a.get("tracks"))
				if (id.equals(((Map<?, ?>) t).get("id"))) {
					Map<String, Object> m = obj("album", a.get("name"));
					for (Map.Entry<?, ?> e : ((Map<?, ?>) t).entrySet())
						m.put((String) e.getKey(), e.getValue());
					return m;
				}
		return null;
	}

	static Object like(Req r, boolean on) {
		if (r.user() == null)
			return fail(0, "请先登录");
		String id = r.p("id");
		if (track(r.db, id) == null)
			return fail(0, "歌曲不存在");
		String mark = "like:music:" + id;
		if (r.db.marked(r.owner(), mark) != on)
			r.db.toggle(r.owner(), mark);
		return obj("id", id, "like", on ? 1 : 0, "like_count", r.db.count(mark));
	}

	/** /Music/Public/play/id/ID: the page of one song, as a push message or a share opens it. */
	static Object play(Req r) {
		Map<String, Object> t = track(r.db, r.route.substring(r.route.lastIndexOf('/') + 1));
		if (t == null)
			return Api.notFound("歌曲不存在");
		return Api.html(str(t.get("name")), "<p>" + t.get("artist") + " · " + t.get("album") + "</p>"
				+ "<audio id=\"p\" controls src=\"" + r.base + "/files/song-" + t.get("id") + ".mp3\" "
				+ "onplay=\"window.android&&android.isPlay()\"></audio>"
				+ "<p><a href=\"javascript:window.android&&android.finish1()\">返回</a></p>"
				+ "<script>function stopMusic(){document.getElementById('p').pause()}</script>");
	}
}
