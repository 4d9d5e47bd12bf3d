/*
 * Collects the views of the device screen, namely connection and test buttons, battery, serial and
 * status readouts, a BAC value badge, a camera preview with its card, a test progress card and an
 * included upload-progress overlay, into one object with a typed field per view. The inflate
 * methods create the ConstraintLayout root and hand it to bind; bind finds eighteen views by id in
 * a fixed order, throwing on the first one it cannot find. The overlay is found as a plain View
 * and wrapped in a nested LayoutUploadProgressBinding, so its inner views are reached through
 * uploadProgressOverlay rather than through fields here.
 */
package io.renrador.bacmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.renrador.bacmeter.R;

/**
 * The private constructor means instances are built only by bind, after every lookup succeeded, so
 * all eighteen public fields are non-null.
 */
@SuppressWarnings("ALL")
public final class FragmentDeviceBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final CardView bacBadge;

    @NonNull
    public final TextView bacValue;

    @NonNull
    public final ImageView batteryIcon;

    @NonNull
    public final TextView batteryLabel;

    @NonNull
    public final TextView batteryValue;

    @NonNull
    public final MaterialButton buttonConnect;

    @NonNull
    public final MaterialButton buttonDisconnect;

    @NonNull
    public final MaterialButton buttonTakeTest;

    @NonNull
    public final PreviewView cameraPreview;

    @NonNull
    public final CardView cameraPreviewCard;

    @NonNull
    public final MaterialCardView deviceStatusCard;

    @NonNull
    public final TextView serialLabel;

    @NonNull
    public final TextView serialValue;

    @NonNull
    public final TextView statusLabel;

    @NonNull
    public final TextView statusValue;

    @NonNull
    public final CardView testProgressCard;

    @NonNull
    public final TextView testProgressLabel;

    /**
     * Holds a nested binding rather than a View; it is built from the view found under
     * upload_progress_overlay, and the overlay's own children are reached through it.
     */
    @NonNull
    public final LayoutUploadProgressBinding uploadProgressOverlay;

    /**
     * Arguments follow the same order as the lookups in bind; since many share a type (eight
     * TextViews, three CardViews, three MaterialButtons), swapping two of them would still compile
     * but wire the wrong views to the fields.
     */
    private FragmentDeviceBinding(@NonNull ConstraintLayout rootView, @NonNull CardView bacBadge,
            @NonNull TextView bacValue, @NonNull ImageView batteryIcon,
            @NonNull TextView batteryLabel, @NonNull TextView batteryValue,
            @NonNull MaterialButton buttonConnect, @NonNull MaterialButton buttonDisconnect,
            @NonNull MaterialButton buttonTakeTest, @NonNull PreviewView cameraPreview,
            @NonNull CardView cameraPreviewCard, @NonNull MaterialCardView deviceStatusCard,
            @NonNull TextView serialLabel, @NonNull TextView serialValue,
            @NonNull TextView statusLabel, @NonNull TextView statusValue,
            @NonNull CardView testProgressCard, @NonNull TextView testProgressLabel,
            @NonNull LayoutUploadProgressBinding uploadProgressOverlay) {
        this.rootView = rootView;
        this.bacBadge = bacBadge;
        this.bacValue = bacValue;
        this.batteryIcon = batteryIcon;
        this.batteryLabel = batteryLabel;
        this.batteryValue = batteryValue;
        this.buttonConnect = buttonConnect;
        this.buttonDisconnect = buttonDisconnect;
        this.buttonTakeTest = buttonTakeTest;
        this.cameraPreview = cameraPreview;
        this.cameraPreviewCard = cameraPreviewCard;
        this.deviceStatusCard = deviceStatusCard;
        this.serialLabel = serialLabel;
        this.serialValue = serialValue;
        this.statusLabel = statusLabel;
        this.statusValue = statusValue;
        this.testProgressCard = testProgressCard;
        this.testProgressLabel = testProgressLabel;
        this.uploadProgressOverlay = uploadProgressOverlay;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attachment, so no container layout parameters are applied to the root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated unattached even when a parent is given; the parent only supplies
        // layout parameters, and addView attaches afterwards. Passing attachToParent true with a
        // null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.fragment_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentDeviceBinding bind(@NonNull View rootView) {
        int id;
        // id is set before every lookup, so a break out of this block leaves it holding the first
        // id whose view was not found; if every view through button_connect is present but
        // button_disconnect is missing, the message names button_disconnect and the remaining
        // eleven lookups never run.
        missingId: {
            id = R.id.bac_badge;
            CardView bacBadge = ViewBindings.findChildViewById(rootView, id);
            if (bacBadge == null) {
                break missingId;
            }
            id = R.id.bac_value;
            TextView bacValue = ViewBindings.findChildViewById(rootView, id);
            if (bacValue == null) {
                break missingId;
            }
            id = R.id.battery_icon;
            ImageView batteryIcon = ViewBindings.findChildViewById(rootView, id);
            if (batteryIcon == null) {
                break missingId;
            }
            id = R.id.battery_label;
            TextView batteryLabel = ViewBindings.findChildViewById(rootView, id);
            if (batteryLabel == null) {
                break missingId;
            }
            id = R.id.battery_value;
            TextView batteryValue = ViewBindings.findChildViewById(rootView, id);
            if (batteryValue == null) {
                break missingId;
            }
            id = R.id.button_connect;
            MaterialButton buttonConnect = ViewBindings.findChildViewById(rootView, id);
            if (buttonConnect == null) {
                break missingId;
            }
            id = R.id.button_disconnect;
            MaterialButton buttonDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (buttonDisconnect == null) {
                break missingId;
            }
            id = R.id.button_take_test;
            MaterialButton buttonTakeTest = ViewBindings.findChildViewById(rootView, id);
            if (buttonTakeTest == null) {
                break missingId;
            }
            id = R.id.camera_preview;
            PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
            if (cameraPreview == null) {
                break missingId;
            }
            id = R.id.camera_preview_card;
            CardView cameraPreviewCard = ViewBindings.findChildViewById(rootView, id);
            if (cameraPreviewCard == null) {
                break missingId;
            }
            id = R.id.device_status_card;
            MaterialCardView deviceStatusCard = ViewBindings.findChildViewById(rootView, id);
            if (deviceStatusCard == null) {
                break missingId;
            }
            id = R.id.serial_label;
            TextView serialLabel = ViewBindings.findChildViewById(rootView, id);
            if (serialLabel == null) {
                break missingId;
            }
            id = R.id.serial_value;
            TextView serialValue = ViewBindings.findChildViewById(rootView, id);
            if (serialValue == null) {
                break missingId;
            }
            id = R.id.status_label;
            TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
            if (statusLabel == null) {
                break missingId;
            }
            id = R.id.status_value;
            TextView statusValue = ViewBindings.findChildViewById(rootView, id);
            if (statusValue == null) {
                break missingId;
            }
            id = R.id.test_progress_card;
            CardView testProgressCard = ViewBindings.findChildViewById(rootView, id);
            if (testProgressCard == null) {
                break missingId;
            }
            id = R.id.test_progress_label;
            TextView testProgressLabel = ViewBindings.findChildViewById(rootView, id);
            if (testProgressLabel == null) {
                break missingId;
            }
            id = R.id.upload_progress_overlay;
            // Typed as plain View since it is not stored itself; the nested binding below is built
            // from it.
            View uploadProgressOverlay = ViewBindings.findChildViewById(rootView, id);
            if (uploadProgressOverlay == null) {
                break missingId;
            }
            // Built only after the overlay view is found, so any checks
            // LayoutUploadProgressBinding.bind makes on the overlay's own children run here,
            // before the outer binding exists.
            LayoutUploadProgressBinding binding = LayoutUploadProgressBinding
                    .bind(uploadProgressOverlay);
            // ClassCastException here if the root is not a ConstraintLayout, even after all
            // lookups passed.
            return new FragmentDeviceBinding((ConstraintLayout) rootView, bacBadge, bacValue,
                    batteryIcon, batteryLabel, batteryValue, buttonConnect, buttonDisconnect,
                    buttonTakeTest, cameraPreview, cameraPreviewCard, deviceStatusCard,
                    serialLabel, serialValue, statusLabel, statusValue, testProgressCard,
                    testProgressLabel, binding);
        }
        // getResourceName turns the numeric id into its resource name for the message; the
        // exception is a NullPointerException even though no null was dereferenced.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
