/*
 * Gives typed access to the thumbnail image in one gallery item layout. inflate creates the view
 * and passes it to bind, which checks that the image is present and wraps it together with its
 * root, or throws naming the missing id.
 */
package com.jalnobex.focusfusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnobex.focusfusion.R;

public final class ItemGalleryBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView thumbnailImage;

    private ItemGalleryBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView thumbnailImage) {
        this.rootView = rootView;
        this.thumbnailImage = thumbnailImage;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemGalleryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemGalleryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the item's own root comes back; when attachToParent is true the
        // view is added to a parent that must not be null.
        View root = inflater.inflate(R.layout.item_gallery, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemGalleryBinding bind(@NonNull View rootView) {
        // On a missing view, leave the block with its id still in "id".
        int id;
        missingId: {
            id = R.id.thumbnailImage;
            ImageView thumbnailImage = ViewBindings.findChildViewById(rootView, id);
            if (thumbnailImage == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout for this cast to succeed; a binding is created
            // only after the image lookup succeeds, so thumbnailImage is never null.
            return new ItemGalleryBinding((ConstraintLayout) rootView, thumbnailImage);
        }
        // The resource name turns the numeric id into a readable one, for example
        // "com.jalnobex.focusfusion:id/thumbnailImage".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
