package com.gardefen.shop.common;

/**
 * A member's listening time of one day, kept in preferences as JSON (times in ms).
 */
public class StudyListen {

	private String memberId;
	private String logDate;  // yyyy-MM-dd
	private long beginTime;  // start of the current listening
	private long timeLength;  // listened so far that day

	public StudyListen() {
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getLogDate() {
		return logDate;
	}

	public void setLogDate(String logDate) {
		this.logDate = logDate;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}

	public long getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(long timeLength) {
		this.timeLength = timeLength;
	}
}
