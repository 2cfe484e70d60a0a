/*
 * Gives every presenter a shared base: it holds the view until dettach clears it, keeps a device
 * command helper that is set from outside, offers a timeout signal and shows a progress dialog.
 * setTimeOut posts one Runnable on a Handler, and that Runnable calls the subclass's onTimeOut
 * after TIMEOUT milliseconds unless cancelTimeout removes it first. The Handler is built with the
 * no-argument constructor, so it binds to the looper of the thread that creates the presenter.
 */
package com.dormenix.presenter;

import android.app.ProgressDialog;
import android.os.Handler;

import com.rt_ufo_together.R;
import com.dormenix.other.RTDeviceCmdUtils;
import com.dormenix.presenter.inter.RtBaseView;

public abstract class RtBasePresenter<T extends RtBaseView> {
	public T mView;
	/**
	 * 12 * 1000 = 12000 ms, the delay setTimeOut uses.
	 */
	public static final int TIMEOUT = 12 * 1000;
	public RtBasePresenter(T view) {
		this.mView = view;
	}

	/**
	 * 当View被销毁时，这里清除View
	 */
	public void dettach() {
		mView = null;
	}
	
	/**
	 *  设备操作工具类
	 */
	public RTDeviceCmdUtils rtDeviceCmdUtils;
	
	public RTDeviceCmdUtils getRtDeviceCmdUtils() {
		return rtDeviceCmdUtils;
	}
	public void setRtDeviceCmdUtils(RTDeviceCmdUtils rtDeviceCmdUtils) {
		this.rtDeviceCmdUtils = rtDeviceCmdUtils;
	}
	
	/**
	 *  开始统计任务运行时间
	 */
	
    final Handler handler = new Handler();

    // Task posted with a delay to signal the timeout.
    final RtBasePresenter<T>.TimeRunnable timeRunnable = new TimeRunnable();

    // Calls onTimeOut when the delay has elapsed.
    private class TimeRunnable implements Runnable {

        public void run() {
           onTimeOut();
        }
    }
    
    public void setTimeOut() {
    	// Repeated calls post the same Runnable again; cancelTimeout removes every pending post of
    	// it.
    	handler.postDelayed(timeRunnable, TIMEOUT);
    }
    
    public abstract void onTimeOut();
    
    //取消超时
    public void cancelTimeout() {
    	handler.removeCallbacks(timeRunnable);
    }
    
    /****************************** 弹出进度对话框 *********************************************/
	ProgressDialog pDialog;
	
	public void openProgressDialog() {
		// Closing first means that a second call does not leave the earlier dialog still on
		// screen.
		this.closeProgressDialog();
		// This needs the view. After dettach, mView is null and this line throws a
		// NullPointerException.
		pDialog = new ProgressDialog(mView.getMyContext());
		pDialog.setMessage(mView.getMyContext().getString(R.string.please_wait));
		pDialog.setIndeterminate(true);
		pDialog.show();
	}
	public void closeProgressDialog() {
		// Only a dialog that is showing is dismissed. The reference is kept either way.
		if(pDialog != null && pDialog.isShowing())
		pDialog.dismiss();
	}
	
}
