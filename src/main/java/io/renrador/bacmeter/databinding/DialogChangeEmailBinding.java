/*
 * Holds typed references to the views of the change-email dialog layout, found once by id so
 * callers need not look them up again. Callers either inflate the layout through one of the two
 * inflate methods, which both end in bind, or hand an already-inflated root to bind directly. bind
 * resolves the two text fields and the two input layouts and throws if any is absent, so every
 * public field is non-null once an instance exists.
 */
package io.renrador.bacmeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.renrador.bacmeter.R;

/**
 * Instances come only from bind, since the constructor is private; getRoot returns the root that
 * bind cast to LinearLayout.
 */
@SuppressWarnings("ALL")
public final class DialogChangeEmailBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextInputEditText editNewEmail;

    @NonNull
    public final TextInputEditText editPassword;

    @NonNull
    public final TextInputLayout layoutNewEmail;

    @NonNull
    public final TextInputLayout layoutPassword;

    private DialogChangeEmailBinding(@NonNull LinearLayout rootView,
            @NonNull TextInputEditText editNewEmail, @NonNull TextInputEditText editPassword,
            @NonNull TextInputLayout layoutNewEmail, @NonNull TextInputLayout layoutPassword) {
        this.rootView = rootView;
        this.editNewEmail = editNewEmail;
        this.editPassword = editPassword;
        this.layoutNewEmail = layoutNewEmail;
        this.layoutPassword = layoutPassword;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogChangeEmailBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root gets no layout parameters from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogChangeEmailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is always inflated unattached; parent, if any, only supplies layout parameters,
        // and addView attaches afterwards. A true attachToParent with a null parent makes addView
        // throw a NullPointerException.
        View root = inflater.inflate(R.layout.dialog_change_email, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogChangeEmailBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so a break leaves it naming the view that was not found;
        // if edit_new_email is found but edit_password is not, the message names edit_password.
        // Lookups run in a fixed order, so only the first missing view is reported.
        missingId: {
            id = R.id.edit_new_email;
            TextInputEditText editNewEmail = ViewBindings.findChildViewById(rootView, id);
            if (editNewEmail == null) {
                break missingId;
            }
            id = R.id.edit_password;
            TextInputEditText editPassword = ViewBindings.findChildViewById(rootView, id);
            if (editPassword == null) {
                break missingId;
            }
            id = R.id.layout_new_email;
            TextInputLayout layoutNewEmail = ViewBindings.findChildViewById(rootView, id);
            if (layoutNewEmail == null) {
                break missingId;
            }
            id = R.id.layout_password;
            TextInputLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
            if (layoutPassword == null) {
                break missingId;
            }
            // The cast throws ClassCastException when the root is not a LinearLayout.
            return new DialogChangeEmailBinding((LinearLayout) rootView, editNewEmail,
                    editPassword, layoutNewEmail, layoutPassword);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
