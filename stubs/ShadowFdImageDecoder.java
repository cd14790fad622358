// Stand-in for ImageDecoder's native decoding of a file descriptor (content uris: loadThumbnail,
// ImageView.setImageURI), which Robolectric's legacy graphics lack from SDK 31 on.
package com.jalnobex.focusfusion.stubs;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 31,
    shadowPicker = ShadowFdImageDecoder.Picker.class)
public class ShadowFdImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(
            FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws IOException {
        // Read whole: the legacy decoder reads its source twice (header, then pixels). The descriptor
        // stays open; the decoder's asset file descriptor closes it.
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, src);
    }

    /** Native graphics keep Robolectric's own decoder. */
    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowFdImageDecoder.class, ShadowNativeImageDecoder.class);
        }
    }
}
