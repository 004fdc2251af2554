package shopserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's favourites and reading history. The state table "favourites" holds
 * {favID, memberID, collectType, targetID, createTime}, newest first, collectType as the app
 * numbers it: 1 article, 2 book (or set), 3 lesson, 4 tool, 5 forum subject. The "history" table
 * is filled by Shop.visit (type a, b, v, t). The lists show the items as the other replies do.
 */
class FavouriteActions {
	/** The history types in collectType order (1 to 4). */
	static final String VISIT_TYPES = "abvt";
	static final String[] LIST_KEYS = { "articleList", "bookList", "lessonList", "toolList", "forumList" };

	static void register(final Shop s) {
		s.actions.put("user_addFav", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			if (item(s, r, "2", r.s("product_id")) == null) {
				return Shop.err("book not found");
			}
			Map<String, Object> fav = find(s, r.s("memberID"), "2", r.s("product_id"));
			return CatalogActions.with("favID", (fav != null ? fav : add(s, r.s("memberID"), "2", r.s("product_id"))).get("favID"));
		});
		s.actions.put("user_removeFavByMem", r -> {
			Map<String, Object> fav = find(s, r.s("memberID"), "2", r.s("bookID"));
			if (fav == null) {
				return Shop.err("favourite not found");
			}
			s.table("favourites").remove(fav);
			return Shop.ok();
		});
		s.actions.put("user_removeFav", r -> {
			Map<String, Object> fav = s.find("favourites", "favID", r.s("id"));
			if (fav == null) {
				return Shop.err("favourite not found");
			}
			s.table("favourites").remove(fav);
			return Shop.ok();
		});
		s.actions.put("user_addOrRemoveCollect", r -> {
			String type = r.s("collectType"), id = r.s("targetID");
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			if (item(s, r, type, id) == null) {
				return Shop.err("target not found");
			}
			Map<String, Object> fav = find(s, r.s("memberID"), type, id);
			if (fav != null) {
				s.table("favourites").remove(fav);
			} else {
				add(s, r.s("memberID"), type, id);
			}
			return CatalogActions.with("ifCollect", fav == null ? "1" : "0");
		});
		s.actions.put("user_queryMyCollectionList", r -> r.member() == null ? Shop.err("member not found") : lists(s, r, 5, true));
		s.actions.put("user_queryMyHistoryList", r -> r.member() == null ? Shop.err("member not found") : lists(s, r, 4, false));
		s.actions.put("user_queryMyCollectionMoreList", r -> r.member() == null ? Shop.err("member not found")
				: Shop.page(Shop.ok(), items(s, r, r.s("collectType"), true), r));
		s.actions.put("user_queryMyHistoryMoreList", r -> r.member() == null ? Shop.err("member not found")
				: Shop.page(Shop.ok(), items(s, r, r.s("collectType"), false), r));
	}

	/** The member's favourite of the item, or null. Other groups may call this for their "collected" flags. */
	static Map<String, Object> find(Shop s, String memberID, String collectType, String targetID) {
		for (Map<String, Object> f : s.table("favourites")) {
			if (memberID.equals(f.get("memberID")) && collectType.equals(f.get("collectType")) && targetID.equals(f.get("targetID"))) {
				return f;
			}
		}
		return null;
	}

	static Map<String, Object> add(Shop s, String memberID, String collectType, String targetID) {
		Map<String, Object> fav = new LinkedHashMap<String, Object>();
		fav.put("favID", s.newId("fav"));
		fav.put("memberID", memberID);
		fav.put("collectType", collectType);
		fav.put("targetID", targetID);
		fav.put("createTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		s.table("favourites").add(0, fav);
		return fav;
	}

	/** The first four items of each kind, under the keys the list screens read. */
	static Map<String, Object> lists(Shop s, Shop.Req r, int kinds, boolean favourites) {
		Map<String, Object> reply = Shop.ok();
		for (int i = 0; i < kinds; i++) {
			reply.put(LIST_KEYS[i], Shop.limit(items(s, r, String.valueOf(i + 1), favourites), 4));
		}
		return reply;
	}

	/** The member's favourites (with their favID) or opened items of one collectType, newest first. */
	static List<Map<String, Object>> items(Shop s, Shop.Req r, String collectType, boolean favourites) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		int k = "12345".indexOf(collectType);
		for (Map<String, Object> row : s.table(favourites ? "favourites" : "history")) {
			boolean mine = r.s("memberID").equals(row.get("memberID"));
			if (favourites && mine && collectType.equals(row.get("collectType"))) {
				Map<String, Object> m = item(s, r, collectType, Shop.str(row.get("targetID")));
				if (m != null) {
					m.put("favID", row.get("favID"));
					out.add(m);
				}
			} else if (!favourites && mine && k >= 0 && k < 4 && VISIT_TYPES.substring(k, k + 1).equals(row.get("type"))) {
				Map<String, Object> m = item(s, r, collectType, Shop.str(row.get("id")));
				if (m != null) {
					out.add(m);
				}
			}
		}
		return out;
	}

	/** An item as the lists show it, or null when there is no such item. */
	static Map<String, Object> item(Shop s, Shop.Req r, String collectType, String id) {
		String[][] where = { { "articles", "articleID" }, { "books", "bookID" }, { "lessons", "videoId" }, { "tools", "affixID" },
				{ "forumPosts", "id" } };
		int k = "12345".indexOf(collectType);
		Map<String, Object> row = k < 0 || collectType.length() != 1 ? null : s.find(where[k][0], where[k][1], id);
		if (row == null) {
			return null;
		}
		List<Map<String, Object>> one = Collections.singletonList(row);
		switch (k) {
		case 0:
			return CatalogActions.articles(s, one).get(0);
		case 1:
			return CatalogActions.book(s, r, row);
		case 2:
			return CatalogActions.lessons(s, one).get(0);
		case 3:
			return CatalogActions.tools(s, r, one).get(0);
		default:
			return GroupActions.posts(s, one, r.s("memberID")).get(0);
		}
	}
}
