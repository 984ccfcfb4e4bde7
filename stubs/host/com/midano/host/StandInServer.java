package com.midano.host;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the backend hosts: the service and sync server (POST /opt/plproxy.php, dispatched on rqtType) and
 * the PCN REST server (/api/v1/pcn). In-memory state on 127.0.0.1; answers come from that state and from
 * keys.properties / host.properties. No key is licensed here: licence answers always refuse.
 */
public class StandInServer {
	public static class Item { public String uuid, owner, label, sublabel, cipher, ts, ft; public int id; }
	public static class Share { public String uuid, target; public boolean canEdit, canWrite, valid; }
	public record Push(String to, String puuid, String title, String body) {}

	public final Properties keys = load("/keys.properties"), data = load("/host.properties");
	public final Map<String, String> pidx = new HashMap<>();                       // sno -> oi_pidx
	public final Map<String, Map<String, Boolean>> pairings = new HashMap<>();    // installation -> oi_pidx -> completed
	public final Map<String, String> mainInstallation = new HashMap<>();          // sno -> installation
	public final Map<String, String> syncKeys = new HashMap<>();                  // sno -> uploaded SKey export
	public final List<String> checks = new ArrayList<>();                         // IPX-CS-TYPE of each _CHECK_SYSTEM_
	public final Map<String, String> fcmTokens = new HashMap<>();                 // installation -> FCM token
	public final Map<String, Item> items = new LinkedHashMap<>();                 // uuid -> synced item
	public final List<Share> shares = new ArrayList<>();
	public final List<Push> pushes = new ArrayList<>();                           // FCM data messages for opened relink links
	public final List<String> serviceVisits = new ArrayList<>();                  // sno of opened service links
	public final Map<String, String> pcnRecords = new LinkedHashMap<>(), pcnOwner = new HashMap<>(), fidoDetails = new HashMap<>();
	final Map<String, String[]> links = new HashMap<>();                          // "/r/<token>" or "/s/<token>" -> bound data
	public final Map<String, String> bearers = new HashMap<>();                   // bearer -> PCN user
	HttpServer http;
	public int port;
	int lastId, status;

	public static StandInServer start() throws IOException {
		StandInServer s = new StandInServer();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		s.port = s.http.getAddress().getPort();
		return s;
	}

	public void stop() { http.stop(0); }

	public String base() { return "http://127.0.0.1:" + port; }

	/** For blockdata SERVICE_URL and PLES_URL. */
	public String plproxyUrl() { return base() + "/opt/plproxy.php"; }

	/** For the "url" of a PCN backendserver config. */
	public String pcnUrl() { return base() + "/api/v1/pcn"; }

