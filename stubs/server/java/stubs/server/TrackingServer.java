/*
 * Stands in for the tracking server: the app's backend that signs users in, keeps their groups and
 * members and commands the trackers (positions, live pushes, events, history, geofences, settings).
 * A TLS server on 127.0.0.1 speaking the app's "$$" frames, loaded from seed.json with server.p12
 * as its key (the app trusts its certificate through res/raw/sslsocket2). Changes live in memory.
 * report() and setOnline() stand in for the trackers themselves.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingServer {

	private static final char[] KEY_PASSWORD = "changeit".toCharArray();
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String SETTINGS = "{\"move_call\":{\"enable\":0,\"phone\":\"\"},\"sms\":{\"sms_alert\":0,\"sms\":\"1.,2.,3.,4.,5.\"},"
			+ "\"interval\":{\"prt\":0,\"prd\":0},\"hibernate\":{\"enable\":0},\"timezone\":{\"tz\":0}}";

	private final JSONObject store;	// {"accounts": [...], "trackers": {imei: {...}}}, guarded by this
	private final List<Client> clients = new CopyOnWriteArrayList<Client>();
	private final SSLServerSocket server;
	private String redirectHost;
	private final int redirectPort;
	private int keepAlives;	// keep_alive frames received, for tests
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();	// the last id given per kind

	/** Starts on 127.0.0.1:port (0 for a free one). With a redirect host the first login is sent there (port 0: this server's port). */
	public static TrackingServer start(int port, String redirectHost, int redirectPort) throws Exception {
		return new TrackingServer(port, redirectHost, redirectPort);
	}

	private TrackingServer(int port, String redirectHost, int redirectPort) throws Exception {
		this.redirectHost = redirectHost;
		this.redirectPort = redirectPort;
		store = new JSONObject(new String(read("/seed.json"), StandardCharsets.UTF_8));
		for (String key : new String[] { "group_id", "member_id", "geofence_id" })
			lastIds.put(key, highest(key));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(TrackingServer.class.getResourceAsStream("/server.p12"), KEY_PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Client c = new Client(server.accept());
						clients.add(c);
						c.start();
					}
				} catch (Exception e) {
					// the server socket was closed
				}
			}
		}, "tracking-server");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** How many keep_alive frames have come in, and how many app connections are open. */
	public synchronized int keepAlives() {
		return keepAlives;
	}

	public int connections() {
		return clients.size();
	}

	public void stop() {
		try { server.close(); } catch (Exception e) { e.printStackTrace(); }
		for (Client c : clients)
			c.close();
	}

	/** The live account object, for tests to check what the server holds. */
	public synchronized JSONObject account(String userId) throws Exception {
		for (JSONObject a : list(store.optJSONArray("accounts")))
			if (a.optString("user_id").equals(userId))
				return a;
		return null;
	}

	/** The live tracker object (position, events, history, geofences, settings). */
	public synchronized JSONObject tracker(String imei) throws Exception {
		JSONObject trackers = store.optJSONObject("trackers");
		if (!trackers.has(imei))
			trackers.put(imei, new JSONObject().put("events", new JSONArray()).put("history", new JSONArray())
					.put("geofences", new JSONArray()).put("settings", new JSONObject(SETTINGS)));
		return trackers.getJSONObject(imei);
	}

	/** A tracker's report: moves its last position, grows its history and is pushed to live clients. */
	public void report(String imei, double latitude, double longitude, int speed) throws Exception {
		String push;
		synchronized (this) {
			JSONObject t = tracker(imei);
			JSONObject p = t.optJSONObject("position");
			if (p == null)
				t.put("position", p = new JSONObject().put("status", 0).put("online", true));
			p.put("latitude", latitude).put("longitude", longitude).put("speed", speed)
				.put("data_time", LocalDateTime.now(ZoneOffset.UTC).format(TIME)).put("validity", 1);
			t.getJSONArray("history").put(new JSONArray().put(System.currentTimeMillis() / 1000).put(latitude).put(longitude));
			push = new JSONObject().put("target", "location").put("location", location(imei)).toString();
		}
		pushTo(imei, push);
	}

	/** A tracker going on or off line: pushed to live clients as target "online". */
	public void setOnline(String imei, boolean online) throws Exception {
		String push;
		synchronized (this) {
			JSONObject p = tracker(imei).optJSONObject("position");
			if (p != null)
				p.put("online", online);
			push = new JSONObject().put("target", "online").put("imei", imei).put("online", online).toString();
		}
		pushTo(imei, push);
	}

	private void pushTo(String imei, String data) {
		for (Client c : clients) {
			boolean live;
			synchronized (this) { live = c.live.contains(imei); }
			if (live)
				c.send(data);
		}
	}

	/** The reply's inner data for one request, or null when none is due. */
	private synchronized String handle(Client c, JSONObject in) throws Exception {
		String target = in.optString("target");
		JSONObject out = new JSONObject().put("target", target);
		if (target.equals("get_authorization")) {
			JSONObject a = account(in.optString("user_id"));
			out.put("result", false);
			if (redirectHost != null) {
				out.put("url", redirectHost).put("port", redirectPort > 0 ? redirectPort : getPort());
				redirectHost = null;
			} else if (a != null && a.optString("password").equals(in.optString("password"))) {
				if (a.has("expiry") && secs(a.getString("expiry")) < System.currentTimeMillis() / 1000) {
					out.put("expired", a.getString("expiry"));
				} else {
					c.account = a;
					c.live.clear();
					out.put("result", true).put("badge", a.optInt("badge")).put("groups", copy(a.getJSONArray("groups")));
				}
			}
			return out.toString();
		}
		JSONObject a = c.account;
		if (target.equals("keep_alive")) {
			keepAlives++;
			return null;
		}
		if (a == null)
			return null;
		String imei = in.optString("imei");
		boolean own = in.has("imei") && !target.equals("set_add_member");
		if (own && member(a, imei) == null)
			return out.put("result", false).toString();
		JSONObject t = own ? tracker(imei) : null;
		boolean ok = true;
		if (target.equals("get_last_position")) {
			if (t.has("position"))
				out.put("location", location(imei));
		} else if (target.equals("get_last_positions")) {
			JSONArray locations = new JSONArray();
			JSONObject g = group(a, in.optInt("group_id"));
			ok = g != null;
			if (ok)
				for (JSONObject m : list(g.optJSONArray("members")))
					if (tracker(m.getString("imei")).has("position"))
						locations.put(location(m.getString("imei")));
			out.put("locations", locations);
		} else if (target.equals("set_live_member")) {
			c.live.clear();
			JSONArray members = in.optJSONArray("members");
			for (int i = 0; members != null && i < members.length(); i++)
				if (member(a, members.getString(i)) != null)
					c.live.add(members.getString(i));
			return null;	// remembered, not answered
		} else if (target.equals("get_events")) {
			List<JSONObject> events = new ArrayList<JSONObject>();
			long start = secs(in.getString("start_t")), stop = secs(in.getString("stop_t"));
			for (JSONObject e : list(t.getJSONArray("events"))) {
				long s = secs(e.getString("data_time"));
				if (s >= start && s <= stop)
					events.add(new JSONObject(e.toString()).put("imei", imei));
			}
			out.put("events", sorted(events, false));
		} else if (target.equals("get_events_from_badge")) {
			List<JSONObject> events = new ArrayList<JSONObject>();
			for (JSONObject g : list(a.getJSONArray("groups")))
				for (JSONObject m : list(g.optJSONArray("members")))
					for (JSONObject e : list(tracker(m.getString("imei")).getJSONArray("events")))
						events.add(new JSONObject(e.toString()).put("imei", m.getString("imei")));
			sorted(events, true);	// in place, newest first
			a.put("badge", 0);
			out.put("events", new JSONArray(events.subList(0, Math.max(0, Math.min(events.size(), in.optInt("badge"))))));
		} else if (target.equals("get_history")) {
			List<JSONArray> points = new ArrayList<JSONArray>();
			long start = secs(in.getString("start_t")), stop = secs(in.getString("stop_t"));
			for (int i = 0; i < t.getJSONArray("history").length(); i++) {
				JSONArray p = t.getJSONArray("history").getJSONArray(i);	// [tm, la, ln]
				if (p.getLong(0) >= start && p.getLong(0) <= stop)
					points.add(p);
			}
			points.sort((p, q) -> Long.compare(p.optLong(0), q.optLong(0)));
			JSONArray locations = new JSONArray();
			for (JSONArray p : points)
				locations.put(new JSONObject().put("la", p.get(1)).put("ln", p.get(2)).put("tm", p.getLong(0)));
			out.put("locations", locations);
		} else if (target.equals("get_geofence")) {
			out.put("geofences", copy(t.getJSONArray("geofences")));
		} else if (target.equals("add_geofence") || target.equals("set_geofence")) {
			JSONObject f = null;
			if (target.equals("add_geofence")) {
				t.getJSONArray("geofences").put(f = new JSONObject().put("geofence_id", nextId("geofence_id")));
			} else {
				for (JSONObject x : list(t.getJSONArray("geofences")))
					if (x.getInt("geofence_id") == in.optInt("geofence_id"))
						f = x;
			}
			ok = f != null;
			for (String k : new String[] { "seq", "name", "latitude", "longitude", "distance", "alert_mode" })
				if (ok && in.has(k))
					f.put(k, in.get(k));
		} else if (target.startsWith("get_") && t != null && t.getJSONObject("settings").has(target.substring(4))) {
			JSONObject s = t.getJSONObject("settings").getJSONObject(target.substring(4));
			for (String k : names(s))
				out.put(k, s.get(k));
		} else if (target.startsWith("set_") && t != null && t.getJSONObject("settings").has(target.substring(4))) {
			JSONObject s = t.getJSONObject("settings").getJSONObject(target.substring(4));
			for (String k : names(s))
				if (in.has(k))
					s.put(k, in.get(k));
		} else if (target.equals("set_password")) {
			ok = in.has("password");
			if (ok)
				a.put("password", in.getString("password"));
		} else if (target.startsWith("set_") && (target.endsWith("_group") || target.endsWith("_member"))) {
			ok = changeGroups(a, target, in);
			if (ok)
				out.put("groups", copy(a.getJSONArray("groups")));
		} else {
			ok = false;
		}
		return out.put("result", ok).toString();
	}

	private boolean changeGroups(JSONObject a, String target, JSONObject in) throws Exception {
		JSONArray groups = a.getJSONArray("groups");
		if (target.equals("set_add_group")) {
			if (in.optString("group_name").isEmpty())
				return false;
			groups.put(new JSONObject().put("group_id", nextId("group_id")).put("group_name", in.getString("group_name"))
					.put("members", new JSONArray()));
			return true;
		}
		JSONObject g = group(a, in.optInt("group_id"));
		if (g == null)
			return false;
		if (target.equals("set_update_group")) {
			if (in.optString("group_name").isEmpty())
				return false;
			g.put("group_name", in.getString("group_name"));
		} else if (target.equals("set_delete_group")) {
			groups.remove(indexOf(groups, "group_id", g.getInt("group_id")));
		} else if (target.equals("set_add_member")) {
			String imei = in.optString("imei");
			if (imei.isEmpty() || in.optString("member_name").isEmpty())
				return false;
			for (JSONObject x : list(store.getJSONArray("accounts")))
				if (member(x, imei) != null)
					return false;
			tracker(imei);
			g.getJSONArray("members").put(new JSONObject().put("member_id", nextId("member_id"))
					.put("name", in.getString("member_name")).put("imei", imei)
					.put("expire_date", LocalDateTime.now(ZoneOffset.UTC).plusYears(1).format(TIME)));
		} else {
			JSONArray members = g.getJSONArray("members");
			int i = indexOf(members, "member_id", in.optInt("member_id"));
			if (i < 0)
				return false;
			JSONObject m = members.getJSONObject(i);
			if (target.equals("set_update_member")) {
				JSONObject to = in.has("new_group_id") ? group(a, in.optInt("new_group_id")) : g;
				if (to == null)
					to = g;
				if (!in.optString("member_name").isEmpty())
					m.put("name", in.getString("member_name"));
				if (to != g)	// a rename alone keeps the member's place
					to.getJSONArray("members").put(members.remove(i));
			} else if (target.equals("set_delete_member")) {
				members.remove(i);
			} else {
				return false;
			}
		}
		return true;
	}

	private JSONObject location(String imei) throws Exception {
		return new JSONObject(tracker(imei).getJSONObject("position").toString()).put("imei", imei);
	}

	private static JSONObject group(JSONObject a, int groupId) throws Exception {
		for (JSONObject g : list(a.getJSONArray("groups")))
			if (g.getInt("group_id") == groupId)
				return g;
		return null;
	}

	private static JSONObject member(JSONObject a, String imei) throws Exception {
		for (JSONObject g : list(a.getJSONArray("groups")))
			for (JSONObject m : list(g.optJSONArray("members")))
				if (m.getString("imei").equals(imei))
					return m;
		return null;
	}

	/** An id of this kind that was never given: one more than the last one. */
	private int nextId(String key) {
		return lastIds.merge(key, 1, Integer::sum);
	}

	/** The highest such id anywhere in the store. */
	private int highest(String key) throws Exception {
		int max = 0;
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject a : list(store.getJSONArray("accounts")))
			for (JSONObject g : list(a.getJSONArray("groups"))) {
				all.add(g);
				all.addAll(list(g.optJSONArray("members")));
			}
		for (String imei : names(store.getJSONObject("trackers")))
			all.addAll(list(tracker(imei).getJSONArray("geofences")));
		for (JSONObject o : all)
			max = Math.max(max, o.optInt(key));
		return max;
	}

	private static int indexOf(JSONArray array, String key, int id) throws Exception {
		for (int i = 0; i < array.length(); i++)
			if (array.getJSONObject(i).optInt(key) == id)
				return i;
		return -1;
	}

	private static List<JSONObject> list(JSONArray array) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++)
			l.add(array.getJSONObject(i));
		return l;
	}

	private static List<String> names(JSONObject o) {
		List<String> l = new ArrayList<String>();
		for (Iterator<String> k = o.keys(); k.hasNext();)
			l.add(k.next());
		return l;
	}

	private static JSONArray copy(JSONArray array) throws Exception {
		return new JSONArray(array.toString());
	}

	/** Events by data_time, oldest first (or newest first). */
	private static JSONArray sorted(List<JSONObject> events, boolean newestFirst) {
		events.sort((e, f) -> (newestFirst ? -1 : 1) * e.optString("data_time").compareTo(f.optString("data_time")));
		return new JSONArray(events);
	}

	private static long secs(String utc) {
		return LocalDateTime.parse(utc.trim(), TIME).toEpochSecond(ZoneOffset.UTC);
	}

	private static byte[] read(String resource) throws Exception {
		InputStream in = TrackingServer.class.getResourceAsStream(resource);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** A frame as DataParser.Encode writes it: "$$" + 6 hex (bytes + 3) + "?" + JSON + "?" + checksum + CRLF. */
	private static byte[] frame(String json) {
		byte[] head = (String.format("$$%06x?", json.getBytes(StandardCharsets.UTF_8).length + 3) + json).getBytes(StandardCharsets.UTF_8);
		int sum = 0;
		for (int i = 2; i < head.length; i++)
			sum += head[i];
		byte[] tail = String.format("?%02X\r\n", -sum & 0xFF).getBytes(StandardCharsets.US_ASCII);
		byte[] f = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, f, head.length, tail.length);
		return f;
	}

	/** One app connection: reads frames, answers each request, takes pushes for its live members. */
	private class Client extends Thread {
		private final Socket socket;
		private JSONObject account;	// set by a successful login
		private final Set<String> live = new HashSet<String>();

		Client(Socket socket) {
			super("tracking-client");
			this.socket = socket;
			setDaemon(true);
		}

		public void run() {
			try {
				InputStream in = socket.getInputStream();
				byte[] buf = new byte[16384];
				int len = 0;
				while (true) {
					if (len == buf.length)
						buf = Arrays.copyOf(buf, buf.length * 2);
					int n = in.read(buf, len, buf.length - len);
					if (n < 0)
						break;
					len += n;
					int at = 0;
					while (true) {
						while (at + 1 < len && !(buf[at] == '$' && buf[at + 1] == '$'))
							at++;
						if (len - at < 9)
							break;
						int flen = -1;
						try { flen = Integer.parseInt(new String(buf, at + 2, 6, StandardCharsets.US_ASCII), 16); } catch (Exception e) { }
						if (flen < 3 || buf[at + 8] != '?') {
							at += 2;	// not a header: look for the next "$$"
							continue;
						}
						if (len - at < flen + 11)
							break;
						String json = new String(buf, at + 9, flen - 3, StandardCharsets.UTF_8);
						at += flen + 11;
						request(json);
					}
					System.arraycopy(buf, at, buf, 0, len - at);
					len -= at;
				}
			} catch (Exception e) {
				// the connection ended
			} finally {
				close();
			}
		}

		private void request(String json) {
			try {
				Object data = new JSONObject(json).opt("data");
				String reply = handle(this, data instanceof JSONObject ? (JSONObject) data : new JSONObject(String.valueOf(data)));
				if (reply != null)
					send(reply);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/** Writes {"data": "<data>"} as one frame and flushes it. */
		synchronized void send(String data) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(frame(new JSONObject().put("data", data).toString()));
				out.flush();
			} catch (Exception e) {
				close();
			}
		}

		void close() {
			clients.remove(this);
			try { socket.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}
}
