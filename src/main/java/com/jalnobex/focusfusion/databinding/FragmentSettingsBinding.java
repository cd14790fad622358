/*
 * Connects the settings screen's inflated layout to typed, non-null references for its radio
 * groups, radio buttons, switches and header row. Callers either inflate the layout through
 * inflate, which hands the new view to bind, or pass an existing view straight to bind. bind looks
 * up every required view under the root, one id at a time. It then either builds the binding
 * through the private constructor or throws with the name of the first id it could not find. After
 * construction the object only holds the found views, and getRoot returns the root that was bound.
 */
package com.jalnobex.focusfusion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.jalnobex.focusfusion.R;

/**
 * Every public field is final and set once in the constructor, and the constructor is private, so
 * each instance comes from bind with all its views already checked as present.
 */
public final class FragmentSettingsBinding implements ViewBinding {
    /**
     * Same object as the view given to bind, narrowed to ConstraintLayout; it is reachable from
     * outside only through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RadioGroup cameraRadioGroup;

    @NonNull
    public final MaterialSwitch exposureFusionSwitch;

    @NonNull
    public final LinearLayout header;

    @NonNull
    public final MaterialSwitch highQualitySwitch;

    @NonNull
    public final RadioButton langDe;

    @NonNull
    public final RadioButton langEn;

    @NonNull
    public final RadioButton langEs;

    @NonNull
    public final RadioButton langFr;

    @NonNull
    public final RadioButton langHi;

    @NonNull
    public final RadioButton langZh;

    /**
     * The language buttons are looked up by their own ids rather than taken from this group, so
     * each one is checked for presence separately.
     */
    @NonNull
    public final RadioGroup languageRadioGroup;

    @NonNull
    public final RadioButton radioDark;

    @NonNull
    public final RadioButton radioLight;

    @NonNull
    public final RadioButton radioSystem;

    @NonNull
    public final RadioGroup themeRadioGroup;

    @NonNull
    public final MaterialSwitch zoomFusionSwitch;

