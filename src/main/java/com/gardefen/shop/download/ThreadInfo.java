/*
 * Plain record of one thread's share of a download, tied to its file by url and to its thread by
 * threadId.
 */
package com.gardefen.shop.download;

/** One download thread's byte range of a file (start and end inclusive) and how much it has done. */
public class ThreadInfo {
	private String threadId;
	/**
	 * Positions are int byte offsets; because both ends are included, a thread covering 0 to 999
	 * holds 1000 bytes.
	 */
	private int start;
	private int end;
	private int completed;
	private String url;

	public ThreadInfo() {
	}

	public ThreadInfo(String threadId, int start, int end, int completed, String url) {
		this.threadId = threadId;
		this.start = start;
		this.end = end;
		this.completed = completed;
		this.url = url;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getCompleted() {
		return completed;
	}

	public void setCompleted(int completed) {
		this.completed = completed;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
