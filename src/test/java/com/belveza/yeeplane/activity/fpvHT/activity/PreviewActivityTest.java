/*
 * Writes a 640x480 JPEG into the cache directory, opens the preview screen with its path in the
 * "path" extra, and checks that the photo is shown at full pixel size in an ImageView as wide as
 * the window.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    @Test
    public void opensThePhotoFullSize() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "PIC_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("path", photo.getPath())).setup().get();
        // The first child of the content frame is cast to ImageView, so the screen's content view
        // must be the image itself.
        ImageView image = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
        // Equal widths show that the image is laid out across the whole window.
        assertEquals(activity.getWindow().getDecorView().getWidth(), image.getWidth());
    }
}
