/*
 * Drives the camera page end to end. Each test saves a camera id, grants permissions, launches
 * MainActivity and waits until CameraX has replaced the ready subtitle. capture() taps the button
 * and records every distinct page state until both buttons are enabled again, so a test can
 * compare the whole sequence of statuses. saved() reads the resulting JPEGs back from the media
 * store, and pixels, luma, brightness and sharpness turn them into numbers for checks on exposure,
 * focus stacking and size. The tests cover the six-frame run, the autofocus fallback, the fusion
 * switches, the high-quality width, reset, a failed write and a camera that does not start.
 */
package com.jalnobex.focusfusion

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.provider.MediaStore.Images.Media
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlin.math.abs
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StreamConfigurationMapBuilder

class CaptureTest : AppTest() {
    /**
     * Set by start(); every view helper reads from it, so each test calls start() first.
     */
    private lateinit var activity: MainActivity

    /**
     * The !! makes a missing view fail at once.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    /** Runs the main looper until [done], or fails with the state the page is stuck in. */
    private fun waitFor(done: () -> Boolean) =
        check(until(done)) { "Stuck at ${text(R.id.statusText)} / ${text(R.id.subtitleText)}" }

    private fun start(camera: String = "0") {
        // commit writes synchronously, so the chosen camera is stored before the activity starts
        // and reads it.
        prefs.edit().putString("selected_camera_id", camera).commit()
        grant()
        activity = launch().get()
        // CameraX answers on its own threads; the subtitle leaving camera_ready marks that the
        // camera was bound or failed.
        waitFor { text(R.id.subtitleText) != str(R.string.camera_ready) }
    }

    /** Taps Capture and returns each state the page showed until its buttons came back. */
    private fun capture(extra: () -> String = { "" }): List<String> {
        val states = mutableListOf<String>()
        view<View>(R.id.captureButton).performClick()
        // Polled on each turn of the looper. A state joins the status, the subtitle, the progress,
        // whether the recording dot is shown, whether the pager accepts swipes, and extra(). Only
        // changes are appended, so a state held over many polls appears once, and a tap that
        // changes nothing yields a single entry.
        waitFor {
            val state = "${text(R.id.statusText)} | ${text(R.id.subtitleText)} | " +
                "${view<ProgressBar>(R.id.progressBar).progress} | dot ${view<View>(R.id.recordingDot).isShown} | " +
                "swipe ${view<ViewPager2>(R.id.viewPager).isUserInputEnabled}${extra()}"
            if (states.lastOrNull() != state) states += state
            view<View>(R.id.captureButton).isEnabled && view<View>(R.id.resetButton).isEnabled
        }
        return states
    }

    /** One request option, as CameraX holds it for the camera that the page bound. */
    private fun <T> option(camera: CameraSelector, key: CaptureRequest.Key<T>): () -> T? {
        // This owner is the one the page bound its use cases to; with no use cases given,
        // bindToLifecycle only returns the camera for that owner and selector.
        val owner = activity.supportFragmentManager.fragments.single { it is CameraFragment }.viewLifecycleOwner
        val control = Camera2CameraControl.from(ProcessCameraProvider.getInstance(app).get().bindToLifecycle(owner, camera).cameraControl)
        // Returned as a lambda, so the option is read afresh at every poll of capture().
        return { control.captureRequestOptions.getCaptureRequestOption(key) }
    }

    private fun page(item: Int) {
        // Selecting the item also moves the pager; the idle lets the page switch and its lifecycle
        // calls run.
        view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = item
        idle(500)
    }

    private fun toggle(switch: Int) {
        // The switches live on the Settings page; returning to the camera page makes its buttons
        // reachable for the next capture.
        page(R.id.nav_settings)
        view<View>(switch).performClick()
        page(R.id.nav_camera)
    }

