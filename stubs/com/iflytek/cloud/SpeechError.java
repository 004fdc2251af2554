// Stand-in for the speech engine SDK (not served by any registry): why speaking failed.
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private final int code;

	public SpeechError(int code, String description) {
		super(description);
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}

	public String getErrorDescription() {
		return getMessage();
	}
}
