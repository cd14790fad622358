/*
 * Shows the app's saved JPEG pictures from the media store as a list and lets the user view or
 * delete them. load() queries the store for rows in the app's DCIM folder, turns each row id into
 * a content uri and hands the list to GalleryAdapter, whose two callbacks lead to open() and,
 * through a confirmation dialog, to delete(). The list is rebuilt on every onResume and after
 * every delete attempt. An empty-state text tells a missing read permission apart from an empty
 * folder. The binding exists only between onCreateView and onDestroyView, so load() must run only
 * within that span.
 */
package com.jalnobex.focusfusion

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalnobex.focusfusion.databinding.FragmentGalleryBinding

/**
 * Lists the pictures that the camera page saved to DCIM/FocusFusion, newest first.
 */
class GalleryFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no views after they
     * are torn down.
     */
    private var _binding: FragmentGalleryBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * Built once per fragment rather than once per view, so it survives the view being recreated;
     * onViewCreated attaches it to each new RecyclerView.
     */
    private val adapter = GalleryAdapter(::open, ::confirmDelete)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentGalleryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.galleryRecyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the page is shown, so a picture captured meanwhile appears.
        load()
    }

    private fun load() {
        // The same read permission that CameraFragment asks for.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
        val items = mutableListOf<GalleryItem>()
        val granted = ContextCompat.checkSelfPermission(requireContext(), permission) ==
                PackageManager.PERMISSION_GRANTED
        if (granted) {
            // API 29+ saves by RELATIVE_PATH; older versions register the file path in DATA.
            val selection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?"
            else "${MediaStore.Images.Media.DATA} LIKE ?"
            // The pattern for each selection: on API 29+, any relative path that starts with the
            // folder, such as "DCIM/FocusFusion/"; before that, any absolute file path that
            // contains the folder between slashes.
            val folder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "DCIM/FocusFusion%" else "%/DCIM/FocusFusion/%"
            // Only _ID is projected, and the MIME condition keeps other formats in the folder out.
            // DATE_ADDED is in seconds, so two pictures saved within one second tie; _ID DESC then
            // puts the later insert first. A null cursor leaves the list empty, and use closes the
            // cursor.
            requireContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID),
                "$selection AND ${MediaStore.Images.Media.MIME_TYPE} = ?",
                arrayOf(folder, "image/jpeg"),
                "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Column 0 is _ID, the only projected column.
                    val id = cursor.getLong(0)
                    items += GalleryItem(id, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id))
                }
            }
        }
        // A new list is submitted on every call, so an empty one clears the grid, for example
        // after the permission is revoked.
        adapter.submitList(items)
        // The text depends on the permission and its visibility on the list: granted with no rows
        // shows gallery_empty, and denied always shows gallery_permission_required.
        binding.emptyStateText.text = getString(
            if (granted) R.string.gallery_empty else R.string.gallery_permission_required
        )
        binding.emptyStateText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun open(item: GalleryItem) {
        // Opens the picture in whatever app views JPEG images.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(item.uri, "image/jpeg")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant lets the viewing app open the content uri without a storage permission of
        // its own.
        startActivity(intent)
    }

    private fun confirmDelete(item: GalleryItem) {
        // The positive button reuses the title string as its label. Only that button calls delete;
        // the negative button just closes the dialog.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.gallery_delete_title)
            .setMessage(R.string.gallery_delete_message)
            .setPositiveButton(R.string.gallery_delete_title) { _, _ -> delete(item) }
            .setNegativeButton(R.string.gallery_cancel, null)
            .show()
    }

    private fun delete(item: GalleryItem) {
        // Deleting zero rows, for example because the row was already removed, counts as a
        // failure, and so does any thrown exception.
        val deleted = try {
            requireContext().contentResolver.delete(item.uri, null, null) > 0
        } catch (_: Exception) {
            false
        }
        if (!deleted) {
            Toast.makeText(requireContext(), R.string.gallery_delete_error, Toast.LENGTH_SHORT).show()
        }
        // Reloads whatever the outcome, so a row that vanished elsewhere also leaves the list.
        load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
