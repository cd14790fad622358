/*
 * Gives the camera screen typed access to its nine child views and its ConstraintLayout root.
 * inflate builds the tree from R.layout.fragment_camera and passes it to bind, which resolves each
 * view by id in a fixed order. The lookups run as a chain of nested null checks. The first missing
 * id stops the chain and is reported through a NullPointerException, so a binding is never built
 * with a null field. The private constructor sets each field once, and callers read the views
 * through these final fields.
 */
package com.jalnobex.focusfusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.jalnobex.focusfusion.R;

public final class FragmentCameraBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final MaterialButton captureButton;
    public final LinearLayout header;
    public final PreviewView previewView;
    public final ProgressBar progressBar;
    /**
     * Typed as a plain View, so any kind of widget with this id in the layout is accepted.
     */
    public final View recordingDot;

    public final MaterialButton resetButton;
    public final ImageView resultImage;
    public final TextView statusText;
    public final TextView subtitleText;

    /**
     * Only bind calls this, after every lookup has returned non-null, so none of these arguments
     * is null.
     */
    private FragmentCameraBinding(@NonNull ConstraintLayout rootView,
                                  @NonNull MaterialButton captureButton,
                                  @NonNull LinearLayout header,
                                  @NonNull PreviewView previewView,
                                  @NonNull ProgressBar progressBar,
                                  @NonNull View recordingDot,

                                  @NonNull MaterialButton resetButton,
                                  @NonNull ImageView resultImage,
                                  @NonNull TextView statusText,
                                  @NonNull TextView subtitleText) {
        this.rootView = rootView;
        this.captureButton = captureButton;
        this.header = header;
        this.previewView = previewView;
        this.progressBar = progressBar;
        this.recordingDot = recordingDot;
        this.resetButton = resetButton;
        this.resultImage = resultImage;

        this.statusText = statusText;
        this.subtitleText = subtitleText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attaching; the caller adds getRoot to a container
        // itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // false keeps the inflater from adding the root; the explicit addView below does it once
        // when requested, and it needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_camera, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCameraBinding bind(@NonNull View rootView) {
        // id is updated before each lookup so that, after a failure, it still names the view that
        // was missing. The order of these lookups therefore decides which view is reported when
        // several are absent.
        int id = R.id.captureButton;
        MaterialButton captureButton = ViewBindings.findChildViewById(rootView, id);
        if (captureButton != null) {
            id = R.id.header;
            LinearLayout header = ViewBindings.findChildViewById(rootView, id);
            if (header != null) {
                id = R.id.previewView;
                PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
                if (previewView != null) {
                    id = R.id.progressBar;
                    ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                    if (progressBar != null) {
                        id = R.id.recordingDot;
                        // Every other lookup is assigned to its declared widget type and throws
                        // ClassCastException on a type mismatch; this one takes any View.
                        View recordingDot = ViewBindings.findChildViewById(rootView, id);
                        if (recordingDot != null) {

                            id = R.id.resetButton;
                            MaterialButton resetButton = ViewBindings.findChildViewById(rootView, id);
                            if (resetButton != null) {
                                id = R.id.resultImage;
                                ImageView resultImage = ViewBindings.findChildViewById(rootView, id);
                                if (resultImage != null) {

                                    id = R.id.statusText;
                                    TextView statusText = ViewBindings.findChildViewById(rootView, id);
                                    if (statusText != null) {
                                        id = R.id.subtitleText;
                                        TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
                                        if (subtitleText != null) {
                                            // The cast requires the layout's top element to be a
                                            // ConstraintLayout; any other root type throws
                                            // ClassCastException here.
                                            return new FragmentCameraBinding((ConstraintLayout) rootView,
                                                    captureButton,
                                                    header,
                                                    previewView,
                                                    progressBar,
                                                    recordingDot,
                                                    resetButton,
                                                    resultImage,
                                                    statusText,
                                                    subtitleText);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only reached after a null lookup. For example, if statusText is absent, every earlier
        // check passed and id equals R.id.statusText, so its resource name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
