package shopserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's experts, articles, questions and answers, and messages. State tables:
 * focus (a member follows an expert, or with authorType 2 another member), qa (a question has an
 * empty subjectID, an answer its question's id), qaZans and articleZans (likes), articleReads
 * (words read), shares; the seed's messages. An article is taken from a chapter of a book:
 * subjectID is the book, catalogueID "BOOK-N" its N-th chapter.
 */
class ExpertActions {
	static void register(final Shop s) {
		s.actions.put("jauthor_getAuthor", r -> {
			final Map<String, Object> e = s.find("experts", "authorID", r.s("authorID"));
			if (e == null) {
				return Shop.err("author not found");
			}
			String id = r.s("authorID");
			Map<String, Object> reply = CatalogActions.with("author", author(s, r, e));
			reply.put("bookList", CatalogActions.books(s, r, byAuthor(s, "books", id)));
			reply.put("articleList", Shop.limit(articles(s, r, byAuthor(s, "articles", id)), 6));
			reply.put("lessonList", CatalogActions.lessons(s, byAuthor(s, "lessons", id)));
			reply.put("toolList", CatalogActions.tools(s, r, byAuthor(s, "tools", id)));
			reply.put("expertList", CatalogActions.experts(Shop.filter(CatalogActions.recom(s.table("experts")), x -> x != e)));
			return reply;
		});
		s.actions.put("jauthor_addFocus", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			String type = "2".equals(r.s("type")) ? "2" : "1";
			if (s.find("2".equals(type) ? "users" : "experts", "2".equals(type) ? "memberID" : "authorID", r.s("authorID")) == null) {
				return Shop.err("author not found");
			}
			Map<String, Object> f = focus(s, r.s("memberID"), r.s("authorID"));
			if (f != null) {
				s.table("focus").remove(f);
				return CatalogActions.with("isFocus", "0");
			}
			f = new LinkedHashMap<String, Object>();
			f.put("memberID", r.s("memberID"));
			f.put("authorID", r.s("authorID"));
			f.put("authorType", type);
			s.table("focus").add(0, f);
			return CatalogActions.with("isFocus", "1");
		});
		s.actions.put("jauthor_getMyAttentionList", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> f : Shop.filter(s.table("focus"), f -> r.s("memberID").equals(f.get("memberID")))) {
				Map<String, Object> m = Shop.copy(f, "memberID");
				String id = Shop.str(f.get("authorID"));
				if ("2".equals(f.get("authorType"))) {
					m.put("authorName", memberName(s, id));
					m.put("introduction", "");
					m.put("photoPath", "/upload/img/user_" + id + ".png");
				} else {
					Map<String, Object> e = s.find("experts", "authorID", id);
					m.put("authorName", e.get("authorName"));
					m.put("introduction", e.get("introduction"));
					m.put("photoPath", "/upload/img/author_" + id + ".png");
				}
				out.add(m);
			}
			return Shop.page(Shop.ok(), out, r);
		});
		// The articles of one author, newest first (an expert's "more articles", a study group's expert).
		s.actions.put("jstudygroup_queryArticleList", r -> Shop.page(Shop.ok(), GroupActions.articles(s, r.s("authorID")), r));

		// ---- questions and answers
		s.actions.put("jqa_getList", r -> {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> q : Shop.sort(Shop.filter(s.table("qa"),
					q -> r.s("authorID").equals(q.get("authorID")) && "".equals(q.get("subjectID"))), "createTime", true)) {
				Map<String, Object> m = qa(s, q);
				List<Map<String, Object>> answers = answers(s, Shop.str(q.get("id")));
				m.put("qaList", Shop.limit(answers, 2));
				m.put("commentNum", answers.size());
				out.add(m);
			}
			return Shop.page(Shop.ok(), out, r);
		});
		s.actions.put("jqa_getAnswerList", r -> Shop.page(Shop.ok(), answers(s, r.s("subjectID")), r));
		s.actions.put("jqa_addQuestion", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			if (s.find("experts", "authorID", r.s("authorID")) == null) {
				return Shop.err("author not found");
			}
			return addQa(s, r, r.s("authorID"), "", 0);
		});
		s.actions.put("jqa_addAnswer", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			Map<String, Object> q = s.find("qa", "id", r.s("subjectID"));
			if (q == null || !"".equals(q.get("subjectID"))) {
				return Shop.err("question not found");
			}
			return addQa(s, r, Shop.str(q.get("authorID")), r.s("subjectID"), s.table("qa").size());
		});
		s.actions.put("jqa_addzan", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			Map<String, Object> q = s.find("qa", "id", r.s("id"));
			if (q == null) {
				return Shop.err("not found");
			}
			if (!like(s, "qaZans", r.s("memberID"), r.s("id"))) {
				return CatalogActions.with("exist", "1");
			}
			q.put("approveNum", (int) Shop.num(q.get("approveNum")) + 1);
			return CatalogActions.with("exist", "0");
		});

		// ---- articles
		s.actions.put("jarticle_getArticle", r -> {
			Map<String, Object> a = s.find("articles", "articleID", r.s("articleID"));
			if (a == null) {
				return Shop.err("article not found");
			}
			s.visit(r.s("memberID"), "a", r.s("articleID"));
			Map<String, Object> reply = CatalogActions.with("article", article(s, r, a));
			Map<String, Object> e = s.find("experts", "authorID", Shop.str(a.get("authorID")));
			reply.put("author", e == null ? new LinkedHashMap<String, Object>() : author(s, r, e));
			List<Map<String, Object>> cata = new ArrayList<Map<String, Object>>();
			Map<String, Object> book = s.find("books", "bookID", Shop.str(a.get("subjectID")));
			for (Map<String, Object> other : Shop.sort(Shop.filter(s.table("articles"), x -> book != null && book.get("bookID").equals(x.get("subjectID"))), "catalogueID", false)) {
				String id = Shop.str(other.get("catalogueID"));
				if (!cata.isEmpty() && id.equals(cata.get(cata.size() - 1).get("catalogueID"))) {
					continue;
				}
				Map<String, Object> c = new LinkedHashMap<String, Object>();
				c.put("catalogueID", id);
				c.put("catalogueTitle", ((List<?>) book.get("chapters")).get(Integer.parseInt(id.substring(id.lastIndexOf('-') + 1)) - 1));
				cata.add(c);
			}
			reply.put("bookCatalogList", cata);
			return reply;
		});
		s.actions.put("jarticle_getArticleByCataId", r -> {
			Map<String, Object> a = s.find("articles", "catalogueID", r.s("cataID"));
			return a == null ? Shop.err("article not found") : CatalogActions.with("article", article(s, r, a));
		});
		s.actions.put("jarticle_addZan", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			if (s.find("articles", "articleID", r.s("targetID")) == null) {
				return Shop.err("article not found");
			}
			return like(s, "articleZans", r.s("memberID"), r.s("targetID")) ? Shop.ok() : Shop.err("isZan");
		});
		s.actions.put("jarticle_updateReadWordNum", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			if (s.find("articles", "articleID", r.s("articleID")) == null) {
				return Shop.err("article not found");
			}
			// reading on takes book money: a member without any is refused
			if (Shop.num(r.member().get("moneySum")) <= 0) {
				return CatalogActions.with("canRead", "0");
			}
			s.table("articleReads").add(new LinkedHashMap<String, Object>(r.params));
			return CatalogActions.with("canRead", "1");
		});
		s.actions.put("jarticle_share", r -> {
			if (s.find("users", "memberID", r.s("memberId")) == null) {
				return Shop.err("member not found");
			}
			if (r.s("sid").isEmpty() || r.s("url").isEmpty()) {
				return Shop.err("sid and url are required");
			}
			s.table("shares").add(new LinkedHashMap<String, Object>(r.params));
			return Shop.ok();
		});
		s.actions.put("jrecom_getRelativeRecomList", r -> {
			Map<String, Object> a = s.find("articles", "articleID", r.s("articleID"));
			String sortID = Shop.str(a == null ? null : a.get("sortID"));
			Map<String, Object> reply = Shop.ok();
			if (r.s("recomType").contains("b")) {
				reply.put("bookList", CatalogActions.books(s, r, Shop.limit(CatalogActions.ofType(s, s.table("books"), sortID), 6)));
			}
			if (r.s("recomType").contains("v")) {
				reply.put("videoList", CatalogActions.lessons(s, Shop.limit(CatalogActions.ofType(s, s.table("lessons"), sortID), 6)));
			}
			if (r.s("recomType").contains("t")) {
				reply.put("toolList", CatalogActions.tools(s, r, Shop.limit(CatalogActions.ofType(s, s.table("tools"), sortID), 6)));
			}
			return reply;
		});

		// ---- messages
		s.actions.put("jmessage_getList", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			return Shop.page(Shop.ok(), Shop.sort(Shop.filter(s.table("messages"),
					m -> r.s("memberID").equals(m.get("memberID"))), "createTime", true), r);
		});
		s.actions.put("jmessage_view", r -> {
			Map<String, Object> m = s.find("messages", "id", r.s("id"));
			if (m == null) {
				return Shop.err("message not found");
			}
			m.put("isRead", "1");
			return CatalogActions.with("message", m);
		});
		s.actions.put("jmessage_clear", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			s.table("messages").removeIf(m -> r.s("memberID").equals(m.get("memberID")));
			return Shop.ok();
		});
	}

	/** Whether the member follows the expert (or member) authorID; other calls show it as isFocus. */
	static boolean follows(Shop s, String memberID, String authorID) {
		return focus(s, memberID, authorID) != null;
	}

	private static Map<String, Object> focus(Shop s, String memberID, String authorID) {
		for (Map<String, Object> f : s.table("focus")) {
			if (memberID.equals(f.get("memberID")) && authorID.equals(f.get("authorID"))) {
				return f;
			}
		}
		return null;
	}

	/** An expert with the photo, the number of followers and whether the asking member follows. */
	private static Map<String, Object> author(Shop s, Shop.Req r, Map<String, Object> e) {
		Map<String, Object> m = CatalogActions.experts(Collections.singletonList(e)).get(0);
		m.put("fansNum", Shop.filter(s.table("focus"), f -> e.get("authorID").equals(f.get("authorID"))).size());
		m.put("isFocus", follows(s, r.s("memberID"), Shop.str(e.get("authorID"))) ? "1" : "0");
		return m;
	}

	private static List<Map<String, Object>> byAuthor(Shop s, String table, String authorID) {
		return Shop.filter(s.table(table), x -> authorID.equals(x.get("authorID")));
	}

	private static List<Map<String, Object>> articles(Shop s, Shop.Req r, List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : Shop.sort(rows, "createDate", true)) {
			out.add(article(s, r, a));
		}
		return out;
	}

	/** An article with its book's name, its length in characters, its likes and whether the member collected it. */
	private static Map<String, Object> article(Shop s, Shop.Req r, Map<String, Object> a) {
		Map<String, Object> m = CatalogActions.articles(s, Collections.singletonList(a)).get(0);
		Map<String, Object> book = s.find("books", "bookID", Shop.str(a.get("subjectID")));
		m.put("subjectName", book == null ? "" : book.get("bookName"));
		m.put("wordNum", Shop.str(m.get("contentNoStyle")).length());
		m.put("attNum", Shop.filter(s.table("articleZans"), z -> a.get("articleID").equals(z.get("id"))).size());
		m.put("ifCollect", Shop.filter(s.table("favourites"), f -> r.s("memberID").equals(f.get("memberID"))
				&& a.get("articleID").equals(f.get("targetID"))).isEmpty() ? "0" : "1");
		return m;
	}

	/** Records the member's like of id in the table; false when there was one already. */
	private static boolean like(Shop s, String table, String memberID, String id) {
		for (Map<String, Object> z : s.table(table)) {
			if (memberID.equals(z.get("memberID")) && id.equals(z.get("id"))) {
				return false;
			}
		}
		Map<String, Object> z = new LinkedHashMap<String, Object>();
		z.put("memberID", memberID);
		z.put("id", id);
		s.table(table).add(z);
		return true;
	}

	private static Map<String, Object> addQa(Shop s, Shop.Req r, String authorID, String subjectID, int at) {
		if (r.s("content").isEmpty()) {
			return Shop.err("content is required");
		}
		Map<String, Object> q = new LinkedHashMap<String, Object>();
		q.put("id", s.newId("q"));
		q.put("authorID", authorID);
		q.put("subjectID", subjectID);
		q.put("memberID", r.s("memberID"));
		q.put("content", r.s("content"));
		q.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		q.put("approveNum", 0);
		s.table("qa").add(at, q);
		return Shop.ok();
	}

	private static List<Map<String, Object>> answers(Shop s, String subjectID) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : Shop.filter(s.table("qa"), a -> subjectID.equals(a.get("subjectID")))) {
			out.add(qa(s, a));
		}
		return out;
	}

	/** A question or answer with its writer: the member who wrote it, or else the expert. */
	private static Map<String, Object> qa(Shop s, Map<String, Object> q) {
		Map<String, Object> m = Shop.copy(q);
		String member = Shop.str(q.get("memberID"));
		if (member.isEmpty()) {
			Map<String, Object> e = s.find("experts", "authorID", Shop.str(q.get("authorID")));
			m.put("memberName", e.get("authorName"));
			m.put("imgPath", "/upload/img/author_" + q.get("authorID") + ".png");
		} else {
			m.put("memberName", memberName(s, member));
			m.put("imgPath", "/upload/img/user_" + member + ".png");
		}
		return m;
	}

	private static String memberName(Shop s, String memberID) {
		Map<String, Object> u = s.find("users", "memberID", memberID);
		String nick = u == null ? "" : Shop.str(u.get("nickName"));
		return nick.isEmpty() && u != null ? Shop.str(u.get("loginName")) : nick;
	}
}
