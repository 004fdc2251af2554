package shopserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's book cards and scratch codes. They stand for purchases, so each is
 * checked against the server's tables and nothing else: ggkCodes (ggkCode, bookID, options: the
 * ids offered to choose from; filled on use: memberID, exchgCreateTime, taken, chosen),
 * memberCards (cardno, cardType 1 a year / 2 a month, memberID) and bookCards (cardno, money,
 * memberID). The seed holds none of them. What a code gives goes to the purchases table; files
 * sent by e-mail go to the mails table and this server's log.
 */
class ExchangeActions {
	static void register(final Shop s) {
		s.actions.put("user_checkGGKCodeValid", r -> {
			Map<String, Object> c = code(s, r);
			if (c == null) {
				return Shop.err("ggkCode invalid");
			}
			if ("1".equals(c.get("taken")) && c.get("chosen") != null) {
				return Shop.err("repeat");
			}
			return CatalogActions.with("book", CatalogActions.book(s, r, s.find("books", "bookID", Shop.str(c.get("bookID")))));
		});
		s.actions.put("user_getEBook", r -> {
			Map<String, Object> c = code(s, r);
			if (c == null) {
				return Shop.err("ggkCode invalid");
			}
			if ("1".equals(c.get("taken"))) {
				return Shop.err("repeat");
			}
			Map<String, Object> book = s.find("books", "bookID", Shop.str(c.get("bookID")));
			use(s, r, c);
			c.put("taken", "1");
			grant(s, r, Shop.str(book.get("bookID")));
			Map<String, Object> reply = CatalogActions.with("data", CatalogActions.book(s, r, book));
			reply.put("affixList", book.get("affixList") instanceof List ? book.get("affixList") : new ArrayList<Object>());
			return reply;
		});
		s.actions.put("user_getExchangeListByCode", r -> {
			// The "more" list names no code: it is the member's own code of the book.
			Map<String, Object> c = "more".equals(r.s("type")) ? owned(s, r, r.s("bookID")) : code(s, r);
			if (c == null || !r.s("bookID").equals(c.get("bookID"))) {
				return Shop.err("ggkCode invalid");
			}
			Map<String, Object> book = s.find("books", "bookID", r.s("bookID"));
			List<Map<String, Object>> set = new ArrayList<Map<String, Object>>();
			set.add(book);
			for (Object id : book.get("suitBooks") instanceof List ? (List<?>) book.get("suitBooks") : new ArrayList<Object>()) {
				set.add(s.find("books", "bookID", Shop.str(id)));
			}
			Map<String, Object> reply = CatalogActions.with("bookList", CatalogActions.books(s, r, set));
			reply.put("lessonList", new ArrayList<Object>());
			reply.put("toolList", new ArrayList<Object>());
			// To choose from: the code's options, or ("more") everything else in the catalogue.
			final List<?> options = c.get("options") instanceof List ? (List<?>) c.get("options") : new ArrayList<Object>();
			final boolean more = "more".equals(r.s("type"));
			reply.put("bookList2", CatalogActions.books(s, r, Shop.filter(s.table("books"),
					b -> !set.contains(b) && options.contains(b.get("bookID")) != more)));
			reply.put("lessonList2", CatalogActions.lessons(s, Shop.filter(s.table("lessons"), l -> options.contains(l.get("videoId")) != more)));
			reply.put("toolList2", CatalogActions.tools(s, r, Shop.filter(s.table("tools"), t -> options.contains(t.get("affixID")) != more)));
			return reply;
		});
		s.actions.put("user_exchangeOptional", r -> {
			Map<String, Object> c = code(s, r);
			if (c == null || !r.s("memberID").equals(c.get("memberID")) || !r.s("bookID").equals(c.get("bookID"))) {
				return Shop.err("ggkCode invalid");
			}
			if (c.get("chosen") != null) {
				return Shop.err("repeat");
			}
			List<String> ids = new ArrayList<String>();
			for (String key : new String[] { "bookids", "lessonids", "toolids" }) {
				for (String id : r.s(key).split(",")) {
					if (!id.trim().isEmpty()) {
						ids.add(id.trim());
					}
				}
			}
			if (ids.isEmpty() || ids.size() > 2) {
				return Shop.err("choose one or two");
			}
			for (String id : ids) {
				if (s.find("books", "bookID", id) == null && s.find("lessons", "videoId", id) == null && s.find("tools", "affixID", id) == null) {
					return Shop.err("not found: " + id);
				}
			}
			for (String id : ids) {
				grant(s, r, id);
			}
			c.put("chosen", ids);
			use(s, r, c);
			return Shop.ok();
		});
		s.actions.put("user_addTooToSC", r -> {
			Map<String, Object> c = owned(s, r, r.s("bookId"));
			if (c == null || !"1".equals(c.get("taken"))) {
				return Shop.err("no exchange of this book");
			}
			if (!r.s("email").contains("@")) {
				return Shop.err("email invalid");
			}
			Map<String, Object> mail = new LinkedHashMap<String, Object>();
			mail.put("memberID", r.s("memberID"));
			mail.put("bookID", r.s("bookId"));
			mail.put("email", r.s("email"));
			s.table("mails").add(mail);
			System.out.println("[shopserver] files of " + r.s("bookId") + " sent to " + r.s("email"));
			return Shop.ok();
		});
		s.actions.put("user_getExchangeBookList", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> c : Shop.sort(Shop.filter(s.table("ggkCodes"), c -> r.s("memberID").equals(c.get("memberID"))), "exchgCreateTime", true)) {
				Map<String, Object> book = CatalogActions.book(s, r, s.find("books", "bookID", Shop.str(c.get("bookID"))));
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (String key : Arrays.asList("bookID", "bookName", "coverImgPath")) {
					row.put(key, book.get(key));
				}
				row.put("ggkCode", c.get("ggkCode"));
				row.put("exchgCreateTime", c.get("exchgCreateTime"));
				rows.add(row);
			}
			return Shop.page(Shop.ok(), rows, r);
		});
		s.actions.put("user_activeCard", r -> {
			Map<String, Object> u = r.member();
			Map<String, Object> card = card(s, r, "memberCards");
			if (u == null || card == null) {
				return Shop.err("cardno error");
			}
			if (!Shop.str(card.get("memberID")).isEmpty()) {
				return Shop.err("cardinvalid");
			}
			card.put("memberID", u.get("memberID"));
			// A running rent is lengthened; otherwise one starts today.
			String end = UserActions.rentEnd(u);
			if (end.isEmpty()) {
				u.put("rentBegin", LocalDate.now().toString());
			}
			LocalDate from = end.isEmpty() ? LocalDate.now() : LocalDate.parse(end);
			u.put("rentEnd", from.plusMonths("1".equals(card.get("cardType")) ? 12 : 1).toString());
			return CatalogActions.with("cardType", card.get("cardType"));
		});
		s.actions.put("user_activeBookCard", r -> {
			Map<String, Object> u = r.member();
			Map<String, Object> card = card(s, r, "bookCards");
			if (u == null || card == null) {
				return Shop.err("cardno error");
			}
			if (!Shop.str(card.get("memberID")).isEmpty()) {
				return Shop.err("cardinvalid");
			}
			card.put("memberID", u.get("memberID"));
			u.put("moneySum", Shop.num(u.get("moneySum")) + Shop.num(card.get("money")));
			Map<String, Object> log = new LinkedHashMap<String, Object>();
			log.put("memberID", u.get("memberID"));
			log.put("money", card.get("money"));
			log.put("logDate", LocalDate.now().toString());
			log.put("remark", "购书卡充值");
			s.table("moneyLogs").add(log);
			return Shop.ok();
		});
	}

	/** The code's row when the member exists and the code is the server's and no other member's; else null. */
	static Map<String, Object> code(Shop s, Shop.Req r) {
		Map<String, Object> c = r.s("ggkCode").isEmpty() || r.member() == null ? null : s.find("ggkCodes", "ggkCode", r.s("ggkCode"));
		String owner = c == null ? "" : Shop.str(c.get("memberID"));
		return owner.isEmpty() || owner.equals(r.s("memberID")) ? c : null;
	}

	/** The member's used code of the book, or null. */
	static Map<String, Object> owned(Shop s, Shop.Req r, String bookID) {
		for (Map<String, Object> c : s.table("ggkCodes")) {
			if (!r.s("memberID").isEmpty() && r.s("memberID").equals(c.get("memberID")) && bookID.equals(c.get("bookID"))) {
				return c;
			}
		}
		return null;
	}

	static Map<String, Object> card(Shop s, Shop.Req r, String table) {
		return r.s("cardno").isEmpty() ? null : s.find(table, "cardno", r.s("cardno"));
	}

	static void use(Shop s, Shop.Req r, Map<String, Object> c) {
		c.put("memberID", r.s("memberID"));
		if (c.get("exchgCreateTime") == null) {
			c.put("exchgCreateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		}
	}

	static void grant(Shop s, Shop.Req r, String id) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("memberID", r.s("memberID"));
		p.put("targetID", id);
		s.table("purchases").add(p);
	}
}
