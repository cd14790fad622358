// Stand-in for the camera hardware behind a capture session of the cameras in StubCameras: answers
// every request with a capture result and hands JPEG readers the frame the request asks for.
package com.jalnobex.focusfusion.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.nio.ByteBuffer
import java.util.Random
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class StubCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSession
    private var repeating: ScheduledFuture<*>? = null

    @Implementation
    override fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback) =
        captureBurstRequests(listOf(request), executor, callback)

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback): Int {
        sensor.execute { requests.forEach { expose(it, executor, callback) } }
        return sequence.incrementAndGet().toInt()
    }

    @Implementation
    @Synchronized
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback): Int {
        repeating?.cancel(false)
        // About 30 frames a second.
        repeating = sensor.scheduleAtFixedRate({ expose(request, executor, callback) }, 0, 33, TimeUnit.MILLISECONDS)
        return sequence.incrementAndGet().toInt()
    }

    @Implementation
    @Synchronized
    protected fun stopRepeating() {
        repeating?.cancel(false)
        repeating = null
    }

    /**
     * Does nothing here, so a burst already queued on the sensor thread and any repeating request
     * keep running. Camera2's abortCaptures discards pending and in-flight captures and clears a
     * repeating request.
     */
    @Implementation
    protected fun abortCaptures() {}

    @Implementation
    override fun close() {
        stopRepeating()
        super.close()
    }

    private fun expose(request: CaptureRequest, executor: Executor, callback: CaptureCallback) {
        // CameraX pairs an image with its result by this timestamp.
        val time = clock.incrementAndGet()
        // Only JPEG readers receive a frame. Preview, analysis and other targets of the request
        // get no pixels, unlike a real device, which fills every target surface.
        for (target in request.targets) StubImageReader.of(target)?.let { it.deliver(time, frame(request, it.size)) }
        val afOff = request[CaptureRequest.CONTROL_AF_MODE] == CaptureRequest.CONTROL_AF_MODE_OFF
        // Every result reports AF as focused and locked (inactive when AF is off), and AE and AWB
        // as converged or locked, from the first frame. A real device passes through scanning and
        // searching states first.
        val result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, time)
            .set(CaptureResult.CONTROL_AF_STATE, if (afOff) CaptureResult.CONTROL_AF_STATE_INACTIVE
                else CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
            .set(CaptureResult.CONTROL_AE_STATE, if (request[CaptureRequest.CONTROL_AE_LOCK] == true)
                CaptureResult.CONTROL_AE_STATE_LOCKED else CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AWB_STATE, if (request[CaptureRequest.CONTROL_AWB_LOCK] == true)
                CaptureResult.CONTROL_AWB_STATE_LOCKED else CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            .apply {
                request[CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION]?.let { set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, it) }
                request[CaptureRequest.CONTROL_AF_MODE]?.let { set(CaptureResult.CONTROL_AF_MODE, it) }
                request[CaptureRequest.LENS_FOCUS_DISTANCE]?.let { set(CaptureResult.LENS_FOCUS_DISTANCE, it) }
            }
            .build()
        // Camera2 fills this in from the request; CameraX reads its tags back from it.
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
        // Only onCaptureStarted and onCaptureCompleted are called, with the timestamp doubling as
        // frame number. The onCaptureSequenceCompleted call that camera2 makes with the returned
        // sequence id never comes here.
        executor.execute {
            callback.onCaptureStarted(session, request, time, time)
            callback.onCaptureCompleted(session, request, result)
        }
    }

    /**
     * The scene as this camera sees it with the request's settings, as a JPEG of [size]: brighter or
     * darker by the exposure compensation, blurred by the distance between LENS_FOCUS_DISTANCE and the
     * scene's depth, which runs from the minimum focus distance at the left edge to 0 at the right.
     */
    private fun frame(request: CaptureRequest, size: android.util.Size): ByteArray {
        val c = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
            .getCameraCharacteristics(session.device.id)
        val near = c[CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE] ?: 0f
        val ev = (request[CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION] ?: 0) *
            c[CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP]!!.toFloat()
        // Light scales by 2^EV; pixel values, gamma-encoded, by its 2.2nd root.
        val gain = 2f.pow(ev / 2.2f)
        // Autofocus settles on the middle of the scene.
        val focus = if (request[CaptureRequest.CONTROL_AF_MODE] == CaptureRequest.CONTROL_AF_MODE_OFF)
            request[CaptureRequest.LENS_FOCUS_DISTANCE] ?: 0f else near / 2
        val turn = request[CaptureRequest.JPEG_ORIENTATION] ?: 0
        val (w, h) = if (turn % 180 == 0) size.width to size.height else size.height to size.width
        val src = scene(w, h)
        // Summed-area table per channel, so that a box mean costs the same at any blur.
        val sum = Array(3) { IntArray((w + 1) * (h + 1)) }
        for (ch in 0..2) for (y in 0 until h) for (x in 0 until w) {
            val i = (y + 1) * (w + 1) + x + 1
            sum[ch][i] = (src[y * w + x] shr (16 - 8 * ch) and 0xFF) + sum[ch][i - 1] + sum[ch][i - w - 1] - sum[ch][i - w - 2]
        }
        val upright = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val r = (abs(focus - near * (1 - x / (w - 1f))) * w / 1000).roundToInt()
            val x0 = (x - r).coerceAtLeast(0); val x1 = (x + r + 1).coerceAtMost(w)
            val y0 = (y - r).coerceAtLeast(0); val y1 = (y + r + 1).coerceAtMost(h)
            val scale = gain / ((x1 - x0) * (y1 - y0))
            upright[y * w + x] = sum.fold(0xFF) { px, s ->
                val box = s[y1 * (w + 1) + x1] - s[y0 * (w + 1) + x1] - s[y1 * (w + 1) + x0] + s[y0 * (w + 1) + x0]
                px shl 8 or (box * scale).roundToInt().coerceAtMost(255)
            }
        }
        // The sensor's picture turns by JPEG_ORIENTATION into the upright scene, which EXIF records.
        val sw = size.width; val sh = size.height
        val pixels = IntArray(sw * sh) { i ->
            val sx = i % sw; val sy = i / sw
            when (turn) {
                90 -> upright[sx * w + sh - 1 - sy]
                180 -> upright[(sh - 1 - sy) * w + sw - 1 - sx]
                270 -> upright[(sw - 1 - sx) * w + sy]
                else -> upright[i]
            }
        }
        val file = File.createTempFile("frame", ".jpg")
        try {
            file.outputStream().use {
                Bitmap.createBitmap(pixels, sw, sh, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, request[CaptureRequest.JPEG_QUALITY]?.toInt() ?: 95, it)
            }
            ExifInterface(file).apply {
                setAttribute(ExifInterface.TAG_ORIENTATION, "${listOf(1, 6, 3, 8)[turn / 90]}")
                saveAttributes()
            }
            return file.readBytes()
        } finally {
            file.delete()
        }
    }

    /** The picture named by the system property focusfusion.scene, else coloured boxes on grey. */
    private fun scene(w: Int, h: Int): IntArray {
        val pixels = IntArray(w * h) { 0xFF808080.toInt() }
        val path = System.getProperty("focusfusion.scene")
        if (path != null) {
            Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), w, h, true).getPixels(pixels, 0, w, 0, 0, w, h)
        } else {
            val random = Random(1)
            repeat(800) {
                val x0 = random.nextInt(w); val y0 = random.nextInt(h)
                val x1 = (x0 + w / 80 + random.nextInt(w / 10)).coerceAtMost(w)
                val y1 = (y0 + w / 80 + random.nextInt(w / 10)).coerceAtMost(h)
                // Mid-tone colours, so that both exposures keep some detail.
                val colour = (random.nextInt() and 0x7F7F7F) + 0xFF202020.toInt()
                for (y in y0 until y1) pixels.fill(colour, y * w + x0, y * w + x1)
            }
            // Fine grain, which blur wipes out first, as in real scenes.
            for (i in pixels.indices) pixels[i] += (random.nextInt(25) - 12) * 0x010101
        }
        return pixels
    }

    companion object {
        private val sensor = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-sensor").apply { isDaemon = true } }
        private val clock = AtomicLong(System.nanoTime())
        private val sequence = AtomicLong()
    }
}

