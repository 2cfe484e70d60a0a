/*
 * Forwards each device command to the static RTDeviceCmd method of the same or a close name by
 * wrapping the call in a Runnable and handing it to this instance's single-thread executor, so the
 * caller's thread returns before the command runs. Arguments are captured as final parameters, so
 * the worker sends the values the caller passed at the time of the call. disConnectSocket is the
 * one method that skips the queue and calls RTDeviceCmd on the caller's thread. DownloadFileFinish
 * also records the last finished file name in a static field shared by all instances. No method
 * returns a value, so get-style methods here only send the request.
 */
package com.dormenix.other;

import com.bravador.RTDeviceCmd;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wraps the static RTDeviceCmd calls so that callers never block on device I/O; each call is
 * queued to one worker thread and returns at once, with no result; queued calls reach the device
 * in the order they were made.
 */
public class RTDeviceCmdUtils {
    /**
     * One worker thread runs one command at a time, so two calls made back to back reach
     * RTDeviceCmd in that order.
     */
    private ExecutorService pool;
    /**
     * Static, so one value is shared by every instance and each constructor resets it; only
     * DownloadFileFinish writes it afterwards, while holding the monitor of the instance it was
     * called on.
     */
    static String filenameBefore = "";

    /**
     * Each instance creates its own pool and never shuts it down, so each new instance adds one
     * more thread.
     */
    public RTDeviceCmdUtils() {
        // Starting from the empty string means the first DownloadFileFinish after construction
        // logs the repeat message only if it is given an empty name.
        filenameBefore = "";
        // The single worker runs tasks one at a time in submission order; if a task throws, the
        // executor starts a replacement thread for the tasks still queued, so one failing
        // RTDeviceCmd call does not stop later commands.
        pool = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs on the pool thread; commands queued right after this call run once the connection
     * attempt has finished.
     */
    public void connectSocket(final String ip) {
        // The log line is printed on the worker thread just before the connection attempt, not
        // when connectSocket is called.
        pool.execute(new Runnable() {
            @Override
            public void run() {
                LogUtils.getInstance().printD("--connectSocket--A--");
                RTDeviceCmd.connectSocket(ip);
            }
        });
    }

    /**
     * Not queued: it runs at once on the caller's thread, so it can take effect while commands
     * queued earlier are still waiting on or running in the worker.
     */
    public void disConnectSocket() {
        RTDeviceCmd.disConnectSocket();
    }

    /**
     * Nvrm恢复默认值
     */
    public void NvramResetToDefault() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.NvramResetToDefault();
            }
        });
    }

    /**
     * OSD图标开关
     */
    public void SetOSDOnOff(final int osd) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetOSDOnOff(osd);
            }
        });
    }

    /**
     * OSD图标状态
     */
    public void GetOSDStatus() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetOSDStatus();
            }
        });
    }

    /**
     * 是否支持录像功能
     */
    public void GetRecordCapability() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetRecordCapability();
            }
        });
    }

    /**
     * 重力感应参数
     */
    public void SetGSensor(final int gsensor_sensitivity) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetGSensor(gsensor_sensitivity);
            }
        });
    }

    /**
     * 电源频率
     */
    public void SetPowerFrequency(final int powerfrequency) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetPowerFrequency(powerfrequency);
            }
        });
    }

    /**
     * All thirteen values go to RTDeviceCmd unchanged and in the same order; Java picks between
     * this overload and the three-argument one by argument count.
     */
    public void SetVideoParameters(final int bitrate, final int fps, final int resolution,
                                   final int gop, final int pre_ext_pframe_num,
                                   final int pre_ext_qp_range, final int pre_ext_qp_max,
                                   final int pre_ext_upper_pframe, final int pre_ext_upper_pframe_dup1,
                                   final int pre_qp_max, final int pre_qp_min,
                                   final int resume, final int suspend) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetVideoParameters(bitrate, fps, resolution,
                        gop, pre_ext_pframe_num,
                        pre_ext_qp_range, pre_ext_qp_max,
                        pre_ext_upper_pframe, pre_ext_upper_pframe_dup1,
                        pre_qp_max, pre_qp_min,
                        resume, suspend);
            }
        });
    }

    /**
     * An int bitrate passed with two other ints widens to long and lands here, because this is the
     * only three-argument SetVideoParameters; for example SetVideoParameters(2000000, 30, 1) calls
     * this overload with bitrate 2000000L.
     */
    public void SetVideoParameters(final long bitrate, final int fps, final int resolution) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetVideoParameters(bitrate, fps, resolution);
            }
        });
    }

    /**
     * Same shape as the three-argument SetVideoParameters, with the long bitrate, fps and
     * resolution passed through as given but sent to SetRecordParameters.
     */
    public void SetRecordParameters(final long bitrate, final int fps, final int resolution) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetRecordParameters(bitrate, fps, resolution);
            }
        });
    }

    /**
     * The three strings and region are passed to SetWiFiParameters as given; null values are not
     * checked here.
     */
    public void SetWiFiParameters(final int region, final String ssid, final String pwd, final String camera) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetWiFiParameters(region, ssid, pwd, camera);
            }
        });
    }

    public void SetRecordLength(final int length) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetRecordLength(length);
            }
        });
    }

    public void SetRecordAudioStatus(final int status) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetRecordAudioStatus(status);
            }
        });
    }

    public void SetLoopRecordStatus(final int enable) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetLoopRecordStatus(enable);
            }
        });
    }

    public void SendFWBin(final int fileSize) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SendFWBin(fileSize);
            }
        });
    }

    /**
     * Queued like every other command, so it runs after a SendFWBin call queued before it.
     */
    public void upgradeFW() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.upgradeFW();
            }
        });
    }

    /**
     * Takes the same first three arguments as SetWiFiParameters but without the camera string, and
     * forwards them to RTDeviceCmd.setWifi.
     */
    public void setWifi(final int region, final String ssid, final String pwd) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.setWifi(region, ssid, pwd);
            }
        });
    }

    public void SetChannel(final int channel) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetChannel(channel);
            }
        });
    }

    public void SetPWD(final String pwd) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetPWD(pwd);
            }
        });
    }

    public void SetWDR(final int mode) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetWDR(mode);
            }
        });
    }

    public void SetMIRROR(final int mirror) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetMIRROR(mirror);
            }
        });
    }

    public void SetFLIP(final int flip) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetFLIP(flip);
            }
        });
    }

    /**
     * 存储卡状态--检测时可以测试到卡插入状态
     */
    public void GetSDSpace() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetSDSpace();
            }
        });
    }

    /**
     * 格式化SD卡
     */
    public void SetSDFormat() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetSDFormat();
            }
        });
    }

    public void SetRecordStatus(final int status) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetRecordStatus(status);
            }
        });
    }

    public void TakePicture(final int count) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.TakePicture(count);
            }
        });
    }

    public void SetVideoChangeInfo(final int para1, final int para2,
                                   final int para3, final int para4) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetVideoChangeInfo(para1, para2, para3, para4);
            }
        });
    }

    public void SetIspVideoParameter(final int hue, final int sharp, final int bright, final int saturate) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetIspVideoParameter(hue, sharp, bright, saturate);
            }
        });
    }

    public void SetVideoEisInfo(final int flag) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetVideoEisInfo(flag);
            }
        });
    }

    public void SetImageEffect(final int effect) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetImageEffect(effect);
            }
        });
    }

    public void SetIsosensitive(final int value) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetIsosensitive(value);
            }
        });
    }

    public void SetColortemp(final int value) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetColortemp(value);
            }
        });
    }

    public void SetImagetrans(final int para1, final int para2, final int para3) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetImagetrans(para1, para2, para3);
            }
        });
    }

    /**
     * The seven fields are fixed when this method is called, so if earlier commands keep the
     * worker busy, the device receives the time as it was at the call, not at the moment the task
     * runs.
     */
    public void SyncTime(final int year, final int month,
                         final int day, final int hour,
                         final int min, final int second,
                         final String timeZone) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SyncTime(year, month, day, hour, min, second, timeZone);
            }
        });
    }

    public void GetTime(final int type) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetTime(type);
            }
        });
    }

    public void GetBatteryStatus() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetBatteryStatus();
            }
        });
    }

    /**
     * The year, month and day are forwarded without range checks; LoadMoreVideoList takes no date,
     * so it relies only on its place in the queue after this request.
     */
    public void GetVideoList(final int year, final int month, final int day) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetVideoList(year, month, day);
            }
        });
    }

    /**
     * Queued like GetVideoList, so it runs after an earlier list request.
     */
    public void LoadMoreVideoList() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.LoadMoreVideoList();
            }
        });
    }

    /**
     * 下载图片或视频
     */
    public void DownloadFile(final String filename, final int startPos,
                             final int filetype, final int enableAudio) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.DownloadFile(filename, startPos, filetype, enableAudio);
            }
        });
    }

    /**
     * Synchronized on this instance, so two threads calling it on the same object update
     * filenameBefore and queue their tasks one at a time; the queued task itself runs later on the
     * worker.
     */
    public synchronized void DownloadFileFinish(final String filename,
                                                final int filetype, final int enableAudio) {
        // A null name returns before anything is logged, recorded or queued, so filenameBefore
        // keeps its previous value and nothing reaches RTDeviceCmd.
        if (filename == null)
            return;
        // A repeated name only logs; it is still recorded and queued, so calling twice with
        // "a.mp4" sends DownloadFileFinish to the device twice.
        if (filenameBefore.equals(filename))
            LogUtils.getInstance().printD("-------filenameBefore--------");
        // Updated before the task is queued, so the next call compares against this name even if
        // the finish command has not run yet.
        filenameBefore = filename;
        pool.execute(new Runnable() {
            @Override
            public void run() {

                RTDeviceCmd.DownloadFileFinish(filename, filetype, enableAudio);
            }
        });
    }

    public void GetIndexFile(final int type, final int year, final int month, final int day) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetIndexFile(type, year, month, day);
            }
        });
    }

    public void DeleteFile(final String filename, final int filetype) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.DeleteFile(filename, filetype);
            }
        });

    }

    public void StreamVideo(final String filename, final int startPos, final int enableAudio) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.StreamVideo(filename, startPos, enableAudio);
            }
        });
    }

    public void StreamVideoWithMaks(final String filename, final int startPos,
                                    final int enableAudio, final String deviceID) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.StreamVideoWithMaks(filename, startPos, enableAudio, deviceID);
            }
        });
    }

    /**
     * 结束在线视频播放或者下载
     */
    public void StreamVideoFinish(final String filename, final String deviceID) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.StreamVideoFinish(filename, deviceID);
            }
        });
    }

    public void SetFontString(final String show) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SetFontString(show);
            }
        });
    }

    /**
     * The array reference is captured, not the contents, so writes the caller makes to remind
     * before the worker runs are what RTDeviceCmd receives.
     */
    public void SendFontFile(final int[] remind, final int fileSize) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.SendFontFile(remind, fileSize);
            }
        });
    }
    public void GetDeviceParameter() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetDeviceParameter();
            }
        });
    }

    public void GetRTSPURL(final String device_id) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetRTSPURL(device_id);
            }
        });
    }

    /**
     * 获取设备SD卡状态或者录制状态
     */
    public void GetVideoStatus() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetVideoStatus();
            }
        });
    }

    /**
     * 获取设备视频和预览分辨率和规定
     */
    public void GetVideoChangeInfo() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetVideoChangeInfo();
            }
        });
    }

    /**
     * 获取ISP视频参数
     */
    public void GetIspVideoParameter() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetIspVideoParameter();
            }
        });
    }

    /**
     * 获取EIS模式
     */
    public void GetVideoEisInfo() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetVideoEisInfo();
            }
        });
    }

    /**
     * 获取设备版本信息
     */
    public void GetVersionInfo() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetVersionInfo();
            }
        });
    }

    /**
     * 获取ISO感光度
     */
    public void GetIsosensitive() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetIsosensitive();
            }
        });
    }

    public void GetColortemp() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetColortemp();
            }
        });
    }

    public void GetImagetrans() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetImagetrans();
            }
        });
    }

    public void GetRecordStatus() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.GetRecordStatus();
            }
        });
    }


    /**
     * Despite the set prefix, the task calls RTDeviceCmd.getHeartBeatByte on the worker and this
     * method hands nothing back to its caller.
     */
    public void setHeartBeatByte() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.getHeartBeatByte();
            }
        });
    }

    public void setMirrorAndFlip(final int type) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.setMirrorAndFlip(type);
            }
        });
    }

    /**
     * Both doubles and the id are fixed at call time, so the figures sent describe the stream as
     * measured when this was called, not when the task runs.
     */
    public void StreamCheck(final double avg_time, final double fps, final String device_id) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                RTDeviceCmd.StreamCheck(avg_time, fps, device_id);
            }
        });
    }
}
