/*
 * Plays the recorded file given by the "path" extra through an AviDecoder onto a SurfaceView. The
 * screen offers play/pause, stop, a frame-based seek bar, bars toggled by tapping the video, and a
 * share button. The first surfaceCreated builds the decoder and prepares it asynchronously. When
 * onPrepared runs, it sets ready, sizes the seek bar to the frame count and calls decoder.start().
 * Playback begins from either the delayed thread started in onCreate or onPrepared, whichever runs
 * second, with both coordinated under the activity's lock. Decoder callbacks hand UI work to the
 * main thread with runOnUiThread.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belveza.yeeplane.R;
import com.belveza.yeeplane.activity.fpvHT.util.AviDecoder;
import com.belveza.yeeplane.activity.fpvHT.util.TransformUtil;

import java.io.File;

public class ReplayActivity extends Activity implements View.OnClickListener, AviDecoder.AviDecoderListener, SurfaceHolder.Callback {

    private SeekBar seekBar;
    private TextView duration, progress;
    private ImageView playPause;
    private View navigationBar, controlBar;
    private AviDecoder decoder;
    private ImageView stop;

    private String filename;
    private ProgressUpdateTask progressUpdateTask;
    /**
     * Becomes true in onPrepared; most controls check it before acting on the decoder.
     */
    private boolean ready;
    /**
     * Set by the startup thread when it runs before onPrepared, so onPrepared then starts
     * playback.
     */
    private boolean playOnPrepared;
    /**
     * Saved in onPause and read in onResume, so playback resumes only if it was running when the
     * activity paused.
     */
    private boolean isPlayingBeforePause;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.replay_layout);
        init();
        // Starts playback half a second after creation on a separate thread. If surfaceCreated has
        // not built the decoder or it is not prepared by then, onPrepared starts it instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fixed 500 ms delay before playback is requested.
                    Thread.currentThread().sleep(500);
                    // Locks the same monitor as onPrepared, so whichever block runs second sees
                    // the other's flag and exactly one of them calls play.
                    synchronized (ReplayActivity.this) {
                        if (ready)
                            decoder.play();
                        else
                            playOnPrepared = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    private void init() {
        filename = getIntent().getStringExtra("path");

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        ((TextView) findViewById(R.id.filename)).setText(filename);
        navigationBar = findViewById(R.id.navigation_bar);
        controlBar = findViewById(R.id.control_bar);
        duration = (TextView) findViewById(R.id.duration);
        progress = (TextView) findViewById(R.id.time);
        playPause = (ImageView) findViewById(R.id.play_pause);
        playPause.setOnClickListener(this);
        stop = (ImageView) findViewById(R.id.stop);
        stop.setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int frame, boolean fromUser) {
                // Only seeks the user makes are passed on; setProgress calls from onProgress
                // report fromUser as false and are ignored.
                if (fromUser && ready)
                    decoder.seekTo(frame);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses while the thumb is dragged. onStopTrackingTouch then seeks and plays,
                // even if playback was paused before the drag.
                if (ready && decoder.isPlaying())
                    decoder.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Before the decoder is prepared, a drag is undone by snapping the bar back to 0.
                if (ready) {
                    decoder.seekTo(seekBar.getProgress());
                    decoder.play();
                    playPause.setImageResource(R.mipmap.replay_pause);
                } else
                    seekBar.setProgress(0);
            }
        });

        ((SurfaceView) findViewById(R.id.screen)).getHolder().addCallback(this);
        findViewById(R.id.screen).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        if (isPlayingBeforePause)
            decoder.play();

        super.onResume();
    }

    @Override
    protected void onPause() {
        isPlayingBeforePause = decoder.isPlaying();
        if (isPlayingBeforePause)
            decoder.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        decoder.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.play_pause:
                // Plays only when prepared and stopped; otherwise pauses if playing. The icon is
                // swapped to match each time.
                if (ready && !decoder.isPlaying()) {
                    decoder.play();
                    playPause.setImageResource(R.mipmap.replay_pause);
                } else if (decoder.isPlaying()) {
                    decoder.pause();
                    playPause.setImageResource(R.mipmap.replay_play);
                }
                break;
            case R.id.stop:
                // Rewinds the decoder, shows the first frame and resets the bar; the decoder stays
                // prepared.
                if (ready) {
                    decoder.reset();
                    decoder.showFirstFrame();
                    seekBar.setProgress(0);
                    playPause.setImageResource(R.mipmap.replay_play);
                }
                break;
            case R.id.screen:
                // The navigation bar's visibility serves as the state, and the control bar always
                // follows it.
                if (navigationBar.getVisibility() == View.GONE) {
                    navigationBar.setVisibility(View.VISIBLE);
                    controlBar.setVisibility(View.VISIBLE);
                } else {
                    navigationBar.setVisibility(View.GONE);
                    controlBar.setVisibility(View.GONE);
                }

                break;
            case R.id.share:
                // Shares the file as a file Uri stream through a system chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
                startActivity(Intent.createChooser(intent, getString(R.string.shareto)));
                break;
        }
    }

    @Override
    public void onCompletion(AviDecoder decoder) {
        Log.e("replay", "complete");
        // On completion the icon is reset and the activity finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playPause.setImageResource(R.mipmap.replay_play);
                finish();
            }
        });
    }

    @Override
    public void onPrepared(final AviDecoder aviDecoder) {
        Log.e("AviDecoder", "onPrepared");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The seek bar's maximum is the frame count, so progress and seekTo values are
                // frame numbers, not times.
                seekBar.setMax(aviDecoder.getFrameNum());
                seekBar.setProgress(0);
                duration.setText(TransformUtil.ms2sec(aviDecoder.getDuration()) + "");
            }
        });
        // ready is set under the lock shared with the startup thread; decoder.start() is called
        // after the lock is released.
        synchronized (this) {
            ready = true;
            if (playOnPrepared)
                decoder.play();
        }
        decoder.start();
    }

    @Override
    public void onProgress(AviDecoder aviDecoder, int currentTime, int currentFrame) {
        // The single ProgressUpdateTask is refilled and posted for each progress callback instead
        // of creating a new Runnable.
        progressUpdateTask.progressFrame = currentFrame;
        progressUpdateTask.progressTime = TransformUtil.ms2sec(currentTime);
        runOnUiThread(progressUpdateTask);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The decoder is created with the first surface; when the surface is destroyed and comes
        // back, the same decoder is shown on it.
        if (decoder != null) {
            decoder.setDisplay(surfaceHolder);
            return;
        }
        // The listener is attached before prepareAsync, so onPrepared reaches this activity.
        decoder = new AviDecoder(this);
        decoder.setAviDecoderListener(this);
        decoder.setDataSource(filename);
        decoder.setDisplay(surfaceHolder);
        decoder.prepareAsync();
        progressUpdateTask = new ProgressUpdateTask();

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Carries the latest frame and formatted time to the UI thread. Its setProgress call reports
     * fromUser as false, so it never triggers a seek.
     */
    class ProgressUpdateTask implements Runnable {
        int progressFrame;
        String progressTime;

        @Override
        public void run() {
            seekBar.setProgress(progressFrame);
            progress.setText(progressTime);
        }
    }
}
