/*
 * Checks that Const.setFileFolder rebuilds every storage path under the external files folder, and
 * that the one-argument form changes only the top folder and keeps the record and snapshot names
 * set earlier.
 */
package com.drasatix;

import static org.junit.Assert.assertEquals;

import com.UFOApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstTest {

    @Test
    public void setFileFolderDerivesEveryPathFromTheFolderNames() {
        // root ends in a slash because the asserted paths join the folder name straight onto it,
        // giving for example root + "A/s/thumbnail" for the snapshot thumbnails.
        String root = UFOApp.mContext.getExternalFilesDir(null) + "/";
        Const.setFileFolder("A", "r", "s");
        assertEquals(root + "A", Const.getFileFolder());
        assertEquals(root + "A/r", Const.PHONE_RECORD_PATH);
        assertEquals(root + "A/s/thumbnail", Const.PHONE_PIC_THUMBNAIL_PATH);
        assertEquals(root + "A/r/downSD_thumbnail", Const.PHONE_RECORD_DOWNSD_THUMBNAIL_PATH);

        // the one-argument form keeps the record and snapshot names
        Const.setFileFolder("B");
        assertEquals(root + "B/r", Const.PHONE_RECORD_PATH);
        assertEquals(root + "B/s", Const.PHONE_SNAPSHOT_PATH);
    }
}
