// Stand-in for the phone's cameras, which Robolectric lacks: registers camera "0" (back, manual
// focus) and camera "1" (front, fixed focus) with Robolectric's CameraManager, with the
// characteristics that CameraX, the Settings page and the Info page read.
package com.jalnobex.focusfusion.stubs

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.Key
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.Shadows.shadowOf

object StubCameras {
    /** Minimum focus distance of camera "0", in diopters; camera "1" has 0 (fixed focus). */
    const val MIN_FOCUS = 10f

    fun register(context: Context) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(manager).apply {
            addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, MIN_FOCUS, 90))
            addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 0f, 270))
        }
    }

    /**
     * Only the keys set below exist. ShadowCameraCharacteristics gives null for any other key,
     * whereas a real device reports every key its hardware level requires.
     */
    private fun characteristics(facing: Int, minFocus: Float, orientation: Int): CameraCharacteristics {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(c)
        fun <T> set(key: Key<T>, value: T) = shadow.set(key, value)
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocus)
        set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
        set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 2))
        set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, if (minFocus > 0f) intArrayOf(
            CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) else intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF))
        set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON))
        set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO))
        set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
        set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(640, 480))
        set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
        set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(8f, 6f))
        set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
        set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
            CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB)
        set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.2f))
        set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, floatArrayOf(1.8f))
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        // HAL formats: 0x21 JPEG, 0x22 PRIVATE, 0x23 YUV.
        for (format in intArrayOf(0x21, 0x22, 0x23)) {
            for (size in listOf(Size(640, 480), Size(320, 240))) sizes.addOutputSize(format, size)
        }
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        return c
    }
}
