/*
 * Turns six captured frames into one bitmap: each is decoded and turned upright from its EXIF
 * orientation, scaled to a shared width and registered against the first frame in parallel. Frames
 * sharing a focusIndex are blended by exposure weights into one image per focus position. The
 * per-focus images are then merged pixel by pixel by local contrast, or the sharpest one is
 * copied. fuse owns every intermediate bitmap and recycles each stage once the next stage has
 * produced its output.
 */
package com.jalnobex.focusfusion

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import kotlin.math.abs
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

object ImageFusionEngine {

    suspend fun fuse(
        images: List<CapturedImage>,
        highQuality: Boolean = false,
        exposureFusionEnabled: Boolean = true,
        zoomFusionEnabled: Boolean = true
    ): Bitmap = coroutineScope {
        require(images.size == 6)

        val raw = images.map { decode(it.file.absolutePath) }
        val maxBytes = Runtime.getRuntime().maxMemory()
        // Full resolution needs both highQuality and a heap over 768 MiB. The target width is
        // never larger than the narrowest frame, so frames are not upscaled: a minimum width of
        // 4000 gives 3200 or 1600, and a minimum of 1200 stays 1200.
        val useHighRes = highQuality && maxBytes > 768 * 1024 * 1024
        val maxW = if (useHighRes) 3200 else 1600
        val minW = raw.minOf { it.width }
        val targetW = minW.coerceAtMost(maxW)

        val scaled = raw.map { scale(it, targetW) }
        for ((i, bmp) in raw.withIndex()) {
            // scale returns the same instance when the width already matches, so only bitmaps that
            // were replaced are recycled.
            if (bmp != scaled[i]) bmp.recycle()
        }

        // Every frame is registered against the first one in parallel.
        val reference = scaled.first()
        val aligned = scaled.mapIndexed { i, bmp ->
            async {
                if (i == 0) bmp else {
                    val result = FeatureRegistration.align(reference, bmp)
                    // The input frame is recycled only when align hands back a different bitmap.
                    if (result != bmp) bmp.recycle()
                    result
                }
            }
        }.awaitAll()

        // Each focus position has an under- and an over-exposed frame.
        val focusGroups = aligned.withIndex().groupBy { (idx, _) -> images[idx].focusIndex }
        val fusedGroups = mutableListOf<Bitmap>()

        for ((_, group) in focusGroups) {
            // Every focus group must contain one negative and one positive exposure frame, or
            // first throws NoSuchElementException.
            val under = group.first { (idx, _) -> images[idx].exposure < 0 }
            val over = group.first { (idx, _) -> images[idx].exposure > 0 }
            val fused = if (exposureFusionEnabled) {
                exposure(under.value, over.value)
            } else {
                // Copied because every aligned bitmap is recycled below.
                over.value.copy(Bitmap.Config.ARGB_8888, false)
            }
            fusedGroups.add(fused)
        }

        aligned.forEach { it.recycle() }

        // With a single group, or with stacking off, the group with the highest averageSharpness
        // is chosen. It is copied because all of fusedGroups is recycled afterwards.
        val result = if (zoomFusionEnabled && fusedGroups.size > 1) {
            stack(fusedGroups)
        } else {
            val sharpnesses = fusedGroups.map { averageSharpness(it) }
            val bestIndex = sharpnesses.indices.maxByOrNull { sharpnesses[it] } ?: 0
            fusedGroups[bestIndex].copy(Bitmap.Config.ARGB_8888, false)
        }

        fusedGroups.forEach { it.recycle() }
        result
    }

    /**
     * Samples every fourth interior pixel on both axes and sums the absolute luminance differences
     * to its four neighbours, then takes the mean. Images under 3 px on a side give count 0 and
     * return 0.
     */
    private fun averageSharpness(b: Bitmap): Float {
        val w = b.width
        val h = b.height
        val pix = IntArray(w * h)
        b.getPixels(pix, 0, w, 0, 0, w, h)
        var sum = 0f
        var count = 0
        for (y in 1 until h - 1 step 4) {
            for (x in 1 until w - 1 step 4) {
                val c = lum(pix[y * w + x])
                sum += abs(c - lum(pix[y * w + x - 1])) +
                        abs(c - lum(pix[y * w + x + 1])) +
                        abs(c - lum(pix[(y - 1) * w + x])) +
                        abs(c - lum(pix[(y + 1) * w + x]))
                count++
            }
        }
        return if (count > 0) sum / count else 0f
    }

