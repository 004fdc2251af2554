/*
 * Fetches one byte range of the shared file with an HTTP Range request and writes it in place at
 * the range's offset. It keeps its counters in public fields, which the manager polls. When the
 * user stops, when it finishes, or when an IOException occurs, it saves its ThreadInfo progress
 * through DownLoadDao.
 */
package com.gardefen.shop.download;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

public class DownLoadTask extends Thread {

	private ThreadInfo threadInfo; // 线程实体类
	private FileInfo info; // 文件实体
	private String threadId;
	private int start;
	private int end;
	/**
	 * Starts at the saved count when resuming, so the manager's sum covers bytes from earlier
	 * runs.
	 */
	public int completed = 0; // 某个线程完成了多少
	public boolean isCompleted = false; // 某个线程是否完成
	private RandomAccessFile raf;
	
	public boolean isDisconnect = false;//处理网络判断
	
	/**
	 * Counts only the bytes written in this task's lifetime, so newStart is the next byte still to
	 * fetch.
	 */
	public int finshed = 0; //断点续传使用
	public int newStart = 0;

	public DownLoadTask(ThreadInfo thi, FileInfo info, String threadId,
			int start, int end, int completed) {
		this.threadInfo = thi;
		this.info = info;
		this.threadId = threadId;
		this.start = start;
		this.end = end;
		this.completed = completed;
	        
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			Log.d("brace.info", "start="+start+",end="+end+",completed="+completed+",threadId="+getThreadId());
			URL url = new URL(info.getUrl());// 定位资源
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(2000);// 设置超时时间
			conn.setRequestMethod("GET");// 设置请求方式，不设置默认也是GET
			// Range ends are inclusive, so bytes=0-3332 asks for 3333 bytes.
			conn.setRequestProperty("Range", "bytes=" + start + "-" + end);// 请求某个片段,下载多少个。
			raf = new RandomAccessFile(DownLoadManager.file, "rwd");
			raf.seek(start);// 移动到本线程的下载起点
			// Only 206 Partial Content is accepted. Any other status ends run with neither
			// isCompleted nor isDisconnect set.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
				InputStream is = conn.getInputStream();// 获取字节流信息
				byte[] buffer = new byte[1024 * 4];
				int length = -1;
				while ((length = is.read(buffer)) != -1) {
					raf.write(buffer, 0, length);
					completed += length;
					// These values reach the database only on stop, on completion or on an
					// IOException; otherwise they are kept only in memory.
					threadInfo.setCompleted(completed);// 存储实体已经更新，记得存入数据库
					finshed += length;
					// Saving the advanced start means a resumed task asks only for the bytes it
					// has not fetched yet.
					newStart = start + finshed;
					threadInfo.setStart(newStart);
					
					//添加stop标记处理
					if(info.isStop() == true){
						Log.d("brace.info", "isStop="+info.isStop());
						Log.d("brace.info", "现在Thread:"+getThreadId()+",completed="+completed);
						DownLoadDao.getInstance().update(threadInfo);
						return;
					}
				}
				/**
				 * 当线程已经下载完成后，在数据库中删除已经下载完成的thread
				 */
				DownLoadDao.getInstance().delete(threadInfo);
				isCompleted = true; // 将完成状态设为true
				DownLoadDao.getInstance().update(threadInfo); // 更新该线程的数据库记录
				Log.d("brace.info", "thread:" + getThreadId()
						+ "已经完成任务!--completed=" + completed);
				return;
			}
		} catch (Exception e) {
			// Only an IOException (including timeouts) sets isDisconnect, which makes the manager
			// resubmit this task. Other exceptions are swallowed.
			if(e instanceof IOException){
				Log.d("brace.info","------------------------"+threadInfo.getStart());
				DownLoadDao.getInstance().update(threadInfo);
				// Set only after the progress is saved, so when the manager resubmits this same
				// task it requests the Range from the updated start.
				isDisconnect=true;
			}
			
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String getThreadId() {
		return threadId;
	}

}
