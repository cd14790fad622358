// Stand-in for the display's surfaces, which Robolectric never gives a SurfaceView: a plain surface
// of the size asked for through setFixedSize, so that the preview of PreviewView gets its surface.
package com.jalnobex.focusfusion.stubs

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class StubDisplay : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private var surface: Surface? = null
        override fun getSurface() = surface

        override fun setFixedSize(width: Int, height: Int) {
            surface?.release()
            surface = Surface(SurfaceTexture(0).apply { setDefaultBufferSize(width, height) })
            callbacks.toList().forEach { it.surfaceCreated(this) }
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
