/*
 * Wraps android.util.Log behind a lazily created singleton, with a shared default tag and a static
 * isDebug switch that silences debug, info and warning output but not errors.
 */
package com.dormenix.other;

import android.util.Log;

/**
 * 
 * 日志打印工具类
 * 
 */
public class LogUtils {

	public static String tag = "runtop";
	
	
	public static boolean isDebug = true;

	private static LogUtils logUtils;

	/**
	 * 获取LogUtils单例
	 * 
	 * @return LogUtils
	 */
	public static LogUtils getInstance() {
		if (logUtils == null) {
			logUtils = new LogUtils();
		}
		return logUtils;
	}

	private LogUtils() {
	}

	/**
	 * 打印日志
	 * 
	 * @param msg
	 */
	public void printD(String msg) {
		if (isDebug) {
			Log.d(tag, msg);
		}
	}


	/**
	 * Overload that logs under the given tag instead of the static default.
	 */
	public void printD(String tag,String msg) {
		if (isDebug) {
			Log.d(tag, msg);
		}
	}

	/**
	 * 打印日志
	 * 
	 * @param msg
	 */
	public void printE(String msg) {

		Log.e(tag, msg);

	}

	/**
	 * 打印日志
	 * 
	 * @param msg
	 */
	public void printI(String msg) {
		if (isDebug) {
			Log.i(tag, msg);
		}

	}

	/**
	 * 打印日志
	 * 
	 * @param msg
	 */
	public void printW(String msg) {
		if (isDebug) {
			Log.w(tag, msg);
		}
	}

}