    /** The pictures in DCIM/FocusFusion of the media store, oldest first. */
    private fun saved(): List<Bitmap> {
        val rows = mutableListOf<Bitmap>()
        // Sorted by _ID ascending. Every row must be a JPEG in the app's folder, so any other
        // picture in the store fails the test.
        app.contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID, Media.RELATIVE_PATH, Media.MIME_TYPE),
            null, null, Media._ID)!!.use {
            while (it.moveToNext()) {
                assertEquals("DCIM/FocusFusion image/jpeg", "${it.getString(1)} ${it.getString(2)}")
                val uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, it.getLong(0))
                rows += app.contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)
            }
        }
        return rows
    }

    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    /**
     * Weighted sum of red, green and blue; for example, pure red 0xFFFF0000 gives 255 × 0.2126 ≈
     * 54.2, and white gives 255.
     */
    private fun luma(c: Int) = (c shr 16 and 0xFF) * 0.2126f + (c shr 8 and 0xFF) * 0.7152f + (c and 0xFF) * 0.0722f

    private fun brightness(b: Bitmap) = pixels(b).map(::luma).average()

    /** Mean squared step between neighbours in the left (near) or right (far) fifth of the picture. */
    private fun sharpness(b: Bitmap, left: Boolean): Double {
        val p = pixels(b)
        // For a width of 320, the left range is columns 1 until 64 and the right range is 256
        // until 320. The left range starts at 1 so that x - 1 stays inside the row.
        val xs = if (left) 1 until b.width / 5 else b.width * 4 / 5 until b.width
        return (0 until b.height).flatMap { y -> xs.map { x -> (luma(p[y * b.width + x]) - luma(p[y * b.width + x - 1])).pow(2) } }.average()
    }

    @Test
    fun captureFusesSixFramesShowsAndSavesThePicture() {
        start()
        assertEquals(str(R.string.camera_manual_supported), text(R.id.subtitleText))
        // Both locks are expected on for each of the six frames and off once processing begins.
        val ae = option(CameraSelector.DEFAULT_BACK_CAMERA, CaptureRequest.CONTROL_AE_LOCK)
        val awb = option(CameraSelector.DEFAULT_BACK_CAMERA, CaptureRequest.CONTROL_AWB_LOCK)
        val states = capture { " | lock ${ae()} ${awb()}" }
        val focus = listOf(R.string.camera_focus_near, R.string.camera_focus_mid, R.string.camera_focus_far)
        // For frame n in 1..6, (n - 1) / 2 picks near, mid and far for frames 1-2, 3-4 and 5-6.
        // Odd frames are dark, even frames are bright, and the progress equals n; for example,
        // frame 4 is mid / bright with progress 4.
        val progress = (1..6).map {
            "${str(R.string.camera_status_capture, it)} | ${str(focus[(it - 1) / 2])} / " +
                "${str(if (it % 2 == 1) R.string.camera_ev_dark else R.string.camera_ev_bright)} | $it | dot true | swipe false | lock true true"
        }
        assertEquals(progress, states.take(6))
        // After the six frames, fusion runs with the locks released, and swiping stays off until
        // the picture is done.
        assertEquals("${str(R.string.camera_processing)} | ${str(R.string.camera_fusion_running)} | 6 | dot false | swipe false | lock false false", states[6])
        assertEquals("${str(R.string.camera_done)} | ${str(R.string.camera_saved)} | 6 | dot false | swipe true | lock false false", states.last())
        assertEquals(View.GONE, view<View>(R.id.previewView).visibility)
        val shown = (view<ImageView>(R.id.resultImage).apply { assertTrue(isShown) }.drawable as BitmapDrawable).bitmap
        val file = saved().single()
        assertEquals(Size(shown.width, shown.height), Size(file.width, file.height))
        val a = pixels(shown)
        val b = pixels(file)
        // Mean absolute difference per channel: shifts 0, 8 and 16 take blue, green and red, and
        // the sum is divided by three values per pixel. The shown bitmap and the re-decoded JPEG
        // may differ only by compression.
        val loss = a.indices.sumOf { i -> (0..16 step 8).sumOf { abs((a[i] shr it and 0xFF) - (b[i] shr it and 0xFF)) } } / (3.0 * a.size)
        assertTrue("JPEG differs by $loss", loss < 6)

        page(R.id.nav_gallery)
        // The Gallery page lists the one saved picture and hides its empty text.
        assertEquals(1, view<RecyclerView>(R.id.galleryRecyclerView).adapter!!.itemCount)
        assertEquals(View.GONE, view<View>(R.id.emptyStateText).visibility)
    }

    @Test
    fun fixedFocusCameraCapturesOnAutofocus() {
        start("1")
        // Camera 1 gets the autofocus fallback instead of manual focus.
        assertEquals(str(R.string.camera_autofocus_fallback), text(R.id.subtitleText))
        val af = option(CameraSelector.DEFAULT_FRONT_CAMERA, CaptureRequest.CONTROL_AF_MODE)
        val states = capture { " | af ${af()}" }
        // substringAfterLast keeps only the appended af part; each of the six frames must run with
        // continuous-picture autofocus.
        assertEquals(List(6) { "af ${CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE}" }, states.take(6).map { it.substringAfterLast(" | ") })
        assertTrue(states.last().startsWith("${str(R.string.camera_done)} | ${str(R.string.camera_saved)} |"))
        assertEquals(1, saved().size)
    }

    @Test
    fun switchesDecideHowTheFramesAreFused() {
        start()
        // Three captures: the defaults, then exposure fusion off, then exposure back on with zoom
        // fusion off; saved() returns them in that order.
        capture()
        toggle(R.id.exposureFusionSwitch)
        capture()
        toggle(R.id.exposureFusionSwitch)
        toggle(R.id.zoomFusionSwitch)
        capture()
        val (fused, brightFrames, sharpestGroup) = saved()
        // With exposure fusion off, the picture is more than 1.25 times as bright as the default
        // fused one.
        assertTrue(brightness(brightFrames) > brightness(fused) * 1.25)
        // The middle group is the sharpest on the whole, but blurred at both edges, which the stack
        // takes from the near and the far group.
        for (left in listOf(true, false)) assertTrue(sharpness(sharpestGroup, left) < sharpness(fused, left) / 2)
    }

    @Test
    fun highQualityKeepsWiderFramesWhenMemoryAllows() {
        // A sensor whose upright pictures are wider than the normal 1600-pixel cap.
        val characteristics = app.getSystemService(CameraManager::class.java)!!.getCameraCharacteristics("0")
        // Camera 0's stream map is replaced before start(), so the page picks its sizes from it;
        // 2176x1632 is the largest output size.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().apply {
                addOutputSize(0x21, Size(2176, 1632))
                for (format in 0x21..0x23) for (size in listOf(Size(640, 480), Size(320, 240))) addOutputSize(format, size)
            }.build())
        start()
        capture()
        toggle(R.id.highQualitySwitch)
        capture()
        // The default capture is capped at 1600 pixels wide; with high quality on, the upright
        // picture keeps its full 1632.
        assertEquals(listOf(1600, 1632), saved().map { it.width })
    }

    @Test
    fun resetReturnsToThePreview() {
        start()
        capture()
        // Reset after a finished capture returns every part of the page to its ready state.
        view<View>(R.id.resetButton).performClick()
        assertEquals(View.GONE, view<View>(R.id.resultImage).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.previewView).visibility)
        assertEquals(View.GONE, view<View>(R.id.recordingDot).visibility)
        assertEquals(0, view<ProgressBar>(R.id.progressBar).progress)
        assertEquals(str(R.string.camera_title), text(R.id.statusText))
        assertEquals(str(R.string.camera_ready), text(R.id.subtitleText))
    }

    @Test
    fun failedCaptureShowsTheErrorAndFreesTheButtons() {
        start()
        // The session folder becomes a plain file, so no frame can be written into it.
        app.getExternalFilesDir(null)!!.resolve("FocusFusion").listFiles()!!.single().apply { deleteRecursively(); writeText("") }
        // The last state shows the error title with the exception's message, the progress stopped
        // at the first frame, the dot hidden and swiping allowed again.
        assertEquals("${str(R.string.camera_error_title)} | Failed to write to temp file | 1 | dot false | swipe true",
            capture().last())
    }

    @Test
    fun captureWithoutCameraDoesNothing() {
        // Camera "7" does not start, so the page has no bound camera.
        start("7")
        val before = "${text(R.id.statusText)} | ${text(R.id.subtitleText)}"
        // There is only one state: the tap changed nothing, the progress stayed 0 and the buttons
        // were never disabled.
        assertEquals(listOf("$before | 0 | dot false | swipe true"), capture())
    }
}
