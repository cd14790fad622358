/*
 * Binds the info screen's layout, R.layout.fragment_info, to typed fields for its header and info
 * container, both LinearLayouts under a ConstraintLayout root. inflate builds the view tree and
 * passes it to bind. bind looks up both ids in order and throws a NullPointerException naming the
 * first one it cannot find.
 */
package com.jalnobex.focusfusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnobex.focusfusion.R;

public final class FragmentInfoBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final LinearLayout header;
    public final LinearLayout infoContainer;

    private FragmentInfoBinding(@NonNull ConstraintLayout rootView,
                                @NonNull LinearLayout header,
                                @NonNull LinearLayout infoContainer) {
        this.rootView = rootView;
        this.header = header;
        this.infoContainer = infoContainer;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // The inflater never attaches here; the root is added to parent only when attachToParent
        // is true, which requires a non-null parent.
        View root = inflater.inflate(R.layout.fragment_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentInfoBinding bind(@NonNull View rootView) {
        // If header is missing, id still equals R.id.header when the error is built, so the
        // message names header, not infoContainer.
        int id = R.id.header;
        LinearLayout header = ViewBindings.findChildViewById(rootView, id);
        if (header != null) {
            id = R.id.infoContainer;
            LinearLayout infoContainer = ViewBindings.findChildViewById(rootView, id);
            if (infoContainer != null) {
                // The cast fails with ClassCastException unless the layout root is a
                // ConstraintLayout.
                return new FragmentInfoBinding((ConstraintLayout) rootView, header, infoContainer);
            }
        }

        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
