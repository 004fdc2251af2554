package com.gardefen.shop.alipay;

/**
 * Reads the text the payment SDK's PayTask.pay returns, such as
 * "resultStatus={9000};memo={};result={...}". "9000" means paid, "8000" still being confirmed.
 * A part's value runs to the "}" before the next part, so it may itself hold ";" or braces.
 */
public class PayResult {
	private static final String[] KEYS = {"resultStatus", "memo", "result"};
	private final String resultStatus;

	public PayResult(String rawResult) {
		resultStatus = value(rawResult, "resultStatus");
	}

	private static String value(String raw, String key) {
		int start = raw == null ? -1 : raw.indexOf(key + "={");
		if (start < 0) {
			return null;
		}
		start += key.length() + 2;
		int end = raw.lastIndexOf('}');
		for (String other : KEYS) {
			int i = raw.indexOf("};" + other + "={", start - 1);
			if (i >= start - 1 && i < end) {
				end = i;
			}
		}
		return end < start ? "" : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
