/*
 * Times reading and listening sessions for a logged-in member and keeps daily totals in
 * preferences as JSON. begin stores a StudyLog with the start time under STUDYLOG_KEY. A later end
 * reads it back, measures the elapsed time, adds it to the day's total through addStudyTime and
 * posts the whole minutes to a server, and getTodayStudyTime reads that daily total. beginListen
 * and endListen keep a separate listening record under STUDYLOG_LISTEN_KEY, where endListen adds
 * the time since the last beginListen. Every method except addStudyTime and getTodayStudyTime does
 * nothing when no member id is stored.
 */
package com.gardefen.shop.common;

import android.content.Context;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.ToolUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import org.json.JSONObject;

public class StudyLogManager {
	
	
      	  
	public static void begin(Context context,String type,String targetId){
		
		String memberId = PreferenceUtil.getString(context,"user_memberid");
		
		if(memberId==null||"".equals(memberId)){
			return;
		}
		
		StudyLog log = new StudyLog();
		
		log.setTargetID(targetId);
		
		log.setMemberID(memberId);
		
		log.setLogDate(ToolUtil.getCurrentDate());
		
		log.setType(type);
		
		log.setBeginTime(ToolUtil.getCurrentTime());
		
		// The end time starts equal to the begin time and is replaced in end.
		log.setEndTime(ToolUtil.getCurrentTime());
		
		JSONSerializer log_js = new JSONSerializer();
    	
		String studyLog =log_js.deepSerialize(log);
		
		// This overwrites any earlier unfinished session, so only the latest begin counts.
		PreferenceUtil.putString(context, Constant.STUDYLOG_KEY, studyLog);
		
	}
	
	/**
	 * 结束计时
	 * @param context
	 */
	public static void end(Context context,String type,String targetId){
		
		// Without a network the session is dropped: nothing is posted and the day's total does not
		// grow.
		if(!NetStateUtil.isNetworkAvailable(context)){//如果网络未连接则直接返回,
			return;
		}
		
		String memberId = PreferenceUtil.getString(context,"user_memberid");

		if(memberId==null||"".equals(memberId)){
			return;
		}
		
		String studyLogJson = PreferenceUtil.getString(context, Constant.STUDYLOG_KEY, "");
		
		// Calling end with no prior begin returns here.
		if(studyLogJson==null||"".equals(studyLogJson)){
			return;
		}
		
		JSONDeserializer log_d = new JSONDeserializer<StudyLog>();
    	
		StudyLog log = (StudyLog)log_d.deserialize(studyLogJson);
		
		long endTime = ToolUtil.getCurrentTime();
		
		log.setEndTime(endTime);
		
		// Elapsed milliseconds; sessions shorter than one minute are ignored entirely.
		long timeLength=log.getEndTime()-log.getBeginTime();
		
		if(timeLength<60*1000){
			return;
		}
		
		RequestParams params=new RequestParams();
		
		params.put("memberID", log.getMemberID());
		
		params.put("type", log.getType());
		
		params.put("targetID", log.getTargetID());
		
		params.put("logDate", log.getLogDate());	
		
		// Whole minutes, truncated: 150000 ms sends "2".
		params.put("studyTimeLength", String.valueOf(timeLength/(60*1000)));
		
		//存储当日时长
		addStudyTime(context,timeLength);
		
		// The handlers only call the superclass, so the response is not used.
		HttpUtil.post("http://www.example-shop.example/app/jstudy_addStudyLog.action",params,new JsonHttpResponseHandler(){
			
			@Override
	        public void onStart() {
	           super.onStart();

	        	
	        }
			
			@Override
	          public void onSuccess(JSONObject data){
				super.onSuccess(data);   
				
				
			}
			
			
			@Override
	    	public void onFailure(Throwable e,String s){
				
				super.onFailure(e,s);
				
				 
				 
			 }
			
		});
		
	}
	
	/**
	 * 记录每日阅读时长，单位为毫秒
	 * @param context
	 * @param timeLength
	 */
	public static void addStudyTime(Context context,long timeLength){
		
		// Only one day is kept. The same date adds to the total and a new date replaces it; for
		// example, 600000 ms then 900000 ms on one day gives 1500000 ms.
		String studyTimeJson = PreferenceUtil.getString(context, Constant.STUDY_TIME_KEY, "");
		
		String logDate = ToolUtil.getCurrentDate();
		
		if(studyTimeJson!=null&&!"".equals(studyTimeJson)){
			
			JSONDeserializer log_d = new JSONDeserializer<StudyTime>();
	    	
			StudyTime log = (StudyTime)log_d.deserialize(studyTimeJson);
			
			//相同的阅读日期直接增加时长
			if(logDate.equals(log.getLogDate())){
				
				log.setTimeLength(log.getTimeLength()+timeLength);
				
			}else{
				log.setLogDate(logDate);
				log.setTimeLength(timeLength);
			}
			
			JSONSerializer log_js = new JSONSerializer();
	    	
			String studyLog =log_js.deepSerialize(log);
			
			PreferenceUtil.putString(context, Constant.STUDY_TIME_KEY, studyLog);
			
		}else{
			StudyTime log = new StudyTime();
			log.setLogDate(logDate);
			log.setTimeLength(timeLength);
			
			JSONSerializer log_js = new JSONSerializer();
	    	
			String studyLog =log_js.deepSerialize(log);
			
			PreferenceUtil.putString(context, Constant.STUDY_TIME_KEY, studyLog);
		}
		
	}
	
