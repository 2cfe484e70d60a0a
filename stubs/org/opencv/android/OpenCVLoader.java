// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader, which exists only in the
// Android build): loads the Linux build of OpenCV's native library that org.openpnp:opencv carries
// for this machine (x86_64 or aarch64).
package org.opencv.android;

public class OpenCVLoader {

    /** Loads the native library; false when it can't be loaded here. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
