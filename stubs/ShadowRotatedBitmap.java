// Stand-in for Bitmap.createBitmap(src, x, y, w, h, matrix, filter) in Robolectric's legacy graphics,
// which gives a rotated copy its size but no pixels: moves each pixel where the matrix takes it.
package com.jalnobex.focusfusion.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;

@Implements(value = Bitmap.class, shadowPicker = ShadowRotatedBitmap.Picker.class)
public class ShadowRotatedBitmap extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h, Matrix m, boolean filter) {
        if (m == null || m.isIdentity()) return ShadowLegacyBitmap.createBitmap(src, x, y, w, h, m, filter);
        RectF bounds = new RectF(0, 0, w, h);
        m.mapRect(bounds);
        int ow = Math.round(bounds.width()), oh = Math.round(bounds.height());
        Matrix inverse = new Matrix();
        m.invert(inverse);
        int[] in = new int[w * h], out = new int[ow * oh];
        src.getPixels(in, 0, w, x, y, w, h);
        float[] p = new float[2];
        for (int i = 0; i < out.length; i++) {
            // Each output pixel's centre, mapped back into the source.
            p[0] = bounds.left + i % ow + 0.5f;
            p[1] = bounds.top + i / ow + 0.5f;
            inverse.mapPoints(p);
            int sx = (int) Math.floor(p[0]), sy = (int) Math.floor(p[1]);
            if (sx >= 0 && sx < w && sy >= 0 && sy < h) out[i] = in[sy * w + sx];
        }
        Bitmap result = Bitmap.createBitmap(ow, oh, src.getConfig());
        result.setPixels(out, 0, ow, 0, 0, ow, oh);
        return result;
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowRotatedBitmap.class, ShadowNativeBitmap.class);
        }
    }
}
