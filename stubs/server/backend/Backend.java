// Stands in for the app's backend hosts (api.*.example, the music index.php hosts, ip.taobao.com): one HTTP server.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Answers by URL path whatever the host; {@code /index.php?s=/X/Y} and {@code /index.php/X/Y} answer as {@code /X/Y}.
 * Handlers live in a map from path to {@link Handler}; a path ending in "/*" serves every path below it.
 * Tests: {@code Backend b = Backend.start(0); b.url(); Backend.smsCode(tel); b.stop();}
 */
public final class Backend {

	public interface Handler {
		/** Returns a {@link Reply}, or any other value as the {@code res} of a success envelope. */
		Object handle(Req r) throws Exception;
	}

	/** One answer: an envelope {session_id, msg, code, res}, or raw bytes when {@code body} is set. */
	public static final class Reply {
		int code = 1, status = 200;
		String msg = "success", type;
		Object res;
		byte[] body;
	}

	static final Map<String, Handler> ROUTES = new HashMap<String, Handler>();

	public static void route(String path, Handler h) {
		ROUTES.put(path, h);
	}

	static {
		Api.register();
		VideoApi.register();
		MusicApi.register();
		ArticleApi.register();
		VenueApi.register();
		AccountApi.register();
		MessageApi.register();
		PhotoApi.register();
	}

	private static volatile Backend current;
	private final HttpServer server;
	public final Data db;

	private Backend(HttpServer server, Data db) {
		this.server = server;
		this.db = db;
	}

	/** Starts a server with fresh state on 127.0.0.1 (port 0 picks a free one). */
	public static Backend start(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final Backend b = new Backend(s, new Data());
		s.createContext("/", ex -> b.serve(ex));
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		s.start();
		current = b;
		return b;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The last verification code the SMS gateway "sent" to this phone on the last started server, or null. */
	public static String smsCode(String phone) {
		return current == null ? null : current.db.sms.get(phone);
	}

	public static Backend current() {
		return current;
	}

	public static void main(String[] args) throws IOException {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend listening on " + b.url());
	}

	public static Reply ok(Object res) {
		Reply r = new Reply();
		r.res = res == null ? new LinkedHashMap<String, Object>() : res;
		return r;
	}

	public static Reply fail(int code, String msg) {
		Reply r = new Reply();
		r.code = code;
		r.msg = msg;
		return r;
	}

	public static Reply raw(String type, byte[] body) {
		Reply r = new Reply();
		r.type = type;
		r.body = body;
		return r;
	}

	public static Reply text(String type, String body) {
		return raw(type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply out;
		Req r = null;
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			r = new Req(db, ex, buf.toByteArray());
			Handler h = ROUTES.get(r.route);
			for (String k : ROUTES.keySet())
				if (h == null && k.endsWith("/*") && r.route.startsWith(k.substring(0, k.length() - 1)))
					h = ROUTES.get(k);
			if (h == null && r.route.matches("/\\d+"))
				h = ROUTES.get("/{uid}"); // a user's own page: /UID
			if (h == null) {
				System.err.println("[backend] no handler for " + ex.getRequestMethod() + " " + ex.getRequestURI());
				out = fail(0, "接口不存在");
				out.status = 404;
			} else {
				Object o;
				synchronized (db) {
					o = h.handle(r);
				}
				out = o instanceof Reply ? (Reply) o : ok(o);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = fail(0, "服务器繁忙，请稍后再试");
			out.status = 500;
		}
		if (out.body == null) {
			Map<String, Object> env = new LinkedHashMap<String, Object>();
			env.put("session_id", r == null ? "" : r.sid());
			env.put("msg", out.msg);
			env.put("code", out.code);
			if (out.res != null)
				env.put("res", out.res);
			out.type = "application/json; charset=utf-8";
			out.body = Json.write(env).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", out.type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(out.status, head ? -1 : out.body.length);
		if (!head) {
			OutputStream os = ex.getResponseBody();
			os.write(out.body);
		}
		ex.close();
	}
}
