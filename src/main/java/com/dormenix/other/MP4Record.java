/*
 * Writes H.264 units into an MP4 file through MediaMuxer as a single video track. open creates the
 * muxer, adds the track from the given format and starts it. writeH264Data then appends each unit
 * with a computed timestamp and key-frame flag, and close stops and releases the muxer. A failed
 * open leaves videoTrackIndex at -1, so the later calls return at once.
 */
package com.dormenix.other;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MP4Record {

    private static final String TAG = "MP4Record";

    private String MP4Path = null;

    private MediaFormat videoFormat = null;
    private int bufferSize = 1024*1024;

    private MediaMuxer muxer = null;
    private int videoTrackIndex = -1;

    private MediaCodec.BufferInfo bufferInfo;

    private long startPts = 0;
    /**
     * -1 selects wall-clock timestamps; any other value selects a fixed step per sample.
     */
    private int fps = -1;

    private long presentationTimeUs = 0;


    public MP4Record()
    {

    }

    public void open(String path,MediaFormat format,int fps)
    {
        MP4Path = path;
        videoFormat = format;
        this.fps = fps;

        try {
            muxer = new MediaMuxer(MP4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        videoTrackIndex = muxer.addTrack(videoFormat);

        bufferInfo = new MediaCodec.BufferInfo();
        muxer.start();

        Log.d(TAG, "videoFormat:"+videoFormat);
    }

    /**
     * Releases the muxer even when stop fails, as it does when no sample was written.
     */
    public void close()
    {
        if(videoTrackIndex == -1){
            return;
        }
        try {
            muxer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        muxer.release();
    }

    public void writeH264Data(byte[] data)
    {
        if(videoTrackIndex == -1){
            return;
        }


        // SPS NAL units are not written as samples
        if((data[4] & 0x1f) == nalUnitType_sps){

            return;
        }

        if(startPts ==0)
        {
            startPts = System.nanoTime() / 1000;
        }


        bufferInfo.offset = 0;
        bufferInfo.size = data.length;

        if(fps != -1){
            // Integer step: fps 30 gives (1000/30)*1000 = 33000 µs, so samples land at 33000,
            // 66000, and so on.
            presentationTimeUs +=(1000/fps)*1000;
            bufferInfo.presentationTimeUs = presentationTimeUs;
        }else{
            // Relative to the first written sample, which gets a timestamp near 0.
            bufferInfo.presentationTimeUs = System.nanoTime() / 1000 - startPts;
        }

        // NAL type 5 is an IDR slice, marked as a sync sample.
        if((data[4] & 0x1f) == 5){
            bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME ;
        }else{
            bufferInfo.flags = 0;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data,0,data.length);
        muxer.writeSampleData(videoTrackIndex, byteBuffer, bufferInfo);
    }

    private static final int nalUnitType_sps = 0x07;

}
