/*
 * Records video to an MP4 file as a chain of callbacks. startRecMp4 starts an RTVideoCapture with
 * this object as listener. Each NV12 frame goes to an H264HWEncoder, which is opened on the first
 * frame using that frame's size. Each encoded H.264 output goes to an MP4Record, which is opened
 * on the first output with the encoder's format and fps. stopRecMp4 stops the capture, then closes
 * the encoder, then the recorder. mp4Path and mp4Record are static and shared by every instance.
 * The scale and offset setters store values for the next capture and also pass them to a running
 * one.
 */
package com.dormenix.other;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;

import com.bravador.RTVideoCapture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoCaptureRecord implements RTVideoCapture.onVideoCaptureListener, H264HWEncoder.onH264HWEncoderListener{

    private static final String TAG = "VideoCaptureRecord";
    private RTVideoCapture rtVideoCapture = null;
    private int fps = 20;
    private int width = -1;
    private int height = -1;
    /**
     * 5 * 1024 * 1024 = 5242880. It is raised to 10 * 1024 * 1024 when the first frame is wider
     * than 3000 and is passed to the encoder's open call.
     */
    private int bitrate = 5 * 1024 * 1024;
    private FileOutputStream fileOutputStream = null;
    private H264HWEncoder h264HWEncoder = null;
    private Context context = null;
    private static MP4Record mp4Record;
    private float mScale = 1.0f;
    private float mOffsetX = 1.0f;
    private float mOffsetY = 1.0f;

    public VideoCaptureRecord(Context context){
        this.context = context;
    }

    private static String mp4Path;

    /**
     * An fps of -1 keeps the current value, 20 by default. width and height go only to the
     * capture, while the encoder takes its size from the frames it receives.
     */
    public void startRecMp4(String mp4, int width, int height, int fps){
        mp4Path = mp4;
        Log.d("zsr", "videoCaptureRecordToPhone: startRecMp4 mp4Path = " + mp4Path);
        if(fps != -1){
            this.fps = fps;
        }
        rtVideoCapture = new RTVideoCapture(this);
        rtVideoCapture.setScale(mScale);
        rtVideoCapture.setOffectX(mOffsetX);
        rtVideoCapture.setOffectY(mOffsetY);
        rtVideoCapture.startCapture(width, height);
    }

    public void stopRecMp4(){
        if(null != rtVideoCapture){
            rtVideoCapture.stopCapture();
            rtVideoCapture = null;
        }

        if(null != h264HWEncoder){
            h264HWEncoder.close();
            h264HWEncoder = null;
        }

        if(null != mp4Record){
            mp4Record.close();
            mp4Record = null;
        }
    }

    /**
     * When debug is true, raw frames are dumped to .yuv files. With fps 20 the first dump is frame
     * 21, then every 20th frame after that.
     */
    private boolean debug = false;
    private int debugFrame = 0;
    @Override
    public void onNV12DataReceive(byte[] data, int len, int width, int height) {
        if(debug){
            try {
                if(debugFrame >= fps) {
                    fileOutputStream = new FileOutputStream(getYUVFileName());
                    fileOutputStream.write(data);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    fileOutputStream = null;
                    debugFrame = 0;

                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            debugFrame++;
        }

        // The bitrate is fixed when the encoder opens, from the first frame's width. Later frames
        // of another size do not reopen it.
        if(null == h264HWEncoder){
            h264HWEncoder = new H264HWEncoder(context, this);
            if(width > 3000){
                bitrate = 10 * 1024 * 1024;
            }
            h264HWEncoder.open(width, height, fps, bitrate);
        }

        h264HWEncoder.sendFrame(data, false);
    }

    @Override
    public void onH264Receive(byte[] data, MediaFormat newFormat) {
        // The recorder waits for the first encoded output because the MediaFormat it needs comes
        // from the encoder.
        if(null == mp4Record){
            Log.d(TAG, "mp4 path: " + mp4Path);

            Log.d("zsr", "videoCaptureRecordToPhone: onH264Recvice111111111 mp4Path = " + mp4Path);
            mp4Record = new MP4Record();
            mp4Record.open(mp4Path, newFormat, fps);
        }

        if(null != mp4Record){
            mp4Record.writeH264Data(data);
        }

    }

    /**
     * The setters work before or during capture: the stored value is applied in startRecMp4 and
     * forwarded at once if capture is running.
     */
    public void setScale(float scale){
        mScale = scale;
        if(rtVideoCapture != null){
            rtVideoCapture.setScale(mScale);
        }
    }

    public void setOffectX(float x){
        mOffsetX = x;
        if(rtVideoCapture != null){
            rtVideoCapture.setOffectX(mOffsetX);
        }
    }

    public void setOffectY(float y){
        mOffsetY = y;
        if(rtVideoCapture != null){
            rtVideoCapture.setOffectY(mOffsetY);
        }
    }

    /**
     * Builds <external storage>/mp4_test/yyyy-MM-dd-HH_mm_ss.yuv and creates the folder if needed.
     * The name has one-second resolution, so two dumps in the same second share one file.
     */
    private String getYUVFileName(){
        String yuvPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mp4_test";
        File dir = new File(yuvPath);
        if(!dir.isDirectory()){
            dir.mkdirs();
        }

        String pattern = "yyyy-MM-dd-HH_mm_ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        String date = format.format(new Date());

        date += ".yuv";
        yuvPath += File.separator + date;
        Log.d(TAG, "yuv path: " + yuvPath);
        return  yuvPath;
    }
}
