// Stand-in for org.opencv.android.Utils, whose Bitmap <-> Mat copies are native in the Android
// build only: copies the pixels as RGBA (CV_8UC4) through getPixels/setPixels and Mat.put/get.
package com.jalnobex.focusfusion.stubs;

import android.graphics.Bitmap;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowOpenCVUtils {
    @Implementation
    protected static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[px.length * 4];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            rgba[4 * i] = (byte) (c >> 16);
            rgba[4 * i + 1] = (byte) (c >> 8);
            rgba[4 * i + 2] = (byte) c;
            rgba[4 * i + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    @Implementation
    protected static void matToBitmap(Mat mat, Bitmap bmp) {
        // Reads the mat's bytes as RGBA without checks, unlike OpenCV's Android matToBitmap, which
        // also converts CV_8UC1 and CV_8UC3 mats and rejects a size mismatch.
        int w = bmp.getWidth(), h = bmp.getHeight();
        byte[] rgba = new byte[w * h * 4];
        mat.get(0, 0, rgba);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = (rgba[4 * i + 3] & 0xFF) << 24 | (rgba[4 * i] & 0xFF) << 16
                    | (rgba[4 * i + 1] & 0xFF) << 8 | (rgba[4 * i + 2] & 0xFF);
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