    /**
     * Reached only from the last step of bind, after every lookup has returned a view, which is
     * what keeps the non-null annotations true.
     */
    private FragmentSettingsBinding(@NonNull ConstraintLayout rootView,
            @NonNull RadioGroup cameraRadioGroup, @NonNull MaterialSwitch exposureFusionSwitch,
            @NonNull LinearLayout header, @NonNull MaterialSwitch highQualitySwitch,
            @NonNull RadioButton langDe, @NonNull RadioButton langEn, @NonNull RadioButton langEs,
            @NonNull RadioButton langFr, @NonNull RadioButton langHi, @NonNull RadioButton langZh,
            @NonNull RadioGroup languageRadioGroup, @NonNull RadioButton radioDark,
            @NonNull RadioButton radioLight, @NonNull RadioButton radioSystem,
            @NonNull RadioGroup themeRadioGroup, @NonNull MaterialSwitch zoomFusionSwitch) {
        this.rootView = rootView;
        this.cameraRadioGroup = cameraRadioGroup;
        this.exposureFusionSwitch = exposureFusionSwitch;
        this.header = header;
        this.highQualitySwitch = highQualitySwitch;
        this.langDe = langDe;
        this.langEn = langEn;
        this.langEs = langEs;
        this.langFr = langFr;
        this.langHi = langHi;
        this.langZh = langZh;
        this.languageRadioGroup = languageRadioGroup;
        this.radioDark = radioDark;
        this.radioLight = radioLight;
        this.radioSystem = radioSystem;
        this.themeRadioGroup = themeRadioGroup;
        this.zoomFusionSwitch = zoomFusionSwitch;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and no attaching, so the returned root is detached and gets no layout
        // parameters from a parent; the caller adds it to a hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With false as the last argument, inflate returns the layout's own root view, which bind
        // needs, instead of the parent; a non-null parent still supplies layout parameters for it.
        View root = inflater.inflate(R.layout.fragment_settings, parent, false);
        if (attachToParent) {
            // Attaching is done by hand after inflation, so a true flag needs a non-null parent,
            // since addView is called on it directly.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves all required views before creating anything, so a layout lacking any one of these
     * ids fails at bind time with a named id rather than later when a field is used.
     */
    @NonNull
    public static FragmentSettingsBinding bind(@NonNull View rootView) {
        // On the first missing view, leave the block with its id still in "id".
        int id;
        missingId: {
            // The order of these checks decides which id is reported: if both header and langDe
            // are missing, header is named, because its check runs first and ends the block.
            id = R.id.cameraRadioGroup;
            RadioGroup cameraRadioGroup = ViewBindings.findChildViewById(rootView, id);
            if (cameraRadioGroup == null) {
                break missingId;
            }

            id = R.id.exposureFusionSwitch;
            MaterialSwitch exposureFusionSwitch = ViewBindings.findChildViewById(rootView, id);
            if (exposureFusionSwitch == null) {
                break missingId;
            }

            id = R.id.header;
            LinearLayout header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.highQualitySwitch;
            MaterialSwitch highQualitySwitch = ViewBindings.findChildViewById(rootView, id);
            if (highQualitySwitch == null) {
                break missingId;
            }

            id = R.id.langDe;
            RadioButton langDe = ViewBindings.findChildViewById(rootView, id);
            if (langDe == null) {
                break missingId;
            }

            id = R.id.langEn;
            RadioButton langEn = ViewBindings.findChildViewById(rootView, id);
            if (langEn == null) {
                break missingId;
            }

            id = R.id.langEs;
            RadioButton langEs = ViewBindings.findChildViewById(rootView, id);
            if (langEs == null) {
                break missingId;
            }

            id = R.id.langFr;
            RadioButton langFr = ViewBindings.findChildViewById(rootView, id);
            if (langFr == null) {
                break missingId;
            }

            id = R.id.langHi;
            RadioButton langHi = ViewBindings.findChildViewById(rootView, id);
            if (langHi == null) {
                break missingId;
            }

            id = R.id.langZh;
            RadioButton langZh = ViewBindings.findChildViewById(rootView, id);
            if (langZh == null) {
                break missingId;
            }

            id = R.id.languageRadioGroup;
            RadioGroup languageRadioGroup = ViewBindings.findChildViewById(rootView, id);
            if (languageRadioGroup == null) {
                break missingId;
            }

            id = R.id.radioDark;
            RadioButton radioDark = ViewBindings.findChildViewById(rootView, id);
            if (radioDark == null) {
                break missingId;
            }

            id = R.id.radioLight;
            RadioButton radioLight = ViewBindings.findChildViewById(rootView, id);
            if (radioLight == null) {
                break missingId;
            }

            id = R.id.radioSystem;
            RadioButton radioSystem = ViewBindings.findChildViewById(rootView, id);
            if (radioSystem == null) {
                break missingId;
            }

            id = R.id.themeRadioGroup;
            RadioGroup themeRadioGroup = ViewBindings.findChildViewById(rootView, id);
            if (themeRadioGroup == null) {
                break missingId;
            }

            id = R.id.zoomFusionSwitch;
            MaterialSwitch zoomFusionSwitch = ViewBindings.findChildViewById(rootView, id);
            if (zoomFusionSwitch == null) {
                break missingId;
            }

            // The cast assumes the bound view is itself a ConstraintLayout; any other root type
            // fails here with a ClassCastException instead of the missing-view message.
            return new FragmentSettingsBinding((ConstraintLayout) rootView, cameraRadioGroup,
                    exposureFusionSwitch, header, highQualitySwitch, langDe, langEn, langEs, langFr,
                    langHi, langZh, languageRadioGroup, radioDark, radioLight, radioSystem,
                    themeRadioGroup, zoomFusionSwitch);
        }
        // The full resource name has the form "package:id/entry". A missing header gives
        // "com.jalnobex.focusfusion:id/header".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
