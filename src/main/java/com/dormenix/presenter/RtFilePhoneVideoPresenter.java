/*
 * Lists video files for the view. The constructor reports the record folder to the view and
 * broadcasts a media-scan intent for it. loadVideos scans a folder on a new thread and keeps
 * regular files whose names end in avi or mp4. It sorts them newest first by last-modified time
 * and hands the list to the view unless the thread was interrupted. dettach interrupts the most
 * recently started scan thread.
 */
package com.dormenix.presenter;

import android.content.Intent;
import android.net.Uri;

import com.drasatix.Const;
import com.dormenix.presenter.inter.RtFilePhoneVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RtFilePhoneVideoPresenter extends RtBasePresenter<RtFilePhoneVideoView>{

	RtFilePhoneVideoView filePhoneVideoView;
	
	
	public RtFilePhoneVideoPresenter(RtFilePhoneVideoView view) {
		super(view);
		filePhoneVideoView = view;
		String path = Const.PHONE_RECORD_PATH;
		filePhoneVideoView.callBack_videoFolder(path);
		filePhoneVideoView.getMyContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
	}
	
	Thread loadDataThread;
	/**
	 * 加载相册中的全部视频
	 * @param filePath
	 *
	 */
	public void loadVideos(final String filePath) {
		// Each call starts a new thread. The field holds only the latest one, so dettach
		// interrupts only that thread.
		loadDataThread = new Thread(new Runnable(){

			@Override
			public void run() {
				
				ArrayList<File> mFilesList = new ArrayList<File>();
				File file = new File(filePath);
				File[] fileList = file.listFiles();
				// listFiles returns null if the path is not a directory or cannot be read. In that
				// case no callback is made at all.
				if(fileList != null){
					for (int i = 0; i < fileList.length; i++) {
						File subFile = fileList[i];
						String filepath = subFile.getName();
						// The name suffix check has no dot and is case-sensitive, so "clip.MP4" is
						// left out.
						if (subFile.isFile()				// 判断是否为文件
								&& ( filepath.endsWith("avi")	//判断是否为视频格式
										|| filepath.endsWith("mp4"))) {	
							mFilesList.add(subFile);
						}
					}
					
					Collections.sort(mFilesList, new Comparator<File>() {

						@Override
						public int compare(File lhs, File rhs) {
							// This sorts by the sign of the difference, newest first. For example,
							// lhs at 2000 and rhs at 1000 give res = 1000, which returns -1, so
							// lhs comes first.
							long res = lhs.lastModified() - rhs.lastModified();
							if(res > 0) {
								return -1;
							} else if(res < 0) {
								return 1;
							} else {
								return 0;
							}
						}
						
					});
					
					// Called on the worker thread; the view has to move to the UI thread itself. A
					// scan interrupted by dettach reports nothing.
					if (!Thread.currentThread().isInterrupted())
					filePhoneVideoView.callBack_loadVideos(mFilesList);
			        
				}
				}
			});
		loadDataThread.start();
	}
	
	public void loadVideos() {
		// With no argument, the scan uses the phone record folder.
		loadVideos(Const.PHONE_RECORD_PATH);
	}
	
	@Override
	public void dettach() {

		super.dettach();
		// The scan checks interruption before its callback, so one interrupted first does not
		// call back after dettach.
		if(loadDataThread != null)
		loadDataThread.interrupt();
	}
	@Override
	public void onTimeOut() {
		
	}
	
	
}
