/*
 * Checks the Gallery page against pictures written straight into the media store. save() inserts a
 * row, writes a one-colour JPEG and publishes it; openGallery() launches MainActivity and shows
 * the page, and expect() waits until the grid has caught up. The first test lists two pictures
 * newest first, opens one in a viewer, deletes both, sees a new picture after a reload and sees an
 * empty list once the read permission is revoked. The second test keeps out other folders and
 * formats, keeps a picture on cancel and reports a delete that finds no row.
 */
package com.jalnobex.focusfusion

import android.Manifest
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore.Images.Media
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class GalleryTest : AppTest() {
    /**
     * Set by openGallery(); the helpers below read them.
     */
    private lateinit var nav: BottomNavigationView
    private lateinit var grid: RecyclerView
    private lateinit var empty: TextView

    /** Saves a one-colour picture as the capture job does: a pending row, the JPEG, then published. */
    private fun save(color: Int, folder: String = "DCIM/FocusFusion", mime: String = "image/jpeg"): Uri {
        val resolver = app.contentResolver
        val uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.MIME_TYPE, mime)
            put(Media.RELATIVE_PATH, folder)
            put(Media.IS_PENDING, 1)
        })!!
        resolver.openOutputStream(uri)!!.use {
            // The single colour lets any pixel of the thumbnail tell the pictures apart.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        resolver.update(uri, ContentValues().apply { put(Media.IS_PENDING, 0) }, null, null)
        return uri
    }

    /**
     * Counts the rows behind one uri: 1 while it exists, 0 once deleted.
     */
    private fun rows(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    /** Shows the Gallery page (again, after another page, so that it reloads). */
    private fun showGallery() {
        // Leaving for Settings and returning makes the Gallery page resume again, and its onResume
        // reloads the list.
        nav.selectedItemId = R.id.nav_settings
        idle(300)
        nav.selectedItemId = R.id.nav_gallery
        idle(500)
    }

    private fun openGallery(): MainActivity = launch().get().also {
        nav = it.findViewById(R.id.bottomNavigation)!!
        showGallery()
        // Looked up only after the page has been shown, when its views exist.
        grid = it.findViewById(R.id.galleryRecyclerView)!!
        empty = it.findViewById(R.id.emptyStateText)!!
    }

    /** Long-presses picture [i] and answers the question with [button]. */
    private fun longPress(i: Int, button: Int = DialogInterface.BUTTON_POSITIVE) {
        // Child i is the i-th picture on screen, newest first.
        grid.getChildAt(i).performLongClick()
        idle(100)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The message text shows that this is the delete question and not some other dialog.
        assertEquals(app.getString(R.string.gallery_delete_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(button).performClick()
        idle(500)
    }

    /** Idles until the grid shows [n] pictures (the list's changes are worked out on another thread). */
    private fun expect(n: Int) {
        // Both the adapter count and the laid-out children must match. If a minute passes, the
        // assertion below reports the count instead of the wait hanging.
        until { grid.adapter!!.itemCount == n && grid.childCount == n }
        assertEquals(n, grid.childCount)
    }

    /**
     * Returns null while the text is hidden, so assertNull means the grid has pictures.
     */
    private fun emptyText() = empty.text.toString().takeIf { empty.visibility == View.VISIBLE }

    private fun thumbnailColor(i: Int) =
        (grid.getChildAt(i).findViewById<ImageView>(R.id.thumbnailImage)!!.drawable as BitmapDrawable).bitmap.getPixel(0, 0)

    @Test
    fun savedPicturesAreListedOpenedAndDeleted() {
        grant()
        // Blue is saved before red, so red has the higher _ID and comes first even within the same
        // second.
        val blue = save(Color.BLUE)
        val red = save(Color.RED)
        val activity = openGallery()
        expect(2)
        assertNull(emptyText())
        // Newest first: the red picture's thumbnail, then the blue one's.
        assertEquals(listOf(true, false), (0..1).map { Color.red(thumbnailColor(it)) > 128 })

        // Child 1 is the blue picture; tapping it must start a viewer for its uri with a read
        // grant.
        grid.getChildAt(1).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, blue, "image/jpeg", Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(view.action, view.data, view.type, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))

        // Deletes red, then blue; each time, the row leaves both the store and the grid.
        longPress(0)
        expect(1)
        assertEquals(0, rows(red))
        longPress(0)
        assertEquals(0, rows(blue))
        expect(0)
        assertEquals(app.getString(R.string.gallery_empty), emptyText())

        // A picture captured meanwhile appears when the page is shown again.
        save(Color.GREEN)
        showGallery()
        expect(1)
        assertNull(emptyText())

        // With the permission revoked, the green picture is still stored, but the list empties and
        // asks for the permission.
        shadowOf(activity.application).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        showGallery()
        expect(0)
        assertEquals(app.getString(R.string.gallery_permission_required), emptyText())
    }

    @Test
    fun listsOnlyItsJpegsKeepsOnCancelAndReportsFailedDelete() {
        grant()
        // Only the JPEG in the app's folder may show; the other folder and the PNG are filtered
        // out.
        save(Color.RED, folder = "DCIM/Camera")
        save(Color.RED, mime = "image/png")
        val own = save(Color.BLUE)
        openGallery()
        expect(1)
        // Cancelling keeps both the list entry and the stored row.
        longPress(0, DialogInterface.BUTTON_NEGATIVE)
        expect(1)
        assertEquals(1, rows(own))
        // Gone from the store before the user confirms (another app deleted it).
        app.contentResolver.delete(own, null, null)
        // The delete finds no row, so the toast reports the failure and the reload drops the stale
        // entry.
        longPress(0)
        assertEquals(app.getString(R.string.gallery_delete_error), ShadowToast.getTextOfLatestToast())
        expect(0)
    }
}
