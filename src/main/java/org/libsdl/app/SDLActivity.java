package org.libsdl.app;

import com.dormenix.ui.RtBaseActivity;

/**
 * The project's SDL activity: the screens that play video through the camera library extend it and
 * reach the base activity's service binding (doBund, unBund, rtDeviceCmdUtils) through it.
 */
public abstract class SDLActivity extends RtBaseActivity {
}
