package shopserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's study groups. A forum (forumID: a book's ID, or GROUPID_BOOKID for
 * the discussion of a group's task) holds subjects and their reviews in forumPosts (numeric ids),
 * likes in forumZans, collected subjects among the favourites (collectType 5) and the book forums' members in
 * forumMembers. Study groups live in groups, groupUsers (isValid 0 applied, 1 member, 9
 * rejected), groupTasks, notes and groupOrders (tutor orders, never paid here). Follows are read
 * from the focus table (memberID, authorID) that jauthor_addFocus writes.
 */
class GroupActions {
	static void register(final Shop s) {
		s.actions.put("jstudygroup_getGroupInfo", r -> {
			Map<String, Object> book = s.find("books", "bookID", r.s("bookID"));
			if (book == null) {
				return Shop.err("book not found");
			}
			if (r.member() != null && forumMember(s, r.s("bookID"), r.s("memberID")) == null) {
				s.table("forumMembers").add(row("forumID", r.s("bookID"), "memberID", r.s("memberID")));
			}
			String authorID = Shop.str(book.get("authorID"));
			Map<String, Object> author = s.find("experts", "authorID", authorID);
			Map<String, Object> group = row("authorID", authorID, "authorName", author == null ? "" : author.get("authorName"),
					"imgPath", "/upload/img/author_" + authorID + ".png", "authorDesc", author == null ? "" : author.get("introduction"),
					"fansNum", Shop.filter(s.table("focus"), f -> authorID.equals(f.get("authorID"))).size(),
					"isFocus", focused(s, r.s("memberID"), authorID),
					"memberNum", Shop.filter(s.table("forumMembers"), m -> r.s("bookID").equals(m.get("forumID"))).size());
			Map<String, Object> reply = CatalogActions.with("group", group);
			reply.put("articleList", Shop.limit(articles(s, authorID), 3));
			return reply;
		});
		s.actions.put("jstudygroup_getList", r -> {
			List<Map<String, Object>> rows = Shop.sort(Shop.sort(Shop.filter(s.table("forumPosts"),
					p -> r.s("forumID").equals(p.get("forumID")) && "1".equals(p.get("type"))), "id", true), "isTop", true);
			return Shop.page(Shop.ok(), posts(s, rows, r.s("memberID")), r);
		});
		s.actions.put("jstudygroup_addSubject", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			if (r.s("forumID").isEmpty() || r.s("content").isEmpty()) {
				return Shop.err("content is required");
			}
			Map<String, Object> p = newPost(s, r, "1");
			p.put("forumID", r.s("forumID"));
			p.put("isTop", "0");
			return CatalogActions.with("id", p.get("id"));
		});
		s.actions.put("jstudygroup_addReview", r -> {
			Map<String, Object> subject = post(s, r.s("subjectID"));
			if (r.member() == null || subject == null || !"1".equals(subject.get("type"))) {
				return Shop.err("member or subject not found");
			}
			if (r.s("content").isEmpty()) {
				return Shop.err("content is required");
			}
			Map<String, Object> target = "3".equals(r.s("replyType")) ? post(s, r.s("replyId")) : null;
			Map<String, Object> p = newPost(s, r, target == null ? "2" : "3");
			p.put("forumID", subject.get("forumID"));
			p.put("subjectID", subject.get("id"));
			if (target != null) {
				p.put("replyId", target.get("id"));
				p.put("replyCreater", target.get("creater"));
				p.put("replyCreaterName", name(s, target.get("creater")));
				p.put("replySubject", target.get("content"));
			}
			return CatalogActions.with("id", p.get("id"));
		});
		s.actions.put("jstudygroup_addzan", r -> {
			Map<String, Object> p = post(s, r.s("id"));
			if (r.member() == null || p == null) {
				return Shop.err("member or post not found");
			}
			Map<String, Object> zan = row("memberID", r.s("memberID"), "id", p.get("id"));
			boolean exist = s.table("forumZans").contains(zan);
			if (!exist) {
				s.table("forumZans").add(zan);
			}
			return CatalogActions.with("exist", exist ? "1" : "0");
		});
		s.actions.put("jstudygroup_setTop", r -> {
			// the expert who wrote the forum's book pins and unpins its subjects
			Map<String, Object> p = post(s, r.s("id"));
			Map<String, Object> book = p == null ? null : s.find("books", "bookID", Shop.str(p.get("forumID")));
			if (r.member() == null || book == null || !Shop.str(book.get("authorID")).equals(r.member().get("authorID"))) {
				return Shop.err("no right to set top");
			}
			p.put("isTop", "1".equals(p.get("isTop")) ? "0" : "1");
			return Shop.ok();
		});
		s.actions.put("jstudygroup_getSubject", r -> {
			Map<String, Object> p = post(s, r.s("subjectID"));
			if (p == null || !"1".equals(p.get("type"))) {
				return Shop.err("subject not found");
			}
			Map<String, Object> subject = posts(s, Collections.singletonList(p), r.s("memberID")).get(0);
			subject.put("isCollect", collect(s, r.s("memberID"), p.get("id")) == null ? "0" : "1");
			return CatalogActions.with("subject", subject);
		});
		s.actions.put("jstudygroup_getReviewList", r -> Shop.page(Shop.ok(), posts(s, reviews(s, r.s("subjectID")), ""), r));
		s.actions.put("jstudygroup_collect", r -> {
			Map<String, Object> p = post(s, r.s("id"));
			if (r.member() == null || p == null) {
				return Shop.err("member or subject not found");
			}
			Map<String, Object> c = collect(s, r.s("memberID"), p.get("id"));
			if (c != null) {
				s.table("favourites").remove(c);
			} else {
				FavouriteActions.add(s, r.s("memberID"), "5", Shop.str(p.get("id")));
			}
			return CatalogActions.with("exist", c != null ? "1" : "0");
		});
		s.actions.put("jstudygroup_getMemberList", r -> {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : Shop.filter(s.table("forumMembers"), m -> r.s("forumID").equals(m.get("forumID")))) {
				out.add(row("memberID", m.get("memberID"), "frontShowName", name(s, m.get("memberID")), "photoPath", photo(m.get("memberID"))));
			}
			return Shop.page(Shop.ok(), out, r);
		});
		s.actions.put("jstudygroup_getGroupMember", r -> {
			final String id = r.s("groupMemberID");
			if (s.find("users", "memberID", id) == null) {
				return Shop.err("member not found");
			}
			Map<String, Object> reply = CatalogActions.with("photoPath", photo(id));
			reply.put("fansNum", Shop.filter(s.table("focus"), f -> id.equals(f.get("authorID"))).size());
			reply.put("isFocus", focused(s, r.s("memberID"), id));
			reply.put("bookList", CatalogActions.books(s, r, visited(s, id, "b", "books", "bookID")));
			reply.put("lessonList", CatalogActions.lessons(s, visited(s, id, "v", "lessons", "videoId")));
			reply.put("toolList", CatalogActions.tools(s, r, visited(s, id, "t", "tools", "affixID")));
			List<Map<String, Object>> experts = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : Shop.filter(s.table("focus"), f -> id.equals(f.get("memberID")))) {
				Map<String, Object> e = s.find("experts", "authorID", Shop.str(f.get("authorID")));
				if (e != null) {
					experts.add(e);
				}
			}
			reply.put("authorList", CatalogActions.experts(experts));
			List<Map<String, Object>> mine = posts(s, Shop.sort(Shop.filter(s.table("forumPosts"), p -> id.equals(p.get("creater"))), "id", true), r.s("memberID"));
			for (Map<String, Object> p : mine) {
				p.put("subjectId", p.get("subjectID"));
			}
			reply.put("forumList", mine);
			return reply;
		});
		s.actions.put("jstudy_getMemberStudy", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			int mine = UserActions.minutes(s, r.s("memberID"), null, null), below = 0;
			for (Map<String, Object> u : s.table("users")) {
				below += UserActions.minutes(s, Shop.str(u.get("memberID")), null, null) < mine ? 1 : 0;
			}
			double money = 0;
			for (Map<String, Object> m : Shop.filter(s.table("moneyLogs"), m -> r.s("memberID").equals(m.get("memberID")))) {
				money += Shop.num(m.get("money"));
			}
			return CatalogActions.with("report", row("totalTime1", mine + "分钟", "totalTime2", (int) money + "书币",
					"percent", String.valueOf(below * 100 / s.table("users").size())));
		});

		// ---- study groups
		s.actions.put("jgroup_getMyGroupList", r -> CatalogActions.with("dataList", groups(s, Shop.filter(s.table("groups"),
				g -> user(s, g.get("groupId"), r.s("memberID"), "1") != null))));
		s.actions.put("jgroup_list", r -> Shop.page(Shop.ok(), groups(s, Shop.filter(s.table("groups"),
				g -> Shop.str(g.get("groupName")).contains(r.s("keyword")))), r));
		s.actions.put("jgroup_joinGroup", r -> {
			Map<String, Object> g = s.find("groups", "groupId", r.s("groupId"));
			if (r.member() == null || g == null) {
				return Shop.err("member or group not found");
			}
			if (r.s("userName").isEmpty() || !r.s("userMobile").matches("\\d{11}")) {
				return Shop.err("userName and userMobile are required");
			}
			Map<String, Object> u = user(s, g.get("groupId"), r.s("memberID"), null);
			if (u != null && !"9".equals(u.get("isValid"))) {
				return Shop.err("exist");
			}
			s.table("groupUsers").remove(u);
			s.table("groupUsers").add(row("groupUserId", s.newId("u"), "groupId", g.get("groupId"), "userId", r.s("memberID"),
					"userName", r.s("userName"), "userMobile", r.s("userMobile"), "userType", "1", "isValid", "0"));
			return Shop.ok();
		});
		s.actions.put("jgroup_addGroup", r -> {
			String name = r.s("groupName");
			if (r.member() == null || name.length() < 5 || name.length() > 50) {
				return Shop.err("member not found or groupName not 5 to 50 characters");
			}
			if (s.find("groups", "groupName", name) != null) {
				return Shop.err("exist");
			}
			Map<String, Object> g = row("groupId", s.newId("g"), "groupName", name, "creater", r.s("memberID"), "createTime", now());
			s.table("groups").add(g);
			s.table("groupUsers").add(row("groupUserId", s.newId("u"), "groupId", g.get("groupId"), "userId", r.s("memberID"),
					"userName", name(s, r.s("memberID")), "userMobile", Shop.str(r.member().get("mobile")), "userType", "1", "isValid", "1"));
			return CatalogActions.with("groupId", g.get("groupId"));
		});
		s.actions.put("jgroup_updateGroup", r -> {
			Map<String, Object> g = own(s, r);
			String name = r.s("groupName");
			if (g == null || name.length() < 5 || name.length() > 50) {
				return Shop.err("not the group's creater or groupName not 5 to 50 characters");
			}
			Map<String, Object> same = s.find("groups", "groupName", name);
			if (same != null && same != g) {
				return Shop.err("exist");
			}
			g.put("groupName", name);
			return CatalogActions.with("groupId", g.get("groupId"));
		});
		s.actions.put("jgroup_getGroup", r -> {
			Map<String, Object> g = s.find("groups", "groupId", r.s("groupId"));
			if (g == null || r.member() == null) {
				return Shop.err("group or member not found");
			}
			boolean admin = r.s("memberID").equals(g.get("creater"));
			Map<String, Object> reply = CatalogActions.with("group", g);
			List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : Shop.filter(s.table("groupTasks"), t -> r.s("groupId").equals(t.get("groupId")))) {
				Map<String, Object> book = CatalogActions.book(s, r, s.find("books", "bookID", Shop.str(t.get("bookID"))));
				book.putAll(t);
				tasks.add(book);
			}
			reply.put("taskList", tasks);
			reply.put("userList", users(s, r.s("groupId"), admin ? "[01]" : "1"));
			return reply;
		});
		s.actions.put("jgroup_checkUser", r -> {
			Map<String, Object> u = s.find("groupUsers", "groupUserId", r.s("groupUserId"));
			if (u == null || !"0".equals(u.get("isValid")) || !r.s("state").matches("[19]")) {
				return Shop.err("no such application or state invalid");
			}
			u.put("isValid", r.s("state"));
			return Shop.ok();
		});
		s.actions.put("jgroup_deleteUser", r -> {
			Map<String, Object> u = s.find("groupUsers", "groupUserId", r.s("groupUserId"));
			Map<String, Object> g = u == null ? null : s.find("groups", "groupId", Shop.str(u.get("groupId")));
			// the creater removes others, a member leaves; the creater does not leave the group
			if (g == null || u.get("userId").equals(g.get("creater"))
					|| !(r.s("memberID").equals(g.get("creater")) || r.s("memberID").equals(u.get("userId")))) {
				return Shop.err("no right to delete the user");
			}
			s.table("groupUsers").remove(u);
			return Shop.ok();
		});
		s.actions.put("jgroup_deleteGroup", r -> {
			Map<String, Object> g = own(s, r);
			if (g == null) {
				return Shop.err("not the group's creater");
			}
			s.table("groups").remove(g);
			s.table("groupUsers").removeIf(u -> g.get("groupId").equals(u.get("groupId")));
			s.table("groupTasks").removeIf(t -> g.get("groupId").equals(t.get("groupId")));
			return Shop.ok();
		});
		s.actions.put("jgroup_getStudyBooks", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			return Shop.page(Shop.ok(), CatalogActions.books(s, r, Shop.filter(s.table("books"), b -> !"1".equals(b.get("ifSuit"))
					&& (Shop.str(b.get("bookName")).contains(r.s("keyword")) || Shop.str(b.get("author")).contains(r.s("keyword"))))), r);
		});
		s.actions.put("jgroup_assignTask", r -> {
			Map<String, Object> g = own(s, r);
			if (g == null || s.find("books", "bookID", r.s("contentId")) == null || !period(r)) {
				return Shop.err("not the group's creater, book not found or dates invalid");
			}
			for (Map<String, Object> t : s.table("groupTasks")) {
				if (g.get("groupId").equals(t.get("groupId")) && r.s("contentId").equals(t.get("bookID"))) {
					return Shop.err("exist");
				}
			}
			s.table("groupTasks").add(row("id", s.newId("k"), "groupId", g.get("groupId"), "bookID", r.s("contentId"),
					"type", r.s("type"), "beginDate", r.s("beginDate"), "endDate", r.s("endDate")));
			return Shop.ok();
		});
		s.actions.put("jgroup_updateTask", r -> {
			Map<String, Object> t = s.find("groupTasks", "id", r.s("id"));
			if (t == null || !period(r)) {
				return Shop.err("task not found or dates invalid");
			}
			t.put("beginDate", r.s("beginDate"));
			t.put("endDate", r.s("endDate"));
			return Shop.ok();
		});
		s.actions.put("jgroup_deleteTask", r -> s.table("groupTasks").remove(s.find("groupTasks", "id", r.s("id")))
				? Shop.ok() : Shop.err("task not found"));
		s.actions.put("jstudy_getNote", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			Map<String, Object> n = note(s, r);
			return CatalogActions.with("note", n == null ? "" : n.get("noteContent"));
		});
		s.actions.put("jstudy_saveNote", r -> {
			String content = r.s("noteContent");
			if (r.member() == null || r.s("targetID").isEmpty() || content.isEmpty() || content.length() > 3000) {
				return Shop.err("member not found or note empty or too long");
			}
			Map<String, Object> n = note(s, r);
			if (n == null) {
				s.table("notes").add(n = row("memberID", r.s("memberID"), "targetID", r.s("targetID"), "type", r.s("type")));
			}
			n.put("noteContent", content);
			n.put("createTime", now());
			return Shop.ok();
		});
		s.actions.put("jgroup_queryExpertList", r -> {
			Map<String, Object> reply = Shop.page(Shop.ok(), CatalogActions.experts(Shop.filter(s.table("experts"),
					e -> (Shop.str(e.get("authorName")) + e.get("introduction")).contains(r.s("keyword")))), r);
			reply.putAll((Map<String, ?>) s.settings.get("groupExpert"));
			return reply;
		});
		s.actions.put("jgroup_topay", r -> {
			// an order for a month of the tutor's service; it stays unpaid: no payment service answers here
			Map<String, Object> g = own(s, r);
			if (g == null || s.find("experts", "authorID", r.s("authorId")) == null || !r.s("payManner").matches("alipay|wx")) {
				return Shop.err("not the group's creater, expert not found or payManner invalid");
			}
			Object price = ((Map<?, ?>) s.settings.get("groupExpert")).get("servicePrice");
			Map<String, Object> o = row("orderId", s.newId("go"), "memberID", r.s("memberID"), "groupId", g.get("groupId"),
					"authorID", r.s("authorId"), "price", price, "payManner", r.s("payManner"), "state", "0", "createTime", now());
			s.table("groupOrders").add(o);
			if ("alipay".equals(r.s("payManner"))) {
				return CatalogActions.with("reval", "out_trade_no=\"" + o.get("orderId") + "\"&subject=\"导师服务\"&total_fee=\"" + price + "\"");
			}
			return row("err_msg", "success", "retcode", 0, "appid", "", "partnerid", "", "noncestr", o.get("orderId"),
					"package", "Sign=WXPay", "prepayid", o.get("orderId"), "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", "");
		});
		s.actions.put("jstudy_getTaskView", r -> {
			Map<String, Object> g = s.find("groups", "groupId", r.s("groupId"));
			Map<String, Object> t = null;
			for (Map<String, Object> x : s.table("groupTasks")) {
				t = r.s("groupId").equals(x.get("groupId")) && r.s("taskId").equals(x.get("bookID")) ? x : t;
			}
			if (g == null || t == null || user(s, r.s("groupId"), r.s("memberID"), "1") == null) {
				return Shop.err("task not found or not a member");
			}
			List<Map<String, Object>> members = users(s, r.s("groupId"), "1");
			for (Map<String, Object> m : members) {
				int minutes = 0;
				for (Map<String, Object> log : s.table("studyLogs")) {
					String day = Shop.str(log.get("logDate"));
					if (m.get("userId").equals(log.get("memberID")) && r.s("taskId").equals(log.get("targetID"))
							&& day.compareTo(Shop.str(t.get("beginDate"))) >= 0 && day.compareTo(Shop.str(t.get("endDate"))) <= 0) {
						minutes += (int) Shop.num(log.get("studyTimeLength"));
					}
				}
				m.put("studyTime", minutes);
			}
			return CatalogActions.with("dataList", members);
		});
	}

	static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	static String name(Shop s, Object memberID) {
		Map<String, Object> u = s.find("users", "memberID", Shop.str(memberID));
		return u == null ? "" : Shop.str(u.get("nickName")).isEmpty() ? Shop.str(u.get("loginName")) : Shop.str(u.get("nickName"));
	}

	static String photo(Object memberID) {
		return "/upload/img/user_" + memberID + ".png";
	}

	static String focused(Shop s, String memberID, String authorID) {
		return Shop.filter(s.table("focus"), f -> memberID.equals(f.get("memberID")) && authorID.equals(f.get("authorID"))).isEmpty() ? "0" : "1";
	}

	static Map<String, Object> forumMember(Shop s, String forumID, String memberID) {
		List<Map<String, Object>> m = Shop.filter(s.table("forumMembers"), x -> forumID.equals(x.get("forumID")) && memberID.equals(x.get("memberID")));
		return m.isEmpty() ? null : m.get(0);
	}

	/** The expert's articles, newest first, with the createTime and the plain text (content) the forum's list shows. */
	static List<Map<String, Object>> articles(Shop s, String authorID) {
		List<Map<String, Object>> out = CatalogActions.articles(s, Shop.sort(Shop.filter(s.table("articles"),
				a -> authorID.equals(a.get("authorID"))), "createDate", true));
		for (Map<String, Object> a : out) {
			a.put("createTime", a.get("createDate"));
			a.put("content", a.get("contentNoStyle"));
		}
		return out;
	}

	static Map<String, Object> post(Shop s, String id) {
		return s.find("forumPosts", "id", id);
	}

	static Map<String, Object> newPost(Shop s, Shop.Req r, String type) {
		Map<String, Object> p = row("id", Integer.parseInt(s.newId("")), "type", type, "creater", r.s("memberID"),
				"content", r.s("content"), "createTime", now());
		s.table("forumPosts").add(p);
		return p;
	}

	static List<Map<String, Object>> reviews(Shop s, String subjectID) {
		return Shop.filter(s.table("forumPosts"), p -> !"1".equals(p.get("type")) && subjectID.equals(Shop.str(p.get("subjectID"))));
	}

	static Map<String, Object> collect(Shop s, String memberID, Object subjectID) {
		return FavouriteActions.find(s, memberID, "5", Shop.str(subjectID));
	}

	/** Posts as the forum shows them: with the poster's name and photo, likes, and a subject's reviews. */
	static List<Map<String, Object>> posts(Shop s, List<Map<String, Object>> rows, String memberID) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : rows) {
			Map<String, Object> m = Shop.copy(p);
			m.put("memberName", name(s, p.get("creater")));
			m.put("photoPath", photo(p.get("creater")));
			m.put("approveNum", Shop.filter(s.table("forumZans"), z -> p.get("id").equals(z.get("id"))).size());
			if ("1".equals(p.get("type"))) {
				List<Map<String, Object>> qa = posts(s, reviews(s, Shop.str(p.get("id"))), memberID);
				m.put("qaList", qa);
				m.put("commentNum", qa.size());
			}
			out.add(m);
		}
		return out;
	}

	/** The items of one type (b, v, t) the member has opened, newest first. */
	static List<Map<String, Object>> visited(Shop s, String memberID, String type, String table, String key) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> h : s.table("history")) {
			Map<String, Object> item = s.find(table, key, Shop.str(h.get("id")));
			if (memberID.equals(h.get("memberID")) && type.equals(h.get("type")) && item != null) {
				out.add(item);
			}
		}
		return out;
	}

	/** The member's row in the group, of the given isValid (null: any). */
	static Map<String, Object> user(Shop s, Object groupId, String memberID, String isValid) {
		for (Map<String, Object> u : s.table("groupUsers")) {
			if (groupId.equals(u.get("groupId")) && memberID.equals(u.get("userId")) && (isValid == null || isValid.equals(u.get("isValid")))) {
				return u;
			}
		}
		return null;
	}

	static List<Map<String, Object>> users(Shop s, String groupId, String isValid) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> u : s.table("groupUsers")) {
			if (groupId.equals(u.get("groupId")) && Shop.str(u.get("isValid")).matches(isValid)) {
				Map<String, Object> m = Shop.copy(u);
				m.put("photoPath", photo(u.get("userId")));
				out.add(m);
			}
		}
		return out;
	}

	static List<Map<String, Object>> groups(Shop s, List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> g : rows) {
			Map<String, Object> m = Shop.copy(g);
			m.put("groupNum", users(s, Shop.str(g.get("groupId")), "1").size());
			out.add(m);
		}
		return out;
	}

	/** The group named by groupId when memberID created it, or null. */
	static Map<String, Object> own(Shop s, Shop.Req r) {
		Map<String, Object> g = s.find("groups", "groupId", r.s("groupId"));
		return g != null && r.member() != null && r.s("memberID").equals(g.get("creater")) ? g : null;
	}

	static boolean period(Shop.Req r) {
		return r.s("beginDate").matches("\\d{4}-\\d{2}-\\d{2}") && r.s("endDate").matches("\\d{4}-\\d{2}-\\d{2}")
				&& r.s("beginDate").compareTo(r.s("endDate")) <= 0;
	}

	static Map<String, Object> note(Shop s, Shop.Req r) {
		for (Map<String, Object> n : s.table("notes")) {
			if (r.s("memberID").equals(n.get("memberID")) && r.s("targetID").equals(n.get("targetID"))) {
				return n;
			}
		}
		return null;
	}
}