    // Per pixel, takes the colour from the frame with the strongest local contrast.
    private fun stack(bitmaps: List<Bitmap>): Bitmap {
        val w = bitmaps[0].width
        val h = bitmaps[0].height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val pixels = bitmaps.map { IntArray(w * h).also { p -> it.getPixels(p, 0, w, 0, 0, w, h) } }
        val weights = bitmaps.mapIndexed { index, _ ->
            val e = FloatArray(w * h)
            val p = pixels[index]
            // Border pixels keep weight 0 in every frame, and the strict > below resolves ties to
            // index 0, so the border takes its colour from the first group.
            for (y in 1 until h - 1) {
                for (x in 1 until w - 1) {
                    val c = lum(p[y * w + x])
                    e[y * w + x] = abs(c - lum(p[y * w + x - 1])) +
                            abs(c - lum(p[y * w + x + 1])) +
                            abs(c - lum(p[(y - 1) * w + x])) +
                            abs(c - lum(p[(y + 1) * w + x]))
                }
            }
            e
        }
        val result = IntArray(w * h)
        for (i in result.indices) {
            var max = weights[0][i]
            var idx = 0
            for (j in 1 until weights.size) {
                if (weights[j][i] > max) {
                    max = weights[j][i]
                    idx = j
                }
            }
            result[i] = pixels[idx][i]
        }
        out.setPixels(result, 0, w, 0, 0, w, h)
        return out
    }

    private fun scale(b: Bitmap, w: Int): Bitmap {
        if (b.width == w) return b
        // Integer arithmetic keeps the aspect ratio, e.g. 4000x3000 scaled to 1600 gives
        // 3000*1600/4000 = 1200.
        val h = b.height * w / b.width
        return Bitmap.createScaledBitmap(b, w, h, true)
    }

    private fun exposure(a: Bitmap, b: Bitmap): Bitmap {
        val w = a.width
        val h = a.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val pixelCount = w * h
        val pa = IntArray(pixelCount)
        val pb = IntArray(pixelCount)
        val result = IntArray(pixelCount)
        a.getPixels(pa, 0, w, 0, 0, w, h)
        b.getPixels(pb, 0, w, 0, 0, w, h)
        for (i in 0 until pixelCount) {
            val ca = pa[i]
            val cb = pb[i]
            // Luminance is normalised to 0..1 so that exposureWeight peaks at 0.5.
            val la = lum(ca) / 255f
            val lb = lum(cb) / 255f
            val wa = exposureWeight(la)
            val wb = exposureWeight(lb)
            val total = wa + wb
            // Each channel is the weighted mean of the two frames, and the alpha is forced to
            // opaque.
            val r = (((ca shr 16 and 0xFF) * wa + (cb shr 16 and 0xFF) * wb) / total).toInt().coerceIn(0, 255)
            val g = (((ca shr 8 and 0xFF) * wa + (cb shr 8 and 0xFF) * wb) / total).toInt().coerceIn(0, 255)
            val bl = (((ca and 0xFF) * wa + (cb and 0xFF) * wb) / total).toInt().coerceIn(0, 255)
            result[i] = 0xFF shl 24 or (r shl 16) or (g shl 8) or bl
        }
        out.setPixels(result, 0, w, 0, 0, w, h)
        return out
    }

    // Favours mid-tones; never drops below a small floor so the sum stays non-zero.
    private fun exposureWeight(f: Float): Float {
        // At f=0.5 the weight is 1. At f=0.25, g=0.75 and the weight is 0.421875. At f=0 or 1,
        // g=0, so the 0.01 floor applies.
        val x = f - 0.5f
        val g = 1f - 4f * x * x
        return (g * g * g).coerceAtLeast(0.01f)
    }

    private fun decode(path: String): Bitmap {
        val b = BitmapFactory.decodeFile(path) ?: throw IOException("Failed to decode $path")
        // Any orientation other than the three rotations, including mirrored ones, returns the
        // decoded bitmap unchanged.
        val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            else -> return b
        }
        val rotated = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
        // createBitmap may return its source, so the original is recycled only when a new bitmap
        // was made.
        if (rotated != b) b.recycle()
        return rotated
    }

    /**
     * Rec. 709 luma weights applied to the RGB bytes, giving a value in 0..255; alpha is ignored.
     */
    private fun lum(c: Int): Float = 0.2126f * (c shr 16 and 0xFF) + 0.7152f * (c shr 8 and 0xFF) + 0.0722f * (c and 0xFF)
}
