/*
 * Bridges the device library to the app: the constructor registers this object with RTDeviceCmd,
 * and its CallBack_ methods either turn what they receive into Bundles posted on the default
 * EventBus or hand raw frames to static listeners. Text replies and status codes become Bundles
 * whose JNI_MSG_TYPE or SOCKET_MSG_TYPE key holds one of the MSG_TYPE_ or SOCKET_TYPE_ constants.
 * Video and audio data go straight to videoSteamCallBack, videoDecodeSteamCallBack or
 * onAudioStream when those are set. Picture buffers are flipped and saved as JPEG on a new thread.
 * One instance lives in a static field, created by getInstance and dropped by destroyCallBack.
 */
package com.bravador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.dormenix.other.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class RTNativeCallBack {
    /**
     * Single shared instance; stays null until getInstance runs, so before that nothing in this
     * class has registered with RTDeviceCmd.
     */
    public static RTNativeCallBack rtNativeCallBack = null;
    /**
     * Lazy and unsynchronized: the first caller's Context is kept, and later contexts are ignored
     * until destroyCallBack clears the instance.
     */
    public static RTNativeCallBack getInstance(Context context){
        if(rtNativeCallBack == null){
            rtNativeCallBack = new RTNativeCallBack(context);
        }
        return rtNativeCallBack;
    }
    /**
     * Only the static reference is cleared; the next getInstance builds a new object, which
     * registers itself with RTDeviceCmd again with the Context it is given.
     */
    public static void destroyCallBack(){
        rtNativeCallBack = null;
    }
    /**
     * Kept from the first getInstance call and read only by CallBack_PicData, for the media
     * refresh after a JPEG is saved.
     */
    private Context context;
    /**
     * Values stored under the JNI_MSG_TYPE key by CallBack_Notify and CallBack_rvs; subscribers
     * compare that key's value against these to tell events apart.
     */
    public static final String MSG_TYPE_START_SHOWLIVE = "start_showlive";
    public static final String MSG_TYPE_UPDATE = "jni_msg_type_update";
    public static final String MSG_TYPE_SD_FORMAT = "jni_msg_type_sd_format";
    public static final String MSG_TYPE_RVS = "jni_msg_type_rvs";
    public static final String MSG_TYPE_RETRY = "jni_msg_type_retry";
    public static final String MSG_TYPE_SDCARD_CAPCITY = "jni_msg_type_capcity";
    public static final String MSG_TYPE_SDCARD_STATE = "sdcard_state";//sd卡状态
    public static final String MSG_TYPE_RESOLUTION = "start_resolution";
    public static final String MSG_TYPE_REC_RUNNING = "rec_running";
    public static final String MSG_TYPE_RTSP_OPEN_FAILE = "rtsp_open_faile";
    public static final String MSG_TYPE_RTSP_DISCONNECT = "rtsp_disconnect";
    public static final String MSG_TYPE_SNAP = "jni_msg_type_snap";


    /**
     * Bundle key for device status events; socket events use SOCKET_MSG_TYPE instead, so a
     * subscriber checks which of the two keys is present.
     */
    public static final String JNI_MSG_TYPE = "jni_msg_type";


    /**
     * Bundle key for socket events; SOCKET_TYPE_RECEIVE is both a value of this key and the key
     * under which CallBack_deviceCommandMsg stores the received text.
     */
    public static final String SOCKET_MSG_TYPE = "socket_msg_type";
    public static final String SOCKET_TYPE_CONET_SUCC = "socket_connect_success";
    public static final String SOCKET_TYPE_CONET_FAILE = "socket_connect_faile";
    public static final String SOCKET_TYPE_DISCON = "socket_discon";
    public static final String SOCKET_TYPE_RECEIVE = "socket_msg_receive";
    public static final String SOCKET_TYPE_RECEIVE_BYTE = "socket_msg_receive_byte";
    public static final String SOCKET_TYPE_SEND_SUCC = "socket_send_success";
    public static final String SOCKET_TYPE_SEND_FAILE = "socket_send_faile";
    public static final String SOCKET_TYPE_UPLOAD_SUCC = "socket_upload_succ";
    public static final String SOCKET_TYPE_UPLOAD_FAILE = "socket_upload_faile";
    public static final String SOCKET_TYPE_LINE_CHANGE = "socket_line_chagne";
    public static final String SOCKET_TYPE_DOWN_FILE_SUCCESS = "socket_download_file_success";
    public static final String SOCKET_TYPE_DOWN_FILE_FAILE = "socket_download_file_faile";
    public static final String SOCKET_TYPE_DOWN_FILE_PERCENT = "socket_download_file_percent";

    /**
     * Registration happens here, so callbacks reach this object only after getInstance has run
     * once.
     */
    private RTNativeCallBack(Context context) {
        this.context = context;
        RTDeviceCmd.SetCallBack(this);
        RTDeviceCmd.setDebug(1);
    }

    /**
     * Builds the text with the platform default charset; the UTF-8 decode inside the first try
     * only feeds the log line and does not change what is posted.
     */
    public void CallBack_deviceCommandMsg(byte[] buffer) {
        String result = new String(buffer);
        try {
            String re = new String(buffer,"utf-8");
            Log.e("Receive Socket from Device=",re);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Bundle mBundle = new Bundle();
        mBundle.putString(SOCKET_MSG_TYPE,SOCKET_TYPE_RECEIVE);
        try {
            // The parse result is not used; the parse only tests the text. Valid JSON yields a
            // Bundle with just the text, while text that fails to parse also carries the raw bytes
            // under SOCKET_TYPE_RECEIVE_BYTE, so a subscriber can tell the two cases apart by that
            // key.
            JSONObject object = new JSONObject(result);
            mBundle.putString(SOCKET_TYPE_RECEIVE, result);
        } catch (JSONException e) {
            e.printStackTrace();
            mBundle.putString(SOCKET_TYPE_RECEIVE, result);
            mBundle.putByteArray(SOCKET_TYPE_RECEIVE_BYTE, buffer);
        }
        EventBus.getDefault().post(mBundle);
        }


    /**
     * Casts the object to ByteBuffer, so any other type throws ClassCastException; without a
     * listener the frame is dropped after the log line, and len and type pass through unchanged.
     */
    public void CallBack_VideoData(final Object object, final int len,
                                   final int type) {
        Log.d("test", "-----CallBack_VideoData-----");
        if(videoSteamCallBack!=null){
            videoSteamCallBack.onVideoData((ByteBuffer)object,len,type);
        }

    }

    /**
     * Same pattern as CallBack_VideoData for decoded frames, without logging; nothing happens
     * while videoDecodeSteamCallBack is null.
     */
    public void CallBack_VideoDecodeData(final Object object, final int type) {

        if(videoDecodeSteamCallBack!=null){
            videoDecodeSteamCallBack.onVideoDecodeData((ByteBuffer)object,type);
        }

    }

    /**
     * Hands the audio array, its size and pts to onAudioStream unchanged; the data is dropped
     * while no listener is set.
     */
    public void CallBack_AudioData(final byte[] audioData, final int size, final int pts) {

        if(onAudioStream != null){
            onAudioStream.AudioStreamBack(audioData,size,pts);
        }
    }

    // 1  生成图片的字节数据    2  分辨率
    public void CallBack_PicData(Object object, String url, final int width, final int height) {
        // A null buffer is logged and ignored; otherwise each call starts its own thread, so the
        // caller returns before the file exists.
        if (object == null) {
            Log.e("test", "CallBack_PicData  object == null");
            return;
        }
        // Must be a Buffer holding at least width*height*4 bytes, the ARGB_8888 size, or
        // copyPixelsFromBuffer throws inside the thread; for example 640x480 needs 307,200 * 4 =
        // 1,228,800 bytes.
        final Buffer buffer = (Buffer) object;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                Canvas canvas = new Canvas(bitmap);
                Matrix matrix = new Matrix();
                matrix.postScale(1, -1); //垂直翻转
                // Builds a flipped copy of the same size through the matrix; this copy, bitmap2,
                // is the image written to disk.
                Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                canvas.drawBitmap(bitmap2, new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()),
                        new Rect(0, 0, width, height), null);
                // 加上.jpg后缀
                String filename = url;
                // The suffix check is case-sensitive: "/x/snap" becomes "/x/snap.jpg" and
                // "/x/snap.jpg" stays as it is, but "/x/snap.JPG" becomes "/x/snap.JPG.jpg".
                if (!filename.endsWith(".jpg")) {
                    filename = filename + ".jpg";
                }
                File filesdir = new File(filename);
                FileOutputStream ostream = null;
                if (bitmap2 == null) {
                    return;
                }
                try {
                    ostream = new FileOutputStream(filesdir);
                    // Quality 100 is the top JPEG setting; any exception from opening or writing
                    // the file is only printed.
                    bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                    Log.d("test","filename = "+filesdir.getAbsolutePath());
                    ostream.flush();// 写入文件
                    ostream.close();// 关闭流
                    // Runs only after flush and close, so the refresh is given the path of a
                    // finished file.
                    SystemUtils.mediaRefresh(context, filesdir.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Maps a numeric event type and its text payload to a Bundle and posts it whatever the type;
     * codes without a case (6, 7, 9 and unknown ones) still post an empty Bundle. Cases that read
     * data parse it with Integer.valueOf, so non-numeric data throws NumberFormatException to the
     * caller and nothing is posted.
     */
    public void CallBack_Notify(String data, int type) {
        Log.e("test", "-----onNotify-----" + data+"    type="+type);
        Bundle bundle = new Bundle();
        switch (type) {
            case RTNativeCallBack.JNI_NOTIFY_SD_STATUS:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_SDCARD_STATE);
                // Any non-zero value counts as a card present: data "0" gives false, while "1" or
                // "2" give true.
                if (Integer.valueOf(data) == 0) {
                    bundle.putBoolean("isHaveSDCard", false);
                }else{
                    bundle.putBoolean("isHaveSDCard", true);
                }
                break;
            case RTNativeCallBack.JNI_NOTIFY_SD_CAPACITY:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_SDCARD_CAPCITY);
                bundle.putInt("capcity", Integer.valueOf(data));
                break;
            case RTNativeCallBack.JNI_NOTIFY_SD_FORMAT:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_SD_FORMAT);
                bundle.putInt("format", Integer.valueOf(data));
                break;
            // The four cases 17, 18, 19 and 22 set no JNI_MSG_TYPE key; subscribers recognise them
            // by the int under "type", with the parsed payload under "data".
            case RTNativeCallBack.JNI_NOTIFY_Total_Pts:
                bundle.putInt("type",type);
                bundle.putInt("data", Integer.valueOf(data));
                break;
            case RTNativeCallBack.JNI_NOTIFY_Seek_Status:
                bundle.putInt("type",type);
                bundle.putInt("data", Integer.valueOf(data));
                break;
            case RTNativeCallBack.JNI_NOTIFY_Play_End:
                bundle.putInt("type",type);
                bundle.putInt("data", Integer.valueOf(data));
                break;
            case RTNativeCallBack.JNI_NOTIFY_UPDATE:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_UPDATE);
                bundle.putInt("updataState", Integer.valueOf(data));
                break;
            case RTNativeCallBack.JNI_NOTIFY_RETRY:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_RETRY);
                bundle.putInt("status", Integer.valueOf(data));
                break;
            case RTNativeCallBack.JNI_NOTIFY_RESOLUTION:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_RESOLUTION);
                bundle.putInt("resolution", Integer.valueOf(data));
                break;
            case RTNativeCallBack.JNI_NOTIFY_RTSP_OPEN_FAILE:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_RTSP_OPEN_FAILE);
                break;
            // Same rule as the SD status case: "0" means not recording, any other number means
            // recording.
            case RTNativeCallBack.JNI_NOTIFY_REC_RUNNING:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_REC_RUNNING);
                if (Integer.valueOf(data) == 0) {
                    bundle.putBoolean("isRecordOn", false);
                }else{
                    bundle.putBoolean("isRecordOn", true);
                }
                break;
            case RTNativeCallBack.JNI_NOTIFY_START_SHOWLIVE:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_START_SHOWLIVE);
                break;
            case RTNativeCallBack.JNI_NOTIFY_DISCONNECT:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_RTSP_DISCONNECT);
                break;
            // Socket connection and send results use SOCKET_MSG_TYPE, the same key
            // CallBack_deviceCommandMsg uses for received text.
            case RTNativeCallBack.JNI_NOTIFY_SOCKET_CONN_SUCC:
                bundle.putString(RTNativeCallBack.SOCKET_MSG_TYPE, RTNativeCallBack.SOCKET_TYPE_CONET_SUCC);
                break;
            case RTNativeCallBack.JNI_NOTIFY_SOCKET_CONN_FAILE:
                bundle.putString(RTNativeCallBack.SOCKET_MSG_TYPE, RTNativeCallBack.SOCKET_TYPE_CONET_FAILE);
                break;
            case RTNativeCallBack.JNI_NOTIFY_SOCKET_SEND_DATA_SUCC:
                bundle.putString(RTNativeCallBack.SOCKET_MSG_TYPE, RTNativeCallBack.SOCKET_TYPE_SEND_SUCC);
                break;
            case RTNativeCallBack.JNI_NOTIFY_SOCKET_SEND_DATA_FAILE:
                bundle.putString(RTNativeCallBack.SOCKET_MSG_TYPE, RTNativeCallBack.SOCKET_TYPE_SEND_FAILE);
                break;
            case RTNativeCallBack.JNI_NOTIFY_SNAP:
                bundle.putString(RTNativeCallBack.JNI_MSG_TYPE, RTNativeCallBack.MSG_TYPE_SNAP);
                break;
            case RTNativeCallBack.JNI_NOTIFY_Open_Audio_Faile:
                bundle.putInt("type",type);
                bundle.putInt("data", Integer.valueOf(data));
                break;
            default:
                break;
        }
        EventBus.getDefault().post(bundle);
    }
    /**
     * Codes received as type by CallBack_Notify; they must match the numbers the sender uses, and
     * 6, 7 and 9 have no case in the switch.
     */
    public static final int JNI_NOTIFY_SD_STATUS = 0;
    public static final int JNI_NOTIFY_RETRY = 1;
    public static final int JNI_NOTIFY_RESOLUTION = 2;
    public static final int JNI_NOTIFY_REC_RUNNING = 3;
    public static final int JNI_NOTIFY_SD_CAPACITY = 4;
    public static final int JNI_NOTIFY_SD_FORMAT = 5;
    public static final int JNI_NOTIFY_RESET_SURFACE = 6;
    public static final int JNI_NOTIFY_RETURN_EXTRA = 7;
    public static final int JNI_NOTIFY_RTSP_OPEN_FAILE = 11;

    public static final int JNI_NOTIFY_START_SHOWLIVE = 10;
    public static final int JNI_NOTIFY_SNAPSHOT_FINISH = 9;
    public static final int JNI_NOTIFY_SOCKET_CONN_SUCC = 12;
    public static final int JNI_NOTIFY_SOCKET_CONN_FAILE = 13;
    public static final int JNI_NOTIFY_SOCKET_SEND_DATA_SUCC = 14;
    public static final int JNI_NOTIFY_SOCKET_SEND_DATA_FAILE = 15;
    public static final int JNI_NOTIFY_DISCONNECT = 16;
    public static final int JNI_NOTIFY_Total_Pts = 17;
    public static final int JNI_NOTIFY_Seek_Status = 18;
    public static final int JNI_NOTIFY_Play_End = 19;
    public static final int JNI_NOTIFY_UPDATE = 20;
    public static final int JNI_NOTIFY_SNAP = 21;
    public static final int JNI_NOTIFY_Open_Audio_Faile = 22;


    /**
     * data_size is not read: the whole array is logged (decoded with the default charset) and
     * stored under "data" together with the port.
     */
    public void CallBack_rvs(byte[] data, int data_size, int port) {
        Log.d("test", "rvs =" + new String(data));
        Bundle bundle = new Bundle();
        bundle.putString(JNI_MSG_TYPE, MSG_TYPE_RVS);
        bundle.putByteArray("data", data);
        bundle.putInt("port", port);
        EventBus.getDefault().post(bundle);

    }
    /**
     * Static listeners outlive destroyCallBack; assigning one replaces the previous one and null
     * stops forwarding. They are read without synchronization on whatever thread calls the
     * callbacks.
     */
    public static VideoSteamCallBack videoSteamCallBack;

    public static VideoDecodeSteamCallBack videoDecodeSteamCallBack;

    public static OnAudioStream onAudioStream;

    public interface VideoSteamCallBack {

        void onVideoData(ByteBuffer v4l2Buffer,int len,int type);
    }
    public interface VideoDecodeSteamCallBack {

        void onVideoDecodeData(ByteBuffer imageData,int type);
    }

    public interface OnAudioStream {

        void AudioStreamBack(byte[] data,int len,int pts);
    }
}
