/*
 * Runs a background logcat capture into a file under the app's external files directory. onCreate
 * starts LogCollectorThread, which on API 30 and lower first waits up to about 60 seconds for
 * storage read and write permission. It then kills earlier logcat processes owned by the app's
 * user (found by parsing ps output), sets up the log directory and a timestamped file name, prunes
 * old files, clears the log buffer, logs device and permission details and finally launches logcat
 * writing to that file. The process field links createLogCollector to killLogcatProc. onBind
 * returns null, so the service is only started, not bound.
 */
package com.velsavio;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.UFOApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @Description 收集并输出日志文件至存储卡
 */
public class LogService extends Service {
    private static final String TAG = "LogService";

    /**
     * Cap used by deleteSDcardExpiredLog; pruning is considered once LOG_CNT_MAX - 1 files exist.
     */
    private static final int LOG_CNT_MAX = 5;
    private String logDirPath;    //存储卡上存放log的目录
    /**
     * Set by initLogDir and passed to logcat -f, so initLogDir must run before createLogCollector.
     */
    private String logFilePath;   //log文件的完整路径
    /**
     * The logcat process started by createLogCollector; killLogcatProc destroys it before
     * searching for other logcat processes.
     */
    private Process process;

    /**
     * Only ever set to true, by checkSDCardPermission; nothing here resets it.
     */
    boolean android_permission_WRITE_EXTERNAL_STORAGE = false;
    boolean android_permission_READ_EXTERNAL_STORAGE = false;

    @Override
    public void onCreate() {
        super.onCreate();
        //开启异步线程做一些比较耗时的工作
        new LogCollectorThread().start();
    }

