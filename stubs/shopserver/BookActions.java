package shopserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's book pages: a book's catalogue and comments, the search by keyword
 * (books, articles, lessons, tools), a type's book list and the rank lists. A rank counts the
 * seed's dated rankLog rows (daysAgo) of its kind within the period, and for "study" also the
 * minutes of the study logs (jstudy_addStudyLog) whose target is the book.
 */
class BookActions {
	static final String EMPTY_KEYWORD = "搜索关键字不能为空";

	static void register(final Shop s) {
		s.actions.put("book_getBookCataList", r -> {
			Map<String, Object> b = s.find("books", "bookID", r.s("product_id"));
			if (b == null) {
				return Shop.err("book not found");
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Object c : b.get("chapters") instanceof List ? (List<?>) b.get("chapters") : new ArrayList<Object>()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("catalogueTitle", c);
				rows.add(row);
			}
			return Shop.page(Shop.ok(), rows, r);
		});
		s.actions.put("book_queryBookCommentList", r -> Shop.page(Shop.ok(), Shop.sort(Shop.filter(s.table("comments"),
				c -> r.s("bookID").equals(c.get("bookID"))), "commentTime", true), r));
		s.actions.put("jrecom_queryListByKeyword", r -> {
			if (r.s("keyword").isEmpty()) {
				return Shop.err(EMPTY_KEYWORD);
			}
			Map<String, Object> reply = Shop.ok();
			String[] keys = { "articleList", "bookList", "videoList", "", "toolList" };
			for (int column : new int[] { 0, 1, 2, 4 }) {
				reply.put(keys[column], Shop.limit(found(s, r, column), 4));
			}
			return reply;
		});
		s.actions.put("jrecom_queryMoreDataList", r -> r.s("keyword").isEmpty() ? Shop.err(EMPTY_KEYWORD)
				: Shop.page(Shop.ok(), found(s, r, r.i("currentColumn", 1)), r));
		s.actions.put("book_getBookList", r -> withEnd(r, Shop.page(Shop.ok(),
				CatalogActions.books(s, r, CatalogActions.ofType(s, s.table("books"), r.s("category_id"))), r)));
		s.actions.put("book_getSearchBookList", r -> r.s("keyword").isEmpty() ? Shop.err(EMPTY_KEYWORD)
				: withEnd(r, Shop.page(Shop.ok(), found(s, r, 1), r)));
		s.actions.put("book_getRankList", r -> {
			String kind = r.s("type");
			int days = r.i("period", -1);
			String since = days < 0 ? "" : LocalDate.now().minusDays(days).toString();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> b : CatalogActions.books(s, r, s.table("books"))) {
				double n = 0;
				for (Map<String, Object> e : s.table("rankLog")) {
					if (b.get("bookID").equals(e.get("bookID")) && kind.equals(e.get("kind"))
							&& (days < 0 || Shop.num(e.get("daysAgo")) < days)) {
						n += Shop.num(e.get("num"));
					}
				}
				for (Map<String, Object> log : "study".equals(kind) ? s.table("studyLogs") : new ArrayList<Map<String, Object>>()) {
					if (b.get("bookID").equals(log.get("targetID")) && Shop.str(log.get("logDate")).compareTo(since) > 0) {
						n += Shop.num(log.get("studyTimeLength"));
					}
				}
				if (n > 0) {
					b.put("rankNum", n);
					rows.add(b);
				}
			}
			return CatalogActions.with("bookList", Shop.limit(Shop.sort(rows, "rankNum", true), 10));
		});
	}

	/** The rows of a search column (0 articles, 1 books, 2 lessons, 4 tools) that hold the keyword. */
	static List<Map<String, Object>> found(Shop s, Shop.Req r, int column) {
		String kw = r.s("keyword");
		switch (column) {
		case 0:
			return Shop.filter(CatalogActions.articles(s, s.table("articles")), a -> has(a, kw, "title", "contentNoStyle", "authorName"));
		case 2:
			return CatalogActions.lessons(s, Shop.filter(s.table("lessons"), l -> has(l, kw, "title", "videoDesc")));
		case 4:
			return CatalogActions.tools(s, r, Shop.filter(s.table("tools"), t -> has(t, kw, "affixName", "affixDesc")));
		default:
			return CatalogActions.books(s, r, Shop.filter(s.table("books"), b -> has(b, kw, "bookName", "author", "summary")));
		}
	}

	static boolean has(Map<String, Object> row, String keyword, String... keys) {
		for (String k : keys) {
			if (Shop.str(row.get(k)).contains(keyword)) {
				return true;
			}
		}
		return false;
	}

	/** Adds the member's month rent end ("" for none), which the book lists read. */
	static Map<String, Object> withEnd(Shop.Req r, Map<String, Object> reply) {
		reply.put("enddate", UserActions.rentEnd(r.member()));
		return reply;
	}
}
