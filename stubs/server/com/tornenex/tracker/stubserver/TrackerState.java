/*
 * Stand-in for the tracker server: its in-memory state (accounts, watches and what the watches
 * report). The HTTP side (TrackerServer) and a watch channel read and change it under the lock
 * of this object, so a position a watch reports is what lastpos.php answers next.
 */
package com.tornenex.tracker.stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TrackerState {
	/** A server error code (228..255), answered as {"e":[code]}. */
	public static class ApiError extends Exception {
		public final int code;

		public ApiError(int code) {
			super("e" + code);
			this.code = code;
		}
	}

	/** A chat voice (AMR) passed through the watch channel: from an account's phone, or from the watch (null). */
	public static class VoiceChat {
		public final String from;
		public final long time;
		public final byte[] amr;

		VoiceChat(String from, long time, byte[] amr) {
			this.from = from;
			this.time = time;
			this.amr = amr;
		}
	}

	/** One fix of a watch. Set the fields that differ from a plain GPS fix before reporting it. */
	public static class Position {
		public final long time;
		public final double lat, lng;	// WGS-84 degrees
		public int method = 2;			// 1 cell, 2 GPS, 3 Wi-Fi
		public int accuracy = 10;		// metres
		public int voltage = 100;		// battery percent (the app's "Voltage")
		public int signal = 100;		// percent
		public int steps;				// step distance, metres
		public int speed;				// cm/s
		public int cell;				// cell station number

		public Position(long time, double lat, double lng) {
			this.time = time;
			this.lat = lat;
			this.lng = lng;
		}
	}

	static final long CODE_LIFETIME = 10 * 60 * 1000L;
	static final long FETCHPWD_INTERVAL = 60 * 60 * 1000L;

	static class Account {
		final String phone;
		String password;				// as the app sends it: MD5 hex of the password
		String token;					// push token of the last login, null when logged out
		int platform = 2;
		final String[] slots = new String[7];	// slot 1..6 -> IMEI
		JSONObject storage;				// appstorage.php blob
		final List<JSONObject> unread = new ArrayList<JSONObject>();
		final List<String> offline = new ArrayList<String>();
		long fetchTime;

		Account(String phone, String password) {
			this.phone = phone;
			this.password = password;
		}

		int slotOf(String imei) {
			for (int i = 1; i < slots.length; i++) {
				if (imei.equals(slots[i])) {
					return i;
				}
			}
			return 0;
		}

		int freeSlot() {
			for (int i = 1; i < slots.length; i++) {
				if (slots[i] == null) {
					return i;
				}
			}
			return 0;
		}
	}

	static class Watch {
		final String imei;
		String password;				// MD5 hex of the binding password
		String adminPassword = "";
		String phone = "";
		String nickname = "";
		String avatar = "";
		int sex, height, weight, stepLength;
		int admin;						// role 1..6 of the admin, 0 = not bound
		// phonebook slots 1..16 = roles: 1..6 family, 7..16 friends' numbers
		final String[] numbers = new String[17];
		final String[] cornets = new String[17];
		final String[] avatars = new String[17];
		final String[] nicks = new String[17];
		final Map<String, String> settings = new HashMap<String, String>();
		final TreeMap<Integer, JSONObject> fences = new TreeMap<Integer, JSONObject>();
		JSONObject last;
		int pointIndex;
		final TreeMap<String, List<JSONObject>> waypoints = new TreeMap<String, List<JSONObject>>();
		final TreeMap<String, List<JSONObject>> motions = new TreeMap<String, List<JSONObject>>();
		final Map<String, Integer> dayIds = new HashMap<String, Integer>();
		final List<JSONObject> calls = new ArrayList<JSONObject>();
		final List<JSONObject> friends = new ArrayList<JSONObject>();
		int friendId;
		final List<String> recordings = new ArrayList<String>();
		final Map<String, String> pushTokens = new HashMap<String, String>();
		double[] place;					// where the watch is (WGS-84 lat, lng), for a locate
		boolean off;					// switched off: the watch channel answers for it that it is offline
		String balance = "", data = "";	// its replies to a balance and a data query
		final List<VoiceChat> chats = new ArrayList<VoiceChat>();

		Watch(String imei, String password, String phone) {
			this.imei = imei;
			this.password = password;
			this.phone = phone == null ? "" : phone;
			settings.put("si", "600");
			settings.put("sat", "00");
			settings.put("sst", "00 00:00-00:00 12:00-12:00");
			settings.put("spt", "ff:ff ff:ff");
		}

		/** Row id of a day in dlist; ids never change once given. */
		int dayId(String day) {
			Integer id = dayIds.get(day);
			if (id == null) {
				id = dayIds.size() + 1;
				dayIds.put(day, id);
			}
			return id;
		}

		String dayOf(int id) {
			for (Map.Entry<String, Integer> e : dayIds.entrySet()) {
				if (e.getValue() == id) {
					return e.getKey();
				}
			}
			return null;
		}

		int roleOf(String phone) {
			for (int r = 1; r <= 6; r++) {
				if (phone.equals(numbers[r])) {
					return r;
				}
			}
			return 0;
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Watch> watches = new LinkedHashMap<String, Watch>();
	final Map<String, String[]> codes = new HashMap<String, String[]>();	// phone -> {code, time}
	final Map<String, byte[]> files = new HashMap<String, byte[]>();		// path -> content
	private final SecureRandom random = new SecureRandom();
	private int fileCount;

	// ---------------------------------------------------------------- seeding (tests, watch side)

	/** An account registered with this password (kept, like the app sends it, as its MD5). */
	public synchronized void addAccount(String phone, String password) {
		accounts.put(phone, new Account(phone, md5(password)));
	}

	/** A watch the server knows (made and registered at the factory) with its binding password. */
	public synchronized void addWatch(String imei, String bindingPassword, String watchPhone) {
		watches.put(imei, new Watch(imei, md5(bindingPassword), watchPhone));
	}

	/** Binds a known watch to an account as adminsubscribe.php does; returns the account's slot. */
	public synchronized int bindWatch(String phone, String imei, int role) throws ApiError {
		Account a = accounts.get(phone);
		Watch w = watches.get(imei);
		if (a == null || w == null) {
			throw new ApiError(253);
		}
		return subscribe(a, w, role);
	}

	/** Adds an account to a bound watch as family member in role r (2..6), as adminaddfamily.php does. */
	public synchronized void addFamily(String phone, String imei, int role) throws ApiError {
		Account a = accounts.get(phone);
		Watch w = watches.get(imei);
		if (a == null || w == null || w.admin == 0 || w.numbers[role] != null || a.freeSlot() == 0) {
			throw new ApiError(253);
		}
		a.slots[a.freeSlot()] = imei;
		w.numbers[role] = phone;
	}

	/** The verification code last "sent by SMS" to this phone, or null. */
	public synchronized String smsCode(String phone) {
		String[] c = codes.get(phone);
		return c == null ? null : c[0];
	}

	/** The push token of the account's current login, or null. */
	public synchronized String token(String phone) {
		Account a = accounts.get(phone);
		return a == null ? null : a.token;
	}

	/** The content served at this path (e.g. "version/tencent/version.json"). */
	public synchronized void putFile(String path, byte[] content) {
		files.put(path.startsWith("/") ? path.substring(1) : path, content);
	}

	/**
	 * A fix reported by the watch: it becomes the last position and a waypoint of its day, and
	 * crossing a fence the wrong way gives each family account an unread fence message.
	 */
	public synchronized void reportPosition(String imei, Position p) throws ApiError {
		Watch w = watch(imei);
		JSONObject point = new JSONObject();
		JSONObject last;
		try {
			point.put("I", ++w.pointIndex);
			point.put("T", new SimpleDateFormat("HH:mm:ss").format(new Date(p.time)));
			point.put("LA", micro(p.lat));
			point.put("LN", micro(p.lng));
			point.put("M", p.method);
			point.put("A", p.accuracy);
			point.put("V", p.voltage);
			point.put("S", p.signal);
			point.put("SD", p.steps);
			point.put("GS", p.speed);
			point.put("BS", p.cell);
			last = new JSONObject(point.toString()).put("T", day(p.time) + " " + point.getString("T"));
			for (JSONObject f : w.fences.values()) {
				boolean inside = inFence(f, point);
				boolean danger = f.getInt("IO") == 1;
				if (w.last != null && inFence(f, w.last) != inside && danger == inside) {
					JSONObject m = message(w, 1, p.time, point);
					m.put("FenceIndex", f.getInt("I"));
					m.put("FenceName", f.getString("NA"));
					m.put("FenceBeyondType", danger ? 2 : 1);
					deliver(w, m);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		w.last = last;
		w.dayId(day(p.time));
		dayList(w.waypoints, day(p.time)).add(point);
	}

	/** Steps, distance (m) and calories the watch counted up to this time. */
	public synchronized void reportMotion(String imei, long time, int steps, int distance, int calories)
			throws ApiError {
		Watch w = watch(imei);
		JSONObject m = new JSONObject();
		try {
			m.put("T", new SimpleDateFormat("HH:mm:ss").format(new Date(time)));
			m.put("S", steps);
			m.put("D", distance);
			m.put("C", calories);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		w.dayId(day(time));
		dayList(w.motions, day(time)).add(m);
	}

	/**
	 * An alarm from the watch for every family account: 2 recording, 4 low battery, 5 SOS (fence
	 * alarms come from reportPosition), with the battery in percent. It carries the watch's last
	 * position.
	 */
	public synchronized void reportAlarm(String imei, int type, long time, int voltage) throws ApiError {
		Watch w = watch(imei);
		try {
			JSONObject m = message(w, type, time, w.last);
			m.put("Voltage", voltage);
			deliver(w, m);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A voice (amr) or photo (jpg) file sent by the watch: each family account gets it as an
	 * offline file; a recording is also listed by lastrec.php and announced as an unread message.
	 */
	public synchronized void reportFile(String imei, String extension, long time, byte[] content)
			throws ApiError {
		Watch w = watch(imei);
		String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
		int n = ++fileCount;
		String record = "rec/" + imei + "_" + stamp + "_" + n + "." + extension;
		files.put(record, content);
		for (Account a : accounts.values()) {
			if (a.slotOf(imei) > 0) {
				String name = "afd_" + a.phone + "_" + imei + "_" + stamp + "." + extension + "_" + n;
				files.put("offline/" + name, content);
				a.offline.add(name);
			}
		}
		if ("amr".equals(extension)) {
			w.recordings.add(record);
			try {
				JSONObject m = message(w, 2, time, w.last);
				m.put("RecordServicePath", record);
				deliver(w, m);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A call the watch made or took: type 1 incoming, 2 outgoing, 3 missed; duration in s. */
	public synchronized void reportCall(String imei, String number, long time, int type, int duration)
			throws ApiError {
		Watch w = watch(imei);
		JSONObject c = new JSONObject();
		try {
			c.put("N", number);
			c.put("T", day(time) + new SimpleDateFormat(" HH:mm:ss").format(new Date(time)));
			c.put("Y", type);
			c.put("D", duration);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		w.calls.add(c);
	}

	/** Where the watch is: the next locate command reports a fix here. */
	public synchronized void placeWatch(String imei, double lat, double lng) throws ApiError {
		watch(imei).place = new double[] {lat, lng};
	}

	/** The watch is switched off: the watch channel answers that it is offline. */
	public synchronized void switchOff(String imei) throws ApiError {
		watch(imei).off = true;
	}

	/** The texts the watch replies to a balance and a data query. */
	public synchronized void setBalance(String imei, String balance, String data) throws ApiError {
		Watch w = watch(imei);
		w.balance = balance;
		w.data = data;
	}

	/** The child's profile as the watch's admin set it: sex, height (cm), weight (kg). */
	public synchronized void setProfile(String imei, int sex, int height, int weight) throws ApiError {
		Watch w = watch(imei);
		w.sex = sex;
		w.height = height;
		w.weight = weight;
	}

	/** The chat voices passed to and from the watch, oldest first. */
	public synchronized List<VoiceChat> chats(String imei) throws ApiError {
		return new ArrayList<VoiceChat>(watch(imei).chats);
	}

	/** A friend the watch made (watch to watch); returns the friend's id. */
	public synchronized int addFriend(String imei, String phone, String nickname) throws ApiError {
		Watch w = watch(imei);
		JSONObject f = new JSONObject();
		try {
			f.put("I", ++w.friendId);
			f.put("N", TrackerServer.nickOut(nickname));
			f.put("PN", phone);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		w.friends.add(f);
		return w.friendId;
	}

	/** A phonebook entry of the watch: role 1..6 a family member, 7..16 another number (null: none). */
	public synchronized void setContact(String imei, int role, String phone, String cornet, String avatar,
			String nickname) throws ApiError {
		Watch w = watch(imei);
		w.numbers[role] = phone;
		w.cornets[role] = cornet;
		w.avatars[role] = avatar;
		w.nicks[role] = nickname;
	}

	/** The phonebook entry of a role: {number, short number, avatar, nickname}, null where none. */
	public synchronized String[] contact(String imei, int role) throws ApiError {
		Watch w = watch(imei);
		return new String[] {w.numbers[role], w.cornets[role], w.avatars[role], w.nicks[role]};
	}

	/** The role of the watch's admin (1..6), 0 when not bound. */
	public synchronized int admin(String imei) throws ApiError {
		return watch(imei).admin;
	}

	// ---------------------------------------------------------------- shared rules

	Watch watch(String imei) throws ApiError {
		Watch w = imei == null ? null : watches.get(imei);
		if (w == null) {
			throw new ApiError(253);
		}
		return w;
	}

	/** The account takes role r (1..6) on an unbound watch and becomes its admin. */
	int subscribe(Account a, Watch w, int role) throws ApiError {
		if (a.slotOf(w.imei) > 0) {
			throw new ApiError(238);
		}
		if (w.admin != 0) {
			throw new ApiError(247);
		}
		if (role < 1 || role > 6) {
			throw new ApiError(253);
		}
		int slot = a.freeSlot();
		if (slot == 0) {
			throw new ApiError(232);
		}
		a.slots[slot] = w.imei;
		w.admin = role;
		w.numbers[role] = a.phone;
		return slot;
	}

	/** Removes the family member in role r from the watch and the watch from that account. */
	void unlink(Watch w, int role) {
		Account a = w.numbers[role] == null ? null : accounts.get(w.numbers[role]);
		if (a != null && a.slotOf(w.imei) > 0) {
			a.slots[a.slotOf(w.imei)] = null;
			w.pushTokens.remove(a.phone);
		}
		w.numbers[role] = null;
	}

	String issueCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, new String[] {code, String.valueOf(System.currentTimeMillis())});
		return code;
	}

	/** 228 for a wrong code, 241 when it is older than ten minutes; a code is used once. */
	void useCode(String phone, String code) throws ApiError {
		String[] c = codes.get(phone);
		if (c == null || !c[0].equals(code)) {
			throw new ApiError(228);
		}
		codes.remove(phone);
		if (System.currentTimeMillis() - Long.parseLong(c[1]) > CODE_LIFETIME) {
			throw new ApiError(241);
		}
	}

	String newFile(String prefix, String extension, byte[] content) {
		String path = prefix + "_" + (++fileCount) + "." + extension;
		files.put(path, content);
		return path;
	}

	private JSONObject message(Watch w, int type, long time, JSONObject at) throws JSONException {
		JSONObject m = new JSONObject();
		m.put("IMEI", w.imei);
		m.put("Type", type);
		m.put("Date", day(time));
		m.put("Time", new SimpleDateFormat("HH:mm:ss").format(new Date(time)));
		m.put("Latitude", at == null ? 0 : at.getInt("LA") / 1e6);
		m.put("Longitude", at == null ? 0 : at.getInt("LN") / 1e6);
		m.put("Voltage", at == null ? 0 : at.getInt("V"));
		return m;
	}

	private void deliver(Watch w, JSONObject message) {
		for (Account a : accounts.values()) {
			if (a.slotOf(w.imei) > 0) {
				a.unread.add(message);
			}
		}
	}

	/** Same test as the app's map: planar degree distance * 100000 against the radius in m. */
	private static boolean inFence(JSONObject fence, JSONObject point) throws JSONException {
		double dLat = (fence.getInt("LA") - point.getInt("LA")) / 1e6;
		double dLng = (fence.getInt("LN") - point.getInt("LN")) / 1e6;
		return Math.sqrt(dLat * dLat + dLng * dLng) * 100000 <= fence.getInt("RA");
	}

	private static List<JSONObject> dayList(TreeMap<String, List<JSONObject>> days, String day) {
		List<JSONObject> list = days.get(day);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			days.put(day, list);
		}
		return list;
	}

	static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	static int micro(double degrees) {
		return (int) Math.round(degrees * 1e6);
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
