package shopserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's reading calls: the book files (ID_free is the trial: the first
 * chapter), the cloud shelf (the books of the member's purchases), month rent, the reading
 * progress the reader saves (table readProgress) and listening time (table listenTimes, minutes a
 * day). Seven days in a row of 30 minutes' listening give a month's rent once ("finish").
 */
class ReadingActions {
	static void register(final Shop s) {
		s.actions.put("user_getCloudShelf", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> p : s.table("purchases")) {
				Map<String, Object> book = s.find("books", "bookID", Shop.str(p.get("targetID")));
				if (book != null && r.s("memberID").equals(p.get("memberID"))) {
					Map<String, Object> m = CatalogActions.book(s, r, book);
					m.put("ggkCode", Shop.str(p.get("ggkCode")));
					list.add(m);
				}
			}
			return CatalogActions.with("dataList", list);
		});
		s.actions.put("user_getUserMonthRent", r -> {
			Map<String, Object> u = r.member();
			if (u == null) {
				return Shop.err("member not found");
			}
			String end = Shop.str(u.get("rentEnd"));
			Map<String, Object> reply = Shop.err(end.isEmpty() ? "notopen" : UserActions.rentEnd(u).isEmpty() ? "overdue" : "success");
			reply.put("enddate", end);
			return reply;
		});
		s.actions.put("jstudy_saveProgress", r -> {
			if (r.member() == null || s.find("books", "bookID", r.s("targetID")) == null) {
				return Shop.err("member or book not found");
			}
			Map<String, Object> row = row(s, "readProgress", r.s("memberID"), "targetID", r.s("targetID"));
			row.put("progress", r.s("progress"));
			return Shop.ok();
		});
		s.actions.put("jstudy_getListenTime", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			return CatalogActions.with("studyListen", listen(s, r.member()));
		});
		s.actions.put("jstudy_saveListenTime", r -> {
			Map<String, Object> u = r.member();
			if (u == null || r.i("minutes", -1) < 0) {
				return Shop.err("member or minutes invalid");
			}
			Map<String, Object> today = row(s, "listenTimes", r.s("memberID"), "date", LocalDate.now().toString());
			today.put("minutes", (int) Shop.num(today.get("minutes")) + r.i("minutes", 0));
			if ((Integer) listen(s, u).get("days") < 7) {
				return Shop.ok();
			}
			// The month's rent runs on from the end of one still running.
			LocalDate from = UserActions.rentEnd(u).isEmpty() ? LocalDate.now() : LocalDate.parse(UserActions.rentEnd(u));
			if (UserActions.rentEnd(u).isEmpty()) {
				u.put("rentBegin", from.toString());
			}
			u.put("rentEnd", from.plusMonths(1).toString());
			u.put("listenRewardDate", LocalDate.now().toString());
			return Shop.err("finish");
		});
	}

	/** The member's row of the table whose key has the value; a new row when there is none. */
	static Map<String, Object> row(Shop s, String table, String memberID, String key, String value) {
		for (Map<String, Object> row : s.table(table)) {
			if (memberID.equals(row.get("memberID")) && value.equals(row.get(key))) {
				return row;
			}
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("memberID", memberID);
		row.put(key, value);
		s.table(table).add(row);
		return row;
	}

	/**
	 * Today's listening minutes, and the days in a row (up to today, or to yesterday while today
	 * is short of 30 minutes) with 30 minutes or more since the last reward.
	 */
	static Map<String, Object> listen(Shop s, Map<String, Object> u) {
		String member = Shop.str(u.get("memberID"));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("minutes", minutes(s, member, LocalDate.now()));
		LocalDate day = minutes(s, member, LocalDate.now()) >= 30 ? LocalDate.now() : LocalDate.now().minusDays(1);
		int days = 0;
		while (minutes(s, member, day) >= 30 && day.toString().compareTo(Shop.str(u.get("listenRewardDate"))) > 0) {
			days++;
			day = day.minusDays(1);
		}
		m.put("days", days);
		return m;
	}

	static int minutes(Shop s, String memberID, LocalDate day) {
		for (Map<String, Object> row : s.table("listenTimes")) {
			if (memberID.equals(row.get("memberID")) && day.toString().equals(row.get("date"))) {
				return (int) Shop.num(row.get("minutes"));
			}
		}
		return 0;
	}

	/** A book file in the reader's format: ID_free is the trial, the book's first chapter. Null for no such book. */
	static String bookFile(Shop s, String name) {
		boolean trial = name.endsWith("_free");
		Map<String, Object> book = s.find("books", "bookID", trial ? name.substring(0, name.length() - 5) : name);
		if (book == null) {
			return null;
		}
		String text = CatalogActions.bookText(book);
		int second = text.indexOf("\n# ");
		return trial && second >= 0 ? text.substring(0, second + 1) : text;
	}
}