	/**
	 * 查询今日阅读时长
	 * @param context
	 * @return
	 */
	public static StudyTime getTodayStudyTime(Context context){
		
		String studyTimeJson = PreferenceUtil.getString(context, Constant.STUDY_TIME_KEY, "");
		
		String logDate = ToolUtil.getCurrentDate();
		
		if(studyTimeJson!=null&&!"".equals(studyTimeJson)){
			
			JSONDeserializer log_d = new JSONDeserializer<StudyTime>();
	    	
			StudyTime log = (StudyTime)log_d.deserialize(studyTimeJson);
			
			//相同的阅读日期直接返回记录
			if(logDate.equals(log.getLogDate())){
				
				// The returned object is freshly deserialized, so changing it does not change the
				// stored total.
				return log;
				
			}
			
		 }
	
		// A stored total from an earlier day counts as zero for today.
		return new StudyTime(logDate,0);
	}
	
	/**
	 * 开始听书计时
	 * @param context
	 */
	public static void beginListen(Context context){
			
			String memberId = PreferenceUtil.getString(context,"user_memberid");
			
			if(memberId==null||"".equals(memberId)){
				return;
			}
			
			
			String studyTimeJson = PreferenceUtil.getString(context, Constant.STUDYLOG_LISTEN_KEY, "");
			
			String logDate = ToolUtil.getCurrentDate();
			
			if(studyTimeJson!=null&&!"".equals(studyTimeJson)){
				
				JSONDeserializer log_d = new JSONDeserializer<StudyListen>();
		    	
				StudyListen log = (StudyListen)log_d.deserialize(studyTimeJson);
				
				//相同的日期只更新开始时间
				if(logDate.equals(log.getLogDate())){
					
					// On the same day only the start time moves, so the listening time collected
					// so far is kept.
					log.setBeginTime(ToolUtil.getCurrentTime());
									
				}else{
					//如果日期不同直接阅读时长清零，不需要累加
					log.setLogDate(ToolUtil.getCurrentDate());
					log.setBeginTime(ToolUtil.getCurrentTime());
					// A new day starts the total from zero, so earlier listening is dropped.
					log.setTimeLength(0);
				}
				
				JSONSerializer log_js = new JSONSerializer();
		    	
				String studyLog =log_js.deepSerialize(log);
				
				PreferenceUtil.putString(context, Constant.STUDYLOG_LISTEN_KEY, studyLog);
				
			}else{
				StudyListen log = new StudyListen();
				
				// The member id is written only when the record is first created.
				log.setMemberId(memberId);
				log.setLogDate(ToolUtil.getCurrentDate());
				log.setBeginTime(ToolUtil.getCurrentTime());
				log.setTimeLength(0);
				
				JSONSerializer log_js = new JSONSerializer();
		    	
				String studyLog =log_js.deepSerialize(log);
				
				PreferenceUtil.putString(context, Constant.STUDYLOG_LISTEN_KEY, studyLog);
			}
		
	}
	
	
	public static void endListen(Context context){
		
		
		String memberId = PreferenceUtil.getString(context,"user_memberid");
		
		if(memberId==null||"".equals(memberId)){
			return;
		}
		
		
		String studyTimeJson = PreferenceUtil.getString(context, Constant.STUDYLOG_LISTEN_KEY, "");
	
		// Without a stored record, which means no beginListen has run, nothing happens.
		if(studyTimeJson!=null&&!"".equals(studyTimeJson)){
			
			JSONDeserializer log_d = new JSONDeserializer<StudyListen>();
	    				
			StudyListen log = (StudyListen)log_d.deserialize(studyTimeJson);
			
			// Holds the milliseconds elapsed since the stored begin time, which are added to the
			// day's listening total.
			long logDate=ToolUtil.getCurrentTime()-log.getBeginTime();
			
			log.setTimeLength(log.getTimeLength()+logDate);
	    	
			JSONSerializer log_js = new JSONSerializer();
	    	
			String studyLog =log_js.deepSerialize(log);
			
			PreferenceUtil.putString(context, Constant.STUDYLOG_LISTEN_KEY, studyLog);

		}
		
		
	}
	
	
}
