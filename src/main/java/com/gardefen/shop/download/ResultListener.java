package com.gardefen.shop.download;

public interface ResultListener {
	/**
	 * totalPer is the file size in bytes; completed is the byte sum across all tasks.
	 */
	public void progress(int totalPer , int completed);
	/**
	 * Called once, after every task reports completion.
	 */
	public void completed();
	/**
	 * Called instead, when the file cannot be fetched or stored.
	 */
	public void failed();
}
