package org.opencv.android;

/**
 * Stand-in for the OpenCV Android loader: the Android build of libopencv_java4 cannot load on the
 * host, so initDebug loads OpenCV's host build of the same version (org.openpnp:opencv), whose
 * natives serve that jar's org.opencv classes.
 */
public class OpenCVLoader {
    public static final String OPENCV_VERSION = "4.9.0";

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
