/*
 * Shows gallery items in a RecyclerView and diffs submitted lists by item id and uri. Each bind
 * loads a thumbnail from the content resolver, using loadThumbnail on Android 10 and later and the
 * legacy MediaStore thumbnail call before that. When no bitmap comes back, the row falls back to
 * setting the uri directly. Click and long-click listeners pass the bound item to the constructor
 * callbacks.
 */
package com.jalnobex.focusfusion

import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jalnobex.focusfusion.databinding.ItemGalleryBinding

/**
 * Adapter for displaying gallery items in a RecyclerView.
 *
 * @param onClick A callback invoked when a gallery item is clicked.
 * The clicked [GalleryItem] is passed as a parameter.
 * @param onLongClick A callback invoked when a gallery item is long-clicked.
 * The long-clicked [GalleryItem] is passed as a parameter.
 *
 * See Also:
 * - [ListAdapter]
 * - [GalleryItem]
 */
class GalleryAdapter(
    private val onClick: (GalleryItem) -> Unit,
    private val onLongClick: (GalleryItem) -> Unit
) :
    ListAdapter<GalleryItem, GalleryAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // Passing parent with attach false applies the row's layout params, while RecyclerView
        // adds the view itself.
        val binding = ItemGalleryBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    class DiffCallback : DiffUtil.ItemCallback<GalleryItem>() {
        override fun areItemsTheSame(
            oldItem: GalleryItem,
            newItem: GalleryItem
        ) = oldItem.id == newItem.id

        /**
         * Only the uri is compared, so a change in any other field with the same id and uri does
         * not rebind the row.
         */
        override fun areContentsTheSame(
            oldItem: GalleryItem,
            newItem: GalleryItem
        ) = oldItem.uri == newItem.uri
    }

    /**
     * Declared inner so bind can reach the adapter's onClick and onLongClick.
     */
    inner class ViewHolder(private val binding: ItemGalleryBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: GalleryItem) {
            val thumbnail: Bitmap? = when {
                // loadThumbnail throws when no thumbnail can be produced, and that case is mapped
                // to null here.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> try {
                    binding.thumbnailImage.context.contentResolver
                        .loadThumbnail(item.uri, Size(200, 200), null)
                } catch (e: Exception) {
                    null
                }

                else -> MediaStore.Images.Thumbnails.getThumbnail(
                    binding.thumbnailImage.context.contentResolver,
                    item.id,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    null
                )
            }
            if (thumbnail != null) {
                binding.thumbnailImage.setImageBitmap(thumbnail)
            } else {
                binding.thumbnailImage.setImageURI(item.uri)
            }
            // Listeners are set again on each bind, so a recycled holder reports its current item.
            binding.root.setOnClickListener { onClick(item) }
            binding.root.setOnLongClickListener {
                onLongClick(item)
                // Returning true consumes the long press.
                true
            }
        }
    }
}
