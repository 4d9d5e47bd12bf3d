/*
 * Binds the forgot-password dialog layout to typed fields for its email field and the input layout
 * around it. Both inflate methods end in bind, which looks up those two views and throws if either
 * is missing, so a built instance never holds a null field.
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

@SuppressWarnings("ALL")
public final class DialogForgotPasswordBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextInputEditText etEmailReset;

    @NonNull
    public final TextInputLayout tilEmailReset;

    private DialogForgotPasswordBinding(@NonNull LinearLayout rootView,
            @NonNull TextInputEditText etEmailReset, @NonNull TextInputLayout tilEmailReset) {
        this.rootView = rootView;
        this.etEmailReset = etEmailReset;
        this.tilEmailReset = tilEmailReset;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing no parent means no container layout parameters are applied and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches directly; addView does it afterwards when requested, and throws
        // NullPointerException if parent is null while attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_forgot_password, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogForgotPasswordBinding bind(@NonNull View rootView) {
        int id;
        // id is reassigned before each lookup, so the labelled break carries out the id of the
        // first view not found, which getResourceName turns into the exception text.
        missingId: {
            id = R.id.et_email_reset;
            TextInputEditText etEmailReset = ViewBindings.findChildViewById(rootView, id);
            if (etEmailReset == null) {
                break missingId;
            }
            id = R.id.til_email_reset;
            TextInputLayout tilEmailReset = ViewBindings.findChildViewById(rootView, id);
            if (tilEmailReset == null) {
                break missingId;
            }
            // Throws ClassCastException if the root is not a LinearLayout.
            return new DialogForgotPasswordBinding((LinearLayout) rootView, etEmailReset, tilEmailReset);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
