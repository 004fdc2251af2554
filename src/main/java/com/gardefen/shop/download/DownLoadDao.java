/*
 * Keeps one SQLiteDatabase from DownLoadDbHelper in a process-wide singleton. It records
 * downloaded files in the downfile table and per-thread ranges in the downthread table. Both
 * tables are matched by url, and thread rows also by threadId. The query methods read columns by
 * position, so they depend on the column order in DownLoadDbHelper's create statements, and they
 * return an empty object rather than null when nothing matches. Inserts, updates, deletes,
 * resetData and query are synchronized on the instance; getDb, clearDb, close, the exist checks
 * and queryData are not.
 */
package com.gardefen.shop.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardefen.platform.base.BaseApplication;

/**
 * 数据库操作类
 * 
 */
public class DownLoadDao {
	/**
	 * The context comes from BaseApplication, not from a caller.
	 */
	private Context mContext = BaseApplication.getContextObject();
	private SQLiteDatabase db ;
	/**
	 * volatile makes a fully built instance visible to other threads under double-checked locking.
	 */
	private volatile static DownLoadDao instance; //用单例创建对象
	private DownLoadDao(){
		db = new DownLoadDbHelper(mContext).getReadableDatabase();
	}
	
	public static DownLoadDao getInstance(){
		// The outer check skips locking once the instance exists. The inner check stops two
		// threads that both passed the outer check from each building a database.
		if(instance == null ){
			synchronized (DownLoadDao.class) {
				if(instance == null){
					instance = new DownLoadDao();
				}	
			}
			
		}
		
		return instance;
	}
	
	
	
	/**
	 * 返回SQLiteDatabase实例
	 */
	public SQLiteDatabase getDb(){
		return db;
	}
	/**
	 * 清除数据表
	 */
	public void clearDb() {
		Log.d("brace.info", "############################====clear table");
		
		// Removes every row from both tables but keeps the tables themselves.
		db.execSQL("delete from "+DownLoadDbHelper.FILEINFO_TABLE_NAME);
		db.execSQL("delete from "+DownLoadDbHelper.THREAD_TABLE_NAME);
	}
	
	
	//****************线程管理**********************************
   
	/**
	   * 将线程信息保存到数据库
	   * @param threadInfo
	   */
	  public synchronized void insert(ThreadInfo threadInfo) {
	      // Rows are added without checking for an existing threadId and url pair. If duplicates
	      // exist, query returns the last row the cursor reaches.
	      ContentValues values = new ContentValues();
	      values.put("threadId",threadInfo.getThreadId());
	      values.put("start", threadInfo.getStart());
	      values.put("end", threadInfo.getEnd());
	      values.put("completed", threadInfo.getCompleted());
	      values.put("url",threadInfo.getUrl());
	      if(db.insert(DownLoadDbHelper.THREAD_TABLE_NAME, null, values) != -1){
	    	  Log.d("brace.info", "插入线程记录成功");
	      } else{
	    	  Log.d("brace.info", "插入线程记录失败");
	      }
	       
	  }
  /**
   * 查询DOWNTHREAD表里的线程信息
   * @param threadId
   * @param url
   * @return
   */
  public synchronized ThreadInfo query(String threadId, String url) {
      Cursor cursor = db.query(DownLoadDbHelper.THREAD_TABLE_NAME, null, "threadId= ? and url= ?",
      	new String[]{threadId,url}, null, null, null) ;
      // A ThreadInfo with no fields set is returned when no row matches.
      ThreadInfo threadInfo = new ThreadInfo();
      if (cursor != null) {
          while(cursor.moveToNext()) {
       	   // Positions 2 to 5 are start, end, completed and url, after _id (0) and threadId (1).
       	   int start = cursor.getInt(2);
      	   int end = cursor.getInt(3);
               int completed = cursor.getInt(4);
               String url_thread = cursor.getString(5);
               
               threadInfo.setThreadId(threadId);
             	threadInfo.setStart(start);
             	threadInfo.setEnd(end);
             	threadInfo.setCompleted(completed);
             	threadInfo.setUrl(url_thread);
          }
          cursor.close();
      }
     
      return threadInfo;
  }
	  /**
	   * 更新DOWNTHREAD表中线程信息
	   * @param threadInfo
	   */
	  public synchronized void update(ThreadInfo threadInfo) {
	      ContentValues values = new ContentValues() ;
	      // Only start and completed change; end keeps its inserted value.
	      values.put("start", threadInfo.getStart());
	      values.put("completed", threadInfo.getCompleted());
	      db.update(DownLoadDbHelper.THREAD_TABLE_NAME, values, "threadId= ? and url= ?",
	       new String[]{threadInfo.getThreadId(),threadInfo.getUrl()});
	  }

