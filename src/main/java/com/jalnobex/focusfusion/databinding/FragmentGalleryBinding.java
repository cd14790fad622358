/*
 * Wraps the gallery screen's layout in typed fields. inflate creates the tree from
 * R.layout.fragment_gallery, and bind resolves five views by id: the empty-state text, the
 * RecyclerView, the title text, the subtitle text and the header row. bind checks each lookup in
 * turn and returns a binding only if all five are found. Otherwise it throws a
 * NullPointerException naming the first missing id. getRoot exposes the ConstraintLayout root so
 * it can be placed in a container.
 */
package com.jalnobex.focusfusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnobex.focusfusion.R;

public final class FragmentGalleryBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final TextView emptyStateText;
    public final RecyclerView galleryRecyclerView;
    public final TextView gallerySubtitle;
    public final TextView galleryTitle;
    public final LinearLayout header;

    /**
     * Called only from bind once all five lookups have succeeded, so each field is non-null for
     * the binding's lifetime.
     */
    private FragmentGalleryBinding(@NonNull ConstraintLayout rootView,
                                   @NonNull TextView emptyStateText,
                                   @NonNull RecyclerView galleryRecyclerView,
                                   @NonNull TextView gallerySubtitle,
                                   @NonNull TextView galleryTitle,
                                   @NonNull LinearLayout header) {
        this.rootView = rootView;
        this.emptyStateText = emptyStateText;
        this.galleryRecyclerView = galleryRecyclerView;
        this.gallerySubtitle = gallerySubtitle;
        this.galleryTitle = galleryTitle;
        this.header = header;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut with no parent and no attaching; the returned root still has to be added to a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // The inflater is told not to attach, so the root is added at most once, by the addView
        // below; attachToParent true with a null parent fails there.
        View root = inflater.inflate(R.layout.fragment_gallery, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentGalleryBinding bind(@NonNull View rootView) {
        // id always holds the id of the lookup in progress, so the failure message below names the
        // view that broke the chain, not the last one in the list.
        int id = R.id.emptyStateText;
        TextView emptyStateText = ViewBindings.findChildViewById(rootView, id);
        if (emptyStateText != null) {
            id = R.id.galleryRecyclerView;
            RecyclerView galleryRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (galleryRecyclerView != null) {
                id = R.id.gallerySubtitle;
                TextView gallerySubtitle = ViewBindings.findChildViewById(rootView, id);
                if (gallerySubtitle != null) {
                    id = R.id.galleryTitle;
                    TextView galleryTitle = ViewBindings.findChildViewById(rootView, id);
                    if (galleryTitle != null) {
                        id = R.id.header;
                        LinearLayout header = ViewBindings.findChildViewById(rootView, id);
                        if (header != null) {
                            // Requires the layout root to be a ConstraintLayout; another root type
                            // makes this cast throw ClassCastException.
                            return new FragmentGalleryBinding((ConstraintLayout) rootView,
                                    emptyStateText,
                                    galleryRecyclerView,
                                    gallerySubtitle,
                                    galleryTitle,
                                    header);
                        }
                    }
                }
            }
        }

        // Only reached when a lookup returned null. For example, with galleryTitle absent, id
        // equals R.id.galleryTitle, and its resource name is appended to the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
