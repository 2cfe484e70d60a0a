/*
 * Holds the user's preferences and flight trim values for the whole process, backed by the private
 * "settings" SharedPreferences file. init must run first, because every change, reset and save
 * method writes through the preferences it opens. A boolean option is written back as soon as it
 * changes, while the three trims live only in memory until saveFlightArguments or
 * resetFlightArguments stores them. Stored trims are restored at startup only while auto-save is
 * on.
 */
package com.belveza.yeeplane.activity.fpvHT.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class GlobalSettings {

    public static final int PROTOCOL_YD = 0;
    public static final int PROTOCOL_PVTM = 1;
    public static final String[] ControlProtocolNames = {"PVTM-01", "PVTM-02"};

    /**
     * This stays null until init runs, and the change, reset and save methods dereference it.
     */
    private static SharedPreferences preferences;

    private static boolean autoSave;
    private static boolean rightHandMode;
    private static boolean ringtoneOn;
    private static boolean cameraReversed;

    private static int yawTrim;
    private static int rollTrim;
    private static int pitchTrim;



    /**
     * When a key is missing, auto-save and ringtone default to on, right-hand mode and camera
     * reversal to off, and the trims to 0.
     */
    public static void init(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        autoSave = preferences.getBoolean("autoSave", true);
        rightHandMode = preferences.getBoolean("rightHand", false);
        ringtoneOn = preferences.getBoolean("ringtone", true);
        cameraReversed = preferences.getBoolean("cameraReversed", false);

        // With auto-save off, saved trims are ignored and each session starts from zero.
        if (autoSave) {
            yawTrim = preferences.getInt("yawTrim", 0);
            rollTrim = preferences.getInt("rollTrim", 0);
            pitchTrim = preferences.getInt("pitchTrim", 0);
        } else {
            yawTrim = 0;
            rollTrim = 0;
            pitchTrim = 0;
        }
    }



    public static boolean isAutoSave() {
        return autoSave;
    }

    public static boolean isRightHandMode() {
        return rightHandMode;
    }

    public static boolean isRingtoneOn() {
        return ringtoneOn;
    }

    public static boolean isCameraReversed() { return cameraReversed; }

    public static int getYawTrim() {
        return yawTrim;
    }

    /**
     * The setters change only the value in memory; nothing reaches storage until
     * saveFlightArguments or resetFlightArguments runs.
     */
    public static void setYawTrim(int yawTrim) {
        GlobalSettings.yawTrim = yawTrim;
    }

    public static int getRollTrim() {
        return rollTrim;
    }

    public static void setRollTrim(int rollTrim) {
        GlobalSettings.rollTrim = rollTrim;
    }

    public static int getPitchTrim() {
        return pitchTrim;
    }

    public static void setPitchTrim(int pitchTrim) {
        GlobalSettings.pitchTrim = pitchTrim;
    }

    /**
     * Turning auto-save either on or off also zeroes the trims, both in memory and in storage.
     */
    public static void changeAutoSavePreference(boolean on) {
        autoSave = on;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("autoSave", on);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
        resetFlightArguments();
    }

    public static void changeRightHandModePreference(boolean on) {
        rightHandMode = on;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("rightHand", on);
        editor.apply();
    }

    public static void changeRingtonePreference(boolean on) {
        ringtoneOn = on;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ringtone", on);
        editor.apply();
    }

    public static void changeCameraReverseSetting(boolean on) {
        cameraReversed = on;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("cameraReversed", on);
        editor.apply();
    }

    /**
     * Zeroes all three trims and stores the zeros, so a later init with auto-save on also starts
     * from zero.
     */
    public static void resetFlightArguments () {

        yawTrim = 0;
        rollTrim = 0;
        pitchTrim = 0;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("yawTrim", yawTrim);
        editor.putInt("rollTrim", rollTrim);
        editor.putInt("pitchTrim", pitchTrim);
        editor.apply();
    }

    public static void saveFlightArguments() {
        SharedPreferences.Editor editor = preferences.edit();
        Log.e("save", "" + yawTrim + " " + rollTrim + " " + pitchTrim);
        editor.putInt("yawTrim", yawTrim);
        editor.putInt("rollTrim", rollTrim);
        editor.putInt("pitchTrim", pitchTrim);
        editor.apply();
    }
}
