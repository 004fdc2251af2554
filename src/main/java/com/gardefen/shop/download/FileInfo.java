/*
 * Holds one file's download state: length and finished are byte counts, and the two flags are read
 * and written across threads.
 */
package com.gardefen.shop.download;

/** One file to download: its name, URL, size, bytes done, and whether it runs or was stopped. */
public class FileInfo {
	private String fileName;
	private String url;
	/**
	 * As int, length and finished can hold at most 2,147,483,647 bytes.
	 */
	private int length;
	private int finished;
	/**
	 * volatile makes a flag written on one thread visible to another without locking; the counts
	 * are plain fields.
	 */
	private volatile boolean stop;
	private volatile boolean downloading;

	public FileInfo() {
	}

	public FileInfo(String fileName, String url) {
		this.fileName = fileName;
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
