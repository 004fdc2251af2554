/*
 * Downloads one URL into a file under FILE_PATH by splitting it into byte ranges, which
 * DownLoadTask instances fetch in parallel on a shared thread pool, and reports the result to a
 * ResultListener. getInstance stores the file info, thread count and listener in static fields and
 * returns the one shared manager, so it must be called before start, stop, restart or
 * getCurrentState. start fetches the stored record for the URL and passes it to prepare. prepare's
 * background thread sizes the file, creates or resumes per-range records through DownLoadDao, and
 * then polls the tasks once a second. Results reach the listener through a Handler, and stop works
 * by setting a flag that the tasks and the poll loop both read.
 */
package com.gardefen.shop.download;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gardefen.shop.util.Constant;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;

/*调用:1.创建下载管理对象 2.添加任务 3.开始下载 4.监听进度 5.结束下载
 * 单例模式
 * */
public class DownLoadManager {

	/**
	 * A cached pool creates threads as needed, so every range task runs at once, and a
	 * disconnected task can be resubmitted here.
	 */
	public static ExecutorService executorService = Executors.newCachedThreadPool();
	/**
	 * Static because each DownLoadTask opens its own RandomAccessFile on it, so prepare must
	 * assign it before submitting any task.
	 */
	public static File file;
	private static int mThreadNum;
	public static String FILE_PATH = Constant.getSavePath() + File.separator + "tmp";
	private int fileSize;
	private int totalCompleted;
	private static ResultListener mlistener;
	/**
	 * Keyed by URL. start replaces the entry with the database record, and that object is the one
	 * whose stop flag stop sets and the tasks read.
	 */
	private Map<String, FileInfo> map = new HashMap<String, FileInfo>();
	private static FileInfo mInfo;
	private boolean flag = false;//判断是第一次下载或者中断下载
	
	private DownLoadManager(){}
	private static class DownLoadManagerHolder{
		private static final DownLoadManager dlm = new DownLoadManager();
	}
	
