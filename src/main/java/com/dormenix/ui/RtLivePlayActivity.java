/*
 * Shows a live video stream on two texture views and passes user actions to a presenter, which
 * reports back through the callBack_ methods of RtLivePlayView. onCreate finds the views, points
 * every click at onClick, builds the presenter for TextureView display with PTS time sync, and
 * then binds a service. Once the service connects, OnServiceConnected gives the presenter the
 * device command object and asks for the video state. The rtIsHideUI flag is shared by nearly
 * every method: once hideUI sets it, most callbacks leave the views alone. The fps, cache, signal,
 * traffic, record-timeout and frame-count callbacks post their view updates through runOnUiThread,
 * while the others change views directly.
 */
package com.dormenix.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rt_ufo_together.R;
import com.dormenix.other.SharedPreferenceUtils;
import com.dormenix.other.SystemUtils;
import com.dormenix.presenter.RtLivePlayPresenterSupportV1;
import com.dormenix.presenter.inter.RtLivePlayView;
import com.dormenix.textureview.CustomTextureView;
import com.dormenix.ui.fileui.RtFileTypeActivity;
import com.dormenix.ui.setui.RtSettingActivity;
import com.dormenix.utils.CMDSendUtil;

import java.nio.ByteBuffer;

import org.libsdl.app.SDLActivity;

/**
 * 功												能： 实时视频
 *
 *
 */
