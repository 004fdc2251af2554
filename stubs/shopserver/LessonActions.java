/*
 * Registers the lesson, tool, order, payment, member list, mail and comment handlers on the shared
 * Shop. Each handler reads and writes the Shop's in-memory tables through find, table and filter,
 * and answers with maps built by Shop.ok, Shop.err and CatalogActions.with. Ownership depends only
 * on rows in purchases, and no handler registered here adds one, so a submitted lessonOrders row
 * never makes its lesson or tool owned. A section id is the lesson's videoId, a dash and the
 * section number, and updatePlayNum parses it back in that form.
 */
package shopserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's lessons and tools: a lesson with its sections (made from the lesson's
 * totalNum; their play counts in the state table plays), a tool with its author, orders for a
 * lesson or a tool (lessonOrders) and their payment, which comes back unpaid: the purchases table
 * holds what a member owns; ifCollect and isFocus come from the favourites and focus tables.
 * Comments on a lesson with their replies and likes (comments, likes), and tools sent by mail
 * (mails, written to this server's log instead of being sent).
 */
class LessonActions {
	static void register(final Shop s) {
		s.actions.put("jvideo_getVideo", r -> {
			Map<String, Object> l = s.find("lessons", "videoId", r.s("id"));
			if (l == null) {
				return Shop.err("video not found");
			}
			s.visit(r.s("memberID"), "v", r.s("id"));
			Map<String, Object> v = Shop.copy(l);
			v.put("id", l.get("videoId"));
			v.put("name", l.get("title"));
			v.put("playNumStr", Shop.str(l.get("playNum")));
			v.put("coverPath", "/upload/lesson");
			v.put("isPayable", Shop.num(l.get("price")) > 0 && !owns(s, r.s("memberID"), r.s("id")) ? "1" : "0");
			v.put("ifCollect", collected(s, r.s("memberID"), r.s("id")) ? "1" : "0");
			author(s, v, r.s("memberID"), Shop.str(l.get("authorID")));
			Map<String, Object> reply = CatalogActions.with("video", v);
			reply.put("dataList", sections(s, l));
			String sort = Shop.str(l.get("sortID"));
			reply.put("toolList", CatalogActions.tools(s, r, CatalogActions.ofType(s, s.table("tools"), sort)));
			reply.put("bookList", CatalogActions.books(s, r, CatalogActions.ofType(s, s.table("books"), sort)));
			reply.put("videoList", CatalogActions.lessons(s, Shop.filter(CatalogActions.ofType(s, s.table("lessons"), sort), o -> o != l)));
			return reply;
		});
		s.actions.put("jvideo_updatePlayNum", r -> {
			String id = r.s("videoId");
			Map<String, Object> l = s.find("lessons", "videoId", id.replaceAll("-\\d+$", ""));
			if (l == null || !id.matches(".+-\\d+") || Integer.parseInt(id.replaceAll(".*-", "")) > Shop.num(l.get("totalNum"))) {
				return Shop.err("video not found");
			}
			Map<String, Object> p = s.find("plays", "id", id);
			if (p == null) {
				p = new LinkedHashMap<String, Object>();
				p.put("id", id);
				p.put("playNum", 0);
				s.table("plays").add(p);
			}
			p.put("playNum", (int) Shop.num(p.get("playNum")) + 1);
			l.put("playNum", (int) Shop.num(l.get("playNum")) + 1);
			return Shop.ok();
		});
		s.actions.put("jtool_getTool", r -> {
			Map<String, Object> t = s.find("tools", "affixID", r.s("affixID"));
			if (t == null) {
				return Shop.err("tool not found");
			}
			s.visit(r.s("memberID"), "t", r.s("affixID"));
			t.put("readNum", (int) Shop.num(t.get("readNum")) + 1);
			Map<String, Object> tool = CatalogActions.tools(s, r, Collections.singletonList(t)).get(0);
			tool.put("affixPath", "/upload/tool/" + t.get("affixID") + t.get("affixType"));
			tool.put("ifbuy", owns(s, r.s("memberID"), r.s("affixID")) ? "1" : "0");
			tool.put("ifCollect", collected(s, r.s("memberID"), r.s("affixID")) ? "1" : "0");
			Map<String, Object> author = new LinkedHashMap<String, Object>();
			author(s, author, r.s("memberID"), Shop.str(t.get("authorID")));
			author.put("imgPath", author.remove("phonePath"));
			Map<String, Object> reply = CatalogActions.with("tool", tool);
			reply.put("author", author);
			String sort = Shop.str(t.get("sortID"));
			reply.put("toolList", CatalogActions.tools(s, r, Shop.filter(CatalogActions.ofType(s, s.table("tools"), sort), o -> o != t)));
			reply.put("bookList", CatalogActions.books(s, r, CatalogActions.ofType(s, s.table("books"), sort)));
			reply.put("lessonList", CatalogActions.lessons(s, CatalogActions.ofType(s, s.table("lessons"), sort)));
			return reply;
		});
		s.actions.put("jvideo_submitOrder", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			Map<String, Object> item = s.find("lesson".equals(r.s("type")) ? "lessons" : "tools",
					"lesson".equals(r.s("type")) ? "videoId" : "affixID", r.s("id"));
			if (item == null || !r.s("type").matches("lesson|tool")) {
				return Shop.err("product not found");
			}
			if (Shop.num(item.get("price")) <= 0 || owns(s, r.s("memberID"), r.s("id"))) {
				return Shop.err("product is free or bought");
			}
			Map<String, Object> order = new LinkedHashMap<String, Object>();
			order.put("orderNo", s.newId("LO"));
			order.put("memberID", r.s("memberID"));
			order.put("type", r.s("type"));
			order.put("targetID", r.s("id"));
			order.put("orderMoney", item.get("price"));
			order.put("payState", "0");
			s.table("lessonOrders").add(order);
			return CatalogActions.with("order", order);
		});
		// Payment: the order is checked, its amount too; the answer is what the payment app needs,
		// and no payment app can pay it here: the order stays unpaid.
		s.actions.put("jvideo_alipay", r -> {
			Map<String, Object> o = order(s, r, r.s("tradeNo"));
			if (o == null || Math.abs(Shop.num(r.s("amount")) - Shop.num(o.get("orderMoney"))) > 0.001) {
				return Shop.err("order not found");
			}
			String spec = "partner=\"shop\"&out_trade_no=\"" + o.get("orderNo") + "\"&subject=\"" + r.s("productName")
					+ "\"&total_fee=\"" + String.format("%.2f", Shop.num(o.get("orderMoney"))) + "\"";
			Map<String, Object> reply = CatalogActions.with("orderSpec", spec);
			// Alipay's SDK expects an RSA signature over this order string, made with the
			// merchant's key. This stub gives only the hexadecimal Java hashCode of the string, so
			// a real SDK would refuse it.
			reply.put("signedString", Integer.toHexString(spec.hashCode()));
			return reply;
		});
		s.actions.put("jvideo_wxpay", r -> {
			Map<String, Object> o = order(s, r, r.s("order_no"));
			if (o == null || Math.round(Shop.num(o.get("orderMoney")) * 100) != (long) Shop.num(r.s("order_price"))) {
				Map<String, Object> reply = Shop.err("order not found");
				reply.put("retcode", -1);
				return reply;
			}
			Map<String, Object> reply = CatalogActions.with("retcode", 0);
			reply.put("appid", "WX_APP_ID_PLACEHOLDER");
			reply.put("partnerid", "shop");
			reply.put("noncestr", s.newId("n"));
			reply.put("package", "Sign=WXPay");
			reply.put("prepayid", "wx" + o.get("orderNo"));
			reply.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			// WeChat Pay checks a sign made with the merchant's API key (MD5 or HMAC-SHA256) over
			// the sorted request fields. Here sign is the hex hashCode of the reply map as built
			// so far, and appid is a fixed text, so a real WeChat client would reject this prepay.
			reply.put("sign", Integer.toHexString(reply.hashCode()));
			return reply;
		});
		s.actions.put("user_getMyVideosList", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> l : CatalogActions.lessons(s, Shop.filter(s.table("lessons"), l -> owns(s, r.s("memberID"), Shop.str(l.get("videoId")))))) {
				// studied: the member's study sessions on the lesson, at most one a section
				int studied = Shop.filter(s.table("studyLogs"), g -> r.s("memberID").equals(g.get("memberID"))
						&& Shop.str(l.get("videoId")).equals(g.get("targetID"))).size();
				l.put("studyNum", Math.min(studied, (int) Shop.num(l.get("totalNum"))));
				rows.add(l);
			}
			return CatalogActions.with("dataList", rows);
		});
		s.actions.put("user_getMyToolsList", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : CatalogActions.tools(s, r, Shop.filter(s.table("tools"), t -> owns(s, r.s("memberID"), Shop.str(t.get("affixID")))))) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("affixId", t.get("affixID"));
				m.put("title", t.get("affixName"));
				m.put("affixType", t.get("affixType"));
				m.put("path", t.get("affixPath"));
				rows.add(m);
			}
			return CatalogActions.with("dataList", rows);
		});
		s.actions.put("jtool_sendmail", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			Map<String, Object> t = s.find("tools", "affixID", r.s("affixID"));
			if (t == null || !(Shop.num(t.get("price")) == 0 || owns(s, r.s("memberID"), r.s("affixID")))) {
				return Shop.err("tool not bought");
			}
			if (!r.s("email").matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}")) {
				return Shop.err("email error");
			}
			Map<String, Object> mail = new LinkedHashMap<String, Object>(r.params);
			mail.put("time", now());
			s.table("mails").add(mail);
			System.out.println("[shopserver] mail to " + r.s("email") + ": " + s.baseUrl + "/upload/tool/" + t.get("affixID") + t.get("affixType"));
			return Shop.ok();
		});
		s.actions.put("jly_getList", r -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : Shop.filter(s.table("comments"), c -> r.s("forumID").equals(c.get("forumID")) && "".equals(c.get("subjectID")))) {
				Map<String, Object> m = comment(s, c);
				List<Map<String, Object>> replies = replies(s, Shop.str(c.get("id")));
				m.put("commentNum", replies.size());
				m.put("qaList", Shop.limit(replies, 2));
				rows.add(0, m);
			}
			return Shop.page(Shop.ok(), rows, r);
		});
		s.actions.put("jly_getReplyList", r -> Shop.page(Shop.ok(), replies(s, r.s("subjectID")), r));
		s.actions.put("jly_addLy", r -> addComment(s, r, ""));
		s.actions.put("jly_addReply", r -> {
			Map<String, Object> c = s.find("comments", "id", r.s("subjectID"));
			if (c == null || !r.s("forumID").equals(c.get("forumID"))) {
				return Shop.err("comment not found");
			}
			return addComment(s, r, r.s("subjectID"));
		});
		s.actions.put("jly_addzan", r -> {
			Map<String, Object> c = s.find("comments", "id", r.s("id"));
			if (r.member() == null || c == null) {
				return Shop.err(c == null ? "comment not found" : "member not found");
			}
			boolean exist = !Shop.filter(s.table("likes"), z -> r.s("memberID").equals(z.get("memberID")) && r.s("id").equals(z.get("id"))).isEmpty();
			if (!exist) {
				Map<String, Object> like = new LinkedHashMap<String, Object>();
				like.put("memberID", r.s("memberID"));
				like.put("id", r.s("id"));
				s.table("likes").add(like);
				c.put("approveNum", (int) Shop.num(c.get("approveNum")) + 1);
			}
			return CatalogActions.with("exist", exist ? "1" : "0");
		});
	}

	static boolean owns(Shop s, String memberID, String id) {
		return !Shop.filter(s.table("purchases"), p -> memberID.equals(p.get("memberID")) && id.equals(p.get("targetID"))).isEmpty();
	}

	static boolean collected(Shop s, String memberID, String id) {
		return !Shop.filter(s.table("favourites"), f -> memberID.equals(f.get("memberID")) && id.equals(f.get("targetID"))).isEmpty();
	}

	/** The expert's id, name, introduction and photo under the keys the lesson screens read; isFocus: followed by the member. */
	static void author(Shop s, Map<String, Object> into, String memberID, String authorID) {
		Map<String, Object> a = s.find("experts", "authorID", authorID);
		into.put("isFocus", Shop.filter(s.table("focus"), f -> memberID.equals(f.get("memberID")) && authorID.equals(f.get("authorID"))).isEmpty() ? "0" : "1");
		into.put("author", authorID);
		into.put("authorID", authorID);
		into.put("authorName", a == null ? "" : a.get("authorName"));
		into.put("authorDesc", a == null ? "" : a.get("introduction"));
		into.put("phonePath", "/upload/img/author_" + authorID + ".png");
	}

	/** The lesson's sections, numbered from 1: ten minutes each in a video, five in an audio. */
	static List<Map<String, Object>> sections(Shop s, Map<String, Object> l) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		int seconds = "video".equals(l.get("type")) ? 600 : 300;
		for (int n = 1; n <= (int) Shop.num(l.get("totalNum")); n++) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			String id = l.get("videoId") + "-" + n;
			Map<String, Object> plays = s.find("plays", "id", id);
			m.put("id", id);
			m.put("title", "第" + n + "讲 " + l.get("title"));
			m.put("path", "/upload/lesson");
			m.put("playTime", seconds);
			m.put("playTimeLabel", String.format("%02d:%02d", seconds / 60, seconds % 60));
			m.put("playNum", plays == null ? 0 : plays.get("playNum"));
			m.put("content", "<p>" + l.get("videoDesc") + "</p>");
			out.add(m);
		}
		return out;
	}

	static Map<String, Object> order(Shop s, Shop.Req r, String orderNo) {
		Map<String, Object> o = s.find("lessonOrders", "orderNo", orderNo);
		return o != null && r.s("memberID").equals(o.get("memberID")) ? o : null;
	}

	static Map<String, Object> addComment(Shop s, Shop.Req r, String subjectID) {
		if (r.member() == null) {
			return Shop.err("member not found");
		}
		if (s.find("lessons", "videoId", r.s("forumID")) == null) {
			return Shop.err("video not found");
		}
		if (r.s("content").length() < 5) {
			return Shop.err("内容不能少于5个字");
		}
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("id", s.newId("ly"));
		c.put("forumID", r.s("forumID"));
		c.put("subjectID", subjectID);
		c.put("memberID", r.s("memberID"));
		c.put("content", r.s("content"));
		c.put("createTime", now());
		c.put("approveNum", 0);
		s.table("comments").add(c);
		return Shop.ok();
	}

	/** A comment as the lists show it, with its writer's name and photo. */
	static Map<String, Object> comment(Shop s, Map<String, Object> c) {
		Map<String, Object> m = Shop.copy(c);
		Map<String, Object> u = s.find("users", "memberID", Shop.str(c.get("memberID")));
		m.put("memberName", u == null ? "" : u.get("nickName"));
		m.put("imgPath", "/upload/img/user_" + c.get("memberID") + ".png");
		return m;
	}

	/** The replies to a comment, newest first. */
	static List<Map<String, Object>> replies(Shop s, String subjectID) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : s.table("comments")) {
			if (subjectID.equals(c.get("subjectID"))) {
				out.add(0, comment(s, c));
			}
		}
		return out;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
