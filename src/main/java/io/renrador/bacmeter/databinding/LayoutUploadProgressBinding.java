/*
 * Holds typed references to the views of an upload progress overlay: title and message text views
 * and a progress bar, all inside a ConstraintLayout root. inflate feeds the inflated layout into
 * bind, which finds the children by id. The overlay field is not looked up; it is the root itself,
 * so it and getRoot return the same object.
 */
package io.renrador.bacmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.renrador.bacmeter.R;

public final class LayoutUploadProgressBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView uploadMessageTextView;

  @NonNull
  public final ProgressBar uploadProgressBar;

  /**
   * Refers to the same object as rootView; bind sets it from the root rather than finding it by
   * id.
   */
  @NonNull
  public final ConstraintLayout uploadProgressOverlay;

  @NonNull
  public final TextView uploadTitleTextView;

  private LayoutUploadProgressBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView uploadMessageTextView, @NonNull ProgressBar uploadProgressBar,
      @NonNull ConstraintLayout uploadProgressOverlay, @NonNull TextView uploadTitleTextView) {
    this.rootView = rootView;
    this.uploadMessageTextView = uploadMessageTextView;
    this.uploadProgressBar = uploadProgressBar;
    this.uploadProgressOverlay = uploadProgressOverlay;
    this.uploadTitleTextView = uploadTitleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutUploadProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent given, layout params from the root's layout_ attributes cannot be built
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutUploadProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params here, and addView attaches the view when asked to.
    // The parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_upload_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutUploadProgressBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A missing child exits the block with id naming that child. Checks run message, then progress
    // bar, then title, so the first absent one in that order is reported.
    missingId: {
      id = R.id.uploadMessageTextView;
      TextView uploadMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (uploadMessageTextView == null) {
        break missingId;
      }

      id = R.id.uploadProgressBar;
      ProgressBar uploadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressBar == null) {
        break missingId;
      }

      // No lookup happens here and id is not changed. The cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      ConstraintLayout uploadProgressOverlay = (ConstraintLayout) rootView;

      id = R.id.uploadTitleTextView;
      TextView uploadTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (uploadTitleTextView == null) {
        break missingId;
      }

      return new LayoutUploadProgressBinding((ConstraintLayout) rootView, uploadMessageTextView,
          uploadProgressBar, uploadProgressOverlay, uploadTitleTextView);
    }
    // Only the message, progress bar and title ids can reach this point, because the overlay is
    // never looked up by id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
