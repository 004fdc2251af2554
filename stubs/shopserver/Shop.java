package shopserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The shop server stand-in's data and actions: the tables of the seed file (books, lessons, ...)
 * and the tables that calls fill (users, studyLogs, ...) live here, in memory, as plain maps.
 * Each group of actions (CatalogActions, UserActions, ...) registers its handlers by the action's
 * name; a later group adds a class with a register(Shop) method and one line in the constructor.
 */
public class Shop {
	/** One /app/NAME.action call: takes the request's parameters, returns the reply object. */
	public interface Action {
		Map<String, Object> run(Req r);
	}

	/** The parameters of one call, with the shop for looking things up. */
	public static class Req {
		final Shop shop;
		final Map<String, String> params;

		Req(Shop shop, Map<String, String> params) {
			this.shop = shop;
			this.params = params;
		}

		/** The parameter, or "" when it is missing. */
		public String s(String key) {
			String v = params.get(key);
			return v == null ? "" : v.trim();
		}

		public int i(String key, int def) {
			try {
				return Integer.parseInt(s(key));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The user named by memberID, or null. */
		public Map<String, Object> member() {
			return shop.find("users", "memberID", s("memberID"));
		}
	}

	final Map<String, Action> actions = new HashMap<String, Action>();
	final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();
	final Map<String, Object> settings;
	/** Files served as they are at their path (pages, uploaded photos), before the generated ones. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final String baseUrl;
	private int lastId = 1000;

	@SuppressWarnings("unchecked")
	Shop(Map<String, Object> seed, String baseUrl) {
		this.baseUrl = baseUrl;
		Map<String, Object> s = new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : seed.entrySet()) {
			if (e.getValue() instanceof List) {
				tables.put(e.getKey(), (List<Map<String, Object>>) e.getValue());
			} else {
				s.put(e.getKey(), e.getValue());
			}
		}
		settings = s;
		LessonActions.register(this);
		CatalogActions.register(this);
		UserActions.register(this);
		StudyActions.register(this);
		ExchangeActions.register(this);
		AccountActions.register(this);
		GroupActions.register(this);
		BookActions.register(this);
		FavouriteActions.register(this);
		ExpertActions.register(this);
		ShopActions.register(this);
		ReadingActions.register(this);
	}

	Map<String, Object> call(String name, Map<String, String> params) {
		Action a = actions.get(name);
		if (a == null) {
			return err("unknown action " + name);
		}
		return a.run(new Req(this, params));
	}

	/** A table of the seed or of the state; a table no one has written yet is empty. */
	public List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<Map<String, Object>>();
			tables.put(name, t);
		}
		return t;
	}

	public Map<String, Object> find(String table, String key, String value) {
		for (Map<String, Object> row : table(table)) {
			if (value != null && value.equals(str(row.get(key)))) {
				return row;
			}
		}
		return null;
	}

	/** Records that the member opened an item (type b book, v lesson, t tool, a article): the "history" table, newest first. */
	public void visit(String memberID, String type, String id) {
		if (memberID == null || memberID.isEmpty() || id == null || id.isEmpty()) {
			return;
		}
		List<Map<String, Object>> history = table("history");
		for (int i = history.size() - 1; i >= 0; i--) {
			Map<String, Object> row = history.get(i);
			if (memberID.equals(row.get("memberID")) && type.equals(row.get("type")) && id.equals(row.get("id"))) {
				history.remove(i);
			}
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("memberID", memberID);
		row.put("type", type);
		row.put("id", id);
		row.put("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		history.add(0, row);
	}

	/** A new id, unique in this server's life, with the given prefix. */
	public String newId(String prefix) {
		return prefix + (++lastId);
	}

	// ---- replies

	public static Map<String, Object> ok() {
		return err("success");
	}

	public static Map<String, Object> err(String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("err_msg", message);
		return m;
	}

	/** Puts page pageCurrent (from 1) of size rows of the list under "dataList" and its "pager". */
	public static Map<String, Object> page(Map<String, Object> reply, List<Map<String, Object>> rows, Req r) {
		int size = Math.max(1, r.i("size", 10));
		int pages = Math.max(1, (rows.size() + size - 1) / size);
		int current = Math.max(1, r.i("pageCurrent", 1));
		int from = Math.min(rows.size(), (current - 1) * size);
		reply.put("dataList", new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(rows.size(), from + size))));
		Map<String, Object> pager = new LinkedHashMap<String, Object>();
		pager.put("pages", pages);
		pager.put("total", rows.size());
		pager.put("pageCurrent", current);
		pager.put("size", size);
		reply.put("pager", pager);
		return reply;
	}

	// ---- list helpers

	public static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	public static double num(Object o) {
		try {
			return Double.parseDouble(str(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static List<Map<String, Object>> filter(List<Map<String, Object>> rows, Predicate<Map<String, Object>> p) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			if (p.test(row)) {
				out.add(row);
			}
		}
		return out;
	}

	/** A sorted copy: numbers by value, other values as text; the seed's order breaks ties. */
	public static List<Map<String, Object>> sort(List<Map<String, Object>> rows, final String key, final boolean desc) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>(rows);
		Collections.sort(out, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				Object x = a.get(key), y = b.get(key);
				int c = x instanceof Number && y instanceof Number
						? Double.compare(num(x), num(y)) : str(x).compareTo(str(y));
				return desc ? -c : c;
			}
		});
		return out;
	}

	public static List<Map<String, Object>> limit(List<Map<String, Object>> rows, int n) {
		return new ArrayList<Map<String, Object>>(rows.subList(0, Math.min(n, rows.size())));
	}

	/** A copy of the row without the given keys, for a reply that must not carry them. */
	public static Map<String, Object> copy(Map<String, Object> row, String... without) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(row);
		for (String k : without) {
			m.remove(k);
		}
		return m;
	}
}