    /**
     * 先确认当前APP已获得存储卡的读写权限
     */
    private void checkSDCardPermission() {
        // Walks only the permissions the package requests and checks each grant, so a permission
        // missing from that list leaves its flag false.
        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (String tmp : permissions) {
                    boolean state = pm.checkPermission(tmp, getPackageName())==PackageManager.PERMISSION_GRANTED;
                    if (tmp.equals("android.permission.WRITE_EXTERNAL_STORAGE") && state) {
                        android_permission_WRITE_EXTERNAL_STORAGE = true;
                    }
                    if (tmp.equals("android.permission.READ_EXTERNAL_STORAGE") && state) {
                        android_permission_READ_EXTERNAL_STORAGE = true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回最早修改的日志文件
     */
    private File getOldLogFile(File[] files) {
        // A one-element array returns its only file; callers must pass a non-empty array, since
        // files[0] is read first.
        if (files.length <= 1) {
            return files[0];
        }
        long lastModified = files[0].lastModified();
        int index = 0;
        // Linear scan for the smallest lastModified among files that exist; on ties the earlier
        // index is kept.
        for (int i = 1; i < files.length; i++) {
            if (lastModified > files[i].lastModified() && files[i].exists()) {
                lastModified = files[i].lastModified();
                index = i;
            }
        }

        return files[index];
    }

    /**
     * 最多只产生5个日志，每次删除替换最老的日志文件
     */
    private void deleteSDcardExpiredLog() {
        File logDirFile = new File(logDirPath);
        if (logDirFile.isDirectory()) {
            File[] allFiles = logDirFile.listFiles();
            for (int i = 0; i < allFiles.length; i++) {
                Log.d(TAG, "file: " + allFiles[i].toString());
            }
            Log.d(TAG, "deleteSDcardExpiredLog: " + "allFiles.length:" + allFiles.length);
            // Example: with 6 files the loop runs 6 - 5 + 1 = 2 times, each time deleting what
            // getOldLogFile picks from the same listing; with exactly 4 files the condition holds
            // but the loop runs 0 times.
            if (allFiles.length >= LOG_CNT_MAX - 1) { //留1个空位给新文件
                for (int j = 0; j < allFiles.length - LOG_CNT_MAX + 1; j++) {
                    File tmpFile = getOldLogFile(allFiles);
                    Log.d(TAG, "delete file: " + tmpFile.toString());
                    tmpFile.delete();
                }
            }
        }
    }

    /**
     * 创建日志收集
     */
    public void createLogCollector() {
        List<String> cmdList = new ArrayList<>();
        // -f writes to logFilePath instead of stdout, -v time prefixes each line with its
        // timestamp, and *:D keeps debug and higher levels from every tag.
        cmdList.add("logcat");
        cmdList.add("-f");
        cmdList.add(logFilePath);
        cmdList.add("-v");
        cmdList.add("time");
        //过滤出需要的优先级别：D(DEBUG级别)
        cmdList.add("*:D");
        try {
            String[] cmds = new String[cmdList.size()];
            // The handle is kept so the next killLogcatProc can destroy it; a failure is only
            // printed and leaves no collector running.
            process = Runtime.getRuntime().exec(cmdList.toArray(cmds));
            Log.d(TAG, "process: " + process);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: LogService退出");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 开启日志收集线程的默认方法
    class LogCollectorThread extends Thread {
        public LogCollectorThread() {
            super("LogCollectorThread");
        }

        @Override
        public void run() {
            try {
                // Permission polling runs only on API 30 (R) and below, and newer versions go
                // straight to collection. There are up to 60 checks one second apart, after which
                // the thread returns without collecting if either flag is still false.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    for (int i = 0; i < 60; i++) {
                        //等待存储卡的授权
                        checkSDCardPermission();
                        if (android_permission_WRITE_EXTERNAL_STORAGE && android_permission_READ_EXTERNAL_STORAGE) {
                            break;
                        } else {
                            Thread.sleep(1000);
                        }
                    }
                    if (!android_permission_WRITE_EXTERNAL_STORAGE || !android_permission_READ_EXTERNAL_STORAGE) {
                        return;
                    }
                }
                //杀了原来的日志收集进程，开始新的日志收集
                List<String> lines = getAllProcess();
                List<ProcessInfo> processInfos = getProcessInfoList(lines);
                killLogcatProc(processInfos);
                initLogDir();
                deleteSDcardExpiredLog();
                clearLogCache();         //清理原有的缓冲区日志
                initPhoneInfo();
                createLogCollector();    //开始新的缓冲区日志收集
            } catch (Exception e) {
                // Any exception, including an interrupt during the permission wait, ends the
                // thread with only a stack trace.
                e.printStackTrace();
            }
        }
    }

    private void killLogcatProc(List<ProcessInfo> processInfos) {
        // Destroys the collector this instance started, if any, then kills each process named
        // logcat (ignoring case) whose user matches the app's own user.
        if (process != null) {
            process.destroy();  //杀了当前进程
        }
        // null when no ps row carries the package name; info.user.equals(null) is then false, so
        // no logcat process is killed.
        String userName = getAppUser(getPackageName(), processInfos);  //本APP进程所属的用户
        for (ProcessInfo info : processInfos) {
            if (info.name.toLowerCase(Locale.getDefault()).equals("logcat")) { //附带user比较，避免误杀
                if (info.user.equals(userName)) {
                    // The pid comes from the ps text and is parsed here; a non-numeric value
                    // throws NumberFormatException.
                    android.os.Process.killProcess(Integer.parseInt(info.pid));
                }
            }
        }
    }

    private String getAppUser(String appName, List<ProcessInfo> processInfos) {
        for (ProcessInfo info : processInfos) {
            if (info.name.equals(appName)) {
                return info.user;
            }
        }
        return null;
    }

    private List<ProcessInfo> getProcessInfoList(List<String> lines) {
        int index = 1;
        List<ProcessInfo> plist = new ArrayList<>();
        while (index < lines.size()) {
            String psLine = lines.get(index);
            String[] temps = psLine.split(" ");
            List<String> templist = new ArrayList<>();
            for (String tmp : temps) {
                if (!"".equals(tmp)) {
                    templist.add(tmp);
                }
            }
            if (templist.size() == 9) {
                ProcessInfo info = new ProcessInfo();
                info.user = templist.get(0);   //user
                info.pid = templist.get(1);    //pid
                info.ppid = templist.get(2);   //ppid
                info.name = templist.get(8);   //name

                plist.add(info);
            }
            index++;
        }
        return plist;
    }

    /**
     * 执行ps获取进程列表
     */
    private List<String> getAllProcess() {
        // Runs ps and collects its output lines through a StreamConsumer on a separate thread; on
        // any failure the list is returned as filled so far, possibly empty.
        Process ps = null;
        List<String> psList = new ArrayList<String>();
        try {
            ps = Runtime.getRuntime().exec("ps");
            new StreamConsumer(ps.getInputStream(), psList).start();
            ps.waitFor();
        } catch (Exception e) {
        } finally {
            try {
                ps.destroy();
            } catch (Exception e) {
            }
        }
        return psList;
    }

    private void clearLogCache() {
        // logcat -c empties the log buffer; waitFor blocks until it finishes, so the collector
        // started afterwards does not get the old lines.
        List<String> cmdList = new ArrayList<>();
        cmdList.add("logcat");
        cmdList.add("-c");
        Process clearProcess = null;
        try {
            String[] cmds = new String[cmdList.size()];
            clearProcess = Runtime.getRuntime().exec(cmdList.toArray(cmds));
            clearProcess.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                clearProcess.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initLogDir() {
        // The path is the external files dir, File.separator added twice, then the app name and
        // "_log".
        logDirPath = UFOApp.mContext.getExternalFilesDir(null) + File.separator + File.separator + SystemUtil.getAppName(getApplicationContext()) + "_log";

        File logDirFile = new File(logDirPath);
        if (!logDirFile.isDirectory()) {
            logDirFile.mkdirs();
        }

        // Names each file after the current local time to the second, with underscores in place of
        // colons in the time part.
        SimpleDateFormat logSdf = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.getDefault());
        String logFileFullName = logSdf.format(new Date()) + ".log";
        logFilePath = logDirPath + File.separator + logFileFullName;
        Log.d(TAG, "logFilePath: " + logFilePath);
    }

    /**
     * Writes device details and the grant state of each requested permission as debug lines, which
     * the *:D filter keeps in the new log file.
     */
    private void initPhoneInfo() {
        Log.d(TAG, "手机厂商: " + SystemUtil.getDeviceBrand());
        Log.d(TAG, "手机型号: " + SystemUtil.getSystemModel());
        Log.d(TAG, "手机当前系统语言: " + SystemUtil.getSystemLanguage());
        Log.d(TAG, "Android系统版本号: " + SystemUtil.getSystemVersion());
        Log.d(TAG, "当前APP的版本号: " + SystemUtil.getVersion(getApplicationContext()));

        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (String tmp : permissions) {
                    boolean hasPermission = pm.checkPermission(tmp, getPackageName()) == PackageManager.PERMISSION_GRANTED;
                    Log.d(TAG, "当前权限: " + tmp + "/" + hasPermission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * One ps row, with every field kept as text.
     */
    class ProcessInfo {
        public String user;
        public String pid;
        public String ppid;
        public String name;

        @Override
        public String toString() {
            return "user=" + user + " pid=" + pid + " ppid=" + ppid + " name=" + name;
        }
    }

    /**
     * Reads the stream line by line into list until end of stream; with a null list the lines are
     * read and discarded.
     */
    class StreamConsumer extends Thread {
        InputStream is;
        List<String> list;

        StreamConsumer(InputStream is, List<String> list) {
            this.is = is;
            this.list = list;
        }

        public void run() {
            try {
                //输入流获取字符串
                InputStreamReader isr = new InputStreamReader(is);
                //从流中读取数据
                BufferedReader br = new BufferedReader(isr);
                for (; ; ) {
                    //每次读取一行
                    String raw = br.readLine();
                    if (raw == null) {
                        break;
                    }
                    if (list != null) {
                        list.add(raw);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
