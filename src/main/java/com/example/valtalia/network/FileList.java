/*
 * Keeps the latest recording search result in a process-wide singleton that writers fill and
 * readers copy. SetSearchResult starts a new result when shtRecType is zero or negative and
 * appends otherwise, so a result can arrive in several batches. All three accessors lock the same
 * instance, so GetSearchResult's snapshot never holds a half-added batch. FileItem describes one
 * recorded file and FileTime a broken-down time that converts to and from epoch milliseconds in
 * the default time zone.
 */
package com.example.valtalia.network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FileList {
	
	/**
	 * Created when the class loads and returned by Instant.
	 */
	public static FileList m_fileList = new FileList();
	/**
	 * Read and written only inside synchronized(this) blocks.
	 */
	SearchResult m_searchResult = new SearchResult();
	
	public static FileList Instant(){
		return m_fileList;
	}
	
	
	public int SetSearchResult(String strDeviceID,short shtRecType,short shtCount,FileItem[] arrFile){
		synchronized (this) {
			
			// A zero or negative type starts a fresh result for strDeviceID; a positive type
			// appends to the current list and keeps the earlier device ID.
			if(shtRecType <= 0){
				m_searchResult.fileItem.clear();
				m_searchResult.strDeviceID = strDeviceID;
			}
			
			// shtCount must not exceed arrFile's length, and a zero or negative count adds
			// nothing. Each item is copied field by field, but its FileTime objects and
			// fileHandler array stay shared with the caller's.
			for(int i=0;i<shtCount;i++){
				FileItem item = new FileItem();
				item.fileBeginTime = arrFile[i].fileBeginTime;
				item.fileEndTime = arrFile[i].fileEndTime;
				item.nFileSize = arrFile[i].nFileSize;
				item.strFileName = arrFile[i].strFileName;
				item.fileHandler = arrFile[i].fileHandler;
				m_searchResult.fileItem.add(item);
			}
		}
		
		return 0;
	}
	
	public String GetSelectDevice(){
		synchronized (this) {
			if(m_searchResult.strDeviceID == null){
				return null;
			}
			return new String(m_searchResult.strDeviceID);
		}
	}
	
	public SearchResult GetSearchResult(){
		// The list and each item are copied, so later batches never change the snapshot, though
		// FileTime and fileHandler references are shared with the stored items.
		SearchResult result = new SearchResult();
		synchronized (this) {
			result.strDeviceID = m_searchResult.strDeviceID;
			for(int i=0;i<m_searchResult.fileItem.size();i++){
				FileItem item = m_searchResult.fileItem.get(i);
				FileItem temp = new FileItem();
				temp.fileBeginTime = item.fileBeginTime;
				temp.fileEndTime = item.fileEndTime;
				temp.nFileSize = item.nFileSize;
				temp.strFileName = item.strFileName;
				temp.fileHandler = item.fileHandler;
				
				result.fileItem.add(temp);
			}
		}
		return result;
	}
	
	public static class SearchResult{
		public String strDeviceID = null;
		public List<FileItem> fileItem = new ArrayList<FileItem>();
	}
	
	public static class FileItem implements Cloneable{
		public String strFileName;//文件名
		public FileTime fileBeginTime;//文件开始时间
		public FileTime fileEndTime;//文件结束时间
		public int nFileSize;//文件大小
		public int[] fileHandler;

		@Override
		public String toString() {
			// Both times must be non-null, since their toString is called directly.
			return "FileItem{" +
					"strFileName='" + strFileName + '\'' +
					", fileBeginTime=" + fileBeginTime.toString() +
					", fileEndTime=" + fileEndTime.toString() +
					", nFileSize=" + nFileSize +
					'}';
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// Object.clone gives a shallow copy, so the clone shares both FileTime objects and
			// fileHandler.
			return super.clone();
		}

		public long getDuration(){
			// Milliseconds between the two times as converted by getTimeLong, so a file from
			// 10:00:00 to 10:05:30 gives 330000.
			long start = fileBeginTime.getTimeLong();
			long end = fileEndTime.getTimeLong();
			return end-start;
		}
	}
	
	public static class FileTime{
		public int year;
		public int month;
		public int day;
		public int hour;
		public int minute;
		public int second;
		public int millisecond;

		public FileTime() {
		}

		public FileTime(int[] pTime){
			// Reads indexes 0 to 6 as year, month, day, hour, minute, second and millisecond; a
			// shorter array throws ArrayIndexOutOfBoundsException.
			this.year = pTime[0];
			this.month = pTime[1];
			this.day = pTime[2];
			this.hour = pTime[3];
			this.minute = pTime[4];
			this.second = pTime[5];
			this.millisecond = pTime[6];
		}

		public FileTime(long timeMills){
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(timeMills);
			this.year = mCalendar.get(Calendar.YEAR);
			// Calendar counts months from 0, so one is added to store 1 to 12.
			this.month = mCalendar.get(Calendar.MONTH)+1;
			this.day = mCalendar.get(Calendar.DAY_OF_MONTH);
			this.hour = mCalendar.get(Calendar.HOUR_OF_DAY);
			this.minute = mCalendar.get(Calendar.MINUTE);
			this.second = mCalendar.get(Calendar.SECOND);
			this.millisecond = mCalendar.get(Calendar.MILLISECOND);
		}

		@Override
		public String toString() {
			// Year, month and day are unpadded while each time field has two digits, so 9:05:03
			// prints as 09:05:03; milliseconds are left out.
			return year+"-"+month+"-"+day+String.format(" %02d:%02d:%02d",hour,minute,second);
		}

		/**转换为毫秒时间戳
		 */
		public long getTimeLong(){
			// The text ends in :millisecond, but the pattern stops at seconds and parse ignores
			// trailing text, so the result falls on a whole second in the default time zone. If
			// parsing fails, the exception is only printed and the current time from new Date() is
			// returned.
			String timeStr = year+"-"+month+"-"+day+" "+hour+":"+minute+":"+second+":"+millisecond;
			SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			try {
				date = sdf.parse(timeStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return date.getTime();
		}

		public static FileTime getNowTime(){
			Calendar mCalendar = Calendar.getInstance();
			int currY = mCalendar.get(Calendar.YEAR);//当前年
			int currM = mCalendar.get(Calendar.MONTH)+1;//当前月
			int currD = mCalendar.get(Calendar.DAY_OF_MONTH);//当前日
			int hour =  mCalendar.get(Calendar.HOUR_OF_DAY);//获取当前小时数
			int min =  mCalendar.get(Calendar.MINUTE);//获取当前分钟数
			int second = mCalendar.get(Calendar.SECOND);//获取当前秒数

			// millisecond stays 0, since only the fields down to seconds are set.
			FileTime fileTime = new FileTime();
			fileTime.setYear(currY);
			fileTime.setDay(currD);
			fileTime.setMonth(currM);
			fileTime.setHour(hour);
			fileTime.setMinute(min);
			fileTime.setSecond(second);
			return fileTime;
		}

		public void setTime(FileTime other){
			// Copies values, so later changes to other do not reach this instance.
			this.year = other.year;
			this.month = other.month;
			this.day = other.day;
			this.hour = other.hour;
			this.minute = other.minute;
			this.second = other.second;
			this.millisecond =other.millisecond;
		}

		public int getYear() {
			return year;
		}

		public void setYear(int year) {
			this.year = year;
		}

		public int getMonth() {
			return month;
		}

		public void setMonth(int month) {
			this.month = month;
		}

		public int getDay() {
			return day;
		}

		public void setDay(int day) {
			this.day = day;
		}

		public int getHour() {
			return hour;
		}

		public void setHour(int hour) {
			this.hour = hour;
		}

		public int getMinute() {
			return minute;
		}

		public void setMinute(int minute) {
			this.minute = minute;
		}

		public int getSecond() {
			return second;
		}

		public void setSecond(int second) {
			this.second = second;
		}

		public int getMillisecond() {
			return millisecond;
		}

		public void setMillisecond(int millisecond) {
			this.millisecond = millisecond;
		}
	}
}
