/*
 * Gives typed access to the cloud results screen layout: a loading spinner, the results list, the
 * pull-to-refresh container and an empty-results message. inflate creates the ConstraintLayout
 * root and passes it to bind, which finds all four views by id and throws naming the first one it
 * cannot find; callers may also call bind on a root they inflated themselves. Because bind checks
 * each lookup, every public field of a built instance is non-null.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.renrador.bacmeter.R;

@SuppressWarnings("ALL")
public final class FragmentCloudResultsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ProgressBar progressLoading;

    @NonNull
    public final RecyclerView recyclerCloudResults;

    @NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;

    @NonNull
    public final TextView textNoResults;

    private FragmentCloudResultsBinding(@NonNull ConstraintLayout rootView,
            @NonNull ProgressBar progressLoading, @NonNull RecyclerView recyclerCloudResults,
            @NonNull SwipeRefreshLayout swipeRefreshLayout, @NonNull TextView textNoResults) {
        this.rootView = rootView;
        this.progressLoading = progressLoading;
        this.recyclerCloudResults = recyclerCloudResults;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.textNoResults = textNoResults;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCloudResultsBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attachment, so the root receives no container layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentCloudResultsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView; a true attachToParent requires a non-null parent or
        // addView throws NullPointerException.
        View root = inflater.inflate(R.layout.fragment_cloud_results, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCloudResultsBinding bind(@NonNull View rootView) {
        int id;
        // Views are looked up in field order, with id updated before each lookup so that a break
        // leaves it on the missing view. If progress_loading and recycler_cloud_results are found
        // but swipe_refresh_layout is not, the message names swipe_refresh_layout and
        // text_no_results is never searched.
        missingId: {
            id = R.id.progress_loading;
            ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
            if (progressLoading == null) {
                break missingId;
            }
            id = R.id.recycler_cloud_results;
            RecyclerView recyclerCloudResults = ViewBindings.findChildViewById(rootView, id);
            if (recyclerCloudResults == null) {
                break missingId;
            }
            id = R.id.swipe_refresh_layout;
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }
            id = R.id.text_no_results;
            TextView textNoResults = ViewBindings.findChildViewById(rootView, id);
            if (textNoResults == null) {
                break missingId;
            }
            // A root that is not a ConstraintLayout fails here with ClassCastException even when
            // all four views were found.
            return new FragmentCloudResultsBinding((ConstraintLayout) rootView, progressLoading,
                    recyclerCloudResults, swipeRefreshLayout, textNoResults);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
