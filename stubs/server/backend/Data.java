// Stands in for the app's backend hosts: the replacement server's catalogue (catalogue.json) and in-memory state.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Data {
	/** The catalogue as parsed from catalogue.json; tests may change it (e.g. the app version) before a call. */
	public final Map<String, Object> cat;
	public final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
	/** Session id to the uid logged in on it ("" for a guest). */
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** Phone to the last code the SMS gateway sent. */
	public final Map<String, String> sms = new ConcurrentHashMap<String, String>();
	/** Owner (uid or "s:"+session) to marks like "collect:video:5" or "like:music:101". */
	public final Map<String, Set<String>> marks = new HashMap<String, Set<String>>();
	/** Owner to venue id to the experience card taken there. */
	public final Map<String, Map<String, Map<String, Object>>> cards = new HashMap<String, Map<String, Map<String, Object>>>();
	/** Uid to the feedback messages of all its threads: {c_id, is_admin, msg, time (ms)}. */
	public final Map<String, List<Map<String, Object>>> feedback = new HashMap<String, List<Map<String, Object>>>();
	/** "uid:c_id" to the time the user last read that thread. */
	public final Map<String, Long> feedbackRead = new HashMap<String, Long>();
	/** Owner to episode vid ("album-n") to its last play log {time (s), source, date}, in play order. */
	public final Map<String, Map<String, Map<String, Object>>> playLogs = new HashMap<String, Map<String, Map<String, Object>>>();
	/** Uploaded files by their path (/uploads/...). */
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** Suggestions sent from the feedback screen: {uid, content, time}. */
	public final List<Map<String, Object>> suggestions = new ArrayList<Map<String, Object>>();
	final Random random = new Random();

	@SuppressWarnings("unchecked")
	Data() throws IOException {
		cat = (Map<String, Object>) Json.parse(catalogueText());
		for (Map<String, Object> u : list("users"))
			addUser(new LinkedHashMap<String, Object>(u));
	}

	private static String catalogueText() throws IOException {
		String p = System.getProperty("backend.catalogue");
		if (p != null)
			return new String(Files.readAllBytes(new File(p).toPath()), StandardCharsets.UTF_8);
		InputStream in = Data.class.getResourceAsStream("/catalogue.json");
		if (in != null)
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		File f = new File("stubs/server/catalogue.json");
		if (f.isFile())
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		throw new IOException("catalogue.json not found (set -Dbackend.catalogue=PATH)");
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> list(String key) {
		Object o = cat.get(key);
		return o == null ? Collections.<Map<String, Object>> emptyList() : (List<Map<String, Object>>) o;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> map(String key) {
		return (Map<String, Object>) cat.get(key);
	}

	public static Map<String, Object> find(List<Map<String, Object>> l, String field, String value) {
		for (Map<String, Object> m : l)
			if (String.valueOf(m.get(field)).equals(value))
				return m;
		return null;
	}

	public Map<String, Object> find(String key, String field, String value) {
		return find(list(key), field, value);
	}

	public Map<String, Object> userBy(String field, String value) {
		if (value == null || value.isEmpty())
			return null;
		return find(new ArrayList<Map<String, Object>>(users.values()), field, value);
	}

	/** Adds a user, filling what a new account starts with, and greets it in the first feedback thread. */
	public Map<String, Object> addUser(Map<String, Object> u) {
		if (!u.containsKey("uid"))
			u.put("uid", String.valueOf(10001 + users.size()));
		if (!u.containsKey("auth_key_id"))
			u.put("auth_key_id", md5(u.get("tel") + ":" + random.nextLong()));
		if (!u.containsKey("ptid"))
			u.put("ptid", Long.toString(60466176L + random.nextInt(2116316160), 36).toUpperCase());
		String tel = String.valueOf(u.get("tel"));
		for (String k : new String[] { "nickname", "gender", "birthday", "addr" })
			if (!u.containsKey(k))
				u.put(k, k.equals("nickname") ? "瑜友" + tel.substring(tel.length() - 4) : "");
		users.put((String) u.get("uid"), u);
		List<Map<String, Object>> admins = list("admins");
		if (!admins.isEmpty())
			say((String) u.get("uid"), (String) admins.get(0).get("c_id"), true, (String) admins.get(0).get("welcome"));
		return u;
	}

	/** Adds a message to a user's feedback thread with an admin. */
	public void say(String uid, String cid, boolean admin, String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("c_id", cid);
		m.put("is_admin", admin ? "1" : "0");
		m.put("msg", msg);
		m.put("time", System.currentTimeMillis());
		feedback.computeIfAbsent(uid, k -> new ArrayList<Map<String, Object>>()).add(m);
	}

	public boolean marked(String owner, String mark) {
		Set<String> s = marks.get(owner);
		return s != null && s.contains(mark);
	}

	public void mark(String owner, String mark) {
		marks.computeIfAbsent(owner, k -> new HashSet<String>()).add(mark);
	}

	/** Sets the mark when absent, removes it when present; true when it is now set. */
	public boolean toggle(String owner, String mark) {
		Set<String> s = marks.computeIfAbsent(owner, k -> new HashSet<String>());
		if (s.remove(mark))
			return false;
		s.add(mark);
		return true;
	}

	/** How many owners hold this mark. */
	public int count(String mark) {
		int n = 0;
		for (Set<String> s : marks.values())
			if (s.contains(mark))
				n++;
		return n;
	}

	/** 0: the venue gives no experience card; 1: the owner may take one; 2: the owner holds one. */
	public int cardState(String owner, String vid) {
		Map<String, Object> v = find("venues", "vid", vid);
		if (v == null || v.get("card") == null)
			return 0;
		Map<String, Map<String, Object>> held = cards.get(owner);
		return held != null && held.containsKey(vid) ? 2 : 1;
	}

	/** Great-circle distance in km, to two decimals. */
	public static double km(double lat1, double lng1, double lat2, double lng2) {
		double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((r2 - r1) / 2), 2)
				+ Math.cos(r1) * Math.cos(r2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return Math.round(6371.0 * 2 * Math.asin(Math.min(1, Math.sqrt(a))) * 100) / 100.0;
	}

	/** Page n (from 1) of count items. */
	public static <T> List<T> page(List<T> all, int n, int count) {
		int from = Math.max(0, (n - 1) * count);
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + count)));
	}

	/** The next date, from today on, falling on this weekday (1 = Monday .. 7 = Sunday). */
	public static String nextDate(int weekday) {
		LocalDate d = LocalDate.now();
		return d.plusDays(((weekday - d.getDayOfWeek().getValue()) % 7 + 7) % 7).toString();
	}

	public static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	public static int num(Object o) {
		return o == null ? 0 : ((Number) o).intValue();
	}

	public static double dbl(Object o) {
		return o == null ? 0 : ((Number) o).doubleValue();
	}
}
