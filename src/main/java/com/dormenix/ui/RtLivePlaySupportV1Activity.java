/*
 * Plays the live stream through the presenter's OpenGL surface and keeps all of the parent's setup
 * and callbacks. After the parent's onCreate, the presenter is switched to OpenGL. Only when
 * OpenGL 3 is supported is the surface added full size and centered, with its taps sent to
 * barDisplay.
 */
package com.dormenix.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.dormenix.presenter.RtLivePlayPresenterSupportV1;
import com.dormenix.presenter.inter.RtLivePlayView;

/**
 * 功												能： 使用OpenGL ES 播放的方式
 *
 *
 */
public class RtLivePlaySupportV1Activity extends RtLivePlayActivity implements RtLivePlayView,
        View.OnClickListener,RtLivePlayPresenterSupportV1.OnGLSurefaceViewTouchListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate has set TextureView mode, so the parent's setup is done
        // first and then the mode is switched.
        rtPresenter.setUseOpenGlToPlay(true);
        if(rtPresenter.isSupportOpenGL3()) {
            if (rtPresenter.getMyGLSurfaceView() != null) {
                RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                relativeParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                rtLayoutLiveMain.addView(rtPresenter.getMyGLSurfaceView(),relativeParam);

            }
            rtPresenter.setOnGLSurefaceViewTouchListener(this);
        }
        else{
            // Without OpenGL 3, no surface and no touch listener are added.
            Log.e("teest","no support openGL3.0");
        }
    }

    @Override
    public void onGLSurfaceViewClickListener() { // 点击 显示/隐藏 顶部 bar
        barDisplay();
    }

    @Override
    public void onGLSurfaceViewDoubleClickListener() {

    }


}
