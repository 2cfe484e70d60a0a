/*
 * Static wrapper around a single private SharedPreferences file whose name is given to init;
 * subclasses read and write typed values through the overloaded getValue and setValue pairs. init
 * must run before any other method, since each of them dereferences the shared field. Every write
 * uses commit, which stores the change synchronously and blocks the calling thread until it is
 * written.
 */
package com.belveza.yeeplane.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class BasePreferences {
    /**
     * Shared by all subclasses and replaced on each init call, so initialising with another name
     * moves every later read and write to that file.
     */
    protected static SharedPreferences sharePre;

    public static void init(Context c,String userName){
        sharePre=c.getSharedPreferences(userName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences(){
        return sharePre;
    }
    /**
     * Getters return the default only when the key is absent; a key stored with a different type
     * throws ClassCastException.
     */
    protected static float getValue(String key,float defValue){
        return sharePre.getFloat(key, defValue);
    }
    protected static void setValue(String key, float value) {
        sharePre.edit().putFloat(key, value).commit();
    }
    protected static int getValue(String key, int defValue) {
        return sharePre.getInt(key, defValue);
    }
    protected static void setValue(String key, int value) {
        sharePre.edit().putInt(key, value).commit();
    }
    protected static long getValue(String key, long defValue) {
        return sharePre.getLong(key, defValue);
    }

    protected static void setValue(String key, long value) {
        sharePre.edit().putLong(key, value).commit();
    }

    protected static String getValue(String key, String defValue) {
        return sharePre.getString(key, defValue);
    }

    protected static void setValue(String key, String value) {
        sharePre.edit().putString(key, value).commit();
    }
    
    protected static Set<String> getValue(String key, Set<String> defValue) {
        return sharePre.getStringSet(key, defValue);
    }

    protected static void setValue(String key, Set<String> value) {
        sharePre.edit().putStringSet(key, value).commit();
    }

    protected static boolean getValue(String key, boolean defValue) {
        return sharePre.getBoolean(key, defValue);
    }

    protected static void setValue(String key, boolean value) {
        sharePre.edit().putBoolean(key, value).commit();
    }
    
    /**
     * Returns whether the commit was stored successfully.
     */
    public static boolean remove(String key) {
        return sharePre.edit().remove(key).commit();
    }

    protected static void clear() {
        sharePre.edit().clear().commit();
    }
}
