/*
 * Holds one day's reading time in milliseconds and converts it into a count of reading coins.
 */
package com.gardefen.shop.common;

public class StudyTime {
	
	private String logDate;
	
	private long timeLength;  //历时
   
	private int bookMoneyNum;  //能获得的阅读币数量
	
	public StudyTime(){}
	
	public StudyTime(String logDate,long timeLength){
		this.logDate=logDate;
		this.timeLength=timeLength;
	}
	

	public String getLogDate() {
		return logDate;
	}
	public void setLogDate(String logDate) {
		this.logDate = logDate;
	}

	public long getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(long timeLength) {
		this.timeLength = timeLength;
	}

	
	//按阅读分钟数换算可获得的阅读币数量
	public int getBookMoneyNum() {
		
		// Converts to whole minutes; the thresholds 10, 20, 30 and 45 give 1, 3, 5 and 8 coins.
		// For example, 1500000 ms is 25 minutes, which gives 3.
		long minLen=timeLength/(60*1000);
		
		if(minLen>=45){
			bookMoneyNum=8;
		}else if(minLen>=30){
			bookMoneyNum=5;
		}else if(minLen>=20){
			bookMoneyNum=3;
		}else if(minLen>=10){
			bookMoneyNum=1;
		}else{
			bookMoneyNum=0;
		}
	
		// The computed count also overwrites the field, so each call replaces any value set
		// through setBookMoneyNum.
		return bookMoneyNum;
	}


	public void setBookMoneyNum(int bookMoneyNum) {
		this.bookMoneyNum = bookMoneyNum;
	}


	
	
	
	
}
