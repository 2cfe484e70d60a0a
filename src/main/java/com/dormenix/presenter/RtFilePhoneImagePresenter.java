package com.dormenix.presenter;

import android.content.Intent;
import android.net.Uri;

import com.drasatix.Const;
import com.dormenix.presenter.inter.RtFilePhoneImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists jpg and png files in the phone snapshot folder, newest first.
 */
public class RtFilePhoneImagePresenter extends RtBasePresenter<RtFilePhoneImageView>{

	RtFilePhoneImageView filePhoneImageView;
	
	public RtFilePhoneImagePresenter(RtFilePhoneImageView view) {
		super(view);
		filePhoneImageView = view;
		String path = Const.PHONE_SNAPSHOT_PATH;
		// Asks the media scanner to index the snapshot folder when the presenter is created.
		filePhoneImageView.getMyContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
		filePhoneImageView.callBack_imageFolder(path);
	}
	
	
	Thread loadDataThread;
	/**
	 * 加载相册中的全部图片
	 */
	public void loadImages() {
		loadDataThread = new Thread(new Runnable(){

			@Override
			public void run() {
				
				ArrayList<File> mFilesList = new ArrayList<File>();
						String mFolderPath = Const.PHONE_SNAPSHOT_PATH;
						File file = new File(mFolderPath);
						// listFiles returns null when the folder is missing or unreadable; then no
						// callback is made at all.
						File[] fileList = file.listFiles();
						if(fileList != null){
							for (int i = 0; i < fileList.length; i++) {
								File subFile = fileList[i];
								String filepath = subFile.getName();
								// Matches by name suffix only, so "x.jpg" and "xjpg" both pass;
								// the test is case-sensitive.
								if (subFile.isFile()				// 判断是否为文件
										&& ( filepath.endsWith("jpg")	//判断是否为图片格式
												|| filepath.endsWith("png"))) {	
									mFilesList.add(subFile);
								}
							}
							
							Collections.sort(mFilesList, new Comparator<File>() {

								@Override
								public int compare(File lhs, File rhs) {
									// Newer files sort first. Subtracting longs cannot overflow
									// for real timestamps, and the sign is mapped to -1, 0 or 1 so
									// the int result is never truncated.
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
							
							// Runs on the worker thread, so the view must switch to the UI thread
							// itself; a scan interrupted by dettach reports nothing.
							if (!Thread.currentThread().isInterrupted())
							filePhoneImageView.callBack_loadImages(mFilesList);
					        
						}
				}
			});
		loadDataThread.start();
	}
	
	@Override
	public void dettach() {
		super.dettach();
		// interrupt only sets a flag; the scan checks it before its callback, so a scan that
		// is interrupted first does not call back after dettach.
		if(loadDataThread != null)
		loadDataThread.interrupt();
	}


	@Override
	public void onTimeOut() {
		
	}
}
