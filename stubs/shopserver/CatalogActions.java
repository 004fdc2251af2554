package shopserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's catalogue: book types, books and book sets, lessons, tools, experts,
 * articles and the recommendations that the start screens list. Rows come from the seed tables;
 * each view adds what a reply derives (image paths on this server, summaryView, canView, ...).
 * Image paths are host-relative because the callers put a shop host before them.
 */
class CatalogActions {
	static void register(final Shop s) {
		s.actions.put("book_getLeftBookTypeList2", r -> with("typeList", s.table("types")));
		s.actions.put("book_getRecentBookList", r -> with("dataList", books(s, r, Shop.limit(Shop.sort(s.table("books"), "pubDate", true), 6))));
		s.actions.put("book_getSameTypeBookList", r -> {
			final Map<String, Object> book = s.find("books", "bookID", r.s("bookID"));
			if (book == null) {
				return Shop.err("book not found");
			}
			return with("dataList", books(s, r, Shop.limit(Shop.filter(s.table("books"),
					b -> b != book && Shop.str(b.get("sortID")).equals(Shop.str(book.get("sortID")))), 6)));
		});
		s.actions.put("book_getBook", r -> {
			Map<String, Object> book = s.find("books", "bookID", r.s("bookID"));
			if (book == null) {
				return Shop.err("book not found");
			}
			s.visit(r.s("memberID"), "b", r.s("bookID"));
			Map<String, Object> reply = with("results", book(s, r, book));
			List<Map<String, Object>> suit = new ArrayList<Map<String, Object>>();
			if (book.get("suitBooks") instanceof List) {
				for (Object id : (List<?>) book.get("suitBooks")) {
					Map<String, Object> part = s.find("books", "bookID", Shop.str(id));
					if (part != null) {
						suit.add(book(s, r, part));
					}
				}
			}
			reply.put("suitList", suit);
			return reply;
		});
		s.actions.put("jrecom_getBookList", r -> Shop.page(Shop.ok(), books(s, r, Shop.sort(s.table("books"), "recom", true)), r));
		s.actions.put("book_getBookListBySort", r -> {
			String key = "time".equals(r.s("sortType")) ? "pubDate" : "sale".equals(r.s("sortType")) ? "saleNum" : "recom";
			return Shop.page(Shop.ok(), books(s, r, Shop.sort(s.table("books"), key, true)), r);
		});
		s.actions.put("jrecom_getNewBookList", r -> with("bookList", books(s, r, Shop.limit(Shop.sort(
				Shop.filter(s.table("books"), b -> "1".equals(b.get("ifNew"))), "pubDate", true), 6))));
		s.actions.put("jrecom_getSysRecomList", r -> {
			String kinds = r.s("recomType");
			Map<String, Object> reply = with("imgList", s.table("ads"));
			if (kinds.contains("b")) {
				reply.put("bookList", books(s, r, recom(s.table("books"))));
			}
			if (kinds.contains("v")) {
				reply.put("videoList", lessons(s, recom(s.table("lessons"))));
			}
			if (kinds.contains("t")) {
				reply.put("toolList", tools(s, r, recom(s.table("tools"))));
			}
			if (kinds.contains("a")) {
				List<Map<String, Object>> prods = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> p : recom(s.table("agentProds"))) {
					prods.add(withImage(p, "coverImgPath", "prod_" + p.get("prodId")));
				}
				reply.put("agentLessonList", prods);
			}
			return reply;
		});
		s.actions.put("jrecom_getRecomExpertList", r -> with("expertList", experts(recom(s.table("experts")))));
		s.actions.put("jauthor_getAuthorList", r -> Shop.page(Shop.ok(), experts(s.table("experts")), r));
		s.actions.put("jvideo_getLessonList", r -> Shop.page(Shop.ok(), lessons(s, s.table("lessons")), r));
		s.actions.put("jrecom_getRecomToolList", r -> with("toolList", tools(s, r, recom(s.table("tools")))));
		s.actions.put("jtool_getList", r -> Shop.page(Shop.ok(), tools(s, r, s.table("tools")), r));
		s.actions.put("jrecom_getArticleList", r -> {
			Map<String, Object> reply = Shop.page(Shop.ok(), articles(s, Shop.sort(s.table("articles"), "createDate", true)), r);
			reply.put("enddate", UserActions.rentEnd(r.member()));
			return reply;
		});
		s.actions.put("jrecom_getArticleListBySort", r -> Shop.page(Shop.ok(),
				articles(s, Shop.sort(ofType(s, s.table("articles"), r.s("sortID")), "createDate", true)), r));
		s.actions.put("jrecom_getAllListByType", r -> {
			String sortID = r.s("sortID");
			Map<String, Object> reply = with("bookList", books(s, r, ofType(s, s.table("books"), sortID)));
			reply.put("videoList", lessons(s, ofType(s, s.table("lessons"), sortID)));
			reply.put("toolList", tools(s, r, ofType(s, s.table("tools"), sortID)));
			return reply;
		});
	}

	static Map<String, Object> with(String key, Object value) {
		Map<String, Object> m = Shop.ok();
		m.put(key, value);
		return m;
	}

	static List<Map<String, Object>> recom(List<Map<String, Object>> rows) {
		return Shop.filter(rows, row -> "1".equals(row.get("recom")));
	}

	/**
	 * Rows of a type (found by id or by name) and of its sub-types. A type marked recom stands
	 * for the recommended rows.
	 */
	static List<Map<String, Object>> ofType(Shop s, List<Map<String, Object>> rows, String sortID) {
		Map<String, Object> type = null;
		for (Map<String, Object> t : allTypes(s)) {
			if (sortID.equals(t.get("sortID")) || sortID.equals(t.get("sortName"))) {
				type = t;
			}
		}
		if (type == null) {
			return Collections.emptyList();
		}
		if ("1".equals(type.get("recom"))) {
			return recom(rows);
		}
		final List<String> ids = new ArrayList<String>();
		ids.add(Shop.str(type.get("sortID")));
		if (type.get("childList") instanceof List) {
			for (Object c : (List<?>) type.get("childList")) {
				ids.add(Shop.str(((Map<?, ?>) c).get("sortID")));
			}
		}
		return Shop.filter(rows, row -> ids.contains(Shop.str(row.get("sortID"))));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> allTypes(Shop s) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : s.table("types")) {
			all.add(t);
			if (t.get("childList") instanceof List) {
				all.addAll((List<Map<String, Object>>) t.get("childList"));
			}
		}
		return all;
	}

	static Map<String, Object> withImage(Map<String, Object> row, String key, String name) {
		Map<String, Object> m = Shop.copy(row, "chapters", "suitBooks");
		m.put(key, "/upload/img/" + name + ".png");
		return m;
	}

	/** A book as replies show it; the member (if any) decides favID. */
	static Map<String, Object> book(Shop s, Shop.Req r, Map<String, Object> b) {
		Map<String, Object> m = withImage(b, "coverImgPath", "book_" + b.get("bookID"));
		String summary = Shop.str(b.get("summary"));
		m.put("summaryView", summary.length() > 40 ? summary.substring(0, 40) + "…" : summary);
		if (!m.containsKey("ebookPrice")) {
			m.put("ebookPrice", b.get("disPrice"));
		}
		double price = Shop.num(b.get("price"));
		m.put("discount", price > 0 ? String.format("%.1f", Shop.num(b.get("disPrice")) * 10 / price) : "10");
		Map<String, Object> author = s.find("experts", "authorID", Shop.str(b.get("authorID")));
		m.put("authorDesc", author == null ? "" : author.get("introduction"));
		m.put("supplierName", Shop.str(s.settings.get("supplierName")));
		Map<String, Object> fav = null;
		for (Map<String, Object> f : s.table("favourites")) {
			if (r.s("memberID").equals(f.get("memberID")) && Shop.str(b.get("bookID")).equals(f.get("targetID"))) {
				fav = f;
			}
		}
		m.put("favID", fav == null ? "" : fav.get("favID"));
		return m;
	}

	static List<Map<String, Object>> books(Shop s, Shop.Req r, List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> b : rows) {
			out.add(book(s, r, b));
		}
		return out;
	}

	static List<Map<String, Object>> lessons(Shop s, List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> l : rows) {
			out.add(withImage(l, "path", "lesson_" + l.get("videoId")));
		}
		return out;
	}

	/** Tools with their file's URL on this server and canView: free, or bought by the member. */
	static List<Map<String, Object>> tools(Shop s, Shop.Req r, List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : rows) {
			Map<String, Object> m = Shop.copy(t);
			m.put("affixPath", s.baseUrl + "/upload/tool/" + t.get("affixID") + t.get("affixType"));
			boolean bought = false;
			for (Map<String, Object> p : s.table("purchases")) {
				bought |= r.s("memberID").equals(p.get("memberID")) && Shop.str(t.get("affixID")).equals(p.get("targetID"));
			}
			m.put("canView", Shop.num(t.get("price")) == 0 || bought ? "1" : "0");
			out.add(m);
		}
		return out;
	}

	static List<Map<String, Object>> experts(List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> e : rows) {
			out.add(withImage(e, "imgPath", "author_" + e.get("authorID")));
		}
		return out;
	}

	/** Articles with their author's name and photo, and the text without its HTML tags. */
	static List<Map<String, Object>> articles(Shop s, List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : rows) {
			Map<String, Object> m = withImage(a, "imgPath", "author_" + a.get("authorID"));
			Map<String, Object> author = s.find("experts", "authorID", Shop.str(a.get("authorID")));
			m.put("authorName", author == null ? "" : author.get("authorName"));
			m.put("contentNoStyle", Shop.str(a.get("content")).replaceAll("<[^>]*>", ""));
			out.add(m);
		}
		return out;
	}

	/**
	 * A book's file in the reader's text format: "# " starts a chapter title, every other
	 * non-empty line is a paragraph. Made from the book's chapters and summary.
	 */
	static String bookText(Map<String, Object> b) {
		StringBuilder sb = new StringBuilder();
		List<?> chapters = b.get("chapters") instanceof List ? (List<?>) b.get("chapters") : Collections.singletonList("正文");
		for (Object c : chapters) {
			sb.append("# ").append(c).append('\n');
			sb.append("《").append(b.get("bookName")).append("》").append(c).append("。").append('\n');
			sb.append(Shop.str(b.get("summary"))).append('\n');
			sb.append("本章作者").append(Shop.str(b.get("author"))).append("以实例讲解").append(c).append("，并留下思考题。").append('\n');
		}
		return sb.toString();
	}
}
