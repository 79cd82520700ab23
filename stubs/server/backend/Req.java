// Stands in for the app's backend hosts: one request to the replacement server (route, params, files, session).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Req {
	public final Data db;
	public final String method, route, ip, base;
	/** Query and form fields; a later value of the same name wins. */
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	/** Multipart file parts: field name to bytes, and to the file name sent. */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	public final Map<String, String> fileNames = new LinkedHashMap<String, String>();
	private String sid;

	Req(Data db, HttpExchange ex, byte[] body) {
		this.db = db;
		method = ex.getRequestMethod();
		ip = ex.getRemoteAddress().getAddress().getHostAddress();
		base = "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
		form(ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/") && type.contains("boundary="))
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		else if (body.length > 0)
			form(new String(body, StandardCharsets.ISO_8859_1));
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/index.php"))
			path = path.length() > 10 ? path.substring(10) : p("s");
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		route = path;
	}

	private void form(String s) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
			params.put(dec(k), dec(v));
		}
	}

	private static String dec(String s) {
		// percent-escapes are UTF-8; raw UTF-8 bytes read as ISO-8859-1 are turned back first
		String t = new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		try {
			return URLDecoder.decode(t, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return t;
		}
	}

	private void multipart(byte[] body, String boundary) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = part.substring(0, h), data = part.substring(h + 4);
			if (data.endsWith("\r\n"))
				data = data.substring(0, data.length() - 2);
			String name = attr(head, "name"), file = attr(head, "filename");
			if (name == null)
				continue;
			if (file != null) {
				files.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
				fileNames.put(name, new String(file.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			} else
				params.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	private static String attr(String head, String a) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/** The field's value; "" when absent, or when a client sent a null as the text "null". */
	public String p(String k) {
		String v = params.get(k);
		return v == null || v.equals("null") ? "" : v.trim();
	}

	public int i(String k, int def) {
		try {
			return Integer.parseInt(p(k));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public double d(String k, double def) {
		try {
			return Double.parseDouble(p(k));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The session the client named, kept as its own; a new one when it named none. */
	public String sid() {
		if (sid == null) {
			sid = p("session_id");
			if (sid.isEmpty())
				sid = UUID.randomUUID().toString().replace("-", "").substring(0, 26);
			if (!db.sessions.containsKey(sid))
				db.sessions.put(sid, "");
		}
		return sid;
	}

	/** The user named by auth_key_id, else the one logged in on this session; null for a guest. */
	public Map<String, Object> user() {
		Map<String, Object> u = db.userBy("auth_key_id", p("auth_key_id"));
		return u != null ? u : db.userBy("uid", db.sessions.get(sid()));
	}

	/** Whose likes, collections and cards these are: the user's uid, else this session. */
	public String owner() {
		Map<String, Object> u = user();
		return u != null ? (String) u.get("uid") : "s:" + sid();
	}

	/** A URL on this server for a placeholder picture named after what it shows. */
	public String img(String name) {
		return base + "/img/" + name + ".png";
	}
}
