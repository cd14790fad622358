/*
 * Takes a fixed burst of six still photos with CameraX, pairing two exposure-compensation values
 * with each of three focus settings, and saves them as JPEGs in dir. captureSix locks exposure and
 * white balance, then for each frame applies request options through setParameters, waits, and
 * suspends in take until the file is saved or capture fails. The finally block unlocks even on
 * failure or cancellation. Call release when the session ends to free the shutter sound.
 */
package com.jalnobex.focusfusion

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.media.MediaActionSound
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

class CaptureSession(
    context: Context,
    private val camera: Camera,
    private val capture: ImageCapture,
    private val dir: File
) {
    private val control = Camera2CameraControl.from(camera.cameraControl)
    private val info = Camera2CameraInfo.from(camera.cameraInfo)
    /**
     * The value is in diopters, where 0 means fixed focus; a missing value also becomes 0f, so
     * manual focus counts as unsupported.
     */
    private val minFocus = info.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
    private val sound = MediaActionSound().also { it.load(MediaActionSound.SHUTTER_CLICK) }
    private val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    fun manualFocusSupported() = minFocus > 0f

    private fun focuses(): List<Float> = if (manualFocusSupported()) {
        // Diopters run from minFocus (closest) to 0f (infinity), so a minFocus of 10 gives 10, 4.2
        // and 0.
        listOf(minFocus, minFocus * 0.42f, 0f)
    } else {
        // These values go unused, because setParameters switches to continuous autofocus when
        // manual focus is unsupported.
        listOf(0f, 0f, 0f)
    }

    // Takes a -3/+3 exposure pair at each of the three focus distances.
    suspend fun captureSix(progress: (Int, Int) -> Unit): List<CapturedImage> {
        lockHardwareSettings(true)
        val images = mutableListOf<CapturedImage>()
        try {
            var frame = 0
            focuses().forEachIndexed { group, focus ->
                listOf(-3, 3).forEach { ev ->
                    frame++
                    progress(frame, ev)
                    setParameters(focus, ev)
                    // This gives the camera time to apply the new focus and compensation before
                    // the shot.
                    delay(350)
                    // For example, the third frame is group 1 at -3, which names the file
                    // image_3_focus1_ev-3.jpg.
                    val file = File(dir, "image_${frame}_focus${group}_ev$ev.jpg")
                    take(file)
                    images += CapturedImage(file, group, ev)
                    delay(150)
                }
            }
        } finally {
            // setCaptureRequestOptions replaces every option set earlier, so this also clears the
            // focus and compensation values from setParameters.
            lockHardwareSettings(false)
        }
        return images
    }

    private fun lockHardwareSettings(lock: Boolean) {
        val builder = CaptureRequestOptions.Builder()
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, lock)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, lock)
        control.setCaptureRequestOptions(builder.build())
    }

    private suspend fun setParameters(focus: Float, ev: Int) {
        val range = camera.cameraInfo.exposureState.exposureCompensationRange
        // The value counts compensation steps and is clamped to the device range, so with a range
        // of -2..2 the pair becomes -2 and 2.
        val value = ev.coerceIn(range.lower, range.upper)
        val builder = CaptureRequestOptions.Builder()
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value)

        if (manualFocusSupported()) {
            builder.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            builder.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, focus)
        } else {
            builder.setCaptureRequestOption(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            )
        }

        // A cancelled request is ignored; any other failure propagates.
        try {
            // This merges with the options already set, so the AE and AWB locks stay in place.
            control.addCaptureRequestOptions(builder.build()).await()
        } catch (e: Exception) {
            // The cause is checked because get() in await wraps the future's failure in another
            // exception.
            if (e !is CameraControl.OperationCanceledException &&
                e.cause !is CameraControl.OperationCanceledException
            ) throw e
        }
    }

    private suspend fun take(file: File) = suspendCancellableCoroutine<Unit> { cont ->
        sound.play(MediaActionSound.SHUTTER_CLICK)
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        // Runnable::run runs the callbacks on whatever thread CameraX completes on.
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            Runnable::run,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(r: ImageCapture.OutputFileResults) {
                    // The isActive check stops a resume after the coroutine was cancelled.
                    if (cont.isActive) cont.resume(Unit)
                }

                override fun onError(e: ImageCaptureException) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            }
        )
    }

    fun release() = sound.release()
}

/**
 * The listener fires only once the future has completed, so get() returns at once or throws its
 * failure.
 */
private suspend fun <T> ListenableFuture<T>.await(): T =
    suspendCancellableCoroutine { cont ->
        addListener(
            {
                try { cont.resume(get()) } catch (e: Exception) { cont.resumeWithException(e) }
            },
            Runnable::run
        )
        // Cancelling the coroutine also cancels the underlying future.
        cont.invokeOnCancellation { cancel(true) }
    }