	/** Shares an item with another key (done by the server's owner, not by the app); valid=false revokes it. */
	public synchronized void share(String uuid, String targetPidx, boolean canEdit, boolean canWrite, boolean valid) {
		Share s = shareOf(uuid, targetPidx);
		if (s == null) { s = new Share(); s.uuid = uuid; s.target = targetPidx; shares.add(s); }
		s.canEdit = canEdit; s.canWrite = canWrite; s.valid = valid;
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), out;
		status = 200;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			if (path.equals("/opt/plproxy.php")) out = plproxy(ex, body.startsWith("rqtType=") ? body.substring(8).trim() : "");
			else if (path.startsWith("/api/v1/pcn/")) out = pcn(ex, path.substring(12), body);
			else out = openLink(path);
		} catch (Exception e) {
			out = fail(400);
		}
		byte[] b = out.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", path.startsWith("/api/") ? "application/json" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	String plproxy(HttpExchange ex, String cmd) {
		String inst = String.valueOf(h(ex, "IPX-PLNK-RIGHT-ID")), fcm = h(ex, "IPX-APN-TOKEN"), sno = h(ex, "IPX-USB-SNO");
		String op = h(ex, "IPX-OI-PIDX"), uuid = h(ex, "IPX-LD-UUID"), main = mainInstallation.get(sno);
		if (fcm != null) fcmTokens.put(inst, fcm);
		boolean allow = main == null || main.equals(inst), ext = cmd.contains("EXT");
		Map<String, Boolean> paired = pairings.computeIfAbsent(inst, k -> new HashMap<>());
		Item i = uuid == null ? null : items.get(uuid);
		StringBuilder r = new StringBuilder();
		switch (cmd) {
			case "_REQUEST_FOR_PAIRING_" -> {
				String id = keyId("qrc", h(ex, "IPX-QRC"));
				boolean ok = id != null && data.getProperty("apikey").equalsIgnoreCase(h(ex, "IPX-DER-APIKEY"));
				f(r, "c", ok ? 1 : 0);
				if (ok) {
					String p = pidx.computeIfAbsent(keys.getProperty(id + ".sno"), k -> String.valueOf(pidx.size() + 1));
					paired.put(p, false);
					f(r, "oi_pidx", p);
					f(r, "mode", 1);
					for (String k : new String[] {"sno", "ltc", "qrc", "tkn", "dpriv", "upubl"}) f(r, k, keys.getProperty(id + "." + k));
				}
			}
			case "_SET_USB_STICK_PAIRED_" -> f(r, "cres", paired.replace(op, true) != null ? 1 : 0);
			case "_FREE_USBKEY_" -> f(r, "cres", paired.remove(h(ex, "IPX-USB-OI-PIDX")) != null ? 1 : 0);
			case "_CHECK_SYSTEM_" -> {
				String type = String.valueOf(h(ex, "IPX-CS-TYPE"));
				checks.add(type);
				if (type.equals("Verify Owner for setup main key")) f(r, "allowkeychange", allow ? 1 : 0);
				else if (type.equals("Periodical Request")) f(r, "cres", 1);
				else {
					// License-Request, Main-Installation, Customer ID: answered as for an unlicensed key
					f(r, "cres", 0);
					f(r, "tier", 0);
					if (type.equals("Main-Installation")) { f(r, "ismaindevice", inst.equals(main) ? 1 : 0); f(r, "allowkeychange", allow ? 1 : 0); }
				}
			}
			case "_SET_MAIN_DEVICE_" -> { if (allow) mainInstallation.put(sno, inst); f(r, "cres", allow ? 1 : 0); }
			case "_UNSET_MAIN_DEVICE_" -> f(r, "cres", inst.equals(main) && mainInstallation.remove(sno) != null ? 1 : 0);
			case "_SET_SYNC_KEY_" -> {
				String k = h(ex, "IPX-EXP-SKEY");
				if (sno != null && k != null) syncKeys.put(sno, k);
				f(r, "cres", sno != null && k != null ? 1 : 0);
			}
			case "_REVOKE_SYNC_KEY_" -> f(r, "cres", syncKeys.remove(sno) != null ? 1 : 0);
			case "_PRE_LOAD_TRANS_DATA_ALL_" -> f(r, "cres", String.valueOf(props(data, "term.").hashCode()).equals(h(ex, "IPX-TRANS-HASH-CURR")) ? 0 : 1);
			case "_REQUEST_SERVICE_USSID_" -> link(r, "srvrqt", "/s/", sno, new String[] {sno});
			case "_REQUEST_RELINK_WITH_PN_" -> link(r, "relrqt", "/r/", sno, new String[] {fcmTokens.get(inst), h(ex, "IPX-PHRASE-UUID"),
					h(ex, "IPX-PHRASE-NAME"), jstr(h(ex, "IPX-LOGIN-DATA"), "link")});
			case "_SYNC_LDATA_UP_OWN_", "_SYNC_LDATA_UP_EXT_" -> {
				// next own or shared item after the cursor, by server id
				int after = Integer.parseInt(h(ex, "IPX-LAST-PIDX-370"));
				Item next = null;
				for (Item c : items.values())
					if (c.id > after && (ext ? shareOf(c.uuid, op) != null : c.owner.equals(op)) && (next == null || c.id < next.id)) next = c;
				f(r, "cres", next != null ? 1 : 0);
				if (next != null) { f(r, "oi_370_pidx", next.id); item(r, next, ext ? shareOf(next.uuid, op) : null); }
			}
			case "_SYNC_LDATA_UP_DISTINCT_", "_SYNC_LDATA_UP_DISTINCT_EXT_" -> {
				Share s = ext && i != null ? shareOf(uuid, op) : null;
				boolean ok = s != null || (!ext && i != null && i.owner.equals(op));
				f(r, "cres", ok ? 1 : 0);
				if (ok) item(r, i, s);
			}
			case "_SYNC_LDATA_VERIFY_" -> f(r, "cansync", syncKeys.containsKey(snoOf(op)) && (i == null || i.owner.equals(op)) ? 1 : 0);
			case "_SYNC_LDATA_DOWN_", "_SYNC_LDATA_DOWN_AS_EXT" -> {
				// own upload: new uuid or owned by IPX-OI-PIDX; as extern: the requester's key may write the owner's item
				boolean ok = uuid != null && op != null && (ext ? i != null && i.owner.equals(op) && canWrite(uuid, paired) : i == null || i.owner.equals(op));
				if (ok) {
					if (i == null) { i = new Item(); i.uuid = uuid; i.owner = op; i.id = ++lastId; items.put(uuid, i); }
					i.label = h(ex, "IPX-LABEL");
					i.sublabel = h(ex, "IPX-SUBLABEL");
					i.cipher = h(ex, "IPX-LD-DATA");
					i.ts = String.valueOf(System.currentTimeMillis() / 1000);
					i.ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				}
				f(r, "cres", ok ? 1 : 0);
				if (ok) { f(r, "change_ts", i.ts); f(r, "change_ft", i.ft); }
			}
			case "_LOAD_LANGUAGE_DEF_" -> props(data, "lng.").forEach((k, v) -> {
				String[] l = v.split(",");
				r.append('<').append(k).append('>');
				f(r, "title", l[0]); f(r, "idx", k); f(r, "sort", l[1]); f(r, "fname", l[2]); f(r, "nvers", l[3]);
				r.append("</").append(k).append('>');
			});
			case "_PRE_LOAD_TRANS_DATA_" -> props(data, "term." + h(ex, "IPX-UPDATE-LNG-CODE") + ".").forEach((k, v) -> {
				String t = "t" + r.length();    // terms need unique tag names
				r.append('<').append(t).append(" idx=\"").append(k).append("\">").append(v).append("</").append(t).append('>');
			});
			default -> f(r, "cres", 0);
		}
		return "___START_CONTENT___<_phpres restype=\"" + cmd + "_r\">" + r + "</_phpres>___END_CONTENT___";
	}

	void item(StringBuilder r, Item i, Share s) {
		f(r, "uuid", i.uuid);
		f(r, "label", b64(i.label));
		f(r, "sublabel", b64(i.sublabel));
		f(r, "cipher", i.cipher);
		f(r, "change_ts", i.ts);
		f(r, "change_ft", i.ft);
		f(r, "invalid", 0);
		f(r, "canEdit", s == null || s.canEdit ? 1 : 0);
		f(r, "canWrite", s == null || s.canWrite ? 1 : 0);
		if (s != null) {
			String owner = keyId("sno", snoOf(i.owner));
			f(r, "orig_usb_oi_pidx", i.owner);
			f(r, "origlabel", b64(keys.getProperty(owner + ".name")));
			f(r, "skey", syncKeys.get(snoOf(i.owner)));
			f(r, "isValidAssigned", s.valid ? 1 : 0);
		}
	}

	void link(StringBuilder r, String field, String path, String sno, String[] bound) {
		boolean ok = keyId("sno", sno) != null;
		f(r, "cres", ok ? 1 : 0);
		if (ok) {
			String t = path + UUID.randomUUID();
			links.put(t, bound);
			f(r, field, base() + t);
		}
	}

	/** A link typed onto the PC was opened: /s/ logs the visit, /r/ queues the push to the phone. */
	String openLink(String path) {
		String[] b = links.remove(path);
		if (b == null) return fail(404);
		if (path.startsWith("/s/")) serviceVisits.add(b[0]);
		else pushes.add(new Push(b[0], b[1], b[2], b[3]));
		return "OK";
	}

	String pcn(HttpExchange ex, String path, String body) throws Exception {
		if (path.equals("getToken")) {
			String[] dev = data.getProperty("pcn.device." + h(ex, "uuid"), ",").split(",");
			if (dev.length < 2 || !dev[0].equals(h(ex, "passphrase"))) return fail(401);
			String t = UUID.randomUUID().toString();
			bearers.put(t, dev[1]);
			return "{\"bearer\":\"" + t + "\"}";
		}
		String user = bearers.get(String.valueOf(h(ex, "Authorization")).replace("Bearer ", ""));
		if (user == null) return fail(401);
		String[] p = path.split("/");
		if (p[0].equals("list")) {
			String[] folder = data.getProperty("pcn.folder." + user, ",").split(",", -1);
			StringBuilder r = new StringBuilder();
			pcnOwner.forEach((id, u) -> {
				if (u.equals(user)) r.append(r.length() == 0 ? "" : ",").append(String.format(
						"{\"creduuid\":\"%s\",\"useruuid\":\"%s\",\"folderuuid\":\"%s\",\"foldername\":\"%s\",\"name\":\"%s\"}",
						id, user, folder[0], folder[1], jstr(pcnRecords.get(id), "name")));
			});
			return "[" + r + "]";
		}
		String id = p[0].equals("create") ? jstr(body, "creduuid") : p[1];
		if (id == null || id.isEmpty() || body.isEmpty() && ex.getRequestMethod().equals("PUT")) return fail(400);
		if (p[0].equals("create")) pcnOwner.putIfAbsent(id, user);
		if (!user.equals(pcnOwner.get(id))) return fail(404);
		if (p.length == 2 && p[0].equals("single")) return pcnRecords.get(id);
		if (p.length == 3) return fidoDetails.containsKey(id) ? fidoDetails.get(id) : fail(404);
		if (p.length == 4) {
			// a dump that is not privately encrypted is plain base64 and must match its MD5
			if (!Pattern.compile("\"private\"\\s*:\\s*true").matcher(pcnRecords.get(id)).find()) {
				byte[] dump = Base64.getMimeDecoder().decode(jstr(body, "dmp").replace("\\/", "/"));
				if (!hex(MessageDigest.getInstance("MD5").digest(dump)).equalsIgnoreCase(jstr(body, "md5"))) return fail(400);
			}
			fidoDetails.put(id, body);
			return "";
		}
		if (!id.equals(jstr(body, "creduuid"))) return fail(400);
		pcnRecords.put(id, body);
		return "";
	}

	boolean canWrite(String uuid, Map<String, Boolean> paired) {
		for (Share s : shares) if (s.uuid.equals(uuid) && s.valid && s.canWrite && paired.containsKey(s.target)) return true;
		return false;
	}

	Share shareOf(String uuid, String target) {
		for (Share s : shares) if (s.uuid.equals(uuid) && s.target.equals(target)) return s;
		return null;
	}

	String snoOf(String oiPidx) {
		for (Map.Entry<String, String> e : pidx.entrySet()) if (e.getValue().equals(oiPidx)) return e.getKey();
		return null;
	}

	String keyId(String field, String value) {
		for (String n : keys.stringPropertyNames())
			if (n.endsWith("." + field) && keys.getProperty(n).equalsIgnoreCase(value)) return n.substring(0, n.indexOf('.'));
		return null;
	}

	String fail(int code) {
		status = code;
		return "";
	}

	/** Header value; the client sends raw UTF-8 bytes, which the JDK server reads as Latin-1. */
	static String h(HttpExchange ex, String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? null : new String(v.getBytes(ISO_8859_1), UTF_8);
	}

	/** Appends a reply field; a null value gives an empty element, which the client reads as absent. */
	static void f(StringBuilder r, String tag, Object v) {
		r.append('<').append(tag).append('>').append(v == null ? "" : v).append("</").append(tag).append('>');
	}

	/** Raw (still escaped) text of a top-level JSON string field, or null. */
	static String jstr(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(String.valueOf(json));
		return m.find() ? m.group(1) : null;
	}

	static String b64(String s) { return s == null || s.isEmpty() ? null : Base64.getEncoder().encodeToString(s.getBytes(UTF_8)); }

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}

	static TreeMap<String, String> props(Properties p, String prefix) {
		TreeMap<String, String> m = new TreeMap<>();
		for (String n : p.stringPropertyNames()) if (n.startsWith(prefix)) m.put(n.substring(prefix.length()), p.getProperty(n));
		return m;
	}

	public static Properties load(String name) {
		Properties p = new Properties();
		try (InputStreamReader in = new InputStreamReader(StandInServer.class.getResourceAsStream(name), UTF_8)) {
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(name, e);
		}
		return p;
	}
}
