/*
 * Puts one recorded video, made by ReplayActivityTest.record, and one 64x48 JPEG into the media
 * folders, then opens the media list twice. With extra type 1 the list shows the video, and with
 * no extra it shows the photo. For each list the test checks the item's path and thumbnail, and
 * that tapping the item starts the matching viewer.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MediaListActivityTest {
    @Test
    public void listsPhotosAndVideosWithThumbnails() throws Exception {
        String video = ReplayActivityTest.record(12);
        try (FileOutputStream out = new FileOutputStream(FileUtil.PHOTO_PATH + "/PIC_1.jpg")) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // type 1 selects the video list; the photo list below is opened without this extra.
        MediaListActivity videos = Robolectric.buildActivity(MediaListActivity.class, new Intent().putExtra("type", 1)).setup().get();
        GridView grid = videos.findViewById(R.id.list_holder);
        assertEquals(1, grid.getCount());
        assertEquals(video, grid.getItemAtPosition(0));
        View cell = grid.getChildAt(0);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.video_entry).getVisibility());
        // The video cell shows its video marker and a length formatted as hours:minutes:seconds.
        assertEquals("00:00:01", ((TextView) cell.findViewById(R.id.video_length)).getText().toString());
        assertEquals(640, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
        grid.performItemClick(cell, 0, 0);
        Intent replay = shadowOf(videos).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        // The replay screen receives the file through the "path" extra.
        assertEquals(video, replay.getStringExtra("path"));

        MediaListActivity photos = Robolectric.buildActivity(MediaListActivity.class).setup().get();
        GridView photoGrid = photos.findViewById(R.id.list_holder);
        assertEquals(FileUtil.PHOTO_PATH + "/PIC_1.jpg", photoGrid.getItemAtPosition(0));
        ImageView thumb = photoGrid.getChildAt(0).findViewById(R.id.image);
        // The photo thumbnail appears later, so the test polls until the image has a drawable
        // before it taps the cell.
        ReplayActivityTest.waitFor(() -> thumb.getDrawable() != null);
        photoGrid.performItemClick(photoGrid.getChildAt(0), 0, 0);
        assertEquals(PreviewActivity.class.getName(), shadowOf(photos).getNextStartedActivity().getComponent().getClassName());
    }
}
