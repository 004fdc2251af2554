package com.gardefen.shop.common;

/**
 * One reading session, kept in preferences as JSON from begin to end (times in ms).
 */
public class StudyLog {

	private String memberID;
	private String targetID;  // book, lesson or tool read
	private String type;
	private String logDate;  // yyyy-MM-dd
	private long beginTime;
	private long endTime;

	public StudyLog() {
	}

	public String getMemberID() {
		return memberID;
	}

	public void setMemberID(String memberID) {
		this.memberID = memberID;
	}

	public String getTargetID() {
		return targetID;
	}

	public void setTargetID(String targetID) {
		this.targetID = targetID;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
