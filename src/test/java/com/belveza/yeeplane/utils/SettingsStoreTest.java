/*
 * Checks that SaveData and GlobalSettings store their values so that a fresh init reads them back,
 * and that trims are kept only while auto-save is on.
 */
package com.belveza.yeeplane.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belveza.yeeplane.activity.fpvHT.common.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void saveDataKeepsAValueAcrossARestartAndTrimsFollowAutoSave() {
        // Calling init again rereads the stored values, so the hand and trim set in between must
        // come back.
        SaveData.init(context, "flydv009");
        SaveData.setRightHand(true);
        SaveData.setCsbhLR(5);
        SaveData.init(context, "flydv009");
        assertTrue(SaveData.getRightHand());
        assertEquals(5, SaveData.getCsbhLR());
        // With auto-save off the trim reads 24 instead of the stored 5.
        SaveData.setAutoSave(false);
        assertEquals(24, SaveData.getCsbhLR());
    }

    @Test
    public void globalSettingsKeepTrimsOnlyWhileAutoSaveIsOn() {
        GlobalSettings.init(context);
        GlobalSettings.changeRightHandModePreference(true);
        GlobalSettings.setYawTrim(7);
        GlobalSettings.saveFlightArguments();
        GlobalSettings.init(context);
        assertTrue(GlobalSettings.isRightHandMode());
        assertEquals(7, GlobalSettings.getYawTrim());
        // With auto-save off, a trim that is set and saved is not kept: the next init gives 0, not
        // 7.
        GlobalSettings.changeAutoSavePreference(false);
        GlobalSettings.setYawTrim(7);
        GlobalSettings.saveFlightArguments();
        GlobalSettings.init(context);
        assertEquals(0, GlobalSettings.getYawTrim());
    }
}
