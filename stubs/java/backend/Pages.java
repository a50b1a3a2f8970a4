// Stands in for the web pages of the app's own backend, which cannot be had: the plain HTML pages the
// app only shows in WebViews (home, grow, discount, orders, collect, activity detail, share, QR
// target), built from BackendServer's data, with the link conventions the app's WebViewClients
// handle (linker_app=…, fid=…&position=…, order_number=…). Also the generated images and the
// pinyin initial of names.
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;
import backend.Model.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Pages {
	private static final String WEB = BackendServer.HOST + "/web/";
	private final BackendServer s;

	Pages(BackendServer s) {
		this.s = s;
	}

	Reply page(String name, Req r) {
		User viewer = s.tokenUser(r.q("access_token"));
		switch (name) {
		case "home": return home(r, viewer);
		case "grow": return "fastshare".equals(r.q("linker_app")) ? fastShare(r, viewer) : grow(r, viewer);
		case "good": return good(r, viewer);
		case "discount": return discount();
		case "orders": return orders(viewer);
		case "collect": return collect(viewer);
		case "activity": return activity(r, viewer);
		case "folder": return folder(r);
		case "share": return share(r);
		case "qr": return qr(r);
		default:
			Reply nf = html("没有这个页面", "<p>没有这个页面</p>");
			nf.status = 404;
			return nf;
		}
	}

	static String esc(String s) {
		return BackendServer.nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	static String link(String href, String text) {
		return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
	}

	static Reply html(String title, String body) {
		// Unlike jQuery, this $ wraps only the first element that querySelector matches, so
		// .html(h) changes one element where jQuery changes every match. It also returns nothing
		// after setting, so calls cannot be chained. Its .attr(a) gives '' when no element
		// matches, where jQuery gives undefined.
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title><script>"
				// the small part of jQuery the app's injected JavaScript uses: $(el or selector).html(…) / .attr(…)
				+ "function $(s){var e=typeof s=='string'?document.querySelector(s):s;return{html:function(h){if(h===undefined)return e?e.innerHTML:'';if(e)e.innerHTML=h;},"
				+ "attr:function(a){return e?e.getAttribute(a):'';}};}"
				+ "</script></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
		return new Reply("text/html; charset=utf-8", page.getBytes(BackendServer.UTF8));
	}

	static String shareData(String title, String content, String img) {
		return "<div style=\"display:none\"><span class=\"title_app\">" + esc(title) + "</span><span class=\"content_app\">" + esc(content)
				+ "</span><img class=\"img_app\" src=\"" + esc(img) + "\"></div>";
	}

	String activityRow(Activity a) {
		return "<li><img src=\"" + esc(BackendServer.cover(a)) + "\" width=\"48\"> " + link(BackendServer.detailUrl(a), a.title) + " · " + esc(a.orgname)
				+ " · " + esc(a.date) + " · ¥" + minFee(a) + "起</li>";
	}

	private Reply home(Req r, User viewer) {
		String type = r.q("type_id"), text = r.q("search_text");
		StringBuilder b = new StringBuilder("<ul>");
		for (Activity a : s.activities.values()) {
			if (!BackendServer.empty(type) && !"null".equals(type) && !type.equals(a.typeId) && !a.conditions.contains(type)) continue;
			if (!BackendServer.empty(text) && !(a.title + a.orgname + a.addr).contains(text.trim())) continue;
			b.append(activityRow(a));
		}
		b.append("</ul><p>");
		for (ActivityType t : s.activityTypes) if (t.kind.equals("type")) b.append(link(WEB + "folder?folder_id=" + t.id, t.name + "专题")).append(" ");
		b.append("</p>");
		if (viewer == null || viewer.guest) b.append("<p>").append(link(WEB + "home?linker_app=tologin", "登录后报名活动")).append("</p>");
		b.append("<p>").append(link("tel:" + BackendServer.PHONE, "客服电话 " + BackendServer.PHONE)).append("</p>");
		return html("长颈鹿活动", b.toString());
	}

	/** a folder (专题): the activities of one type */
	private Reply folder(Req r) {
		String id = BackendServer.nz(r.q("folder_id"));
		StringBuilder b = new StringBuilder("<ul>");
		for (Activity a : s.activities.values()) if (a.typeId.equals(id)) b.append(activityRow(a));
		return html(s.typeName(id) + "专题", b.append("</ul>").toString());
	}

	boolean canSee(User viewer, Child c) {
		if (c.showcase) return true;
		if (viewer == null) return false;
		for (Integer p : c.parents.keySet()) if (p == viewer.uid || s.isFriend(p, viewer.uid)) return true;
		return false;
	}

	List<Grow> growsOf(String childId) {
		List<Grow> list = new ArrayList<Grow>();
		for (Grow g : s.grows.values()) if (g.childId.equals(childId)) list.add(g);
		Collections.sort(list, new Comparator<Grow>() {
			public int compare(Grow a, Grow b) {
				int c = b.growtime.compareTo(a.growtime);
				return c != 0 ? c : b.createtime.compareTo(a.createtime);
			}
		});
		return list;
	}

	String photos(Grow g) {
		StringBuilder b = new StringBuilder();
		String all = BackendServer.join(g.fids);
		for (int i = 0; i < g.fids.size(); i++)
			b.append("<a href=\"").append(esc(WEB + "grow?fid=" + all + "&position=" + i)).append("\"><img width=\"96\" src=\"")
					.append(esc(BackendServer.API + "/file/get?fid=" + g.fids.get(i) + "&type=ori")).append("\"></a> ");
		return b.toString();
	}

	private Reply grow(Req r, User viewer) {
		Child c = s.children.get(BackendServer.nz(r.q("child_id")));
		if (c == null) return html("成长记录", "<p>还没有孩子。" + link(WEB + "grow?linker_app=add_child", "添加孩子") + "</p>");
		if (!canSee(viewer, c)) return html(c.nickname + "的成长", "<p>只有孩子的家长和他们的好友可以查看</p>");
		boolean parent = viewer != null && c.parents.containsKey(viewer.uid);
		String token = r.q("access_token");
		StringBuilder b = new StringBuilder("<p>");
		b.append(link(WEB + "grow?linker_app=personinfo&child_id=" + c.id, c.nickname + " · " + c.sex + " · " + c.birthday)).append(" ");
		b.append(link(WEB + "grow?linker_app=friends", "好友")).append(" ");
		b.append(link(WEB + "grow?linker_app=fastshare&child_id=" + c.id, "分享成长")).append("</p>");
		b.append("<script>function good(g){var x=new XMLHttpRequest();x.open('GET','").append(WEB).append("good?grow_id='+g+'&access_token=")
				.append(esc(token)).append("');x.onload=function(){location.reload();};x.send();}</script>");
		for (Grow g : growsOf(c.id)) {
			User author = s.users.get(g.uid);
			b.append("<div class=\"grow\"><h2>").append(esc(g.title)).append("</h2><p>").append(esc(g.growtime)).append(" ").append(esc(g.orgname))
					.append(" · ").append(esc(author.nickname)).append("</p><p>").append(esc(g.detail)).append("</p><p>").append(photos(g)).append("</p><p>");
			b.append(link(WEB + "grow?linker_app=comments&grow_id=" + g.id + "&comment_id=comments_" + g.id, "评论"))
					.append("(<span id=\"comments_").append(g.id).append("\">").append(s.commentsOf(g.id).size()).append("</span>) ");
			if (viewer != null && g.likes.contains(viewer.uid)) b.append(link(WEB + "grow?linker_app=alert", "已赞"));
			else b.append("<a href=\"javascript:void(0)\" onclick=\"good('").append(g.id).append("')\">赞</a>");
			b.append("(").append(g.likes.size()).append(") ");
			b.append(link(WEB + "grow?linker_app=actshare&grow_id=" + g.id, "分享")).append(" ");
			if (parent) b.append(link(WEB + "grow?linker_app=actedit&grow_id=" + g.id, "编辑"));
			b.append("</p></div>");
		}
		return html(c.nickname + "的成长", b.toString());
	}

	private Reply fastShare(Req r, User viewer) {
		Child c = s.children.get(BackendServer.nz(r.q("child_id")));
		if (c == null || !canSee(viewer, c)) return html("成长记录", "<p>没有可以分享的成长记录</p>");
		List<Grow> list = growsOf(c.id);
		String img = BackendServer.HOST + "/static/share/logo.png";
		for (Grow g : list) if (!g.fids.isEmpty() && img.endsWith("logo.png")) img = BackendServer.API + "/file/get?fid=" + g.fids.get(0) + "&type=ori";
		StringBuilder b = new StringBuilder(shareData(c.nickname + "的成长记录", c.nickname + "已有" + list.size() + "条成长记录", img));
		for (Grow g : list) b.append("<h2>").append(esc(g.title)).append("</h2><p>").append(esc(g.growtime)).append(" ").append(esc(g.detail))
				.append("</p><p>").append(photos(g)).append("</p>");
		return html(c.nickname + "的成长记录", b.toString());
	}

	private Reply good(Req r, User viewer) {
		Grow g = s.grows.get(BackendServer.nz(r.q("grow_id")));
		if (viewer == null) return s.json(BackendServer.reply(1, "请先登录"));
		if (g == null) return s.json(BackendServer.reply(1, "成长记录不存在"));
		return s.json(s.like(viewer, g));
	}

	private Reply discount() {
		List<Activity> list = new ArrayList<Activity>(s.activities.values());
		Collections.sort(list, new Comparator<Activity>() {
			public int compare(Activity a, Activity b) {
				return minFee(a) - minFee(b);
			}
		});
		StringBuilder b = new StringBuilder("<ul>");
		for (Activity a : list) b.append(activityRow(a));
		return html("优惠活动", b.append("</ul>").toString());
	}

	static int minFee(Activity a) {
		int min = Integer.MAX_VALUE;
		for (Ticket t : a.tickets) min = Math.min(min, t.fee);
		return min;
	}

	private Reply orders(User viewer) {
		if (viewer == null || viewer.guest) return html("我的订单", "<p>请先登录</p>");
		StringBuilder b = new StringBuilder("<ul>");
		List<Order> list = new ArrayList<Order>(s.orders.values());
		Collections.reverse(list);
		int n = 0;
		for (Order o : list) {
			if (o.uid != viewer.uid) continue;
			n++;
			b.append("<li>").append(link(WEB + "orders?order_number=" + o.orderNo, s.activities.get(o.activityId).title)).append(" · ").append(o.tickets.size())
					.append("张 · ¥").append(o.totalFee).append(" · ").append(esc(o.payState)).append(" · ").append(esc(o.createtime)).append("</li>");
		}
		if (n == 0) b.append("<li>还没有订单</li>");
		return html("我的订单", b.append("</ul>").toString());
	}

	private Reply collect(User viewer) {
		if (viewer == null || viewer.guest) return html("我的收藏", "<p>请先登录</p>");
		StringBuilder b = new StringBuilder("<ul>");
		for (String id : s.favoritesOf(viewer.uid)) b.append(activityRow(s.activities.get(id)));
		if (s.favoritesOf(viewer.uid).isEmpty()) b.append("<li>还没有收藏</li>");
		return html("我的收藏", b.append("</ul>").toString());
	}

	private Reply activity(Req r, User viewer) {
		Activity a = s.activities.get(BackendServer.nz(r.q("activity_id")));
		if (a == null) return html("活动不存在", "<p>活动不存在</p>");
		String id = "&activity_id=" + a.id;
		StringBuilder b = new StringBuilder(shareData(a.title, a.orgname + " · " + a.date + " " + a.timeDesc, BackendServer.cover(a)));
		b.append("<img width=\"200\" src=\"").append(esc(BackendServer.cover(a))).append("\"><p>").append(esc(s.typeName(a.typeId))).append(" · ")
				.append(esc(a.orgname)).append("</p><p>时间：").append(esc(a.dateDesc)).append(" ").append(esc(a.timeDesc)).append("</p><p>地点：")
				.append(link(WEB + "activity?linker_app=map" + id + "&lat=" + a.lat + "&lng=" + a.lng + "&name=" + enc(a.orgname) + "&address=" + enc(a.addr), a.addr))
				.append("</p><ul>");
		for (Ticket t : a.tickets) b.append("<li>").append(esc(t.name)).append(" ¥").append(t.fee).append("</li>");
		boolean collected = viewer != null && s.favoritesOf(viewer.uid).contains(a.id);
		// collecting and asking are the screen's own buttons (activity_title_favorite, consult): the page only shows the count
		b.append("</ul><p>").append(link(WEB + "activity?linker_app=order" + id, "我要参加")).append(" ")
				.append(s.collectCount(a.id)).append("人收藏").append(collected ? "（已收藏）" : "").append(" ")
				.append(link("tel:" + BackendServer.PHONE, "电话咨询")).append("</p>");
		return html(a.title, b.toString());
	}

	private Reply share(Req r) {
		String type = BackendServer.nz(r.q("type"));
		String logo = BackendServer.HOST + "/static/share/logo.png";
		if (type.equals("grow")) {
			Grow g = s.grows.get(BackendServer.nz(r.q("grow_id")));
			if (g == null) return html("成长记录不存在", "<p>成长记录不存在</p>");
			String img = g.fids.isEmpty() ? logo : BackendServer.API + "/file/get?fid=" + g.fids.get(0) + "&type=ori";
			return html(g.title, shareData(g.title, g.detail, img) + "<p>" + esc(g.growtime) + " " + esc(g.orgname) + "</p><p>" + esc(g.detail) + "</p><p>"
					+ photos(g) + "</p>");
		}
		User u = s.users.get(BackendServer.num(BackendServer.nz(r.q("uid"))));
		String who = u == null ? "" : u.nickname;
		String text = type.equals("invite") ? who + "邀请你加入长颈鹿APP" : "长颈鹿APP：发现身边的亲子活动，记录孩子的成长";
		return html("长颈鹿APP", shareData("长颈鹿APP", text, logo) + "<p>" + esc(text) + "</p>");
	}

	private Reply qr(Req r) {
		String id = BackendServer.nz(r.q("id"));
		if ("child".equals(r.q("type")) && s.children.containsKey(id)) {
			Child c = s.children.get(id);
			return html(c.nickname, "<p>" + esc(c.nickname) + "，用长颈鹿APP扫一扫，申请成为孩子的家长</p>");
		}
		User u = s.users.get(BackendServer.num(id));
		if ("user".equals(r.q("type")) && u != null) return html(u.nickname, "<p>" + esc(u.nickname) + "（ID " + u.uid + "），用长颈鹿APP扫一扫，加为好友</p>");
		return html("二维码无效", "<p>二维码无效</p>");
	}

	// ---- helpers ----

	private static final int[] GB_CODES = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3,
			0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
	private static final String GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	/** pinyin initial (A–Z) of a name's first character, "#" when it has none; Chinese by its GB2312 code */
	static String initial(String name) {
		if (BackendServer.empty(name)) return "#";
		char c = name.trim().charAt(0);
		if (c < 128) return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "#";
		try {
			byte[] gb = String.valueOf(c).getBytes(Charset.forName("GB2312"));
			if (gb.length == 2) {
				int code = (gb[0] & 0xff) << 8 | (gb[1] & 0xff);
				for (int i = GB_LETTERS.length() - 1; i >= 0; i--)
					if (code >= GB_CODES[i] && code < GB_CODES[GB_CODES.length - 1]) return String.valueOf(GB_LETTERS.charAt(i));
			}
		} catch (RuntimeException e) {
			return "#";
		}
		return "#";
	}

	/** a solid-colour RGB PNG, the colour taken from seed */
	static byte[] png(int w, int h, int seed) {
		try {
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = (byte) (0x60 + (seed & 0x7f));
				row[2 + x * 3] = (byte) (0x60 + (seed >> 8 & 0x7f));
				row[3 + x * 3] = (byte) (0x60 + (seed >> 16 & 0x7f));
			}
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(pixels);
			for (int y = 0; y < h; y++) z.write(row);
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream hd = new DataOutputStream(ihdr);
			hd.writeInt(w);
			hd.writeInt(h);
			hd.write(new byte[] {8, 2, 0, 0, 0});
			chunk(d, "IHDR", ihdr.toByteArray());
			chunk(d, "IDAT", pixels.toByteArray());
			chunk(d, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(BackendServer.LATIN1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
