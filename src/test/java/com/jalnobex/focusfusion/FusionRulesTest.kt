package com.jalnobex.focusfusion

import android.graphics.Bitmap
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.robolectric.RobolectricTestRunner

/** The rules that ImageFusionEngine.fuse and FeatureRegistration.align rest on, on real frames. */
@RunWith(RobolectricTestRunner::class)
class FusionRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun loadOpenCV() = assertTrue(OpenCVLoader.initLocal())

    private fun bitmap(w: Int, h: Int, grey: (Int, Int) -> Int) = Bitmap.createBitmap(
        IntArray(w * h) { 0xFF shl 24 or grey(it % w, it / w) * 0x010101 }, w, h, Bitmap.Config.ARGB_8888)

    // One random value in [from, until) per cell x cell block of a 320x240 frame.
    private fun blocks(cell: Int, from: Int, until: Int): (Int, Int) -> Int {
        val values = Random(cell).let { r -> IntArray(320 * 240) { r.nextInt(from, until) } }
        return { x, y -> values[y / cell * 320 + x / cell] }
    }

    // The coarse blocks are corners that every frame shares; the fine texture is what focus
    // sharpens, here only in columns x0 until x1.
    private val coarse = blocks(16, 40, 216)
    private val fine = blocks(2, -30, 31)
    private fun scene(x0: Int = 0, x1: Int = 320) =
        bitmap(320, 240) { x, y -> coarse(x, y) + if (x in x0 until x1) fine(x, y) else 0 }

    private fun save(b: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): File =
        tmp.newFile().also { f -> f.outputStream().use { b.compress(format, 100, it) } }

    // Frames in CaptureSession's order: per focus distance, its -3 then its +3 frame.
    private fun frames(under: List<Bitmap>, over: List<Bitmap>) =
        (0..2).flatMap { k -> listOf(CapturedImage(save(under[k]), k, -3), CapturedImage(save(over[k]), k, 3)) }

    private fun fuse(images: List<CapturedImage>, exposure: Boolean = true, zoom: Boolean = true) =
        runBlocking { ImageFusionEngine.fuse(images, exposureFusionEnabled = exposure, zoomFusionEnabled = zoom) }

    // Mean absolute difference of the green channel in columns x0 + 8 until x1 - 8, rows 8 until h - 8.
    private fun diff(a: Bitmap, b: Bitmap, x0: Int, x1: Int): Double {
        var sum = 0L
        for (y in 8 until a.height - 8) for (x in x0 + 8 until x1 - 8) {
            sum += abs((a.getPixel(x, y) shr 8 and 0xFF) - (b.getPixel(x, y) shr 8 and 0xFF))
        }
        return sum.toDouble() / ((a.height - 16) * (x1 - x0 - 16))
    }

    @Test
    fun flatFramesBlendByMidToneWeightOrKeepTheBrightFrame() {
        // Flat frames give ORB no descriptors, so align hands every frame back unchanged.
        val images = frames(List(3) { bitmap(64, 48) { _, _ -> 32 } }, List(3) { bitmap(64, 48) { _, _ -> 128 } })
        for (exposure in listOf(true, false)) for (zoom in listOf(true, false)) {
            val out = fuse(images, exposure, zoom)
            assertFalse(out.isRecycled)
            // Grey 32 weighs (1 - 4 * 0.3745²)³ = 0.085 and grey 128 weighs 1, so the blend is
            // (32 * 0.085 + 128) / 1.085 = 120, not the plain mean 80.
            val expected = if (exposure) 120 else 128
            for ((x, y) in listOf(0 to 0, 31 to 20, 63 to 47)) {
                assertEquals("$exposure $zoom", 0xFF shl 24 or expected * 0x010101, out.getPixel(x, y))
            }
        }
    }

    @Test
    fun stackTakesEachRegionFromItsSharpGroupAndZoomOffKeepsTheSharpest() {
        // Group 0 is sharp in columns 0-79, group 1 in 80-239 (the most), group 2 in 240-319.
        val regions = listOf(0 to 80, 80 to 240, 240 to 320)
        val groups = regions.map { (x0, x1) -> scene(x0, x1) }
        val images = frames(groups, groups)
        val sharp = scene()
        val stacked = fuse(images)
        val kept = fuse(images, zoom = false)
        for ((i, region) in regions.withIndex()) {
            val (x0, x1) = region
            assertTrue("$i", diff(stacked, sharp, x0, x1) < 3)
            // Without the fine texture a region is about 15 away from the sharp scene.
            assertTrue("$i", if (i == 1) diff(kept, sharp, x0, x1) < 3 else diff(kept, sharp, x0, x1) > 10)
        }
    }

    @Test
    fun alignFallsBackToItsInputOrWarpsTheShiftBack() {
        val ref = scene()
        val flat = bitmap(320, 240) { _, _ -> 90 }
        // A single 2x2 dot gives ORB six descriptors: even against itself, too few matches.
        val dot = bitmap(320, 240) { x, y -> if (x in 150..151 && y in 110..111) 255 else 0 }
        assertSame(flat, FeatureRegistration.align(ref, flat))
        assertSame(dot, FeatureRegistration.align(dot, dot))
        val shifted = bitmap(320, 240) { x, y -> ref.getPixel((x + 6).coerceAtMost(319), (y + 4).coerceAtMost(239)) and 0xFF }
        val aligned = FeatureRegistration.align(ref, shifted)
        assertNotSame(shifted, aligned)
        assertTrue(diff(shifted, ref, 0, 300) > 20)
        assertTrue(diff(aligned, ref, 0, 300) < 3)
    }

    @Test
    fun fuseWantsSixFramesAndTurnsThemUprightByExif() {
        // Dark left half, bright right half; EXIF says the camera was turned by 90°.
        val frame = save(bitmap(64, 48) { x, _ -> if (x < 32) 40 else 200 }, Bitmap.CompressFormat.JPEG)
        ExifInterface(frame).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val images = (0..5).map { CapturedImage(frame, it / 2, if (it % 2 == 0) -3 else 3) }
        assertThrows(IllegalArgumentException::class.java) { fuse(images.take(5)) }
        val out = fuse(images, exposure = false)
        assertEquals(48 to 64, out.width to out.height)
        // Turned clockwise, the left half lies on top.
        assertEquals(40.0, (out.getPixel(24, 8) and 0xFF).toDouble(), 3.0)
        assertEquals(200.0, (out.getPixel(24, 56) and 0xFF).toDouble(), 3.0)
    }
}
