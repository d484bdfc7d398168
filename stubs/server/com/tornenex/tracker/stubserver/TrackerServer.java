/*
 * Stand-in for the tracker server: an in-process HTTP server on 127.0.0.1 (ephemeral port)
 * answering the app's php/appif/*.php calls from the in-memory TrackerState, and serving the
 * files kept there (avatars, offline files, recordings, pages put with putFile).
 * With it runs the watch channel (WatchChannel, TCP) at the HTTP port + 1.
 *
 * Requests are form posts; a value encrypted with datamanager.RSA (Base64 blocks joined by ",")
 * is opened with the private key below, other values are taken as sent. Replies are plain JSON
 * objects with one key on success and {"e":[code]} on error; the replies DataSender reads
 * (lastrec.php, and push.php when "tk" is "token,number") are encrypted with the private key in
 * the same block form.
 *
 * Inner objects (the keys the app's data model parses):
 *   device   {"IN":slot,"S":imei,"R":role,"A":1 admin|0,"N":nick,"PN":watchPhone,"AV":avatarPath}
 *   login    {"U":phone,"devs":[device,...]}
 *   point    {"I":n,"T":"HH:mm:ss" ("yyyy-MM-dd HH:mm:ss" in lastpos),"LA":lat*1e6,"LN":lng*1e6,
 *             "M":1 cell|2 GPS|3 WiFi,"A":m,"V":battery %,"S":signal %,"SD":step m,"GS":cm/s,"BS":cell}
 *   fence    {"I":index,"NA":nameIndex,"LA","LN","RA":m,"IO":1 danger|2 safe,"T":period}
 *   message  {"IMEI","Type":1 fence|2 recording|4 battery|5 SOS,"Date","Time","Latitude","Longitude"
 *             (degrees),"Voltage":battery %,"FenceIndex","FenceName","FenceBeyondType":1 left safe|
 *             2 entered danger,"RecordServicePath"}
 *   motions  a day {"SN":imei,"S":steps,"D":m,"C":kcal,"SA":[{"T":"HH:mm:ss","V":steps}]};
 *            in "md" one record a day {"T":"yyyy-MM-dd","S","D","C"}
 *   settings {"IN","I":interval s,"SAT","SST","SPT","PK","WO","MV","CV","CA","MA","SDF"}
 *   call     {"N":number,"T":"yyyy-MM-dd HH:mm:ss","Y":1 in|2 out|3 missed,"D":s} under "CR";
 *   friend   {"I":id,"N":nick,"PN":phone}
 *   phonebook strings PB/SN/PBA/PBN: 16 entries (roles 1..16), each followed by ","
 * Nicknames go out as Base64 of UTF-16LE (the app's getdecodeBase64) and come in as Base64 of
 * UTF-16BE (its getBase64).
 */
