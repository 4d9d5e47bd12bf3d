/*
 * Holds typed references to the views of one item_test_result card: a nested badge card, a details
 * button, and text views for the BAC label, BAC value, date and serial. Each inflate call inflates
 * the layout and passes it to bind, which resolves all six children by id and stores them in a
 * holder whose fields never change. getRoot returns the outer card that the item displays.
 */
package io.renrador.bacmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.renrador.bacmeter.R;

public final class ItemTestResultBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * This is a separate MaterialCardView found inside the root card by its own id; it is not the
   * root view.
   */
  @NonNull
  public final MaterialCardView bacBadge;

  @NonNull
  public final MaterialButton btnViewDetails;

  @NonNull
  public final TextView textBacLabel;

  @NonNull
  public final TextView textBacValue;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView textSerial;

  private ItemTestResultBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView bacBadge, @NonNull MaterialButton btnViewDetails,
      @NonNull TextView textBacLabel, @NonNull TextView textBacValue, @NonNull TextView textDate,
      @NonNull TextView textSerial) {
    this.rootView = rootView;
    this.bacBadge = bacBadge;
    this.btnViewDetails = btnViewDetails;
    this.textBacLabel = textBacLabel;
    this.textBacValue = textBacValue;
    this.textDate = textDate;
    this.textSerial = textSerial;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTestResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent means the card's layout_ attributes get no matching layout params
    // until the card is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTestResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params, and the explicit addView below does the
    // attaching. If attachToParent is true, the parent must not be null.
    View root = inflater.inflate(R.layout.item_test_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTestResultBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Six lookups run in field order, and the first null one exits the block with its id kept. If
    // both btn_view_details and text_serial are absent, only btn_view_details is named in the
    // error.
    missingId: {
      id = R.id.bac_badge;
      MaterialCardView bacBadge = ViewBindings.findChildViewById(rootView, id);
      if (bacBadge == null) {
        break missingId;
      }

      id = R.id.btn_view_details;
      MaterialButton btnViewDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnViewDetails == null) {
        break missingId;
      }

      id = R.id.text_bac_label;
      TextView textBacLabel = ViewBindings.findChildViewById(rootView, id);
      if (textBacLabel == null) {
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

      id = R.id.text_serial;
      TextView textSerial = ViewBindings.findChildViewById(rootView, id);
      if (textSerial == null) {
        break missingId;
      }

      // Creating the holder needs the root to be a MaterialCardView, or the cast throws
      // ClassCastException.
      return new ItemTestResultBinding((MaterialCardView) rootView, bacBadge, btnViewDetails,
          textBacLabel, textBacValue, textDate, textSerial);
    }
    // The name comes from the id that failed, turned into its package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
