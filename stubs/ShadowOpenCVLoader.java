// Stand-in for org.opencv.android.OpenCVLoader, which looks for the Android opencv_java4 library:
// loads the desktop OpenCV native library of org.openpnp:opencv (same version) instead.
package com.jalnobex.focusfusion.stubs;

import nu.pattern.OpenCV;
import org.opencv.android.OpenCVLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OpenCVLoader.class)
public class ShadowOpenCVLoader {
    @Implementation
    protected static boolean initLocal() {
        OpenCV.loadLocally();
        return true;
    }
}
