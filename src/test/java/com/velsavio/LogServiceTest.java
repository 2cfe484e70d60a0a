/*
 * Checks that starting the application starts LogService, and that the service, once created,
 * writes log lines into a new file in the app's _log folder under external files while deleting
 * the oldest old file so that five files remain.
 */
package com.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import com.UFOApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    @Test
    public void theAppStartsItAndItWritesTheLogKeepingFiveFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(LogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        File dir = new File(UFOApp.mContext.getExternalFilesDir(null), SystemUtil.getAppName(app) + "_log");
        dir.mkdirs();
        for (int i = 0; i < 5; i++) {
            // Five old logs are given modification times one second apart, so 2020-01-01 is the
            // oldest by both name and time.
            File old = new File(dir, "2020-01-0" + (i + 1) + "-00_00_00.log");
            Files.write(old.toPath(), "old".getBytes());
            old.setLastModified(1_600_000_000_000L + i * 1000);
        }
        Robolectric.buildService(LogService.class).create();
        File oldest = new File(dir, "2020-01-01-00_00_00.log");
        String log = "";
        for (int i = 0; i < 250 && !(log.contains("D/LogService: Android") && log.contains("I/LogServiceTest: flight")); i++) {
            Log.i("LogServiceTest", "flight " + i);
            Thread.sleep(20);
            File[] now = dir.listFiles((d, name) -> !name.startsWith("2020"));
            log = now.length == 1 ? new String(Files.readAllBytes(now[0].toPath())) : "";
        }
        assertTrue(log, log.contains("D/LogService: Android") && log.contains("I/LogServiceTest: flight"));
        // The new file pushes the count to six, so the oldest file must go.
        assertFalse(oldest.exists());
        // Five files: four old ones and the new log.
        assertEquals(5, dir.list().length);
    }
}
