/*
 * Static helpers that each read or write one value in the Android SharedPreferences file named
 * Const.SHART_NAME, opened in private mode on every call. Each getter supplies its own default,
 * used until the key is first written. Each setter writes with commit(), which saves to disk on
 * the calling thread; some setters return commit's success flag and others drop it. Some keys
 * differ from their method names, so code reading the file directly has to use the stored key
 * strings.
 */
package com.dormenix.other;

import android.content.Context;

import com.drasatix.Const;

public class SharedPreferenceUtils {

    /**
     * UDP and TCP are the values kept under "soketModel"; getSocketModel falls back to TCP, that
     * is 1, when none has been saved.
     */
    public static final int UDP = 0;
    public static final int TCP = 1;

    /**
     * Values kept under "cmdMsgType"; getCmdLineType falls back to CMD_LINE_NONE, 0, and the
     * setter stores any int it is given, including ones outside 0 to 3.
     */
    public static final int CMD_LINE_NONE = 0;
    public static final int CMD_LINE_SNOIX = 1;
    public static final int CMD_LINE_IPCAM = 2;
    public static final int CMD_LINE_ANKAI = 3;

    /**
     * Returns 30 until setRecordLength has saved a value.
     */
    public static int getRecordLength(Context t) {
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getInt("recordLength", 30);
    }
    public static void setRecordLength(Context t,int l) {
        // commit blocks until the value is written; its success flag is discarded here.
        t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putInt("recordLength",l).commit();
    }

    public static int getTakePicCount(Context t) {
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getInt("takePicCount", 1);
    }
    public static void setTakePicCount(Context t,int c) {
        t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putInt("takePicCount",c).commit();
    }

    public static boolean getDropflagStatus(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getBoolean("dropflagStatus", true);
    }
    public static void setDropflagStatus(Context t,boolean status){
        t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putBoolean("dropflagStatus",status).commit();
    }

    /**
     * Stored under "apModelState", the same key getIsNotAPModel reads, which defaults to false.
     */
    public static void setIsNotAPModel(Context t,boolean status){
        t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putBoolean("apModelState",status).commit();
    }
    public static boolean getIsNotAPModel(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getBoolean("apModelState", false);
    }

    public static void setLiveLine(Context t,int status){
        t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putInt("liveLine",status).commit();
    }
    public static int getLiveLine(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getInt("liveLine", 0);
    }

    public static void setIP(Context t,String ip){
        t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putString("ip",ip).commit();
    }

    public static String getIP(Context t)
    {
        // Falls back to this address until setIP is called; since putString with null removes the
        // key, setIP(context, null) makes this default come back.
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getString("ip", "192.168.234.1");
    }


    public static int getCacheFrame(Context t) {
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getInt("cacheFrame", 3);
    }
    public static void setCacheFrame(Context t,int c) {
        t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putInt("cacheFrame",c).commit();
    }

    public static boolean getEnableAudio(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getBoolean("enableAudio", false);
    }
    /**
     * Returns commit's result, true when the value was written; the audio and cache setters below
     * do the same.
     */
    public static boolean setEnableAudio(Context t,boolean enable){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putBoolean("enableAudio", enable).commit();
    }

    public static boolean getAudioOpenState(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getBoolean("audioState", false);
    }
    public static boolean setAudioOpenState(Context t,boolean state){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putBoolean("audioState", state).commit();
    }

    public static boolean getAutoFixCache(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getBoolean("autoFixCache", true);
    }
    public static boolean setAutoFixCache(Context t,boolean enable){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putBoolean("autoFixCache", enable).commit();
    }


    /**
     * Defaults to 200 until a value is saved.
     */
    public static int getNoDataReceiveLimit(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getInt("noDataReceiveLimit", 200);
    }
    public static boolean setNoDataReceiveLimit(Context t,int val){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putInt("noDataReceiveLimit", val).commit();
    }

    public static boolean getRvsRecevieState(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getBoolean("rvsRecevieState", false);
    }
    public static boolean setRvsRecevieState(Context t,boolean enable){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putBoolean("rvsRecevieState", enable).commit();
    }

    public static boolean getRvsEnableSubscribe(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getBoolean("rvsEnableSubscribe", false);
    }
    public static boolean setRvsEnableSubscribe(Context t,boolean enable){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putBoolean("rvsEnableSubscribe", enable).commit();
    }

    public static void setSocketModel(Context t,int socketModel){
         // The key is spelled "soketModel"; getSocketModel reads the same spelling, so both must
         // change together.
         t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putInt("soketModel", socketModel).commit();
    }
    public static int getSocketModel(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getInt("soketModel", TCP);
    }

    public static void setCmdLineType(Context t,int index){
        t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putInt("cmdMsgType", index).commit();
    }
    public static int getCmdLineType(Context t){
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getInt("cmdMsgType", CMD_LINE_NONE);
    }



    public static void setDefaultLanguage(Context t,String language){
        t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).edit().putString("language", language).commit();
    }
    public static String getDefaultLanguage(Context t){
        // Returns "zh" until a language has been saved.
        return t.getSharedPreferences(Const.SHART_NAME, Context.MODE_PRIVATE).getString("language", "zh");
    }
}
