/*
 * Holds typed references to the views of one item_result card: a details button and text views for
 * the BAC value, date and status. Both inflate variants end in bind, which looks up every child
 * once and builds a holder whose fields never change. getRoot returns the card itself, to be used
 * as the item's view.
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

public final class ItemResultBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton buttonViewDetails;

  @NonNull
  public final TextView textBacValue;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView textStatus;

  private ItemResultBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton buttonViewDetails, @NonNull TextView textBacValue,
      @NonNull TextView textDate, @NonNull TextView textStatus) {
    this.rootView = rootView;
    this.buttonViewDetails = buttonViewDetails;
    this.textBacValue = textBacValue;
    this.textDate = textDate;
    this.textStatus = textStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemResultBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params for, so the card's own
    // layout_ attributes are not applied here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params that match
    // the parent, and leaves attaching to the explicit addView below. The parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.item_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemResultBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A null lookup breaks out to the code after this block, and id still holds the id that
    // failed. Checks run in field order, so if text_date and text_status are both absent, only
    // text_date is reported.
    missingId: {
      id = R.id.button_view_details;
      MaterialButton buttonViewDetails = ViewBindings.findChildViewById(rootView, id);
      if (buttonViewDetails == null) {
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

      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout's root view is a MaterialCardView.
      return new ItemResultBinding((MaterialCardView) rootView, buttonViewDetails, textBacValue,
          textDate, textStatus);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