	/**
	 * Every call overwrites the listener, thread count and info for the single shared instance, so
	 * the last caller's values apply to all later calls.
	 */
	public static DownLoadManager getInstance(FileInfo info,int multipedal,ResultListener resultListener){
		mlistener = resultListener; 
		mThreadNum = multipedal;
		mInfo = info;
		return DownLoadManagerHolder.dlm;
		
		
	}
	public void clearDb(){
		DownLoadDao.getInstance().clearDb();
	}
	//开始下载
	public void start(){
		// Reset here because the poll loop adds each task's count to this field on every pass.
		totalCompleted = 0;
		clear();
		// Setting the downloading flag assumes the DAO returns a record, so addTask must have
		// stored one for this URL.
		FileInfo fi = DownLoadDao.getInstance().queryData(mInfo.getUrl());
		fi.setDownloading(true);
		map.put(mInfo.getUrl(), fi);
		prepare(fi);
	}
	//结束任务
	public void stop(){
		// This needs start to have run first, because it reads the map entry that start put.
		map.get(mInfo.getUrl()).setDownloading(false);
		map.get(mInfo.getUrl()).setStop(true);//通过修改标记来停止下载
	}
	//清空任务
	public void clear(){
		if(threads.size() > 0){
			threads.clear();
		}
	}
	//开启的下载线程
	private List<DownLoadTask> threads = new CopyOnWriteArrayList<DownLoadTask>();
	/**
	 * 在重新下载开始之前，把该任务的数据库数据和文件删除掉
	 * 1.停止下载
	 * 2.删除文件，清除数据库信息
	 * 3.开启下载
	 */
	public void restart(){
		
		//1.停止下载
		this.stop();
		
		//2.开启下载前的删除动作
			try {
				//删除文件
				File file = new File(FILE_PATH,map.get(mInfo.getUrl()).getFileName());
				// The file is removed before the database reset and the restart, so that prepare
				// rebuilds it at full length.
				if(file.exists()){
					file.delete();
				}
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		//清除数据库信息
		 DownLoadDao.getInstance().resetData(mInfo.getUrl());
		
		//3.开启下载
		this.start();
	}

	/**
	 * 获取当前下载状态是否正在下载中
	 * @return
	 */
	public boolean getCurrentState(){
		return map.get(mInfo.getUrl()).isDownloading();
	}

	/**
	 * 添加下载任务
	 * @param info
	 */
	public void addTask(FileInfo info){
		// Either way the database and the map end up with exactly one record for the URL, built
		// from the info passed in.
		if(!DownLoadDao.getInstance().isFileExist(info)){
			DownLoadDao.getInstance().insertData(info);
			map.put(info.getUrl(), info);
		}else{
			DownLoadDao.getInstance().delete(info);
			DownLoadDao.getInstance().insertData(info);
			Log.d("brace.info", "map已经更新");
			map.remove(info.getUrl());
			map.put(info.getUrl(), info);
		}
	}
	
	//预下载处理
	private void prepare(final FileInfo newInfo){
		 // Runs off the caller's thread because it makes network calls and blocks in the polling
		 // loop.
		 new Thread(){
			 public void run() {
				 HttpURLConnection conn = null;
				 RandomAccessFile raf = null;
					try {
						URL url = new URL(newInfo.getUrl());
						Log.d("brace.info", "url="+url);
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(2000);
						conn.setRequestMethod("GET");
						int length = -1;
						Log.d("brace.info", "responseCode="+conn.getResponseCode());
						// length stays -1 for any status other than 200, and then no file, thread
						// records or tasks are created and the listener hears failed().
						if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
								length = conn.getContentLength();
								Log.d("brace.info", "文件大小="+length);
						}
						
						if(length > 0){
							File dir = new File(FILE_PATH);
							if(!dir.exists()){
								dir.mkdirs();
							}
							newInfo.setLength(length);
							fileSize = length;
							Log.d("brace.info", "当前线程Id="+Thread.currentThread().getId()+",name="+Thread.currentThread().getName());
							// Integer division, e.g. 10000 bytes over 3 threads gives 3333. The
							// ranges become 0-3332, 3333-6665, and for the last one 6666 up to end
							// = fileSize.
							int blockSize = fileSize / mThreadNum;
							file = new File(FILE_PATH,newInfo.getFileName());
							raf = new RandomAccessFile(file, "rwd");
							// Sizing the file up front lets each task seek to its own offset and
							// write without waiting on the others.
							raf.setLength(fileSize);
							//1.查询是否第一次下载
							if(DownLoadDao.getInstance().isThreadExist(newInfo.getUrl())){
								flag = false;
							}else{
								flag = true;
							}
							
							//2.多线程执行下载操作
							for (int i = 0; i < mThreadNum; i++) {
								
								//根据是否第一次下载，进行下载
								if(flag){
									Log.d("brace.info", "第一次多线程下载");
									int start = i * blockSize ;
									int end = (i + 1) * blockSize - 1;
									if((i == mThreadNum - 1)){
										end = fileSize;
									}
									// The ids follow the loop index, so the resume branch can find
									// each record again by the same index.
									String threadId = "gardefen_down"+i;
									ThreadInfo thi = new ThreadInfo(threadId,start,end,0,newInfo.getUrl());
									DownLoadDao.getInstance().insert(thi);
									DownLoadTask task = new DownLoadTask(thi, newInfo, threadId, start, end, 0);
									executorService.execute(task);
									threads.add(task);
								}else{
									Log.d("brace.info", "不是第一次多线程下载");
									ThreadInfo thi = DownLoadDao.getInstance().query("gardefen_down"+i,newInfo.getUrl());
									DownLoadTask task = new DownLoadTask(thi, newInfo,thi.getThreadId(),
																			thi.getStart(),thi.getEnd(),thi.getCompleted());
									executorService.execute(task);
									threads.add(task);
								}
								
							}
							
							//3.每1秒刷新一次，检测当前下载进度
							boolean allFinished = false;
							while(!allFinished){
								//先检测是否全部完成
									allFinished = true;
									// Each pass sums completed over all tasks into totalCompleted,
									// and a single task not yet complete keeps the loop running.
									for(DownLoadTask d : threads){
										totalCompleted += d.completed;
										if(!d.isCompleted){
											allFinished = false;
										}
										// A disconnected task waits two seconds and is submitted
										// again only if checkConnection gets a 200. Otherwise it
										// stays flagged and is checked again on the next pass.
										if(d.isDisconnect){//处理网络问题,断开两秒钟之后再进行下载链接
											Thread.sleep(2000);
											if(checkConnection()){
												d.isDisconnect = false;
												executorService.execute(d);
											}
										}
									}
									// After a stop the loop returns without sending completion or
									// failure, and the finally block closes the connection and the
									// file.
									if(newInfo.isStop()){
										totalCompleted = 0;
										return;
									}
									
									//处理handler通知,更新进度
									Message msg = new Message();
									// 0x555 carries progress: arg1 is the file size and arg2 is
									// the bytes completed. 0x666 signals that all tasks are done,
									// 0x777 that the download failed.
									msg.what = 0x555;
									msg.arg1 = fileSize;
									msg.arg2 = totalCompleted;
									handler.sendMessage(msg);
									
									//是否继续检测
									if(allFinished){
										// When all tasks are done, the last progress message has
										// already been sent with the full sum, then the task list
										// is cleared and completion is posted.
										totalCompleted = 0;
										clear();
										handler.sendEmptyMessage(0x666);
										break;
									}
									
									totalCompleted = 0;
									
									//休息1秒钟
									Thread.sleep(1000);
								}
							
							
							
						}else{
							// A non-200 status or a zero or unknown length ends up here.
							handler.sendEmptyMessage(0x777);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0x777);
					}finally{
						try {
							if(conn != null){
								conn.disconnect();
							}
							if(raf != null){
								raf.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						} 
					}
			}
		 }.start();
	}
	/**
	 * Makes a probe request to the stored URL with a one-second timeout, and is true only for a
	 * 200 response. Any exception gives false.
	 */
	public boolean checkConnection(){
		HttpURLConnection conn = null;
		try {
			URL url = new URL(mInfo.getUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1000);
			conn.setRequestMethod("GET");
			if(conn.getResponseCode() == 200){
				conn.disconnect();
				return true;
			}
		} catch (Exception e) {
		}finally{
			conn.disconnect();
			}
		
		return false;
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the manager, so the
	 * listener callbacks run there and not on the polling thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0x555:
				if(mlistener != null){
					mlistener.progress(msg.arg1, msg.arg2);
				}
				break;
			case 0x666:
				if(mlistener != null){
					mlistener.completed();
				}
				break;
			case 0x777:
				if(mlistener != null){
					mlistener.failed();
				}
				break;
			}
			

		};
	};

	
}
