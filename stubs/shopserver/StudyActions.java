package shopserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop server stand-in's study report and study rules: both come from the study logs the app
 * sends (jstudy_addStudyLog), the seed's studyRule and the study money paid (moneyLogs).
 */
class StudyActions {
	static void register(final Shop s) {
		s.actions.put("jstudy_getStudyInfo", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			String id = r.s("memberID");
			int today = UserActions.minutes(s, id, LocalDate.now().toString(), null);
			Map<String, Object> report = UserActions.dayReport(s, id, LocalDate.now().toString());
			report.put("totalTime1", UserActions.minutes(s, id, null, null) + "分钟");
			report.put("totalTime2", earned(s, id) + "书币");
			// The dial: today's share of the study that earns the most a day can earn.
			report.put("percent", String.valueOf(Math.min(100, today * 100 / Math.max(1, rule(s, "minutesPerMoney") * rule(s, "maxMoneyPerDay")))));
			return CatalogActions.with("report", report);
		});
		s.actions.put("jstudy_getStudyRules", r -> {
			if (r.member() == null) {
				return Shop.err("member not found");
			}
			int per = rule(s, "minutesPerMoney"), max = rule(s, "maxMoneyPerDay");
			List<Map<String, Object>> rules = new ArrayList<Map<String, Object>>();
			for (int n = 1; n <= max; n++) {
				rules.add(ruleRow("1", "每日学习满" + n * per + "分钟", n + "书币"));
			}
			rules.add(ruleRow("2", "每日最多奖励" + max + "书币", "次日打开应用时发放"));
			Map<String, Object> reply = CatalogActions.with("ruleList", rules);
			reply.put("ruleRemark", "阅读、听书、音频和视频的学习时长合计，每学习" + per + "分钟奖励1书币，书币可用于购书。");
			reply.put("adPath", "/upload/img/study_rule.png");
			reply.put("totalMoney", earned(s, r.s("memberID")) + "书币");
			return reply;
		});
	}

	static int rule(Shop s, String key) {
		return (int) Shop.num(((Map<?, ?>) s.settings.get("studyRule")).get(key));
	}

	/** The study money paid to the member so far (jstudy_getEarnMoney's logs). */
	static int earned(Shop s, String memberID) {
		int sum = 0;
		for (Map<String, Object> log : s.table("moneyLogs")) {
			if (memberID.equals(log.get("memberID")) && "学习奖学金".equals(log.get("remark"))) {
				sum += (int) Shop.num(log.get("money"));
			}
		}
		return sum;
	}

	private static Map<String, Object> ruleRow(String type, String time, String money) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("type", type);
		m.put("time", time);
		m.put("money", money);
		return m;
	}
}