public class RtLivePlayActivity extends SDLActivity implements RtLivePlayView,
		View.OnClickListener {

	/**
	 * Created in onCreate with this activity as its view, so the callBack_ methods below receive
	 * its results; playback, recording and device commands all go through it.
	 */
	public RtLivePlayPresenterSupportV1 rtPresenter;
	public TextureView rtTextureViewLeft;
	public CustomTextureView rtTextureViewRight;
	public Button rtBtnSplitScreen;
	public Button rtBtnRotate;
	public Button rtBtnTakePic;
	public Button rtBtnVideoRecord;
	public Button rtBtnFolder;
	public Button rtBtnSet;
	public SeekBar rtSeekBar;
	public TextView rtTvResolution;
	public  LinearLayout rtLayoutTop;
	public TextView rtTvFps;
	TextView rtTvSocketModel;
	public Chronometer rtCtRecoredTime;
	public TextView rtTvTraffic;
	public TextView rtTvWifiSignal;
	public TextView rtTvCacheNum;
	public ProgressBar rtProgressBar;
	/**
	 * Only hideUI sets this to true; while it is true, most callbacks skip their view updates and
	 * barDisplay does nothing.
	 */
	public boolean rtIsHideUI = false;
	public Button rtBtnOpenWifi;

	public RelativeLayout rtLayoutLiveMain;
	public RelativeLayout rtLayoutPreView;

	/**
	 * Resolution buttons send indexes 0, 1 and 2 to SetVideoChangeInfoType, and quality buttons
	 * send 0, 1 and 2 to SetIspVideoParameterNumber; see onClick.
	 */
	public Button btn_4k ;
	public Button btn_2_7k ;
	public Button btn_1080p ;
	public Button btn_max ;
	public Button btn_mid ;
	public Button btn_min ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rt_activity_live_play);

		rtTextureViewLeft = (TextureView) findViewById(R.id.rt_TextureViewLeft);
		rtTextureViewRight = (CustomTextureView) findViewById(R.id.rt_TextureViewRight);
		// Only the right view is made touchable; the left one is a plain TextureView.
		rtTextureViewRight.setIsCanTouch(true);
		rtBtnSplitScreen = (Button) findViewById(R.id.rt_btn_splitScreen);
		rtBtnRotate = (Button) findViewById(R.id.rt_btn_rotate);
		rtBtnTakePic = (Button) findViewById(R.id.rt_btn_takePic);
		rtBtnVideoRecord = (Button) findViewById(R.id.rt_btn_videoRecord);
		rtBtnFolder = (Button) findViewById(R.id.rt_btn_folder);
		rtBtnSet = (Button) findViewById(R.id.rt_btn_set);
		rtSeekBar = (SeekBar) findViewById(R.id.rt_seekBar);
		rtTvResolution = (TextView) findViewById(R.id.rt_tv_resolution);
		rtTvFps = (TextView) findViewById(R.id.rt_tv_fps);
		rtTvTraffic = (TextView) findViewById(R.id.rt_tv_traffic);
		rtTvWifiSignal = (TextView) findViewById(R.id.rt_tv_wifiSignal);
		rtTvCacheNum = (TextView) findViewById(R.id.rt_tv_cacheNum);
		rtProgressBar = (ProgressBar) findViewById(R.id.rt_progressBar);
		rtCtRecoredTime = (Chronometer) findViewById(R.id.rt_tv_recTime);
		rtTvSocketModel = (TextView) findViewById(R.id.rt_tv_socketModel);
		rtLayoutTop = (LinearLayout) findViewById(R.id.rt_layout_top) ;
		rtLayoutLiveMain = (RelativeLayout) findViewById(R.id.rt_layout_liveMain) ;
		rtLayoutPreView = (RelativeLayout) findViewById(R.id.rt_layout_preview) ;
		rtBtnOpenWifi = (Button) findViewById(R.id.rt_btn_openWifi) ;
		// Buttons and both texture views share this activity as their listener, and onClick
		// dispatches on the view id.
		rtBtnRotate.setOnClickListener(this);
		rtBtnSplitScreen.setOnClickListener(this);
		rtBtnTakePic.setOnClickListener(this);
		rtBtnVideoRecord.setOnClickListener(this);
		rtBtnFolder.setOnClickListener(this);
		rtBtnSet.setOnClickListener(this);
		rtBtnOpenWifi.setOnClickListener(this);
		rtTextureViewLeft.setOnClickListener(this);
		rtTextureViewRight.setOnClickListener(this);

		// 分辨率 与 画质参数 按钮
		 btn_4k = (Button) findViewById(R.id.btn_4k) ;
		 btn_2_7k = (Button) findViewById(R.id.btn_2_7k) ;
		 btn_1080p = (Button) findViewById(R.id.btn_1080p) ;
		 btn_max = (Button) findViewById(R.id.btn_max) ;
		 btn_mid = (Button) findViewById(R.id.btn_mid) ;
		 btn_min = (Button) findViewById(R.id.btn_min) ;
		btn_4k.setOnClickListener(this);
		btn_2_7k.setOnClickListener(this);
		btn_1080p.setOnClickListener(this);
		btn_max.setOnClickListener(this);
		btn_mid.setOnClickListener(this);
		btn_min.setOnClickListener(this);

		rtPresenter = new RtLivePlayPresenterSupportV1(this);
		rtPresenter.setUseOpenGlToPlay(false); //使用 TextureView 进行数据显示视频
		rtPresenter.setSyncTime(true);       // 进行 系统时间与 数据 PTS 同步
		// Reset before initUI so the seek bar and the record label are set up for the shown UI.
		rtIsHideUI = false; //是否隐藏UI
		// This must follow the presenter's construction, because it hands both texture views to
		// rtPresenter.
		initTextureViews();
		initUI();

		// The service connects later, in OnServiceConnected, so the presenter has no command
		// object until then.
		doBund(); // 绑定服务
		// 获取ｍanifests里的版本信息
		try {
			// If the manifest has no meta-data, metaData is null and the getString call throws;
			// the catch below turns that into a stack trace, and onCreate still completes.
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			String meta_info = appInfo.metaData
					.getString("RunTopLibVersionName");
			if (meta_info == null) {
				meta_info = "unknow";
			}
			Log.d("test", "#####################################");
			Log.d("test", "  RunTopLib Version = " + meta_info);
			Log.d("test", "#####################################");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void OnServiceConnected() {
		// The command object is handed over first, before getVideoState is asked for.
		rtPresenter.setRtDeviceCmdUtils(rtDeviceCmdUtils);
		rtPresenter.getVideoState();
	}

	/**
	 * Sets up the recording label format and a 0..250 seek bar that feeds the texture span, but
	 * only when the UI is shown.
	 */
	public void initUI() {
		if (!rtIsHideUI) {
			rtCtRecoredTime.setFormat("REC %s");
			rtSeekBar.setMax(250);
			rtSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
													  int progress, boolean fromUser) {
							// Every change, from the user or from code, passes the raw 0..250
							// value straight to the presenter.
							rtPresenter.setTextureSpan(progress);
						}
					});
		}
	}

	/**
	 * Hides the controls and labels and marks the UI as hidden; the top layout itself keeps its
	 * visibility.
	 */
	public void hideUI() {
		rtIsHideUI = true;
		rtBtnSplitScreen.setVisibility(View.GONE);
		rtBtnRotate.setVisibility(View.GONE);
		rtBtnTakePic.setVisibility(View.GONE);
		rtBtnVideoRecord.setVisibility(View.GONE);
		rtSeekBar.setVisibility(View.GONE);
		rtCtRecoredTime.setVisibility(View.GONE);
		rtTvResolution.setVisibility(View.GONE);
		rtTvFps.setVisibility(View.GONE);
		rtTvSocketModel.setVisibility(View.GONE);
		rtBtnFolder.setVisibility(View.GONE);
		rtBtnSet.setVisibility(View.GONE);
		rtTvCacheNum.setVisibility(View.GONE);
		rtTvWifiSignal.setVisibility(View.GONE);
		rtTvTraffic.setVisibility(View.GONE);
		rtBtnOpenWifi.setVisibility(View.GONE);
		// Replaces this activity as the click listener, so texture taps no longer reach onClick or
		// barDisplay but go to the empty callBack_TextureViewOnClick.
		rtTextureViewLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack_TextureViewOnClick(v);
			}
		});
		rtTextureViewRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callBack_TextureViewOnClick(v);
			}
		});
	}

	public void initTextureViews() {
		rtPresenter.setTextureViewLeft(rtTextureViewLeft);
		rtPresenter.setTextureViewRight(rtTextureViewRight);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The presenter starts before the texture sizes are laid out.
		rtPresenter.onStart();
		rtPresenter.initTextureViewSize(); //窗口布局设置
		Log.d("test","-------isHardwareAccelerated---------"+rtTextureViewRight.isHardwareAccelerated());
		if(!rtIsHideUI) {
			// The preference is read on every start, so a mode changed in the settings screen
			// shows here once this activity comes back.
			if (SharedPreferenceUtils.getSocketModel(this) == SharedPreferenceUtils.TCP) {
				rtTvSocketModel.setText("TCP模式");
			} else {
				rtTvSocketModel.setText("UDP模式");
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// With no SD card and recording on, the label is reset and a success toast shown before
		// rtPresenter.onStop runs.
		if (!rtPresenter.isHaveSDCard() && rtPresenter.isRecordOn()) {
			if(!rtIsHideUI) {
				rtCtRecoredTime.setVisibility(View.GONE);
				rtCtRecoredTime.stop();
				rtCtRecoredTime.setBase(SystemClock.elapsedRealtime());
				Toast.makeText(this, R.string.rt_record_success,
						Toast.LENGTH_SHORT).show();
			}
		}
		rtPresenter.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service is unbound first and the presenter detached afterwards.
		unBund();
		rtPresenter.dettach(); // 界面退出 注销操作
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); // 横竖屏切换时，重新设置画面尺寸
		// Recomputes the view sizes for the new orientation.
		rtPresenter.initTextureViewSize();
	}

	@Override
	public Context getMyContext() {
		return this;
	}

	@Override
	public Window getMyWindow() {
		return getWindow();
	}

	@Override
	public WindowManager getMyWindowManager() {
		return getWindowManager();
	}

	@Override
	public TextureView getTextureViewRight() {
		return rtTextureViewRight;
	}

	@Override
	public TextureView getTextureViewLeft() {
		return rtTextureViewLeft;
	}

	@Override
	public void callBack_setSplit(RelativeLayout.LayoutParams leftLayout, RelativeLayout.LayoutParams rightLayout) {
		// The presenter supplies both layouts, for example when the split mode changes.
		rtTextureViewRight.setLayoutParams(rightLayout);
		rtTextureViewLeft.setLayoutParams(leftLayout);
	}


	@Override
	public void callBack_getResolution(int value) {
		if(!rtIsHideUI) {
			// Index 0 shows 640 x 360, 1 shows 1280 x 720 and 2 shows 1920 x 1080; any other value
			// leaves the text unchanged.
			if (value == 0) {
				rtTvResolution.setText(getString(R.string.rt_resolution) + "640 x 360");
			} else if (value == 1) {
				rtTvResolution.setText(getString(R.string.rt_resolution) + "1280 x 720");
			}
			else if (value == 2) {
				rtTvResolution.setText(getString(R.string.rt_resolution) + "1920 x 1080");
			}
		}
	}

	@Override
	public void callBack_getFps(final int fps) {
		if(!rtIsHideUI) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rtTvFps.setText(getString(R.string.fps) + fps);
					Log.d("rtTvFps","fps: "+fps);
				}
			});
		}
	}

	@Override
	public void callBack_getIspVideoParameter(int saturation, int sharpness, int brightness, int contrast) {

	}

	@Override
	public void callBack_getVersionInfo(int type) {

	}

	@Override
	public void callBack_getProtocolName(String protocolName) {
		Log.d("zsr","callBack_getProtocolName: "+protocolName);
	}

	@Override
	public void callBack_getInterpolationWidthHeight(int interpolation_width, int interpolation_height) {
		Log.d("zsr","callBack_getInterpolationWidthHeight: interpolation_width = "+interpolation_width
		+", interpolation_height = "+interpolation_height);
	}

	@Override
	public void callBack_getBatterynum(int batterynum) {
		Log.d("zsr","callBack_getBatterynum: "+batterynum);
	}


	@Override
	public void callBack_getColortemp(int value) {

	}

	@Override
	public void callBack_getImagetrans(int width, int height, int kbps) {

	}

	@Override
	public void callBack_getIsosensitive(int isosensitive) {

	}

	@Override
	public void callBack_getVideoEisInfo(int enable) {

	}

	@Override
	public void callBack_getVideoChangeInfo(int previewWidth, int previewHeight, int recordWidth, int recordHeight) {

	}

	@Override
	public void callBack_loading() {
		if(!rtIsHideUI) {
			// The check makes only the change from hidden to shown call disconnect, so repeated
			// loading callbacks disconnect once; while the UI is hidden, neither this nor the
			// reconnect in callBack_loadEnd happens.
			if (rtProgressBar.getVisibility() != View.VISIBLE) {
				rtProgressBar.setVisibility(View.VISIBLE);
				CMDSendUtil.disconnect();
			}
		}
	}

	@Override
	public void callBack_loadEnd(boolean isLoadSuccess) {
		if(!rtIsHideUI) {
			rtProgressBar.setVisibility(View.GONE);
			CMDSendUtil.connect();
			if (!isLoadSuccess) {
				Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void callBack_resolutionChange(int value) {
		if(!rtIsHideUI) {
			// Unlike callBack_getResolution, only indexes 0 and 1 are handled here; 2 leaves the
			// text as it was.
			if (value == 0) {
				rtTvResolution.setText(getString(R.string.rt_resolution) + "640 x 360");
			} else if (value == 1) {
				rtTvResolution.setText(getString(R.string.rt_resolution) + "1280 x 720");
			}
		}
	}

	@Override
	public void callBack_isSDCardRecord(boolean isRecord) {
		if(!rtIsHideUI) {
			if (isRecord) {
				rtCtRecoredTime.setVisibility(View.VISIBLE);
				rtCtRecoredTime.setText(R.string.rt_tf_recording);
			} else {
				rtCtRecoredTime.setVisibility(View.GONE);
				rtCtRecoredTime.stop();
			}
		}
	}

	@Override
	public void callBack_setRecordState(boolean isSuccess, boolean isRecording) {
		if(!rtIsHideUI) {
			if (!isSuccess) {
				Toast.makeText(this, R.string.rt_record_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				if (isRecording) {
					rtCtRecoredTime.setVisibility(View.VISIBLE);
					// The chronometer is reset but never started in this class;
					// callBack_getSaveFrameCount writes the shown time.
					rtCtRecoredTime.setBase(SystemClock.elapsedRealtime());
					rtCtRecoredTime.setText(R.string.rt_tf_recording);
				} else {
					rtCtRecoredTime.setVisibility(View.GONE);
					rtCtRecoredTime.stop();
					rtCtRecoredTime.setBase(SystemClock.elapsedRealtime());
				}
			}
		}
	}

	@Override
	public void callBack_rtspDisConnect() {
		// Playback is retried even when the UI is hidden; only the label reset below depends on
		// the flag.
		rtPresenter.onRetryPlayLive();  //断开后 重新连接播放
		if(!rtIsHideUI) {
			if (!rtPresenter.isHaveSDCard() && !rtPresenter.isRecordOn()) {
				rtCtRecoredTime.setVisibility(View.GONE);
				rtCtRecoredTime.stop();
				rtCtRecoredTime.setBase(SystemClock.elapsedRealtime());

			}
		}
	}

	@Override
	public void callBack_setTakePicState(boolean isSuccess) {
		// This toast is shown even when the UI is hidden.
		if (isSuccess) {
			Toast.makeText(this, R.string.rt_take_picture_success,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.rt_take_picture_fail,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void callBack_sdCardStateChange(boolean exitSdCard) {
	}

	@Override
	public void callBack_getCacheNum(final int cacheNum) {
		if(!rtIsHideUI) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rtTvCacheNum.setText("缓存：" + cacheNum);
				}
			});
		}
	}

	@Override
	public void callBack_onVideoBuffer(ByteBuffer buffer, int width,
									   int height) {

	}

	@Override
	public void callBack_getWifiSignal(final int signal) {
		if(!rtIsHideUI) {
			String string = "信号强度：";
			// The signal is shown plus 100, so -65 is shown as 35 [较好]; 0 to -50 is best, -51 to
			// -70 good, -71 to -80 fair, and anything else, positive values included, poor.
			string += (signal + 100);
			if (signal <= 0 && signal >= -50) {
				string += " [最好]";
			} else if (signal < -50 && signal >= -70) {
				string += " [较好]";
			} else if (signal < -70 && signal >= -80) {
				string += " [一般]";
			} else {
				string += " [较差]";
			}
			final String finalWifiSignalInfo = string;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rtTvWifiSignal.setText(finalWifiSignalInfo);
				}
			});
		}
	}

	@Override
	public void callBack_recordTimeOutListener() {
		if(!rtIsHideUI) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rtCtRecoredTime.setVisibility(View.GONE);
					rtCtRecoredTime.stop();
					rtCtRecoredTime.setBase(SystemClock.elapsedRealtime());
					// The toast uses the application context because it runs inside the posted
					// Runnable.
					Toast.makeText(getApplication(), R.string.rt_record_success, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void callBack_getReceiveTraffic(final int receiveTraffic) {
		if(!rtIsHideUI) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rtTvTraffic.setText("流量：" + receiveTraffic);
				}
			});
		}
	}

	public void callBack_TextureViewOnClick(View v) {

	}

	@Override
	public void callBack_rvsData(byte[] data, int port) {
		if(!rtIsHideUI) {
			// Decodes the whole array with the platform charset and ignores the port.
			String type = new String(data);
			Log.d("test", "callBack_rvsData  type = " + type);
			// Snapshot and record acknowledgements are acted on only when there is no SD card;
			// then the picture or the recording is handled on the phone. Any other text is shown
			// as a toast as it is.
			if (type.equals("SNAP_OK")) {
				if (!rtPresenter.isHaveSDCard()) {
					boolean takePicResult = rtPresenter.takePicToPhone();
					if (takePicResult) {
						Toast.makeText(this, R.string.rt_take_picture_success,
								Toast.LENGTH_SHORT).show();
					} else if (!takePicResult) {
						Toast.makeText(this, R.string.rt_take_picture_fail,
								Toast.LENGTH_SHORT).show();
					}
				}
			} else if (type.equals("REC_OK")) {
				if (!rtPresenter.isHaveSDCard()) {
					int recordResult = rtPresenter.videoRecord();
					// 1 shows the label and 0 hides and resets it; any other result leaves it
					// unchanged.
					if (recordResult == 1) {
						rtCtRecoredTime.setVisibility(View.VISIBLE);
						rtCtRecoredTime.setText("REC 00:00:00");
					} else if (recordResult == 0) {
						rtCtRecoredTime.setVisibility(View.GONE);
						rtCtRecoredTime.stop();
						rtCtRecoredTime.setBase(SystemClock.elapsedRealtime());
					}
				}
			} else {
				Toast.makeText(this, type, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void callBack_tfCardFull(boolean isTfCardFull) {
		if(isTfCardFull){
			Toast.makeText(this, R.string.rt_sd_full, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.rt_btn_splitScreen) { //分屏
			// The return value is the new split state; this branch can only hide the seek bar,
			// never show it.
			boolean isSplit = rtPresenter.SplitScreen();
			rtTextureViewLeft.setVisibility(View.VISIBLE);
			rtTextureViewRight.setVisibility(View.VISIBLE);
			if (!isSplit) {
				rtSeekBar.setVisibility(View.GONE);
			}
		} else if (id == R.id.rt_btn_rotate) { // 旋转
			rtPresenter.rotationImage();
		} else if (id == R.id.rt_btn_takePic) { //拍照
			int takePicresult = rtPresenter.takePic();
			if (takePicresult == 1) {
				Toast.makeText(this, R.string.rt_take_picture_success,
						Toast.LENGTH_SHORT).show();
			} else if (takePicresult == 0) {
				Toast.makeText(this, R.string.rt_take_picture_fail,
						Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.rt_btn_videoRecord) { //录制
			// A record tap is ignored while the presenter reports 0 fps.
			if(rtPresenter.getFps() == 0){
				return ;
			}
			int result = rtPresenter.videoRecord();
			if(!rtIsHideUI) {
				if (result == 1) {
					rtCtRecoredTime.setVisibility(View.VISIBLE);
					rtCtRecoredTime.setBase(SystemClock.elapsedRealtime());
					rtCtRecoredTime.setText("REC 00:00:00");
				} else if (result == 0) {
					rtCtRecoredTime.setVisibility(View.GONE);
					rtCtRecoredTime.stop();
					rtCtRecoredTime.setBase(SystemClock.elapsedRealtime());
				}
			}
		} else if (id == R.id.rt_btn_folder) { //统一文件管理界面
			startActivity(new Intent(this, RtFileTypeActivity.class));
		} else if (id == R.id.rt_btn_set) { // 设置
			startActivity(new Intent(this, RtSettingActivity.class));
		} else if (id == R.id.rt_TextureViewLeft) { // 显示 Bar
			barDisplay();
		} else if (id == R.id.rt_TextureViewRight) { // 显示 Bar
			barDisplay();
		} else if (id == R.id.rt_btn_openWifi) {
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		} else if (id == R.id.btn_4k) {
			// 4K, 2.7K and 1080p map to indexes 0, 1 and 2.
			rtPresenter.SetVideoChangeInfoType(0);
		} else if (id == R.id.btn_2_7k) {
			rtPresenter.SetVideoChangeInfoType(1);
		} else if (id == R.id.btn_1080p) {
			rtPresenter.SetVideoChangeInfoType(2);
		} else if (id == R.id.btn_max) {
			// Max, mid and min map to indexes 0, 1 and 2.
			rtPresenter.SetIspVideoParameterNumber(0);
		} else if (id == R.id.btn_mid) {
			rtPresenter.SetIspVideoParameterNumber(1);
		} else if (id == R.id.btn_min) {
			rtPresenter.SetIspVideoParameterNumber(2);
		}
	}

	/**
	 * 渐隐 / 渐显 顶部 Bar
	 */

	public void barDisplay(){
		if(!rtIsHideUI) {
			// Each fade lasts 700 ms, and the visibility is flipped by a post delayed by the same
			// 700 ms. A tap during that time still sees the old visibility and runs the same fade
			// again.
			if(rtLayoutTop.getVisibility() == View.VISIBLE) {
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setDuration(700);
				rtLayoutTop.startAnimation(animation);
				rtLayoutTop.postDelayed(new Runnable() {
					@Override
					public void run() {
						rtLayoutTop.setVisibility(View.INVISIBLE);
					}
				},700);
			}
			else{
				AlphaAnimation animation =  new AlphaAnimation(0, 1);
				animation.setDuration(700);
				rtLayoutTop.startAnimation(animation);
				rtLayoutTop.postDelayed(new Runnable() {
					@Override
					public void run() {
						rtLayoutTop.setVisibility(View.VISIBLE);
					}
				},700);
			}
		}
	}
	@Override
	public void callBack_getSaveFrameCount(int saveFrameCount) {
		Log.d("test","saveFrameCount="+saveFrameCount);
		if(!rtIsHideUI) {
			// Integer division turns frames into whole seconds; 750 frames at 25 fps gives 30,
			// which getTimerByPts then formats for the label.
			final  String  time = "REC " + SystemUtils.getTimerByPts(saveFrameCount / rtPresenter.getFps());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rtCtRecoredTime.setText(time);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.v("test","--onBackPressed--");
		finish();
	}
}
