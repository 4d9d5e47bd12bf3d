/*
 * Binds the local results layout: a RecyclerView for results and a text view for the no-results
 * message, both resolved by id under a ConstraintLayout root. inflate always ends in bind, which
 * throws naming the first missing view, so a built instance has both fields set.
 */
package io.renrador.bacmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.renrador.bacmeter.R;

@SuppressWarnings("ALL")
public final class FragmentLocalResultsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView recyclerLocalResults;

    @NonNull
    public final TextView textNoResults;

    private FragmentLocalResultsBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView recyclerLocalResults, @NonNull TextView textNoResults) {
        this.rootView = rootView;
        this.recyclerLocalResults = recyclerLocalResults;
        this.textNoResults = textNoResults;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentLocalResultsBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so no container layout parameters and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentLocalResultsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached; addView attaches afterwards when asked, and needs a non-null parent
        // then.
        View root = inflater.inflate(R.layout.fragment_local_results, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentLocalResultsBinding bind(@NonNull View rootView) {
        int id;
        // The lookup order is recycler_local_results then text_no_results; id is set before each,
        // so if the recycler is missing the message names recycler_local_results and
        // text_no_results is never searched.
        missingId: {
            id = R.id.recycler_local_results;
            RecyclerView recyclerLocalResults = ViewBindings.findChildViewById(rootView, id);
            if (recyclerLocalResults == null) {
                break missingId;
            }
            id = R.id.text_no_results;
            TextView textNoResults = ViewBindings.findChildViewById(rootView, id);
            if (textNoResults == null) {
                break missingId;
            }
            // Throws ClassCastException if the root is not a ConstraintLayout.
            return new FragmentLocalResultsBinding((ConstraintLayout) rootView,
                    recyclerLocalResults, textNoResults);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
