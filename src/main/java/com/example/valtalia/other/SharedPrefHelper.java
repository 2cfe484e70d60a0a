/*
 * Wraps one private SharedPreferences file holding login flags, the device address and control and
 * video settings. The preferences object is static and only set by the private constructor, so the
 * instance methods need getInstance to have run once; sp gives the same file without the
 * singleton. Each setter writes with commit, which blocks until the write finishes, and each
 * getter supplies a default when the key is missing.
 */
package com.example.valtalia.other;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefHelper {
	
	private static final String SP_FILE_NAME = "APPLICATION_SP";

	private static SharedPreferences sharedPreferences;
	private static SharedPrefHelper sharedPrefHelper;

	/**
	 * These key constants are not used by any method in this class.
	 */
	private static final String KEY_SINA_UID = "sina_uid";
	private static final String KEY_SINA_ACCESS_TOKEN = "sina_access_token";
	private static final String KEY_SINA_EXPIRES_IN = "sina_expires_in";
	private static final String KEY_SINA_NAME = "sinaName";
	private static final String KEY_QQ_ACCESS_TOKEN = "qq_access_token";
	private static final String KEY_QQ_ID = "qqid";
	private static final String KEY_QQ_EXPIRES_IN = "qq_expires_in";
	private static final String KEY_QQ_NAME = "qqName";

	private SharedPrefHelper(Context context) {
		sharedPreferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so only one helper is made; the context matters only on the first call, and
	 * later ones are ignored.
	 */
	public static synchronized SharedPrefHelper getInstance(Context context) {
		if (sharedPrefHelper == null) {
			sharedPrefHelper = new SharedPrefHelper(context);
		}
		return sharedPrefHelper;
	}

	public static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 第一次登陆时设置
	 */
	public void setFirstLogin(boolean isFirst) {
		// Uses key "firstlogin1", separate from "isFirstLogin" below; both default to true.
		sharedPreferences.edit().putBoolean("firstlogin1", isFirst).commit();
	}

	public boolean getFirstLogin() {
		return sharedPreferences.getBoolean("firstlogin1", true);
	}

	/*
	 * 是否第一次登陆时设置
	 */
	public void setIsFirstLogin(boolean isFirst) {
		sharedPreferences.edit().putBoolean("isFirstLogin", isFirst).commit();
	}

	/**
	 * 返回true为第一次登陆登陆
	 */
	public boolean getIsFirstLogin() {
		return sharedPreferences.getBoolean("isFirstLogin", true);
	}

	/*
	 * 设置登录状态
	 */
	public void setIsLogin(boolean isLogin) {
		sharedPreferences.edit().putBoolean("isLogin", isLogin).commit();
	}

	/**
	 * 返回ture为登录状态
	 */
	public boolean getIsLogin() {
		return sharedPreferences.getBoolean("isLogin", false);
	}

	public void setDeviceIp(String ip) {
		sharedPreferences.edit().putString("deviceIp", ip).commit();
	}

	public String getDeviceIp() {
		return sharedPreferences.getString("deviceIp", "");
	}

	public void cleanDeviceIp() {
		// Stores an empty string instead of removing the key, so the getter returns the same value
		// whether the address was cleared or never set.
		sharedPreferences.edit().putString("deviceIp", "").commit();
	}

	public void setSavePlaneData(boolean isFirst) {
		// The argument is stored under "planeData" whatever its name suggests.
		sharedPreferences.edit().putBoolean("planeData", isFirst).commit();
	}

	public boolean getSavePlaneData() {
		return sharedPreferences.getBoolean("planeData", false);
	}
	
	public void setSaveReviceData(int power, int x, int y) {
		// Three separate commits, so a reader running between them can see a mix of old and new
		// values; all three default to 50.
		sharedPreferences.edit().putInt("reviceDataPower", power).commit();
		sharedPreferences.edit().putInt("reviceDataX", x).commit();
		sharedPreferences.edit().putInt("reviceDataY", y).commit();
	}

	public int getReviceDataPower() {
		return sharedPreferences.getInt("reviceDataPower", 50);
	}

	public int getReviceDataX() {
		return sharedPreferences.getInt("reviceDataX", 50);
	}

	public int getReviceDataY() {
		return sharedPreferences.getInt("reviceDataY", 50);
	}
	
	public void setOrientation(boolean isOrientation) {
		sharedPreferences.edit().putBoolean("isOrientation", isOrientation).commit();
	}
	
	public boolean getOrientation() {
		return sharedPreferences.getBoolean("isOrientation", false);
	}
	
	public void setControlRight(boolean isControl) {
		sharedPreferences.edit().putBoolean("controlRight", isControl).commit();
	}
	
	public void setHeightMode(boolean isHeight) {
		sharedPreferences.edit().putBoolean("heightMode", isHeight).commit();
	}
	
	public boolean getHeightMode() {
		return sharedPreferences.getBoolean("heightMode", false);
	}
	
	public void setContinuousMode(boolean isControl) {
		sharedPreferences.edit().putBoolean("conMode", isControl).commit();
	}
	
	public boolean getContinuousMode() {
		return sharedPreferences.getBoolean("conMode", false);
	}
	
	/**
	 * Reads the key written by setControlRight above, defaulting to false.
	 */
	public boolean getControlRight() {
		return sharedPreferences.getBoolean("controlRight", false);
	}
	
	public boolean get720() {
		return sharedPreferences.getBoolean("video720p", false);
	}
	
	public void set720(boolean is720) {
		sharedPreferences.edit().putBoolean("video720p", is720).commit();
	}
	
	public void setVideoMode(int videoMode) {
		sharedPreferences.edit().putInt("videoMode", videoMode).commit();
	}
	
	public int getVideoMode() {
		return sharedPreferences.getInt("videoMode", 0);
	}
	
}
