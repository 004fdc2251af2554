package shopserver;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * The shop server stand-in's users: log-in, registration by mobile with a check code (written to
 * this server's log instead of an SMS), user info, push tokens, messages, study logs and the
 * study money, all in the state tables users, checkCodes, pushTokens, messages, studyLogs and
 * moneyLogs.
 */
class UserActions {
	private static final Random random = new Random();

	static void register(final Shop s) {
		s.actions.put("user_checkUpdate", r -> {
			Map<String, Object> reply = Shop.ok();
			reply.putAll((Map<String, ?>) s.settings.get("app"));
			return reply;
		});
		s.actions.put("jpush", r -> {
			if (r.s("mid").isEmpty()) {
				return Shop.err("mid is required");
			}
			Map<String, Object> row = s.find("pushTokens", "mid", r.s("mid"));
			if (row == null) {
				row = new LinkedHashMap<String, Object>();
				s.table("pushTokens").add(row);
			}
			row.putAll(r.params);
			return Shop.ok();
		});
		s.actions.put("user_login", r -> {
			for (Map<String, Object> u : s.table("users")) {
				if ((r.s("userName").equals(u.get("loginName")) || r.s("userName").equals(u.get("mobile")))
						&& !r.s("password").isEmpty() && r.s("password").equals(u.get("password"))) {
					return CatalogActions.with("results", user(u));
				}
			}
			return Shop.err("userName or password error");
		});
		s.actions.put("user_getUserInfo", r -> {
			Map<String, Object> u = r.member();
			if (u == null) {
				return Shop.err("member not found");
			}
			Map<String, Object> reply = CatalogActions.with("results", Shop.copy(user(u), "password"));
			reply.put("enddate", rentEnd(u));
			reply.put("begindate", rentEnd(u).isEmpty() ? "" : Shop.str(u.get("rentBegin")));
			return reply;
		});
		s.actions.put("user_getCheckcodeByMobile", r -> {
			String mobile = r.s("mobile");
			if (!mobile.matches("1\\d{10}")) {
				return Shop.err("msg send error");
			}
			if (s.find("users", "mobile", mobile) != null) {
				return Shop.err("mobile is already exists");
			}
			return issueCode(s, mobile);
		});
		s.actions.put("user_registByMobile", r -> {
			String mobile = r.s("mobile");
			if (s.find("users", "mobile", mobile) != null) {
				return Shop.err("mobile is already exists");
			}
			if (r.s("pass").isEmpty() || !takeCode(s, mobile, r.s("checkcode"))) {
				return Shop.err("mobile or checkcode invalid");
			}
			Map<String, Object> u = new LinkedHashMap<String, Object>();
			u.put("memberID", s.newId("m"));
			u.put("loginName", mobile);
			u.put("nickName", r.s("nickName"));
			u.put("mobile", mobile);
			u.put("email", "");
			u.put("password", r.s("pass"));
			u.put("moneySum", 0);
			u.put("isValidate", "1");
			u.put("registSrc", r.s("registSrc"));
			s.table("users").add(u);
			return CatalogActions.with("memberId", u.get("memberID"));
		});
		s.actions.put("jmessage_loadNotRead", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			return CatalogActions.with("messageNum", Shop.filter(s.table("messages"),
					m -> r.s("memberID").equals(m.get("memberID")) && "0".equals(m.get("isRead"))).size());
		});
		s.actions.put("jstudy_addStudyLog", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			Map<String, Object> log = new LinkedHashMap<String, Object>(r.params);
			s.table("studyLogs").add(log);
			return Shop.ok();
		});
		s.actions.put("jstudy_getStudyByDate", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			String date = r.s("logDate").isEmpty() ? LocalDate.now().toString() : r.s("logDate");
			return CatalogActions.with("report", dayReport(s, r.s("memberID"), date));
		});
		s.actions.put("jstudy_getEarnMoney", r -> {
			Map<String, Object> u = r.member();
			if (u == null) {
				return Shop.err("member not found");
			}
			// Yesterday's study earns money by the seed's rule; what was paid for it is not paid again.
			String yesterday = LocalDate.now().minusDays(1).toString();
			Map<?, ?> rule = (Map<?, ?>) s.settings.get("studyRule");
			int due = (int) Math.min(Shop.num(rule.get("maxMoneyPerDay")),
					minutes(s, r.s("memberID"), yesterday, null) / (int) Shop.num(rule.get("minutesPerMoney")));
			int money = due - (yesterday.equals(u.get("earnDate")) ? (int) Shop.num(u.get("earnPaid")) : 0);
			u.put("earnDate", yesterday);
			u.put("earnPaid", due);
			if (money > 0) {
				u.put("moneySum", Shop.num(u.get("moneySum")) + money);
				Map<String, Object> log = new LinkedHashMap<String, Object>();
				log.put("memberID", u.get("memberID"));
				log.put("money", money);
				log.put("logDate", LocalDate.now().toString());
				log.put("remark", "学习奖学金");
				s.table("moneyLogs").add(log);
			}
			return CatalogActions.with("money", money);
		});
	}

	/** A user as replies show it, with the photo's path on this server (an uploaded one, or a generated one). */
	static Map<String, Object> user(Map<String, Object> u) {
		Map<String, Object> m = Shop.copy(u, "earnDate", "earnPaid", "photo", "openId");
		m.put("photoPath", u.get("photo") != null ? u.get("photo") : "/upload/img/user_" + u.get("memberID") + ".png");
		return m;
	}

	/** The end of the member's month rent, or "" when the member has none running. */
	static String rentEnd(Map<String, Object> u) {
		String end = u == null ? "" : Shop.str(u.get("rentEnd"));
		return end.compareTo(LocalDate.now().toString()) >= 0 ? end : "";
	}

	/** A member's study minutes on a date: in all and by log type (1 book, 2 reading, 3 video, 4 audio). */
	static Map<String, Object> dayReport(Shop s, String memberID, String date) {
		Map<String, Object> report = new LinkedHashMap<String, Object>();
		report.put("todayTotalTime", String.valueOf(minutes(s, memberID, date, null)));
		report.put("todayBookTime", String.valueOf(minutes(s, memberID, date, "1")));
		report.put("todayReadTime", String.valueOf(minutes(s, memberID, date, "2")));
		report.put("todayVideoTime", String.valueOf(minutes(s, memberID, date, "3")));
		report.put("todayAudioTime", String.valueOf(minutes(s, memberID, date, "4")));
		return report;
	}

	/** Total study minutes of a member on a date (null: on any date), of one log type or (null) of all. */
	static int minutes(Shop s, String memberID, String date, String type) {
		int sum = 0;
		for (Map<String, Object> log : s.table("studyLogs")) {
			if (memberID.equals(log.get("memberID")) && (date == null || date.equals(log.get("logDate")))
					&& (type == null || type.equals(log.get("type")))) {
				sum += (int) Shop.num(log.get("studyTimeLength"));
			}
		}
		return sum;
	}

	/** Makes a check code for the mobile and logs it; a new one only after a minute. */
	static Map<String, Object> issueCode(Shop s, String mobile) {
		Map<String, Object> row = s.find("checkCodes", "mobile", mobile);
		long now = System.currentTimeMillis();
		if (row != null && now - (Long) row.get("time") < 60000) {
			return Shop.err("checkcode is overtime");
		}
		if (row == null) {
			row = new LinkedHashMap<String, Object>();
			row.put("mobile", mobile);
			s.table("checkCodes").add(row);
		}
		row.put("code", String.format("%06d", random.nextInt(1000000)));
		row.put("time", now);
		System.out.println("[shopserver] check code for " + mobile + ": " + row.get("code"));
		return Shop.ok();
	}

	/** True, and the code is used up, when it is the mobile's code of the last ten minutes. */
	static boolean takeCode(Shop s, String mobile, String code) {
		for (Iterator<Map<String, Object>> it = s.table("checkCodes").iterator(); it.hasNext();) {
			Map<String, Object> row = it.next();
			if (mobile.equals(row.get("mobile")) && code.equals(row.get("code"))
					&& System.currentTimeMillis() - (Long) row.get("time") < 600000) {
				it.remove();
				return true;
			}
		}
		return false;
	}
}