/** The JPEG readers of CameraX: each frame comes with its bytes and the timestamp of its capture. */
@Implements(ImageReader::class)
class StubImageReader : ShadowImageReader() {
    @RealObject private lateinit var reader: ImageReader
    private val frames = ConcurrentLinkedQueue<Pair<Long, ByteArray>>()
    val size get() = android.util.Size(reader.width, reader.height)

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { synchronized(readers) { readers[it] = this } }

    override fun nativeImageSetup(image: Image): Int {
        val code = super.nativeImageSetup(image)
        if (code != 0) return code
        val (time, jpeg) = frames.remove()
        ReflectionHelpers.setField(image, "mTimestamp", time)
        val plane = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane").getDeclaredConstructor(
            image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java,
        ).apply { isAccessible = true }.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg))
        ReflectionHelpers.setField(image, "mPlanes", java.lang.reflect.Array.newInstance(plane.javaClass, 1)
            .also { java.lang.reflect.Array.set(it, 0, plane) })
        return code
    }

    fun deliver(time: Long, jpeg: ByteArray) {
        frames += time to jpeg
        reader.surface.run { unlockCanvasAndPost(lockCanvas(null)) }
    }

    companion object {
        private val readers = WeakHashMap<Surface, StubImageReader>()

        fun of(surface: Surface) = synchronized(readers) { readers[surface] }?.takeIf { it.reader.imageFormat == ImageFormat.JPEG }
    }
}
