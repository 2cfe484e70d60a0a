/*
 * Plays a video file through the native RTVideoSD player and passes its events on to the view. The
 * constructor registers on the default EventBus, and dettach unregisters and then calls
 * RTVideoSD.exit. setSurfaceView hands each new surface to DrawInit, onStart calls init, and
 * playStart starts the stored file URL. Both subscriber methods take a Bundle, so EventBus
 * delivers every posted Bundle to both of them on the main thread. Each method reacts only to the
 * keys it knows: a string jni_msg_type or an int type.
 */
package com.dormenix.presenter;

import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.rt_ufo_together.R;
import com.bravador.RTVideoSD;
import com.dormenix.presenter.inter.RtFilePhoneVideoPlayView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RtFilePhoneVideoPlayPresenter extends RtBasePresenter<RtFilePhoneVideoPlayView> {

	RtFilePhoneVideoPlayView filePhoneVideoPlayView;
	String fileUrl;
	
	public RtFilePhoneVideoPlayPresenter(RtFilePhoneVideoPlayView view) {
		super(view);
		filePhoneVideoPlayView = view;
		EventBus.getDefault().register(this);
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
	
	public void setSurfaceView(SurfaceView surfaceView) {
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.d("test", "-----surfaceCreated-----");
				// This runs every time the surface is created, so the native drawer always gets
				// the current Surface.
				RTVideoSD.DrawInit(holder.getSurface());
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
			
		});
	}
	
	public void onStart() {
		filePhoneVideoPlayView.callBack_onLoading();
		RTVideoSD.init();
	}

	public void playStart() {
		// With no URL set, an error toast is shown and playback never starts.
		if(fileUrl == null) {
			Toast.makeText(filePhoneVideoPlayView.getMyContext(), R.string.rt_fileError, Toast.LENGTH_SHORT).show();
			return;
		}
		
		Log.d("test", "fileUrl="+fileUrl);
		RTVideoSD.start(0, 1, fileUrl);
	}
	
	public void onStop() {
		RTVideoSD.stop();
		try {
			// This blocks the calling thread for 300 ms after the stop request returns.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public double getCurrentPts() {
		double d = RTVideoSD.getCurPts();
		Log.d("test", "progress=" + d);
		return d;
	}

	/****************************JNI事件******************************/
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onJniEvent(Bundle bundle) {
		String msg_type = bundle.getString("jni_msg_type");
		
		// Bundles with no jni_msg_type are ignored here. They may be meant for
		// onJniVideoInfoEvent.
		if(msg_type == null) return;
		
		if(msg_type.equals("start_resolution")){
			filePhoneVideoPlayView.callBack_onLoadEnd();
			int resolution = bundle.getInt("resolution");
			
		}else if (msg_type.equals("rtsp_open_faile")) {
			Toast.makeText(filePhoneVideoPlayView.getMyContext(), R.string.rt_rtsp_open_faile, Toast.LENGTH_SHORT).show();
			filePhoneVideoPlayView.callBack_onLoadEnd();
			
		}else if (msg_type.equals("start_showlive")) {
			filePhoneVideoPlayView.callBack_onLoadEnd();
			
		}
	}
	
	/***************************视频更具信息答复*****************************/
	/**  视频总时长 */
	int totalFramePts = 1 * 100000000;//视频时长
	/** 是否正在seek */
	boolean isSeeking = false;
	/** seek状态（true成功、false失败） */
	boolean seekState = false;
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onJniVideoInfoEvent(Bundle bundle) {
		try {
			int type = bundle.getInt("type");
			// A missing "type" key reads as 0, so no branch matches. 17 carries the total length,
			// 18 carries a seek reply and 19 signals the end of playback.
			if(type == 17) {
				totalFramePts = bundle.getInt("data");
				Log.d("test", "totalFramePts="+totalFramePts);
				filePhoneVideoPlayView.callBack_totalFramePts(totalFramePts);
			}
			else if(type == 18) {
				isSeeking = false;
				int seekRet = bundle.getInt("data");
				// Only 1 counts as success. The raw value is still passed to the view, so it can
				// tell failure codes apart.
				if(seekRet == 1)
					seekState = true;
				else
					seekState = false;
				filePhoneVideoPlayView.callBack_seekToPtsStatus(seekRet);
				
			} else if (type == 19) {
				
				filePhoneVideoPlayView.callBack_playEnd();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void dettach() {
		super.dettach();
		// Unregistering stops further bus deliveries to this presenter before the native player is
		// shut down.
		EventBus.getDefault().unregister(this);
		RTVideoSD.exit();
	}
	
	/**
	 * 拖放进度条
	 * @param pts
	 */
	public void playSeekTo(int pts) {
		// This flag is cleared when the type 18 seek reply arrives in onJniVideoInfoEvent.
		isSeeking = true;
		filePhoneVideoPlayView.callBack_seekToPtsStart();
		RTVideoSD.SeekTo(pts);
	}
	
	public void playPause(boolean flag) {
		// true is sent as 1 and false as 0.
		RTVideoSD.videoPause(flag ? 1 : 0);
	}

	@Override
	public void onTimeOut() {
		
	}
}
