// Stands in for the app's own backend server, which cannot be had: a small working replacement on
// the JDK HTTP server that serves the endpoints the app calls, keeps its data in memory and computes
// every reply from the request and that data. The app reaches it through
// the JVM properties http.proxyHost/http.proxyPort, so requests carry absolute URLs of the app's own
// hosts and are routed on the path alone: the first segment of an API path (the base, e.g.
// /testfunner) is skipped, /web/… are the WebView pages (Pages), /static/… generated images.
// No phone receives the SMS codes: they are printed to the log and kept in `sms`. Nothing marks an
// order paid except markPaid(), which a test calls.
package backend;

import backend.Model.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendServer {
	/** host of the web pages and images this server hands out (any host reaches it through the proxy) */
	public static final String HOST = "http://api.funapp.example";
	/** base URL the login replies hand out (with one trailing character, which the app cuts off) */
	public static final String API = HOST + "/testfunner";
	public static final String PHONE = "01055550123";
	public static final String PAY_PARTNER = "2088000000000001";
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
	/** last SMS code sent per mobile */
	public final Map<String, Sms> sms = new LinkedHashMap<String, Sms>();
	public final Map<String, Child> children = new LinkedHashMap<String, Child>();
	public final List<ParentRequest> parentRequests = new ArrayList<ParentRequest>();
	/** uid → friend uid → createtime of the friendship (kept both ways) */
	public final Map<Integer, Map<Integer, String>> friends = new HashMap<Integer, Map<Integer, String>>();
	public final List<FriendRequest> friendRequests = new ArrayList<FriendRequest>();
	public final List<Message> messages = new ArrayList<Message>();
	public final List<ActivityType> activityTypes = new ArrayList<ActivityType>();
	public final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();
	/** uid → collected activity ids */
	public final Map<Integer, Set<String>> favorites = new HashMap<Integer, Set<String>>();
	public final List<Consult> consults = new ArrayList<Consult>();
	public final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	public final Map<String, Trade> trades = new LinkedHashMap<String, Trade>();
	public final Map<String, Grow> grows = new LinkedHashMap<String, Grow>();
	public final List<Comment> comments = new ArrayList<Comment>();
	public final Map<String, FileData> files = new LinkedHashMap<String, FileData>();
	public final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
	public final List<Map<String, Object>> shares = new ArrayList<Map<String, Object>>();

	private HttpServer http;
	private int seq = 1000;
	private final SecureRandom random = new SecureRandom();
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Pages pages = new Pages(this);

	// ---- life cycle and the API for tests ----

	/** Starts a server with its seed data on a free port of 127.0.0.1. */
	public static BackendServer start() {
		final BackendServer s = new BackendServer();
		s.seed();
		try {
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		s.http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				s.serve(ex);
			}
		});
		s.http.start();
		System.out.println("[backend] listening on 127.0.0.1:" + s.port());
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The code of the last SMS sent to this mobile, or null. */
	public synchronized String lastSmsCode(String mobile) {
		Sms s = sms.get(mobile);
		return s == null ? null : s.code;
	}

	/** The secret the app sends for a mobile and password: lowercase hex SHA-1 of mobile + "^" + password. */
	public static String secretOf(String mobile, String password) {
		return sha1(mobile + "^" + password);
	}

	/** Creates (or resets the password of) a registered account, as sign-up through the app would. */
	public synchronized User createAccount(String mobile, String password) {
		User u = userByMobile(mobile);
		if (u == null) {
			u = newUser(false, "用户" + mobile.substring(mobile.length() - 4));
			u.mobile = mobile;
		}
		u.secret = secretOf(mobile, password);
		return u;
	}

	/** Logs an account in from the given device, as the app's login does; returns the new token. */
	public synchronized String loginFrom(String mobile, String password, String device) {
		User u = userByMobile(mobile);
		if (u == null || !secretOf(mobile, password).equals(u.secret)) throw new IllegalArgumentException("bad login " + mobile);
		return issueToken(u, device);
	}

	/** The only way an order becomes paid: stands for the payment provider's confirmation. */
	public synchronized void markPaid(String orderNo) {
		Order o = orders.get(orderNo);
		if (o == null) throw new IllegalArgumentException("no order " + orderNo);
		if (!"未支付".equals(o.payState)) return;
		o.payState = "已支付";
		o.payTime = now();
		for (OrderTicket t : o.tickets) t.code = String.format("%08d", random.nextInt(100000000));
		Activity a = activities.get(o.activityId);
		message(o.uid, "ordersuccess", "0", a.title, "", "你报名的“XXX”已支付成功，订单号" + o.orderNo, o.orderNo);
	}

	/** Stands for the venue checking a ticket of a paid order: the buyer is asked to record it for the active child. */
	public synchronized void useTicket(String orderNo) {
		Order o = orders.get(orderNo);
		if (o == null || !"已支付".equals(o.payState)) throw new IllegalArgumentException("no paid order " + orderNo);
		for (OrderTicket t : o.tickets) if (t.isUse.equals("0")) { t.isUse = "1"; break; }
		message(o.uid, "orderuse", "0", activities.get(o.activityId).title, "", "你参加了“XXX”，记录下孩子的成长吧", activeChild(users.get(o.uid)));
	}

	/** Stands for the operator refunding a paid order. */
	public synchronized void refund(String orderNo) {
		Order o = orders.get(orderNo);
		if (o == null || !"已支付".equals(o.payState)) throw new IllegalArgumentException("no paid order " + orderNo);
		o.payState = "已退款";
		message(o.uid, "refund", "0", activities.get(o.activityId).title, "", "你报名的“XXX”已退款，订单号" + o.orderNo, o.orderNo);
	}

	/** Stands for the operator recommending an activity to a user. */
	public synchronized void recommend(int uid, String activityId) {
		Activity a = activity(activityId);
		message(uid, "cjlactivitydetail", "0", a.title, "", "长颈鹿向你推荐活动“XXX”", a.id);
	}

	/** Sends a request in-process, as the app would (e.g. a second user acting); returns the reply body. */
	public synchronized String call(String method, String pathAndQuery, String jsonBody) {
		URI u = URI.create(pathAndQuery);
		byte[] body = jsonBody == null ? new byte[0] : jsonBody.getBytes(UTF8);
		return new String(route(new Req(method, u.getPath(), u.getRawQuery(), "application/json; charset=utf-8", body)).body, UTF8);
	}

	// ---- transport ----

	static class Req {
		final String method;
		final String path;
		final String contentType;
		final byte[] raw;
		final Map<String, String> query = new HashMap<String, String>();
		JsonObject body;

		Req(String method, String path, String rawQuery, String contentType, byte[] raw) {
			this.method = method;
			this.path = path;
			this.contentType = contentType;
			this.raw = raw;
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int i = pair.indexOf('=');
					String k = i < 0 ? pair : pair.substring(0, i);
					String v = i < 0 ? "" : decode(pair.substring(i + 1));
					// the app appends parameters again (sometimes empty): the last non-empty one counts
					if (!v.isEmpty() || !query.containsKey(k)) query.put(k, v);
				}
			}
			String text = new String(raw, UTF8).trim();
			if (text.startsWith("{")) body = JsonParser.parseString(text).getAsJsonObject();
		}

		String q(String k) {
			return query.get(k);
		}

		String b(String k) {
			JsonElement e = body == null ? null : body.get(k);
			if (e == null || e.isJsonNull()) return null;
			return e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}

		static String decode(String v) {
			try {
				return URLDecoder.decode(v, "UTF-8");
			} catch (IllegalArgumentException e) {
				return v; // the app concatenates values raw, so a stray '%' stays as sent
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static class Reply {
		int status = 200;
		String type;
		byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static Fail fail(String msg) {
		return new Fail(1, msg);
	}

	private void serve(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		URI uri = ex.getRequestURI();
		Req r = new Req(ex.getRequestMethod(), uri.getPath(), uri.getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), buf.toByteArray());
		Reply rep;
		try {
			synchronized (this) {
				rep = route(r);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			rep = new Reply("text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
			rep.status = 500;
		}
		String log = rep.type.startsWith("application/json") ? new String(rep.body, UTF8) : rep.type;
		System.out.println("[backend] " + r.method + " " + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
				+ " -> " + rep.status + " " + (log.length() > 400 ? log.substring(0, 400) + "…" : log));
		ex.getResponseHeaders().set("Content-Type", rep.type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(rep.status, rep.body.length == 0 ? -1 : rep.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(rep.body);
		os.close();
	}

	Reply route(Req r) {
		String p = r.path;
		if (p.equals("/funner/") || p.equals("/funner")) return json(ok()); // domain check
		if (p.startsWith("/web/")) return pages.page(p.substring(5), r);
		if (p.startsWith("/static/")) return image(null, p);
		if (p.startsWith("/sns/")) return json(WeChat.answer(p, r)); // WeChat's sign-in stand-in
		int i = p.indexOf('/', 1);
		String ep = i < 0 ? p : p.substring(i);
		if (ep.equals("/file/iconbyfid") || ep.equals("/file/get")) return image(files.get(r.q("fid")), ep);
		Map<String, Object> m;
		try {
			m = api(ep, r);
		} catch (Fail f) {
			m = reply(f.code, f.getMessage());
		}
		if (m == null) {
			Reply nf = new Reply("text/plain; charset=utf-8", ("no such endpoint " + p).getBytes(UTF8));
			nf.status = 404;
			return nf;
		}
		return json(m);
	}

	Reply json(Object m) {
		return new Reply("application/json; charset=utf-8", gson.toJson(m).getBytes(UTF8));
	}

	Reply image(FileData f, String name) {
		if (f != null) return new Reply(f.contentType, f.bytes);
		return new Reply("image/png", Pages.png(96, 96, name.hashCode()));
	}

	private Map<String, Object> api(String ep, Req r) {
		switch (ep) {
		case "/app/config": return appConfig();
		case "/user/sendcode": return sendcode(r);
		case "/user/verifycode": return verifycode(r);
		case "/user/register": return register(r);
		case "/user/modifypwd": me(r).secret = r.q("secret"); return ok();
		case "/user/login": return login(r);
		case "/user/logout": tokens.remove(r.q("access_token")); return ok();
		case "/user/updateinfo": return updateinfo(r);
		case "/user/info": return userInfo(r);
		case "/app/myset": return myset(r);
		case "/app/sysset": return sysset(r);
		case "/user/feedback": return feedback(r);
		case "/user/friendlist": return friendList(r);
		case "/user/reqingfriendlist": return reqingFriendList(r);
		case "/user/ignorefriendreq": return ignoreFriendReq(r);
		case "/user/searchuser": return searchUser(r);
		case "/user/reqfriend": return reqFriend(r);
		case "/user/agreefriend": return agreeFriend(r);
		case "/user/delfriend": return delFriend(r);
		case "/user/childlist": return childList(r);
		case "/user/childdetail": return ok("childinfo", childInfo(child(r.q("child_id")), me(r)));
		case "/user/updatechild": return updateChild(r);
		case "/user/addchild": return addChild(r);
		case "/user/delchild": return delChild(r);
		case "/user/reqbecomeparent": return reqBecomeParent(r);
		case "/user/agreebecomeparent": return agreeBecomeParent(r);
		case "/user/becomeparentbycode": return becomeParentByCode(r);
		case "/file/uploadiconforfid": return uploadIcon(r);
		case "/file/upload": return upload(r);
		case "/activity/type": return activityTypes();
		case "/activity/listforgrow": return listForGrow(r);
		case "/activity/queryurlbyid": me(r); return ok("activity_detail_url", detailUrl(activity(r.q("activity_id"))));
		case "/activity/collect": return collect(r);
		case "/activity/collectlist": return ok("collectlist", collectList(me(r)));
		case "/activity/consult": return addConsult(r);
		case "/activity/consultlist": return consultList(r);
		case "/activity/detailfororderbook": return orderBook(r);
		case "/activity/addorder": return addOrder(r);
		case "/activity/detailfororder": return ok("orderinfo", orderInfo(myOrder(me(r), r.q("order_no"))));
		case "/pay/alipay_gen_trade": return alipayTrade(r);
		case "/pay/wxpay_gen_trade": return wxpayTrade(r);
		case "/pay/tradeinfo": return tradeInfo(r);
		case "/grow/add": return addGrow(r);
		case "/grow/update": return updateGrow(r);
		case "/grow/detail": me(r); return ok("growinfo", growInfo(grow(r.q("grow_id"))));
		case "/grow/delgrow": return delGrow(r);
		case "/grow/commentlist": return commentList(r);
		case "/grow/comment": return addComment(r);
		case "/share": return share(r);
		case "/share/tofriend": return shareToFriend(r);
		case "/message/messagelist": return messageList(r);
		default: return null;
		}
	}

	// ---- small helpers ----

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> reply(int code, String msg, Object... kv) {
		Map<String, Object> m = obj("errcode", code, "errmsg", msg);
		m.putAll(obj(kv));
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		return reply(0, "ok", kv);
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	String next() {
		return String.valueOf(++seq);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String day(int plusDays) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + plusDays * 86400000L));
	}

	/** a yyyy-MM-dd date not after today */
	static boolean pastDate(String s) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setLenient(false);
		try {
			return s.length() == 10 && !f.parse(s).after(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	String randomToken() {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
		return sb.toString();
	}

	// ---- seed data ----

	private void seed() {
		User giraffe = new User();
		giraffe.uid = 1000;
		giraffe.nickname = "长颈鹿";
		giraffe.createtime = now();
		users.put(giraffe.uid, giraffe);
		Child c = new Child();
		c.id = "1";
		c.nickname = "长颈鹿宝宝";
		c.sex = "女";
		c.birthday = "2012-06-01";
		c.showcase = true;
		c.inviteCode = "100001";
		c.parents.put(giraffe.uid, "妈妈");
		children.put(c.id, c);
		String[][] types = {{"1", "户外", "0"}, {"2", "手工", "0"}, {"3", "科普", "0"}, {"4", "运动", "1"}, {"5", "演出", "1"}, {"6", "生活", "2"}};
		for (String[] t : types) addType(t[0], t[1], t[2], "type");
		addActivity("301", "亲子农场采摘", "1", "绿野农场", "北京市顺义区农场路1号", 40.13, 116.65, 7, "周六 09:00-16:00", "成人票", 80, "儿童票", 50);
		addActivity("302", "陶艺小课堂", "2", "泥巴工作室", "北京市朝阳区798艺术区", 39.98, 116.49, 3, "周日 14:00-16:00", "亲子套票", 120, null, 0);
		addActivity("303", "天文馆星空夜", "3", "北京天文馆", "北京市西城区西直门外大街138号", 39.94, 116.34, 10, "周五 19:00-21:00", "成人票", 60, "儿童票", 30);
		// conditions have ids of their own; each lists the activities it names
		String[][] conditions = {{"7", "低价优惠", "301 303"}, {"8", "适合新妈妈", "302"}, {"9", "适合周末", "301 302"}, {"10", "适合寒暑假", "303"}};
		for (String[] t : conditions) {
			addType(t[0], t[1], "0", "condition");
			for (String id : t[2].split(" ")) activities.get(id).conditions.add(t[0]);
		}
		Grow g = new Grow();
		g.id = "11";
		g.childId = c.id;
		g.uid = giraffe.uid;
		g.title = "第一次去动物园";
		g.orgname = "北京动物园";
		g.growtime = "2015-04-01";
		g.detail = "看到了真正的长颈鹿，宝宝开心极了。";
		g.activityId = "";
		g.typeId = "1";
		g.enddate = "";
		g.createtime = "2015-04-01 18:00:00";
		grows.put(g.id, g);
	}

	private void addType(String id, String name, String position, String kind) {
		ActivityType t = new ActivityType();
		t.id = id;
		t.name = name;
		t.position = position;
		t.kind = kind;
		activityTypes.add(t);
	}

	private void addActivity(String id, String title, String typeId, String org, String addr, double lat, double lng, int inDays, String time,
			String t1, int fee1, String t2, int fee2) {
		Activity a = new Activity();
		a.id = id;
		a.title = title;
		a.typeId = typeId;
		a.orgname = org;
		a.addr = addr;
		a.lat = lat;
		a.lng = lng;
		a.date = day(inDays);
		a.enddate = day(inDays);
		a.dateDesc = a.date;
		a.timeDesc = time;
		String[] names = {t1, t2};
		int[] fees = {fee1, fee2};
		for (int i = 0; i < 2; i++) {
			if (names[i] == null) continue;
			Ticket t = new Ticket();
			t.id = id + "0" + (i + 1);
			t.name = names[i];
			t.fee = fees[i];
			a.tickets.add(t);
		}
		activities.put(id, a);
	}

	// ---- users, tokens, messages ----

	User newUser(boolean guest, String nickname) {
		User u = new User();
		u.uid = Integer.parseInt(next());
		u.guest = guest;
		u.nickname = nickname;
		u.createtime = now();
		users.put(u.uid, u);
		return u;
	}

	User userByMobile(String mobile) {
		for (User u : users.values()) if (mobile != null && mobile.equals(u.mobile)) return u;
		return null;
	}

	/** A new token for u on this device: its older tokens on the same device end, those on other devices answer errcode 99. */
	String issueToken(User u, String device) {
		for (Iterator<Token> it = tokens.values().iterator(); it.hasNext(); ) {
			Token t = it.next();
			if (t.uid != u.uid) continue;
			if (device != null && device.equals(t.device)) it.remove();
			else t.superseded = true;
		}
		Token t = new Token();
		t.uid = u.uid;
		t.device = device;
		String tok = randomToken();
		tokens.put(tok, t);
		u.device = device;
		return tok;
	}

	/** the user of a live token, or null */
	User tokenUser(String token) {
		Token t = token == null ? null : tokens.get(token);
		return t == null || t.superseded ? null : users.get(t.uid);
	}

	User me(Req r) {
		Token t = r.q("access_token") == null ? null : tokens.get(r.q("access_token"));
		if (t == null) throw fail("请先登录");
		if (t.superseded) throw new Fail(99, "您的账号已在其他设备登录，如非本人操作请及时修改密码");
		return users.get(t.uid);
	}

	User user(String uid) {
		User u = users.get(num(nz(uid)));
		if (u == null || u.guest) throw fail("用户不存在");
		return u;
	}

	boolean registered(User u) {
		return u.secret != null || u.thirdCode != null;
	}

	void message(int to, String type, User actor, String detail, String targetId) {
		message(to, type, String.valueOf(actor.uid), actor.nickname, actor.iconFid, detail, targetId);
	}

	void message(int to, String type, String uid, String nickname, String iconId, String detail, String targetId) {
		Message m = new Message();
		m.id = next();
		m.toUid = to;
		m.type = type;
		m.uid = uid;
		m.nickname = nickname;
		m.iconId = iconId;
		m.detail = detail;
		m.targetId = targetId;
		m.createtime = now();
		messages.add(m);
	}

	/** marks the request messages of this type from uid to `to` about target as dealt with */
	void dealt(int to, String type, String uid, String targetId) {
		for (Message m : messages)
			if (m.toUid == to && m.type.equals(type) && m.uid.equals(uid) && (targetId == null || targetId.equals(m.targetId))) m.isDeal = "1";
	}

	String activeChild(User u) {
		for (Child c : children.values()) if (c.parents.containsKey(u.uid)) return c.id;
		return "1";
	}

	String userQr(User u) {
		return HOST + "/web/qr?type=user&id=" + u.uid;
	}

	Map<String, Object> loginReply(User u, String device, Object... extra) {
		Map<String, Object> m = ok("access_token", issueToken(u, device), "uid", u.uid, "active_child_id", activeChild(u), "api", API + "/");
		m.putAll(obj(extra));
		return m;
	}

	void recordClient(User u, Req r) {
		u.clientInfo = nz(r.b("client_type")) + " " + nz(r.b("client_ver")) + " (" + nz(r.b("client_build")) + ") Android " + nz(r.b("client_os"))
				+ " " + nz(r.b("client_info"));
	}

	// ---- sign-in ----

	/** The app config's Alipay switch: "1" offers Alipay; a test may turn it off. */
	public String alipayEnabled = "1";

	private Map<String, Object> appConfig() {
		return ok("homepage", HOST + "/web/home?page=home", "growpage", HOST + "/web/grow?page=grow",
				"paylist", obj("alipay", obj("enabled", alipayEnabled), "wxpay", obj("enabled", "1")),
				"update", obj("activity_type", String.valueOf(activityTypes.size()), "app_downmsg", ""),
				"ver", obj("config_ver", "1.1"));
	}

	private Map<String, Object> sendcode(Req r) {
		String mobile = r.q("mobile");
		if (mobile == null || !mobile.matches("1\\d{10}")) throw fail("请输入正确的手机号");
		User u = userByMobile(mobile);
		boolean known = u != null && u.secret != null;
		if ("register".equals(r.q("from")) && known) throw fail("该手机号已注册，请直接登录");
		if ("forgot".equals(r.q("from")) && !known) throw fail("该手机号尚未注册");
		Sms s = new Sms();
		s.mobile = mobile;
		s.from = r.q("from");
		s.device = r.q("guest_token");
		s.code = String.format("%06d", random.nextInt(1000000));
		sms.put(mobile, s);
		System.out.println("[backend] SMS to " + mobile + ": 您的验证码是" + s.code);
		return reply(0, "验证码已发送至" + mobile);
	}

	private Map<String, Object> verifycode(Req r) {
		String mobile = r.q("mobile");
		Sms s = mobile == null ? null : sms.get(mobile);
		if (s == null || s.used || !s.code.equals(r.q("code"))) throw fail("验证码错误");
		s.used = true;
		User u = userByMobile(mobile);
		if (u == null) {
			u = newUser(false, "用户" + mobile.substring(7));
			u.mobile = mobile;
		}
		return loginReply(u, s.device);
	}

	private Map<String, Object> register(Req r) {
		User u = me(r);
		if (u.mobile == null || !u.mobile.equals(r.q("mobile"))) throw fail("请先验证手机号");
		if (empty(r.q("secret"))) throw fail("密码不能为空");
		u.secret = r.q("secret");
		recordClient(u, r);
		return ok();
	}

	private Map<String, Object> login(Req r) {
		String device = r.b("app_token") != null ? r.b("app_token") : r.q("guest_token");
		if ("1".equals(r.q("is_third"))) {
			String type = r.b("third_type"), code = r.b("third_code");
			if (empty(type) || empty(code)) throw fail("第三方登录失败");
			for (User u : users.values())
				if (type.equals(u.thirdType) && code.equals(u.thirdCode)) {
					recordClient(u, r);
					return loginReply(u, device, "is_new", "0");
				}
			User u = newUser(false, empty(r.b("nickname")) ? type + "用户" : r.b("nickname"));
			u.thirdType = type;
			u.thirdCode = code;
			u.sex = nz(r.b("sex"));
			recordClient(u, r);
			return loginReply(u, device, "is_new", "1");
		}
		if (r.q("mobile") != null) {
			User u = userByMobile(r.q("mobile"));
			if (u == null || u.secret == null || !u.secret.equals(r.q("secret"))) throw fail("手机号或密码错误");
			recordClient(u, r);
			return loginReply(u, device);
		}
		if (empty(device)) throw fail("缺少设备标识");
		User guest = null;
		for (User u : users.values()) if (u.guest && device.equals(u.device)) guest = u;
		if (guest == null) guest = newUser(true, "游客");
		recordClient(guest, r);
		return loginReply(guest, device);
	}

	// ---- profile, mine, settings ----

	/** checks and applies the nickname/sex/birthday fields a body carries */
	private String[] profileFields(Req r, String nickname, String sex, String birthday) {
		if (r.b("nickname") != null) {
			nickname = r.b("nickname").trim();
			if (nickname.isEmpty() || nickname.length() > 10) throw fail("昵称应为1到10个字");
		}
		if (r.b("sex") != null) {
			sex = r.b("sex");
			if (!sex.equals("男") && !sex.equals("女")) throw fail("性别只能是男或女");
		}
		if (r.b("birthday") != null) {
			birthday = r.b("birthday");
			if (!pastDate(birthday)) throw fail("生日应为不晚于今天的日期");
		}
		return new String[] {nickname, sex, birthday};
	}

	private Map<String, Object> updateinfo(Req r) {
		User u = me(r);
		String[] f = profileFields(r, u.nickname, u.sex, u.birthday);
		u.nickname = f[0];
		u.sex = f[1];
		u.birthday = f[2];
		if (r.b("client_token") != null) u.clientToken = r.b("client_token");
		return reply(0, "修改成功");
	}

	private Map<String, Object> userInfo(Req r) {
		User me = me(r);
		User u = users.get(num(nz(r.q("uid"))));
		if (u == null) throw fail("用户不存在");
		boolean friend = isFriend(me.uid, u.uid);
		List<Object> kids = new ArrayList<Object>();
		for (Child c : childrenOf(u.uid)) kids.add(childInfo(c, me));
		return ok("userinfo", obj("uid", String.valueOf(u.uid), "uname", String.valueOf(u.uid), "nickname", u.nickname, "sex", u.sex,
				"birthday", u.birthday, "icon_id", u.iconFid, "qrcodedata", userQr(u), "status_friend", friend ? "yes" : "no",
				"whose", u.uid == me.uid ? "me" : friend ? "friend" : "other", "childlist", kids));
	}

	private Map<String, Object> myset(Req r) {
		User u = me(r);
		List<Object> html = new ArrayList<Object>();
		String[][] pagesSet = {{"discount", "优惠"}, {"order", "我的订单"}, {"collect", "我的收藏"}};
		for (String[] p : pagesSet)
			html.add(obj("id", p[0], "name", p[1], "thumb_name", p[0] + ".png", "url", HOST + "/web/" + (p[0].equals("order") ? "orders" : p[0]) + "?page=" + p[0]));
		List<Object> opts = new ArrayList<Object>();
		String[][] optSet = {{"sweep", "扫一扫"}, {"friend", "我的好友"}, {"child", "我的孩子"}, {"sysset", "设置"}, {"callus", "联系我们"}};
		for (String[] o : optSet) opts.add(obj("id", o[0], "name", o[1], "thumb_name", o[0] + ".png"));
		return ok("phone", PHONE, "base_url", HOST + "/static/mine/", "img_bg_name", "mine_bg.png", "children_id", activeChild(u),
				"myinfo", obj("uid", String.valueOf(u.uid), "uname", String.valueOf(u.uid), "nickname", u.nickname, "sex", u.sex,
						"birthday", u.birthday, "icon_id", u.iconFid, "qrcodedata", userQr(u)),
				"htmlset", html, "optlist", opts);
	}

	private Map<String, Object> sysset(Req r) {
		me(r);
		List<Object> set = new ArrayList<Object>();
		String[][] items = {{"share", "分享给好友"}, {"clean", "清除缓存"}, {"feedback", "意见反馈"}, {"update", "检查更新"}, {"logout", "退出登录"}};
		for (String[] s : items) set.add(obj("id", s[0], "name", s[1], "thumb_name", s[0] + ".png"));
		return ok("base_url", HOST + "/static/setting/", "setlist", set);
	}

	private Map<String, Object> feedback(Req r) {
		User u = me(r);
		if (empty(r.b("detail"))) throw fail("请填写反馈内容");
		feedback.add(obj("uid", u.uid, "detail", r.b("detail"), "contact_way", nz(r.b("contact_way")), "createtime", now()));
		return reply(0, "感谢您的反馈");
	}

	// ---- friends ----

	boolean isFriend(int a, int b) {
		Map<Integer, String> m = friends.get(a);
		return m != null && m.containsKey(b);
	}

	private Map<Integer, String> friendsOf(int uid) {
		Map<Integer, String> m = friends.get(uid);
		if (m == null) friends.put(uid, m = new LinkedHashMap<Integer, String>());
		return m;
	}

	Map<String, Object> friendInfo(User u) {
		List<Object> kids = new ArrayList<Object>();
		for (Child c : childrenOf(u.uid)) kids.add(obj("id", c.id, "nickname", c.nickname, "icon_id", c.iconFid, "sex", c.sex));
		return obj("uid", String.valueOf(u.uid), "nickname", u.nickname, "icon_id", u.iconFid, "delable", "1", "py", Pages.initial(u.nickname),
				"childlist", kids);
	}

	private Map<String, Object> friendList(Req r) {
		final User me = me(r);
		final Map<Integer, String> mine = friendsOf(me.uid);
		List<Integer> ids = new ArrayList<Integer>(mine.keySet());
		if ("nickname".equals(r.q("orderby"))) {
			Collections.sort(ids, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					String na = users.get(a).nickname, nb = users.get(b).nickname;
					int c = Pages.initial(na).compareTo(Pages.initial(nb));
					return c != 0 ? c : na.compareTo(nb);
				}
			});
		} else {
			Collections.reverse(ids); // newest friendship first
		}
		List<Object> list = new ArrayList<Object>();
		for (Integer id : ids) list.add(friendInfo(users.get(id)));
		return ok("friendlist", list);
	}

	private FriendRequest pendingRequest(int from, int to) {
		for (FriendRequest f : friendRequests) if (f.fromUid == from && f.toUid == to && f.status.equals("pending")) return f;
		return null;
	}

	private Map<String, Object> reqingFriendList(Req r) {
		User me = me(r);
		List<Object> list = new ArrayList<Object>();
		Set<Integer> seen = new LinkedHashSet<Integer>();
		for (int i = friendRequests.size() - 1; i >= 0; i--) {
			FriendRequest f = friendRequests.get(i);
			if (f.toUid == me.uid && f.status.equals("pending") && seen.add(f.fromUid)) list.add(friendInfo(users.get(f.fromUid)));
		}
		return ok("friendlist", list);
	}

	private Map<String, Object> ignoreFriendReq(Req r) {
		User me = me(r);
		FriendRequest f = pendingRequest(num(nz(r.q("friend_uid"))), me.uid);
		if (f == null) throw fail("没有该好友请求");
		f.status = "ignored";
		return ok();
	}

	private Map<String, Object> searchUser(Req r) {
		User me = me(r);
		String text = r.b("search_text");
		if (empty(text)) throw fail("请输入搜索内容");
		text = text.trim();
		List<Object> list = new ArrayList<Object>();
		for (User u : users.values()) {
			if (u.uid == me.uid || u.guest || !registered(u)) continue;
			if (u.nickname.contains(text) || text.equals(u.mobile) || text.equals(String.valueOf(u.uid))) list.add(friendInfo(u));
		}
		return ok("userlist", list, "cursor", "");
	}

	private Map<String, Object> reqFriend(Req r) {
		User me = me(r);
		User u = user(r.q("uid"));
		if (u.uid == me.uid) throw fail("不能添加自己为好友");
		if (isFriend(me.uid, u.uid)) throw fail("你们已经是好友了");
		if (pendingRequest(me.uid, u.uid) != null) return reply(0, "已申请");
		FriendRequest f = new FriendRequest();
		f.fromUid = me.uid;
		f.toUid = u.uid;
		friendRequests.add(f);
		message(u.uid, "friendreq", me, "XXX请求加你为好友", String.valueOf(me.uid));
		return reply(0, "已申请");
	}

	private Map<String, Object> agreeFriend(Req r) {
		User me = me(r);
		User u = user(r.q("uid"));
		FriendRequest f = pendingRequest(u.uid, me.uid);
		if (f == null) {
			if (isFriend(me.uid, u.uid)) return ok();
			throw fail("好友请求不存在");
		}
		f.status = "agreed";
		FriendRequest back = pendingRequest(me.uid, u.uid);
		if (back != null) back.status = "agreed";
		String t = now();
		friendsOf(me.uid).put(u.uid, t);
		friendsOf(u.uid).put(me.uid, t);
		dealt(me.uid, "friendreq", String.valueOf(u.uid), null);
		message(u.uid, "friendagree", me, "XXX同意了你的好友请求", String.valueOf(me.uid));
		return ok();
	}

	private Map<String, Object> delFriend(Req r) {
		User me = me(r);
		User u = user(r.q("uid"));
		if (!isFriend(me.uid, u.uid)) throw fail("你们还不是好友");
		friendsOf(me.uid).remove(u.uid);
		friendsOf(u.uid).remove(me.uid);
		return ok();
	}

	// ---- children ----

	List<Child> childrenOf(int uid) {
		List<Child> list = new ArrayList<Child>();
		for (Child c : children.values()) if (!c.showcase && c.parents.containsKey(uid)) list.add(c);
		return list;
	}

	String childQr(Child c) {
		return HOST + "/web/qr?type=child&id=" + c.id;
	}

	Map<String, Object> childInfo(Child c, User viewer) {
		List<Object> parents = new ArrayList<Object>();
		for (Map.Entry<Integer, String> e : c.parents.entrySet()) {
			User p = users.get(e.getKey());
			parents.add(obj("uid", String.valueOf(p.uid), "nickname", p.nickname, "icon_id", p.iconFid, "relation", e.getValue()));
		}
		boolean mine = c.parents.containsKey(viewer.uid);
		return obj("id", c.id, "nickname", c.nickname, "icon_id", c.iconFid, "sex", c.sex, "birthday", c.birthday, "qrcodedata", childQr(c),
				"delable", mine && !c.showcase ? "1" : "0", "whose", mine ? "mine" : c.showcase ? "giraffe" : "friend", "parentlist", parents);
	}

	Child child(String id) {
		Child c = id == null ? null : children.get(id);
		if (c == null) throw fail("孩子不存在");
		return c;
	}

	Child myChild(User me, String id) {
		Child c = child(id);
		if (!c.parents.containsKey(me.uid)) throw fail("你不是该孩子的家长");
		return c;
	}

	private Map<String, Object> childList(Req r) {
		User me = me(r);
		List<Object> mine = new ArrayList<Object>(), ofFriends = new ArrayList<Object>(), giraffe = new ArrayList<Object>();
		for (Child c : children.values()) {
			if (c.showcase) giraffe.add(childInfo(c, me));
			else if (c.parents.containsKey(me.uid)) mine.add(childInfo(c, me));
			else for (Integer p : c.parents.keySet()) {
				if (isFriend(me.uid, p)) {
					ofFriends.add(childInfo(c, me));
					break;
				}
			}
		}
		return ok("mychildlist", mine, "friendchildlist", ofFriends, "giraffechildlist", giraffe);
	}

	private Map<String, Object> updateChild(Req r) {
		Child c = myChild(me(r), r.q("child_id"));
		if (c.showcase) throw fail("不能修改");
		String[] f = profileFields(r, c.nickname, c.sex, c.birthday);
		c.nickname = f[0];
		c.sex = f[1];
		c.birthday = f[2];
		return reply(0, "修改成功");
	}

	static String otherRelation(String relation) {
		return "爸爸".equals(relation) ? "妈妈" : "爸爸";
	}

	private Map<String, Object> addChild(Req r) {
		User me = me(r);
		String relation = r.b("relation");
		if (!"爸爸".equals(relation) && !"妈妈".equals(relation)) throw fail("请选择你和孩子的关系");
		if (r.b("nickname") == null || r.b("sex") == null || r.b("birthday") == null) throw fail("请填写孩子的昵称、性别和生日");
		String[] f = profileFields(r, null, null, null);
		Child c = new Child();
		c.id = next();
		c.nickname = f[0];
		c.sex = f[1];
		c.birthday = f[2];
		do c.inviteCode = String.format("%06d", random.nextInt(1000000)); while (childByCode(c.inviteCode) != null);
		c.parents.put(me.uid, relation);
		children.put(c.id, c);
		return ok("id", c.id);
	}

	Child childByCode(String code) {
		for (Child c : children.values()) if (c.inviteCode.equals(code)) return c;
		return null;
	}

	private Map<String, Object> delChild(Req r) {
		User me = me(r);
		Child c = myChild(me, r.q("child_id"));
		if (c.showcase) throw fail("不能删除");
		c.parents.remove(me.uid);
		if (c.parents.isEmpty()) {
			children.remove(c.id);
			for (Iterator<Grow> it = grows.values().iterator(); it.hasNext(); ) if (it.next().childId.equals(c.id)) it.remove();
		}
		return ok();
	}

	private Map<String, Object> reqBecomeParent(Req r) {
		User me = me(r);
		Child c = child(r.b("child_id"));
		String relation = r.b("relation");
		if (c.showcase) throw fail("不能申请成为该孩子的家长");
		if (c.parents.containsKey(me.uid)) throw fail("你已经是该孩子的家长");
		if (!"爸爸".equals(relation) && !"妈妈".equals(relation)) throw fail("请选择你和孩子的关系");
		if (c.parents.containsValue(relation)) throw fail("该孩子已有" + relation);
		for (ParentRequest p : parentRequests) if (!p.done && p.reqUid == me.uid && p.childId.equals(c.id)) return reply(0, "申请已发出");
		ParentRequest p = new ParentRequest();
		p.reqUid = me.uid;
		p.childId = c.id;
		p.relation = relation;
		parentRequests.add(p);
		for (Integer parent : c.parents.keySet()) message(parent, "parentreq", me, "XXX申请成为" + c.nickname + "的" + relation, c.id);
		return reply(0, "申请已发出");
	}

	private Map<String, Object> agreeBecomeParent(Req r) {
		User me = me(r);
		Child c = myChild(me, r.q("child_id"));
		int reqUid = num(nz(r.q("req_uid")));
		ParentRequest p = null;
		for (ParentRequest x : parentRequests) if (!x.done && x.reqUid == reqUid && x.childId.equals(c.id)) p = x;
		if (p == null) {
			if (c.parents.containsKey(reqUid)) return ok();
			throw fail("申请不存在");
		}
		if (c.parents.containsValue(p.relation)) throw fail("该孩子已有" + p.relation);
		p.done = true;
		c.parents.put(reqUid, p.relation);
		for (Integer parent : c.parents.keySet()) dealt(parent, "parentreq", String.valueOf(reqUid), c.id);
		message(reqUid, "parentagree", me, "XXX同意你成为" + c.nickname + "的" + p.relation, c.id);
		return ok();
	}

	private Map<String, Object> becomeParentByCode(Req r) {
		User me = me(r);
		Child c = empty(r.q("code")) ? null : childByCode(r.q("code").trim());
		if (c == null || c.showcase) throw fail("邀请码无效");
		if (c.parents.containsKey(me.uid)) throw fail("你已经是该孩子的家长");
		if (c.parents.size() >= 2) throw fail("该孩子已有爸爸和妈妈");
		String relation = otherRelation(c.parents.values().iterator().next());
		for (Integer parent : c.parents.keySet()) message(parent, "addchild", me, "XXX通过邀请码成为了" + c.nickname + "的" + relation, c.id);
		c.parents.put(me.uid, relation);
		return ok();
	}

	// ---- files ----

	/** the bytes of the multipart part "uploadfile", or null */
	byte[] uploadPart(Req r) {
		String ct = nz(r.contentType);
		int bi = ct.indexOf("boundary=");
		if (!ct.startsWith("multipart/") || bi < 0) return null;
		String boundary = ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
		byte[] delim = ("\r\n--" + boundary).getBytes(LATIN1);
		byte[] raw = r.raw;
		int pos = indexOf(raw, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (pos >= 0) {
			int head = pos + delim.length; // past "--boundary\r\n"
			int headEnd = indexOf(raw, "\r\n\r\n".getBytes(LATIN1), head);
			if (headEnd < 0) return null;
			int end = indexOf(raw, delim, headEnd + 4);
			if (end < 0) return null;
			if (new String(raw, head, headEnd - head, LATIN1).contains("name=\"uploadfile\"")) return Arrays.copyOfRange(raw, headEnd + 4, end);
			pos = end + 2;
		}
		return null;
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	FileData storeUpload(User me, Req r) {
		byte[] bytes = uploadPart(r);
		if (bytes == null || bytes.length == 0) throw fail("请选择要上传的图片");
		FileData f = new FileData();
		f.fid = next();
		f.owner = me.uid;
		f.bytes = bytes;
		boolean png = bytes.length > 4 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
		boolean gif = bytes.length > 4 && bytes[0] == 'G' && bytes[1] == 'I';
		f.contentType = png ? "image/png" : gif ? "image/gif" : "image/jpeg";
		files.put(f.fid, f);
		return f;
	}

	private Map<String, Object> uploadIcon(Req r) {
		User me = me(r);
		String type = r.q("type");
		if ("user".equals(type)) {
			if (num(nz(r.q("id"))) != me.uid) throw fail("只能修改自己的头像");
			FileData f = storeUpload(me, r);
			me.iconFid = f.fid;
			return reply(0, "上传成功", "fid", f.fid, "id", f.fid);
		}
		if ("child".equals(type)) {
			Child c = myChild(me, r.q("id"));
			FileData f = storeUpload(me, r);
			c.iconFid = f.fid;
			return reply(0, "上传成功", "fid", f.fid, "id", f.fid);
		}
		throw fail("头像类型错误");
	}

	private Map<String, Object> upload(Req r) {
		FileData f = storeUpload(me(r), r);
		return reply(0, "上传成功", "fid", f.fid, "id", f.fid, "order", nz(r.q("order")));
	}

	// ---- activities, collects, consults ----

	String typeName(String typeId) {
		for (ActivityType t : activityTypes) if (t.kind.equals("type") && t.id.equals(typeId)) return t.name;
		return "";
	}

	Activity activity(String id) {
		Activity a = id == null ? null : activities.get(id);
		if (a == null) throw fail("活动不存在");
		return a;
	}

	static String detailUrl(Activity a) {
		return HOST + "/web/activity?activity_id=" + a.id + "&linker_app=share";
	}

	static String cover(Activity a) {
		return HOST + "/static/activity/" + a.id + ".png";
	}

	private Map<String, Object> activityTypes() {
		List<Object> types = new ArrayList<Object>(), conditions = new ArrayList<Object>();
		for (ActivityType t : activityTypes) {
			Map<String, Object> m = obj("id", t.id, "name", t.name, "thumb_name", t.kind + t.id + ".png", "thumb_active_name", t.kind + t.id + "_active.png");
			if (t.kind.equals("type")) m.put("position", t.position);
			(t.kind.equals("type") ? types : conditions).add(m);
		}
		return ok("base_url", HOST + "/static/activitytype/", "typelist", types, "conditionlist", conditions);
	}

	Map<String, Object> recordActivity(Activity a) {
		return obj("id", a.id, "title", a.title, "type_id", a.typeId, "type_name", typeName(a.typeId), "orgname", a.orgname, "growtime", a.date,
				"enddate", a.enddate, "img_index", cover(a));
	}

	Set<String> favoritesOf(int uid) {
		Set<String> s = favorites.get(uid);
		if (s == null) favorites.put(uid, s = new LinkedHashSet<String>());
		return s;
	}

	private List<Object> collectList(User me) {
		List<Object> list = new ArrayList<Object>();
		for (String id : favoritesOf(me.uid)) list.add(recordActivity(activities.get(id)));
		return list;
	}

	private Map<String, Object> listForGrow(Req r) {
		User me = me(r);
		Set<String> joined = new LinkedHashSet<String>();
		for (Order o : orders.values()) if (o.uid == me.uid && "已支付".equals(o.payState)) joined.add(o.activityId);
		List<Object> list = new ArrayList<Object>();
		for (String id : joined) list.add(recordActivity(activities.get(id)));
		return ok("activitylist", list, "collectlist", collectList(me));
	}

	int collectCount(String activityId) {
		int n = 0;
		for (Set<String> s : favorites.values()) if (s.contains(activityId)) n++;
		return n;
	}

	private Map<String, Object> collect(Req r) {
		User me = me(r);
		Activity a = activity(r.q("activity_id"));
		Set<String> mine = favoritesOf(me.uid);
		boolean now = !mine.remove(a.id);
		if (now) mine.add(a.id);
		return reply(0, now ? "收藏成功" : "已取消收藏", "collect_num", String.valueOf(collectCount(a.id)), "is_collect", now ? "1" : "0");
	}

	/** body {activity_id, detail, consult_id ("" for a new question, else the consult replied to), fid} */
	private Map<String, Object> addConsult(Req r) {
		User me = me(r);
		Activity a = activity(r.b("activity_id"));
		if (empty(r.b("detail"))) throw fail("请输入内容");
		Consult c = new Consult();
		c.id = next();
		c.activityId = a.id;
		c.uid = me.uid;
		c.detail = r.b("detail");
		c.fid = nz(r.b("fid"));
		c.replyToId = nz(r.b("consult_id"));
		c.rootId = c.id;
		c.createtime = now();
		if (!c.replyToId.isEmpty()) {
			Consult to = consult(c.replyToId);
			c.rootId = to.rootId;
			if (to.uid != me.uid) message(to.uid, "consultreply", me, "XXX回复了你在“" + a.title + "”的提问", a.id);
		}
		consults.add(c);
		return ok("id", c.id);
	}

	Consult consult(String id) {
		for (Consult c : consults) if (c.id.equals(id)) return c;
		throw fail("回复的内容不存在");
	}

	private Map<String, Object> consultList(Req r) {
		me(r);
		Activity a = activity(r.q("activity_id"));
		List<Object> list = new ArrayList<Object>();
		String root = r.q("consult_id");
		if (empty(root) || root.equals("0")) { // the questions, newest first, each with its latest reply
			for (int i = consults.size() - 1; i >= 0; i--) {
				Consult q = consults.get(i);
				if (!q.activityId.equals(a.id) || !q.id.equals(q.rootId)) continue;
				Consult last = null;
				int n = 0;
				for (Consult c : consults) if (c.rootId.equals(q.id) && c != q) { last = c; n++; }
				User asker = users.get(q.uid), replier = last == null ? asker : users.get(last.uid);
				list.add(obj("id", q.id, "uid", String.valueOf(replier.uid), "nickname", replier.nickname, "icon_id", asker.iconFid,
						"detail", last == null ? "" : last.detail, "fid", q.fid, "createtime", last == null ? q.createtime : last.createtime, "reply_num", n,
						"be_reply_id", q.id, "be_reply_uid", String.valueOf(asker.uid), "be_reply_nickname", asker.nickname,
						"be_reply_detail", q.detail, "be_reply_createtime", q.createtime));
			}
		} else { // one question and its replies, oldest first
			for (Consult c : consults) {
				if (!c.rootId.equals(root)) continue;
				User u = users.get(c.uid);
				Map<String, Object> m = obj("id", c.id, "uid", String.valueOf(u.uid), "nickname", u.nickname, "icon_id", u.iconFid, "detail", c.detail,
						"fid", c.fid, "createtime", c.createtime, "reply_num", 0);
				if (!c.replyToId.isEmpty() && !c.replyToId.equals(root)) {
					Consult to = consult(c.replyToId);
					User tu = users.get(to.uid);
					m.putAll(obj("be_reply_id", to.id, "be_reply_uid", String.valueOf(tu.uid), "be_reply_nickname", tu.nickname,
							"be_reply_detail", to.detail, "be_reply_createtime", to.createtime));
				}
				list.add(m);
			}
		}
		return ok("consultlist", list);
	}

	// ---- orders and payment ----

	static String distance(Activity a, String lat, String lng) {
		double la, ln;
		try {
			la = Double.parseDouble(lat);
			ln = Double.parseDouble(lng);
		} catch (RuntimeException e) {
			return "";
		}
		// no location fix: the app sends its defaults, 0/0 (order form) or -1/-1 (home page)
		if (la < -90 || la > 90 || (la == ln && (la == 0 || la == -1))) return "";
		double dLat = Math.toRadians(a.lat - la), dLng = Math.toRadians(a.lng - ln);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(la)) * Math.cos(Math.toRadians(a.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return String.format("%.1fkm", 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)));
	}

	Order myOrder(User me, String orderNo) {
		Order o = orderNo == null ? null : orders.get(orderNo);
		if (o == null || o.uid != me.uid) throw fail("订单不存在");
		return o;
	}

	private Map<String, Object> orderBook(Req r) {
		User me = me(r);
		Activity a = activity(r.q("activity_id"));
		Order old = empty(r.q("order_no")) ? null : myOrder(me, r.q("order_no"));
		Order last = old;
		for (Order o : orders.values()) if (last == null && o.uid == me.uid) last = o;
		List<Object> tickets = new ArrayList<Object>();
		for (Ticket t : a.tickets) {
			int n = 0;
			if (old != null) for (OrderTicket ot : old.tickets) if (ot.ticketId.equals(t.id)) n++;
			tickets.add(obj("ticket_id", t.id, "ticket_name", t.name, "ticket_fee", String.valueOf(t.fee), "ticket_num", String.valueOf(n)));
		}
		return ok("detail", obj("activity_id", a.id, "title", a.title, "img_index", cover(a), "addr_desc", a.addr,
				"distance", distance(a, nz(r.q("lat")), nz(r.q("lng"))), "type_id", a.typeId, "type_name", typeName(a.typeId),
				"date_desc", a.dateDesc, "time_desc", a.timeDesc, "enddate", a.enddate,
				"buyer_name", last == null ? (registered(me) ? me.nickname : "") : last.buyerName,
				"buyer_phone", last == null ? nz(me.mobile) : last.buyerPhone, "ticketlist", tickets));
	}

	private Map<String, Object> addOrder(Req r) {
		User me = me(r);
		Activity a = activity(r.b("activity_id"));
		String payType = r.b("pay_type");
		if (!"支付宝支付".equals(payType) && !"微信支付".equals(payType)) throw fail("请选择支付方式");
		if (empty(r.b("buyer_name"))) throw fail("请填写联系人姓名");
		if (r.b("buyer_phone") == null || !r.b("buyer_phone").trim().matches("1\\d{10}")) throw fail("请填写正确的手机号");
		Order o = new Order();
		JsonElement list = r.body == null ? null : r.body.get("ticketlist");
		for (JsonElement e : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
			JsonObject t = e.getAsJsonObject();
			Ticket ticket = null;
			for (Ticket x : a.tickets) if (t.has("ticket_id") && x.id.equals(t.get("ticket_id").getAsString())) ticket = x;
			if (ticket == null) throw fail("票种不存在");
			int n = t.has("ticket_num") ? num(t.get("ticket_num").getAsString()) : -1;
			if (n < 0) throw fail("票数不正确");
			for (int i = 0; i < n; i++) {
				OrderTicket ot = new OrderTicket();
				ot.ticketId = ticket.id;
				ot.name = ticket.name;
				ot.fee = ticket.fee;
				o.tickets.add(ot);
				o.totalFee += ticket.fee;
			}
		}
		if (o.tickets.isEmpty()) throw fail("请选择票数");
		if (o.totalFee != num(nz(r.b("total_fee")))) throw fail("订单金额不正确，应为" + o.totalFee + "元");
		o.orderNo = new SimpleDateFormat("yyyyMMdd").format(new Date()) + next();
		o.uid = me.uid;
		o.activityId = a.id;
		o.buyerName = r.b("buyer_name").trim();
		o.buyerPhone = r.b("buyer_phone").trim();
		o.payType = payType;
		o.createtime = now();
		orders.put(o.orderNo, o);
		return ok("order_no", o.orderNo, "total_fee", String.valueOf(o.totalFee));
	}

	Map<String, Object> orderInfo(Order o) {
		Activity a = activities.get(o.activityId);
		List<Object> tickets = new ArrayList<Object>();
		for (OrderTicket t : o.tickets)
			tickets.add(obj("ticket_id", t.ticketId, "ticket_name", t.name, "ticket_fee", String.valueOf(t.fee), "code", t.code, "is_use", t.isUse));
		String payable = "未支付".equals(o.payState) ? "1" : "0";
		return obj("order_no", o.orderNo, "title", a.title, "img_index", cover(a), "activity_id", a.id, "activity_detail_url", detailUrl(a),
				"type_id", a.typeId, "type_name", typeName(a.typeId), "date_desc", a.dateDesc, "time_desc", a.timeDesc, "addr_desc", a.addr,
				"buyer_name", o.buyerName, "buyer_phone", o.buyerPhone, "total_fee", String.valueOf(o.totalFee), "pay_state", o.payState,
				"pay_type", o.payType, "pay_time", o.payTime, "createtime", o.createtime, "enddate", a.enddate, "payable", payable,
				"updateable", payable, "ticketlist", tickets);
	}

	private Trade newTrade(Req r, String payType) {
		Order o = myOrder(me(r), r.b("order_no"));
		if (!"未支付".equals(o.payState)) throw fail("订单" + o.payState);
		Trade t = new Trade();
		t.outTradeNo = o.orderNo + next();
		t.orderNo = o.orderNo;
		t.payType = payType;
		trades.put(t.outTradeNo, t);
		return t;
	}

	private Map<String, Object> alipayTrade(Req r) {
		Trade t = newTrade(r, "支付宝支付");
		Order o = orders.get(t.orderNo);
		Activity a = activities.get(o.activityId);
		String fee = o.totalFee + ".00";
		String body = a.title + " " + o.tickets.size() + "张";
		// The sign here is a lowercase hex SHA-1 of the partner, trade number, fee, title and body
		// joined together. Alipay expects the order string to be signed with the merchant's RSA
		// private key, so the Alipay SDK would not accept this sign as valid.
		return ok("partner", PAY_PARTNER, "seller_id", "pay@funapp.example", "subject", a.title, "body", body, "total_fee", fee,
				"out_trade_no", t.outTradeNo, "notify_url", API + "/pay/alipay_notify",
				"sign", sha1(PAY_PARTNER + t.outTradeNo + fee + a.title + body));
	}

	private Map<String, Object> wxpayTrade(Req r) {
		Trade t = newTrade(r, "微信支付");
		// In this stub, the prepay id is simply "wx" plus the trade number. In WeChat Pay, the
		// prepay id comes from WeChat's unified-order API.
		String nonce = randomToken(), time = String.valueOf(System.currentTimeMillis() / 1000), prepay = "wx" + t.outTradeNo;
		// The sign here is a SHA-1 of four values joined together. WeChat Pay instead signs the
		// sorted key=value pairs, including appid, package and the merchant key, with MD5 or
		// HMAC-SHA256, so the WeChat SDK would reject this sign.
		return ok("out_trade_no", t.outTradeNo, "partnerid", PAY_PARTNER, "prepayid", prepay, "wxpackage", "Sign=WXPay", "noncestr", nonce,
				"timestamp", time, "sign", sha1(PAY_PARTNER + prepay + nonce + time));
	}

	private Map<String, Object> tradeInfo(Req r) {
		User me = me(r);
		Trade t = r.q("out_trade_no") == null ? null : trades.get(r.q("out_trade_no"));
		if (t == null) throw fail("交易不存在");
		Order o = myOrder(me, t.orderNo);
		return ok("tradeinfo", obj("out_trade_no", t.outTradeNo, "pay_type", t.payType, "pay_state", o.payState, "nums", String.valueOf(o.tickets.size()),
				"pay_time", o.payTime));
	}

	// ---- growth records and comments ----

	Grow grow(String id) {
		Grow g = id == null ? null : grows.get(id);
		if (g == null) throw fail("成长记录不存在");
		return g;
	}

	Map<String, Object> growInfo(Grow g) {
		return obj("id", g.id, "title", g.title, "orgname", g.orgname, "growtime", g.growtime, "detail", g.detail, "type_id", g.typeId,
				"type_name", typeName(g.typeId), "activity_id", g.activityId, "fid", join(g.fids));
	}

	static String join(List<String> l) {
		StringBuilder sb = new StringBuilder();
		for (String s : l) sb.append(sb.length() == 0 ? "" : ",").append(s);
		return sb.toString();
	}

	private void growFields(Grow g, Req r) {
		if (empty(r.b("title"))) throw fail("请填写标题");
		if (r.b("growtime") == null || !pastDate(r.b("growtime"))) throw fail("请选择不晚于今天的日期");
		List<String> fids = new ArrayList<String>();
		for (String f : nz(r.b("fid")).split(",")) {
			if (f.trim().isEmpty()) continue;
			if (!files.containsKey(f.trim())) throw fail("图片不存在");
			fids.add(f.trim());
		}
		g.title = r.b("title").trim();
		g.orgname = nz(r.b("orgname"));
		g.growtime = r.b("growtime");
		g.detail = nz(r.b("detail"));
		g.activityId = nz(r.b("activity_id"));
		g.typeId = nz(r.b("type_id"));
		g.enddate = nz(r.b("enddate"));
		g.fids = fids;
	}

	/** tells the child's other parents and the author's friends */
	private void notifyGrow(User me, Child c, String type, String detail) {
		Set<Integer> to = new LinkedHashSet<Integer>(c.parents.keySet());
		to.addAll(friendsOf(me.uid).keySet());
		to.remove(me.uid);
		for (Integer uid : to) message(uid, type, me, detail, c.id);
	}

	private Map<String, Object> addGrow(Req r) {
		User me = me(r);
		Child c = myChild(me, r.q("child_id"));
		Grow g = new Grow();
		growFields(g, r);
		g.id = next();
		g.childId = c.id;
		g.uid = me.uid;
		g.createtime = now();
		grows.put(g.id, g);
		notifyGrow(me, c, "growadd", "XXX为" + c.nickname + "添加了新的成长记录“" + g.title + "”");
		return ok("id", g.id);
	}

	private Map<String, Object> updateGrow(Req r) {
		User me = me(r);
		Grow g = grow(r.q("grow_id"));
		Child c = myChild(me, g.childId);
		growFields(g, r);
		notifyGrow(me, c, "growupdate", "XXX更新了" + c.nickname + "的成长记录“" + g.title + "”");
		return ok();
	}

	private Map<String, Object> delGrow(Req r) {
		User me = me(r);
		Grow g = grow(r.q("grow_id"));
		myChild(me, g.childId);
		grows.remove(g.id);
		for (Iterator<Comment> it = comments.iterator(); it.hasNext(); ) if (it.next().growId.equals(g.id)) it.remove();
		return ok();
	}

	List<Comment> commentsOf(String growId) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments) if (c.growId.equals(growId)) list.add(c);
		return list;
	}

	private Map<String, Object> commentList(Req r) {
		me(r);
		Grow g = grow(r.q("grow_id"));
		List<Object> good = new ArrayList<Object>(), list = new ArrayList<Object>();
		for (Integer uid : g.likes) good.add(obj("nickname", users.get(uid).nickname));
		for (Comment c : commentsOf(g.id)) {
			User u = users.get(c.uid);
			String to = "";
			for (Comment x : comments) if (x.id.equals(c.replyToId)) to = users.get(x.uid).nickname;
			list.add(obj("id", c.id, "uid", String.valueOf(u.uid), "nickname", u.nickname, "icon_id", u.iconFid, "detail", c.detail,
					"createtime", c.createtime, "be_comemnt_nickname", to));
		}
		return ok("growinfo", growInfo(g), "gooduserlist", good, "commentlist", list, "count", String.valueOf(list.size()));
	}

	private Map<String, Object> addComment(Req r) {
		User me = me(r);
		Grow g = grow(r.b("grow_id"));
		if (empty(r.b("detail"))) throw fail("评论内容不能为空");
		Comment to = null;
		if (!empty(r.b("comment_id"))) {
			for (Comment x : commentsOf(g.id)) if (x.id.equals(r.b("comment_id"))) to = x;
			if (to == null) throw fail("评论不存在");
			if (to.uid == me.uid) throw fail("不能回复自己的评论");
		}
		Comment c = new Comment();
		c.id = next();
		c.growId = g.id;
		c.uid = me.uid;
		c.detail = r.b("detail");
		c.replyToId = to == null ? "" : to.id;
		c.createtime = now();
		comments.add(c);
		if (to != null) message(to.uid, "commentreply", me, "XXX回复了你的评论：" + c.detail, g.id);
		else if (g.uid != me.uid) message(g.uid, "growcomment", me, "XXX评论了你的成长记录“" + g.title + "”：" + c.detail, g.id);
		return ok();
	}

	/** a like, sent by the grow page itself */
	Map<String, Object> like(User me, Grow g) {
		if (g.likes.add(me.uid) && g.uid != me.uid) message(g.uid, "growgood", me, "XXX赞了你的成长记录“" + g.title + "”", g.id);
		return ok("good_num", String.valueOf(g.likes.size()));
	}

	// ---- share and messages ----

	private Map<String, Object> share(Req r) {
		User me = me(r);
		String type = nz(r.b("type")), id = nz(r.b("id"));
		String logo = HOST + "/static/share/logo.png";
		String title = "长颈鹿APP", content, url, thumb = logo;
		if (type.equals("sharetofriend")) {
			url = HOST + "/web/share?type=app&uid=" + me.uid;
			content = me.nickname + "推荐你使用长颈鹿APP，一起记录孩子的成长：" + url;
		} else if (type.equals("invitefriend")) {
			url = HOST + "/web/share?type=invite&uid=" + me.uid;
			content = me.nickname + "邀请你成为长颈鹿APP好友，下载后搜索ID " + me.uid + " 加我为好友：" + url;
		} else if (type.equals("inviteparent")) {
			Child c = myChild(me, id);
			url = HOST + "/web/share?type=invite&uid=" + me.uid;
			content = me.nickname + "邀请你成为" + c.nickname + "的" + otherRelation(c.parents.get(me.uid)) + "，下载长颈鹿APP后输入邀请码" + c.inviteCode
					+ "，一起记录孩子的成长：" + url;
		} else if (type.equals("growshare")) {
			Grow g = grow(id);
			title = g.title;
			content = g.detail.isEmpty() ? g.growtime : g.detail;
			url = HOST + "/web/share?type=grow&grow_id=" + g.id;
			if (!g.fids.isEmpty()) thumb = API + "/file/get?fid=" + g.fids.get(0) + "&type=ori";
		} else if (type.equals("fastshare")) {
			Child c = child(id);
			title = c.nickname + "的成长记录";
			content = empty(r.b("content")) ? title : r.b("content");
			url = empty(r.b("url")) ? HOST + "/web/grow?linker_app=fastshare&child_id=" + c.id : r.b("url");
		} else if (type.equals("url")) {
			if (empty(r.b("url"))) throw fail("分享的地址为空");
			title = empty(r.b("title")) ? title : r.b("title");
			content = nz(r.b("content"));
			url = r.b("url");
		} else {
			throw fail("不支持的分享类型");
		}
		shares.add(obj("uid", me.uid, "from", nz(r.b("from")), "to", nz(r.b("to")), "type", type, "id", id, "url", url, "createtime", now()));
		return ok("title", title, "content", content, "thumb_url", thumb, "url", url);
	}

	/** body {uid (a friend), activity_id}: the friend gets the activity recommended in a cjlactivitydetail message */
	private Map<String, Object> shareToFriend(Req r) {
		User me = me(r);
		User to = user(r.b("uid"));
		if (!isFriend(me.uid, to.uid)) throw fail("你们还不是好友");
		Activity a = activity(r.b("activity_id"));
		message(to.uid, "cjlactivitydetail", me, "XXX向你推荐了活动“" + a.title + "”", a.id);
		shares.add(obj("uid", me.uid, "from", "web", "to", "friend", "type", "activity", "id", a.id, "url", detailUrl(a), "createtime", now()));
		return ok();
	}

	private Map<String, Object> messageList(Req r) {
		User me = me(r);
		List<Object> list = new ArrayList<Object>();
		for (int i = messages.size() - 1; i >= 0; i--) { // newest first
			Message m = messages.get(i);
			if (m.toUid != me.uid) continue;
			list.add(obj("id", m.id, "type", m.type, "uid", m.uid, "nickname", m.nickname, "icon_id", m.iconId, "detail", m.detail,
					"target_id", m.targetId, "createtime", m.createtime, "is_deal", m.isDeal, "is_notify", "1"));
		}
		return ok("messagelist", list);
	}
}
