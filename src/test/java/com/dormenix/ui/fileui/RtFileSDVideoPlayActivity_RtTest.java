/*
 * Plays a three-second card video in the stream player screen and checks the shown length and the
 * seek bar range. It then seeks and checks that stopping the screen makes the camera close its
 * stream of the file.
 */
package com.dormenix.ui.fileui;

import static com.dormenix.ui.fileui.RtCardRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RtFileSDVideoPlayActivity_RtTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void streamsACardVideoShowsItsLengthAndSeeks() throws Exception {
        File card = tmp.newFolder("card");
        RtCardRig.mp4(new File(card, "video/MOV_0003.mp4"), 75);
        RtCardRig.camera(card);
        // The recpath extra names the file by its bare name, without the card's video folder.
        ActivityController<RtFileSDVideoPlayActivity_Rt> screen = Robolectric.buildActivity(RtFileSDVideoPlayActivity_Rt.class,
                new Intent(RtCardRig.app(), RtFileSDVideoPlayActivity_Rt.class).putExtra("recpath", "MOV_0003.mp4")).setup();
        RtFileSDVideoPlayActivity_Rt a = screen.get();
        waitFor(() -> "00:00:03".equals(a.tvTotalTime.getText().toString()));
        // The seek bar counts whole seconds, so a 3-second video gives a maximum of 3.
        assertEquals(3, a.sbVideo.getMax());
        assertEquals(View.GONE, a.progressBar.getVisibility());

        a.sbVideo.setProgress(2);
        // setProgress alone does not reach the listener's stop callback, so the test calls
        // onStopTrackingTouch itself to send the seek to second 2.
        shadowOf(a.sbVideo).getOnSeekBarChangeListener().onStopTrackingTouch(a.sbVideo);
        waitFor(() -> "快进成功".equals(ShadowToast.getTextOfLatestToast()));
        // The subscriber is registered only now and removed right after, so it catches the replies
        // sent while the screen pauses and stops, and nothing earlier.
        RtCardRig.Replies replies = new RtCardRig.Replies();
        EventBus.getDefault().register(replies);
        screen.pause().stop();
        waitFor(() -> replies.types.contains("streamvideofinish_res")); // the camera's stream of the file is closed
        EventBus.getDefault().unregister(replies);
        screen.destroy();
    }
}
