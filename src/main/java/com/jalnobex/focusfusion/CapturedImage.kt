package com.jalnobex.focusfusion

import java.io.File

/**
 * Represents a captured image along with its focus index metadata.
 *
 * @param file The [File] containing the image data.
 * @param focusIndex The focus index associated with this image.
 */
data class CapturedImage(
    val file: File,
    val focusIndex: Int,
    val exposure: Int
)
