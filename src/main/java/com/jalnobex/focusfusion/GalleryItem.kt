package com.jalnobex.focusfusion

import android.net.Uri

/**
 * One picture in the gallery.
 *
 * @param id The media store row id.
 * @param uri The content uri of the picture.
 */
data class GalleryItem(
    val id: Long,
    val uri: Uri
)
