/*
 * Describes one recorded file: its name, size, handle array and begin/end times. The date getters
 * all read the begin time, and getDuration subtracts begin from end through FileTime.getTimeLong.
 * Cloning is Object's shallow copy, so the time objects and the handle array stay shared.
 */
package com.example.valtalia.entity;

import com.example.valtalia.network.FileList.FileTime;

//文件信息
public class FileItem implements Cloneable {
    public String strFileName;	// 文件名称
    public FileTime fileBeginTime;	// 文件开始时间
    public FileTime fileEndTime;	// 文件结束时间
    public int nFileSize;	// 文件大小

    public int[] fileHandler;

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    @Override
    public String toString() {
        // Calls toString on both times, so both must be non-null.
        return "FileItem{" +
                "strFileName='" + strFileName + '\'' +
                ", fileBeginTime=" + fileBeginTime.toString() +
                ", fileEndTime=" + fileEndTime.toString() +
                ", nFileSize=" + nFileSize +
                '}';
    }
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * 获取时长
     * @return
     */
    public long getDuration(){
        // Result is in whatever unit getTimeLong uses. For example, begin 1000 and end 61000 give
        // 60000.
        long b =fileBeginTime.getTimeLong();
        long e =fileEndTime.getTimeLong();
        return e-b;

    }
    /**
     * Each getter reads fileBeginTime rather than the private fields above, so it needs a begin
     * time.
     */
    public int getYear() {
        return fileBeginTime.year;
    }

    public int getMonth() {
        return fileBeginTime.month;
    }

    public int getDay() {
        return fileBeginTime.day;
    }

    public int getHour() {
        return fileBeginTime.hour;
    }

    public int getMinute() {
        return fileBeginTime.minute;
    }

    public int getSecond() {
        return fileBeginTime.second;
    }
}
