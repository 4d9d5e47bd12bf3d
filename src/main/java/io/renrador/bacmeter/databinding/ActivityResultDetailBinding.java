/*
 * View binding for the result detail layout. inflate builds the layout and hands its root to bind,
 * which looks up each required child by id and passes them to the private constructor. If any
 * child is missing, bind throws and names that id, so every public field of a returned binding is
 * non-null. getRoot returns the ScrollView at the top of the layout.
 */
package io.renrador.bacmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.renrador.bacmeter.R;

/**
 * Binding for R.layout.activity_result_detail: the BAC badge and value, the date, serial and id
 * lines, and the video card with its thumbnail, player and play button.
 */
@SuppressWarnings("ALL")
public final class ActivityResultDetailBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialCardView bacBadge;

    @NonNull
    public final ImageButton btnPlay;

    @NonNull
    public final MaterialCardView cardVideo;

    @NonNull
    public final TextView textBacValue;

    @NonNull
    public final TextView textDate;

    @NonNull
    public final TextView textId;

    @NonNull
    public final TextView textSerial;

    @NonNull
    public final ImageView videoThumbnail;

    @NonNull
    public final VideoView videoView;

    /**
     * Private, so instances come only from bind, directly or through inflate.
     */
    private ActivityResultDetailBinding(@NonNull ScrollView rootView, @NonNull MaterialCardView bacBadge, @NonNull ImageButton btnPlay, @NonNull MaterialCardView cardVideo, @NonNull TextView textBacValue, @NonNull TextView textDate, @NonNull TextView textId, @NonNull TextView textSerial, @NonNull ImageView videoThumbnail, @NonNull VideoView videoView) {
        this.rootView = rootView;
        this.bacBadge = bacBadge;
        this.btnPlay = btnPlay;
        this.cardVideo = cardVideo;
        this.textBacValue = textBacValue;
        this.textDate = textDate;
        this.textId = textId;
        this.textSerial = textSerial;
        this.videoThumbnail = videoThumbnail;
        this.videoView = videoView;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityResultDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout parameters are not resolved against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityResultDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching even when attaching is asked for, because attaching here
        // would return the parent instead of the layout's root; addView below attaches it
        // afterwards.
        View root = inflater.inflate(R.layout.activity_result_detail, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or this call throws.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityResultDetailBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so the error after the block names the view that
        // failed.
        int id;
        // A labeled block: each failed lookup breaks out past the return to the throw.
        missingId: {
            id = R.id.bac_badge;
            // Searches the descendants of rootView for the id; null means the layout lacks that
            // view.
            MaterialCardView bacBadge = ViewBindings.findChildViewById(rootView, id);
            if (bacBadge == null) {
                break missingId;
            }
            id = R.id.btn_play;
            ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
            if (btnPlay == null) {
                break missingId;
            }
            id = R.id.card_video;
            MaterialCardView cardVideo = ViewBindings.findChildViewById(rootView, id);
            if (cardVideo == null) {
                break missingId;
            }
            id = R.id.text_bac_value;
            TextView textBacValue = ViewBindings.findChildViewById(rootView, id);
            if (textBacValue == null) {
                break missingId;
            }
            id = R.id.text_date;
            TextView textDate = ViewBindings.findChildViewById(rootView, id);
            if (textDate == null) {
                break missingId;
            }
            id = R.id.text_id;
            TextView textId = ViewBindings.findChildViewById(rootView, id);
            if (textId == null) {
                break missingId;
            }
            id = R.id.text_serial;
            TextView textSerial = ViewBindings.findChildViewById(rootView, id);
            if (textSerial == null) {
                break missingId;
            }
            id = R.id.video_thumbnail;
            ImageView videoThumbnail = ViewBindings.findChildViewById(rootView, id);
            if (videoThumbnail == null) {
                break missingId;
            }
            id = R.id.video_view;
            VideoView videoView = ViewBindings.findChildViewById(rootView, id);
            if (videoView == null) {
                break missingId;
            }
            // The cast requires the layout's root to be a ScrollView; any other root type throws
            // ClassCastException here.
            return new ActivityResultDetailBinding((ScrollView) rootView, bacBadge, btnPlay, cardVideo, textBacValue, textDate, textId, textSerial, videoThumbnail, videoView);
        }
        // getResourceName gives the full name, such as io.renrador.bacmeter:id/btn_play for
        // R.id.btn_play.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as a NullPointerException, so a missing view shows up as a crash at binding time.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