	  /**
	   * 关闭数据库
	   */
     public void close(){
    	db.close(); 
     }
     /**
      * 
      * 判断线程是否存在
      * 
      * @param url
      */
     public boolean isThreadExist(String url){
   	  Cursor cursor = db.query(DownLoadDbHelper.THREAD_TABLE_NAME, null, "url= ?",
           	new String[]{url}, null, null, null) ;
   	  boolean flag = false;
   	  // True when at least one thread row exists for the url.
   	  flag = cursor.moveToNext();
   	  cursor.close(); 
   	  return flag;
     }
     
   /**
    * 删除数据库中下载的数据
    */
   public synchronized void delete(ThreadInfo threadInfo){
	  // Removes the single row for this thread and url; delete(String) removes every thread row
	  // for a url.
	  if (db.delete(DownLoadDbHelper.THREAD_TABLE_NAME, "url =? and threadId= ?", new String[]{threadInfo.getUrl(),threadInfo.getThreadId()}) != -1){
		  Log.d("brace.info", "删除下载线程记录成功");
	  }else{
		  Log.d("brace.info", "删除下载线程记录失败");
	  }
   }
   /**
    * 根据下载文件URL删除对应线程数据
    * @param url
    */
   public synchronized void delete(String url){
	  if (db.delete(DownLoadDbHelper.THREAD_TABLE_NAME, "url =? ", new String[]{url}) != -1){
		  Log.d("brace.info", "删除下载线程记录成功");
	  }else{
		  Log.d("brace.info", "删除下载线程记录失败");
	  }
   }
   
   
   
   //******************************文件管理***********************************
   
   
   /**
    *删除下载文件的记录
    * @param fileInfo
    */
   public synchronized void delete(FileInfo fileInfo){
	   // Removes only the file record; its thread rows remain until delete(String) or resetData
	   // removes them.
	   if (db.delete(DownLoadDbHelper.FILEINFO_TABLE_NAME, "url =?",
		       new String[]{fileInfo.getUrl()}) != -1){
	   Log.d("brace.info", "删除文件记录成功");
	   }else{
		  Log.d("brace.info", "删除文件记录失败");
	   }
   }
   
   /**
    * 判断DOWNFILE文件信息是否存在
    * @param fileInfo
    * @return
    */
   public boolean isFileExist(FileInfo fileInfo){
	   Cursor cursor = db.query(DownLoadDbHelper.FILEINFO_TABLE_NAME, null, "url= ?",
           	new String[]{fileInfo.getUrl()}, null, null, null) ;
   	  boolean flag = false;
   	  flag = cursor.moveToNext();
   	  cursor.close(); 
   	  return flag;
   }
   
	 
   
   /**
    * 保存DOWNFILE文件信息
    * @param fileInfo
    */
  public synchronized void insertData(FileInfo fileInfo) {
      // No duplicate check is made here; isFileExist is the check available beforehand.
      ContentValues values = new ContentValues();
      values.put("fileName",fileInfo.getFileName());
      values.put("url", fileInfo.getUrl());
      values.put("length", fileInfo.getLength());
      values.put("finished", fileInfo.getFinished());
      if(db.insert(DownLoadDbHelper.FILEINFO_TABLE_NAME, null, values) != -1){
    	  Log.d("brace.info", "插入文件记录成功");
      } else{
    	  Log.d("brace.info", "插入文件记录失败");
      }
  }
	 
	  /**
	   * 把DOWNFILE表中文件记录置零,并删除对应的线程记录
	   * @param url
	   */
	  public synchronized void resetData(String url) {
	      ContentValues values = new ContentValues() ;
	      // Stored as the text "0" because the columns have no declared type; getInt in queryData
	      // still reads them as 0. The thread rows for the url are then deleted, so no saved
	      // progress remains for it.
	      values.put("finished","0");
	      values.put("length", "0");
	      db.update(DownLoadDbHelper.FILEINFO_TABLE_NAME, values, "url= ?", new String[]{url});
          //删除线程下载记录
          db.delete(DownLoadDbHelper.THREAD_TABLE_NAME, "url=?", new String[]{url});
	  }
	  
    /**
     * 查询DOWNFILE表里的文件信息
     * @param url
     * @return
     */
    public FileInfo queryData(String url) {
        Cursor cursor = db.query(DownLoadDbHelper.FILEINFO_TABLE_NAME, null, "url= ?", new String[]{url}, null, null, null) ;
        // Returned with no fields set when no row matches the url.
        FileInfo fileInfo = new FileInfo();
        if (cursor != null) {
            while(cursor.moveToNext()) {
           	   // Positions 1 to 4 are fileName, url, length and finished; position 0 is _id.
           	   String fileName = cursor.getString(1);
          	   String file_url = cursor.getString(2);
          	   int length = cursor.getInt(3);
          	   int finished = cursor.getInt(4);
               
          	 fileInfo.setFileName(fileName);
             fileInfo.setUrl(file_url);
             fileInfo.setLength(length);
             fileInfo.setFinished(finished);
            }
            cursor.close();
        }
        return fileInfo;
    }

}