package com.tornenex.tracker.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tornenex.tracker.stubserver.TrackerState.Account;
import com.tornenex.tracker.stubserver.TrackerState.ApiError;
import com.tornenex.tracker.stubserver.TrackerState.Watch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class TrackerServer {
	private static final String PRIVATE_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgEAAoGBAJF+3s8UAG17pwj7x9xFaHoPPI/JfstqOsBPMOGnxyLNGMZxo8GTJ7iq33GGKV48ckmv7kaGnGMlBzgmNBejhhAJa8a6Pim/Ti5IKWgBENKYqCq6FJZFqb6djC+cREJ5IZhu/HX6P7MjuhN/BWO6mIEHheXxQ8kEZQika47ycr9BAgMBAAECgYAJYa64l+JpLNfPQ/uV+qHAe8Vcw3zaB/Ou3SGv7ejGF9x48JtDCvE86UO20b75dRiszgZ6ugj7zvJBZBvoHvgGGBS94JTgN3jnrzgaBy8NEmJ0+i1hvKt88mGxIfSi9o785Ljb3v4qE1aSDKOiRVrarF+9HoGiOFOWtYhKpLw3EwJBALPjXy9aE0Fet1BTDeuXinQpZzzyNwS33/1B7Q/mj2q4T4nk50Gd2S9t7NIwqeKP8HJkJHqQPlwTXypS0N3iA/cCQQDPDkILVcSWUk0cLY00vPwB/kWv0VoSLHag8B3MOJGnqS3aftciFEriietA/OVSFYHG9DXSk09AWGyysC5nWJiHAkAHEWT5CFH/XIhZWJoQaqje/Y134JB21/6uBbwZxtZVvB4r7dmEQ354FZqbe5wBMeShqfug8S/yEDTKBez8+tdrAkBV92uAXUnTx7PwQRFhlh1jjnjMeLVW2lMemtMkWVBQNjOthgA4TAiTagPc5aMoo3lQa1B1b2f2JUBsKC38BpK9AkAey4Abjb8VOvayH8/dbs8uc7UeTuBmjpNtp1EbExpzg74Wv+t2GQbKJifH/GZ/NNbCCMLxIpYg/FW2o+uE4ieL";
	private static final Pattern RSA_VALUE = Pattern.compile("[A-Za-z0-9+/]{171}=(,[A-Za-z0-9+/]{171}=)*");

	private final TrackerState state;
	private final PrivateKey privateKey;
	private HttpServer http;
	private volatile String url;
	private final WatchChannel channel;

	public TrackerServer() {
		this(new TrackerState());
	}

	public TrackerServer(TrackerState state) {
		this.state = state;
		channel = new WatchChannel(state);
		try {
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public TrackerState state() {
		return state;
	}

	/** The watch channel, running at the HTTP port + 1 while this server runs. */
	public WatchChannel channel() {
		return channel;
	}

	/** Starts on 127.0.0.1 and an ephemeral port; returns the base URL, e.g. http://127.0.0.1:40123 */
	public synchronized String start() throws IOException {
		// the watch channel takes a free port, the HTTP side the one below it (config.ServerAddress)
		while (http == null) {
			int port = channel.start();
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", port - 1), 0);
			} catch (BindException e) {
				channel.stop();
				continue;
			}
			http.createContext("/", this::exchange);
			http.start();
			url = "http://127.0.0.1:" + http.getAddress().getPort();
		}
		return url;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			channel.stop();
			http = null;
			url = null;
		}
	}

	/** The base URL while running, null when stopped. */
	public String url() {
		return url;
	}

	// ---------------------------------------------------------------- transport

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/php/appif/") && path.endsWith(".php")) {
				String name = path.substring("/php/appif/".length(), path.length() - ".php".length());
				Map<String, String> p = form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				JSONObject reply;
				try {
					synchronized (state) {
						reply = call(name, p);
					}
				} catch (ApiError e) {
					reply = new JSONObject().put("e", new JSONArray().put(e.code));
				}
				if (reply == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					boolean dataSender = "lastrec".equals(name) || str(p, "tk").contains(",");
					String body = dataSender ? seal(reply.toString()) : reply.toString();
					send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
				}
			} else {
				byte[] file;
				synchronized (state) {
					file = state.files.get(path.substring(1));
				}
				if (file == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, contentType(path), file);
				}
			}
		} catch (JSONException | RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String contentType(String path) {
		if (path.endsWith(".json")) return "application/json";
		// offline files are named "<...>.jpg_<n>" / "<...>.amr_<n>"
		if (path.endsWith(".jpg") || path.contains(".jpg_")) return "image/jpeg";
		if (path.endsWith(".amr") || path.contains(".amr_")) return "audio/amr";
		if (path.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private Map<String, String> form(String body) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						open(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
			}
		}
		return p;
	}

	/** Opens a value made by RSA.encryptByPublic; anything else is a plain value. */
	private String open(String value) {
		if (!RSA_VALUE.matcher(value).matches()) {
			return value;
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			StringBuilder plain = new StringBuilder();
			for (String block : value.split(",")) {
				plain.append(new String(cipher.doFinal(Base64.getDecoder().decode(block)), StandardCharsets.UTF_8));
			}
			return plain.toString();
		} catch (GeneralSecurityException e) {
			return value;
		}
	}

	/** Encrypts with the private key in blocks of at most 117 UTF-8 bytes, Base64 joined by ",". */
	private String seal(String text) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			StringBuilder sealed = new StringBuilder();
			int start = 0;
			while (start < text.length()) {
				int end = start;
				int bytes = 0;
				while (end < text.length()) {
					int next = text.offsetByCodePoints(end, 1);
					int size = text.substring(end, next).getBytes(StandardCharsets.UTF_8).length;
					if (bytes + size > 117) {
						break;
					}
					bytes += size;
					end = next;
				}
				byte[] block = cipher.doFinal(text.substring(start, end).getBytes(StandardCharsets.UTF_8));
				sealed.append(sealed.length() > 0 ? "," : "").append(Base64.getEncoder().encodeToString(block));
				start = end;
			}
			return sealed.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- calls

	private JSONObject call(String name, Map<String, String> p) throws ApiError, JSONException {
		switch (name) {
			case "exverifyuserreg": {
				if (p.get("u") == null) {
					throw new ApiError(253);
				}
				if (state.accounts.containsKey(p.get("u"))) {
					throw new ApiError(244);
				}
				Account a = new Account(p.get("u"), p.get("up"));
				state.accounts.put(a.phone, a);
				a.token = p.get("t");
				a.platform = num(p, "p", 2);
				return one("list", login(a));
			}
			case "exlogin": {
				Account a = account(p);
				a.token = p.get("t");
				a.platform = num(p, "p", 2);
				return one("list", login(a));
			}
			case "getlogdev": {
				Account a = account(p);
				return one("LogDev", new JSONObject().put("T", a.token == null ? "" : a.token).put("P", a.platform));
			}
			case "logout": {
				Account a = user(p, "t");
				a.token = null;
				return one("logout", 0);
			}
			case "setuserpwd": {
				Account a = user(p, "tk");
				a.password = p.get("np");
				return new JSONObject().put("resetnp", new JSONArray().put(0)).put("setnp", new JSONArray().put(0));
			}
			case "resetuserpwd": {
				if (p.containsKey("reqx")) {
					known(p.get("reqx"));
					state.issueCode(p.get("reqx"));
					return one("reqx", 0);
				}
				String phone = p.containsKey("reset") ? p.get("reset") : p.get("u");
				Account a = known(phone);
				state.useCode(phone, p.containsKey("reset") ? p.get("x") : p.get("vc"));
				a.password = md5Form(p.get("np"));
				return one("resetnp", 0);
			}
			case "fetchpwd": {
				Account a = known(p.get("u"));
				long now = System.currentTimeMillis();
				if (now - a.fetchTime < TrackerState.FETCHPWD_INTERVAL) {
					throw new ApiError(235);
				}
				a.fetchTime = now;
				state.issueCode(a.phone);
				return one("fetchpwd", 0);
			}
			case "requestuser": {
				if (state.accounts.containsKey(p.get("u"))) {
					throw new ApiError(244);
				}
				state.issueCode(p.get("u"));
				return one("reg", 0);
			}
			case "adminrequestuser": {
				if (state.accounts.containsKey(p.get("u"))) {
					return one("addreg", 0);
				}
				state.issueCode(p.get("u"));
				return one("invite", 0);
			}
			case "checksec": {
				user(p, "t");
				return one("sec", state.watch(p.get("s")).admin != 0 ? 1 : 0);
			}
			case "adminsubscribe": {
				Account a = user(p, "tk");
				Watch w = state.watch(p.get("s"));
				if (!w.password.equalsIgnoreCase(str(p, "p"))) {
					throw new ApiError(249);
				}
				int slot = state.subscribe(a, w, num(p, "r", 0));
				String nick = nickIn(str(p, "nn"));
				if (!nick.isEmpty()) {
					w.nickname = nick;
				}
				if (!str(p, "dp").isEmpty()) {
					w.phone = p.get("dp");
				}
				return one("adminsubscribed", device(a, w, slot));
			}
			case "unreadmsgs": {
				Account a = user(p, "tk");
				JSONObject unread = new JSONObject().put("all", new JSONArray(a.unread));
				a.unread.clear();
				return new JSONObject().put("unread", unread);
			}
			case "lastoffline": {
				Account a = user(p, "tk");
				JSONArray offline = new JSONArray();
				if (!a.offline.isEmpty()) {
					StringBuilder names = new StringBuilder();
					for (String n : a.offline) {
						names.append(n).append(',');
					}
					offline.put(new JSONObject().put("U", url() + "/offline/").put("P", names.toString()));
					a.offline.clear();
				}
				return new JSONObject().put("offline", offline);
			}
			case "discover": {
				Account a = user(p, "tk");
				// the account's feed ({"list":[item,...]}, put with putFile), empty until one is put
				if (!state.files.containsKey("discover/" + a.phone + ".json")) {
					state.files.put("discover/" + a.phone + ".json", "{\"list\":[]}".getBytes(StandardCharsets.UTF_8));
				}
				return new JSONObject().put("discover", url() + "/discover/" + a.phone + ".json");
			}
			case "appstorage": {	// the account's short-number document ("data" stores it)
				Account a = user(p, "tk");
				if (p.containsKey("data")) {
					a.storage = new JSONObject(p.get("data"));
					return one("appstorage", new JSONObject().put(a.phone, 1));
				}
				if (a.storage == null) {
					throw new ApiError(246);
				}
				return one("appstorage", a.storage);
			}
			default:
				return device(name, p);
		}
	}

	/** Calls about one watch the account is bound to ("s"). */
	private JSONObject device(String name, Map<String, String> p) throws ApiError, JSONException {
		Account a = user(p, "tk");
		Watch w = state.watch(p.get("s"));
		int slot = a.slotOf(w.imei);
		if (slot == 0) {
			throw new ApiError(250);
		}
		int role = w.roleOf(a.phone);
		String imei = w.imei;
		switch (name) {
			case "adminunsubscribe": {
				if (role == w.admin) {
					for (int r = 1; r <= 6; r++) {
						state.unlink(w, r);
					}
					w.admin = 0;
				} else {
					state.unlink(w, role);
				}
				return one("adminunsubscribed", new JSONObject().put("IN", slot).put("S", imei));
			}
			case "getsublist": {
				JSONObject list = new JSONObject().put("AD", w.admin);
				for (int r = 1; r <= 6; r++) {
					list.put("S" + r, w.numbers[r] == null ? "" : w.numbers[r]);
				}
				return one("slist", list);
			}
			case "adminaddfamily":
			case "adminexverifyuserreg": {
				admin(w, role);
				String phone = p.get("iu");
				int r = num(p, "ir", 0);
				if (r < 1 || r > 6 || phone == null) {
					throw new ApiError(253);
				}
				if (w.roleOf(phone) > 0) {
					throw new ApiError(247);
				}
				if (full(w)) {
					throw new ApiError(232);
				}
				if (w.numbers[r] != null) {
					throw new ApiError(233);
				}
				if ("adminexverifyuserreg".equals(name)) {
					if (state.accounts.containsKey(phone)) {
						throw new ApiError(244);
					}
					state.useCode(phone, p.get("vc"));
					state.accounts.put(phone, new Account(phone, md5Form(str(p, "ip"))));
					w.nicks[r] = new String(Base64.getMimeDecoder().decode(str(p, "name")), StandardCharsets.UTF_8).trim();
				}
				Account invited = known(phone);
				int invitedSlot = invited.freeSlot();
				if (invitedSlot == 0) {
					throw new ApiError(232);
				}
				invited.slots[invitedSlot] = imei;
				w.numbers[r] = phone;
				return one("adminaddfamily".equals(name) ? "adminaddfamily" : "adminexaddfamily",
						new JSONObject().put("IR", r).put("IU", phone));
			}
			case "admindelfamily": {
				admin(w, role);
				int r = num(p, "dr", 0);
				if (r < 1 || r > 6 || w.numbers[r] == null || !w.numbers[r].equals(p.get("du"))) {
					throw new ApiError(231);
				}
				if (r == w.admin) {
					throw new ApiError(252);
				}
				state.unlink(w, r);
				return one("admindelfamily", new JSONObject().put("DR", r).put("DU", p.get("du")));
			}
			case "adminchange": {
				admin(w, role);
				int r = num(p, "nr", 0);
				if (r < 1 || r > 6 || w.numbers[r] == null) {
					throw new ApiError(231);
				}
				w.admin = r;
				return one("adminchanged", new JSONObject().put("AD", r));
			}
			case "fetchadminpwd":
				state.issueCode(a.phone);
				return one("fetchadminpwd", 0);
			case "resetadminpwd":
				state.useCode(a.phone, p.get("vc"));
				w.adminPassword = str(p, "nap");
				return one("sapwd", 0);
			case "getdevinfo":
				return one("devinfo", new JSONObject().put("IN", slot).put("N", nickOut(w.nickname))
						.put("SS", w.sex).put("SH", w.height).put("SW", w.weight).put("SL", w.stepLength)
						.put("AV", w.avatar).put("I", setting(w, "si"))
						.put("PK", setting(w, "pk")));
			case "getdevconf": {
				JSONObject conf = new JSONObject().put("IN", slot);
				conf.put("I", setting(w, "si"));
				for (String key : new String[] {"sat", "sst", "spt"}) {
					conf.put(key.toUpperCase(), w.settings.get(key));
				}
				for (String key : new String[] {"pk", "wo", "mv", "cv", "calter", "malter", "sdf"}) {
					conf.put(settingKey(key), setting(w, key));
				}
				conf.put("CA", setting(w, "calter")).put("MA", setting(w, "malter"));
				return one("devconf", conf);
			}
			case "getdevprofile": {
				JSONObject profile = new JSONObject().put("IN", slot);
				for (String key : new String[] {"wo", "mv", "cv", "calter", "malter"}) {
					profile.put(settingKey(key), setting(w, key));
				}
				return one("devprofile", profile);
			}
			case "setting":
				return setting(w, p);
			case "setavatar":
				w.avatar = state.newFile("avatar/" + imei, "jpg", Base64.getMimeDecoder().decode(str(p, "av")));
				return one("avatar", new JSONObject().put("sn", w.avatar));
			case "getdevphone":
				return one("devpn", new JSONObject().put("DEV", imei).put("PN", w.phone));
			case "getdevphb":
				return one("sets", new JSONObject().put("IN", slot).put("AD", w.admin)
						.put("PB", joined(w.numbers, false)).put("SN", joined(w.cornets, false))
						.put("PBA", joined(w.avatars, false)).put("PBN", joined(w.nicks, true)));
			case "pbsetting":
				fill(w.numbers, str(p, "pb"), true, false);
				return new JSONObject().put("pbset", new JSONObject().put(imei, 0));
			case "pbextsetting":
				fill(w.avatars, str(p, "pba"), false, false);
				fill(w.nicks, str(p, "pbn"), false, true);
				return new JSONObject().put("pbset", new JSONObject().put(imei, 0));
			case "pbshortsetting": {
				int r = num(p, "sr", 0);
				if (r < 1 || r > 16) {
					throw new ApiError(253);
				}
				w.cornets[r] = "000".equals(p.get("sn")) ? null : p.get("sn");
				return new JSONObject().put("pbset", new JSONObject().put(imei, 0));
			}
			case "getdevfriend":
				return one("devfriends", new JSONObject().put("fris", new JSONArray(w.friends)).put("url", url() + "/"));
			case "setdevfriend":
				for (JSONObject f : w.friends) {
					if (f.getString("I").equals(p.get("td"))) {
						w.friends.remove(f);
						return new JSONObject().put("setdevfri", new JSONObject().put(imei, 0));
					}
				}
				throw new ApiError(253);
			case "getcalllog": {
				if (w.calls.isEmpty()) {
					throw new ApiError(246);
				}
				return one("calllog", new JSONObject().put("IN", slot).put("CR", new JSONArray(w.calls)));
			}
			case "lastpos":
				if (w.last == null) {
					throw new ApiError(246);
				}
				return one("p", w.last);
			case "waypoints":
				return days(w, p, w.waypoints, "wp");
			case "exmotion":
				return days(w, p, w.motions, "mwp");
			case "exmotionslim": {
				JSONArray md = new JSONArray();
				for (Map.Entry<String, List<JSONObject>> day : w.motions.entrySet()) {
					md.put(totals(day.getValue()).put("T", day.getKey()));
				}
				return new JSONObject().put("md", md);
			}
			case "getdevfence": {
				return one("efence", new JSONObject().put("IN", slot).put("F", new JSONArray(w.fences.values())));
			}
			case "fence": {
				int i = num(p, "i", 0);
				if (i <= 0) {
					i = w.fences.isEmpty() ? 1 : w.fences.lastKey() + 1;
				}
				w.fences.put(i, new JSONObject().put("I", i).put("NA", str(p, "na"))
						.put("LA", num(p, "la", 0)).put("LN", num(p, "ln", 0)).put("RA", num(p, "ra", 0))
						.put("IO", num(p, "io", 2)).put("T", str(p, "t")));
				return one("fence", i);
			}
			case "push":
				if (num(p, "d", 0) == 1) {
					w.pushTokens.remove(a.phone);
				} else {
					w.pushTokens.put(a.phone, token(p.get("tk")));
				}
				return one("push", new JSONObject().put("S", imei).put("D", num(p, "d", 0)));
			case "lastrec": {
				if (w.recordings.isEmpty()) {
					throw new ApiError(246);
				}
				JSONArray amr = new JSONArray();
				for (String r : w.recordings) {
					amr.put(new JSONObject().put("P", r));
				}
				return new JSONObject().put("amr", amr);
			}
			default:
				return null;
		}
	}

	/** setting.php: one watch setting chosen by "op"; without op it sets the avatar ("av"). */
	private JSONObject setting(Watch w, Map<String, String> p) throws ApiError, JSONException {
		String op = str(p, "op");
		switch (op) {
			case "":
				w.avatar = state.newFile("avatar/" + w.imei, "jpg", Base64.getMimeDecoder().decode(str(p, "av")));
				return one("avatar", new JSONObject().put("sn", w.avatar));
			case "sn":
				w.nickname = nickIn(str(p, "na"));
				break;
			case "si":
				w.settings.put("si", String.valueOf(num(p, p.containsKey("int") ? "int" : "ssl", 0)));
				break;
			case "ss":
				w.height = num(p, "ssh", w.height);
				w.weight = num(p, "ssw", w.weight);
				w.stepLength = num(p, "ssl", w.stepLength);
				w.sex = num(p, "sss", w.sex);
				break;
			case "sat":
			case "sst":
			case "spt":
				w.settings.put(op, str(p, "sct"));
				break;
			case "pk":
			case "sdf":
				w.settings.put(op, String.valueOf(num(p, "on", 0)));
				break;
			case "sp":
				w.phone = str(p, "dp");
				break;
			case "spro":
				for (String key : new String[] {"wo", "mv", "cv", "calter", "malter"}) {
					w.settings.put(key, String.valueOf(num(p, key, setting(w, key))));
				}
				break;
			case "df":
				if (w.fences.remove(num(p, "i", 0)) == null) {
					throw new ApiError(253);
				}
				break;
			default:
				throw new ApiError(253);
		}
		return one("done", new JSONObject().put(op, 0));
	}

	/** Day list ("d"=1) or one day's records ("i" = row id, absent or -1 = the latest day). */
	private JSONObject days(Watch w, Map<String, String> p, TreeMap<String, List<JSONObject>> days,
			String prefix) throws ApiError, JSONException {
		if (num(p, "d", 0) == 1) {
			JSONArray list = new JSONArray();
			for (String day : days.keySet()) {
				list.put(new JSONObject().put("I", w.dayId(day)).put("T", day));
			}
			return new JSONObject().put("dlist", list);
		}
		int i = num(p, "i", -1);
		String day = i == -1 ? (days.isEmpty() ? null : days.lastKey())
				: w.dayOf(i);
		if (day == null || !days.containsKey(day)) {
			throw new ApiError(246);
		}
		if ("wp".equals(prefix)) {
			return new JSONObject().put(prefix + day,
					new JSONObject().put("SN", w.imei).put("P", new JSONArray(days.get(day))));
		}
		JSONObject motions = totals(days.get(day)).put("SN", w.imei);
		JSONArray steps = new JSONArray();
		int before = 0;
		for (JSONObject m : days.get(day)) {
			steps.put(new JSONObject().put("T", m.getString("T")).put("V", m.getInt("S") - before));
			before = m.getInt("S");
		}
		return new JSONObject().put(prefix + day, motions.put("SA", steps));
	}

	/** A day's totals: the counts of its last report (steps, metres, kcal). */
	private static JSONObject totals(List<JSONObject> reports) throws JSONException {
		JSONObject last = reports.get(reports.size() - 1);
		return new JSONObject().put("S", last.getInt("S")).put("D", last.getInt("D")).put("C", last.getInt("C"));
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject one(String key, Object value) throws JSONException {
		return new JSONObject().put(key, new JSONArray().put(value));
	}

	private JSONObject login(Account a) throws JSONException {
		JSONArray devices = new JSONArray();
		for (int slot = 1; slot < a.slots.length; slot++) {
			if (a.slots[slot] != null) {
				devices.put(device(a, state.watches.get(a.slots[slot]), slot));
			}
		}
		return new JSONObject().put("U", a.phone).put("devs", devices);
	}

	private static JSONObject device(Account a, Watch w, int slot) throws JSONException {
		return new JSONObject().put("IN", slot).put("S", w.imei).put("R", w.roleOf(a.phone))
				.put("A", w.admin > 0 && w.admin == w.roleOf(a.phone) ? 1 : 0).put("N", nickOut(w.nickname))
				.put("PN", w.phone).put("AV", w.avatar);
	}

	/** The account named by "u": 237 unknown, 239 wrong "up". */
	private Account account(Map<String, String> p) throws ApiError {
		Account a = known(p.get("u"));
		if (!a.password.equalsIgnoreCase(str(p, "up"))) {
			throw new ApiError(239);
		}
		return a;
	}

	/** account() plus the push token of the current login (236 when it differs). */
	private Account user(Map<String, String> p, String tokenKey) throws ApiError {
		Account a = account(p);
		if (a.token == null || !a.token.equalsIgnoreCase(token(p.get(tokenKey)))) {
			throw new ApiError(236);
		}
		return a;
	}

	private Account known(String phone) throws ApiError {
		Account a = phone == null ? null : state.accounts.get(phone);
		if (a == null) {
			throw new ApiError(237);
		}
		return a;
	}

	private static void admin(Watch w, int role) throws ApiError {
		if (role == 0 || role != w.admin) {
			throw new ApiError(248);
		}
	}

	private static boolean full(Watch w) {
		for (int r = 1; r <= 6; r++) {
			if (w.numbers[r] == null) {
				return false;
			}
		}
		return true;
	}

	/** DataSender sends "token,number" as tk. */
	private static String token(String tk) {
		return tk == null ? "" : tk.split(",")[0];
	}

	/** The reply key of a setting: calter and malter answer as CA and MA. */
	private static String settingKey(String key) {
		return key.endsWith("alter") ? key.substring(0, 2).toUpperCase() : key.toUpperCase();
	}

	private static int setting(Watch w, String key) {
		String v = w.settings.get(key);
		return v == null ? 0 : Integer.parseInt(v);
	}

	private static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static int num(Map<String, String> p, String key, int absent) throws ApiError {
		String v = p.get(key);
		if (v == null || v.isEmpty()) {
			return absent;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new ApiError(253);
		}
	}

	/** A new password sent in plain text is kept as its MD5, like the app sends passwords. */
	private static String md5Form(String password) {
		return password.matches("[0-9a-fA-F]{32}") ? password : TrackerState.md5(password);
	}

	/** Phonebook string: 16 entries for roles 1..16, each followed by ","; nicknames in Base64. */
	private static String joined(String[] slots, boolean nicks) {
		StringBuilder s = new StringBuilder();
		for (int r = 1; r <= 16; r++) {
			s.append(slots[r] == null ? "" : nicks ? nickOut(slots[r]) : slots[r]).append(',');
		}
		return s.toString();
	}

	/**
	 * 16 entries set roles 1..16, fewer set the friends' roles from 7 on. With keepFamily the
	 * family numbers (roles 1..6) change only through the family calls. Nicknames come in Base64.
	 */
	private static void fill(String[] slots, String value, boolean keepFamily, boolean nicks) {
		String[] entries = value.split(",", -1);
		int count = value.endsWith(",") ? entries.length - 1 : entries.length;
		int first = count >= 16 ? 1 : 7;
		for (int k = 0; k < count && first + k <= 16; k++) {
			if (!(keepFamily && first + k <= 6)) {
				slots[first + k] = entries[k].isEmpty() ? null : nicks ? nickIn(entries[k]) : entries[k];
			}
		}
	}

	static String nickIn(String base64) {
		return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_16BE);
	}

	static String nickOut(String nickname) {
		return Base64.getEncoder().encodeToString(nickname.getBytes(StandardCharsets.UTF_16LE));
	}
}
