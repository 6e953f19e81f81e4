// Written as view binding generates it for res/layout/screen_sign_in.xml (the Maven build runs no binding compiler).
package com.sap.cloud.mobile.onboarding.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.cloud.mobile.fiori.formcell.SimplePropertyFormCell;
import com.sap.cloud.mobile.onboarding.R;

/**
 * Typed references to the views of the sign-in layout, each looked up once by ID. The constructor
 * is private, so instances come only from inflate or bind, and bind checks every view before one
 * is built.
 */
public final class ScreenSignInBinding {
    /**
     * The layout's root, returned by getRoot. The other views are public fields.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView imageAvatar;

    @NonNull
    public final RecyclerView localUserList;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final SimplePropertyFormCell signInPasscodeCell;

    @NonNull
    public final ConstraintLayout signInScreenContainer;

    @NonNull
    public final TextView signInScreenEmail;

    @NonNull
    public final Button signInScreenForgetPasscodeButton;

    @NonNull
    public final Button signInScreenOkButton;

    @NonNull
    public final Button signInScreenSwitchAccountButton;

    @NonNull
    public final TextView signInScreenTitle;

    @NonNull
    public final TextView signInScreenUserName;

    @NonNull
    public final CheckBox signInUpdateBiometric;

    /**
     * Only stores the references. All the checks for missing views happen in bind, which is the
     * only caller.
     */
    private ScreenSignInBinding(@NonNull FrameLayout rootView, @NonNull TextView imageAvatar,
            @NonNull RecyclerView localUserList, @NonNull ProgressBar progressBar,
            @NonNull SimplePropertyFormCell signInPasscodeCell, @NonNull ConstraintLayout signInScreenContainer,
            @NonNull TextView signInScreenEmail, @NonNull Button signInScreenForgetPasscodeButton,
            @NonNull Button signInScreenOkButton, @NonNull Button signInScreenSwitchAccountButton,
            @NonNull TextView signInScreenTitle, @NonNull TextView signInScreenUserName,
            @NonNull CheckBox signInUpdateBiometric) {
        this.rootView = rootView;
        this.imageAvatar = imageAvatar;
        this.localUserList = localUserList;
        this.progressBar = progressBar;
        this.signInPasscodeCell = signInPasscodeCell;
        this.signInScreenContainer = signInScreenContainer;
        this.signInScreenEmail = signInScreenEmail;
        this.signInScreenForgetPasscodeButton = signInScreenForgetPasscodeButton;
        this.signInScreenOkButton = signInScreenOkButton;
        this.signInScreenSwitchAccountButton = signInScreenSwitchAccountButton;
        this.signInScreenTitle = signInScreenTitle;
        this.signInScreenUserName = signInScreenUserName;
        this.signInUpdateBiometric = signInUpdateBiometric;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ScreenSignInBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and does not attach, so the caller decides where the returned root
        // goes.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScreenSignInBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated unattached and added by hand afterwards. This is because
        // inflating with attach set to true would return the parent instead of the layout's own
        // root, which bind needs. When attachToParent is true, parent must not be null, or addView
        // throws.
        View root = inflater.inflate(R.layout.screen_sign_in, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding the freshly inflated root fails only if the layout lacks one of the IDs below.
        return bind(root);
    }

    @NonNull
    public static ScreenSignInBinding bind(@NonNull View rootView) {
        // Holds the ID of the view currently being looked up, so that after a break the error
        // message names exactly the view that was missing.
        int id;
        // Labelled block: the first missing view breaks out to the error path below, while success
        // returns from inside. Views are checked in field order, and only the first missing one is
        // reported.
        missingId:
        {
            id = R.id.imageAvatar;
            // findViewById searches rootView and all its descendants.
            TextView imageAvatar = rootView.findViewById(id);
            if (imageAvatar == null) {
                break missingId;
            }

            // Every lookup below follows the same pattern: set id, find, break if null.
            id = R.id.local_user_list;
            RecyclerView localUserList = rootView.findViewById(id);
            if (localUserList == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = rootView.findViewById(id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.sign_in_passcode_cell;
            SimplePropertyFormCell signInPasscodeCell = rootView.findViewById(id);
            if (signInPasscodeCell == null) {
                break missingId;
            }

            id = R.id.sign_in_screen_container;
            ConstraintLayout signInScreenContainer = rootView.findViewById(id);
            if (signInScreenContainer == null) {
                break missingId;
            }

            id = R.id.sign_in_screen_email;
            TextView signInScreenEmail = rootView.findViewById(id);
            if (signInScreenEmail == null) {
                break missingId;
            }

            id = R.id.sign_in_screen_forget_passcode_button;
            Button signInScreenForgetPasscodeButton = rootView.findViewById(id);
            if (signInScreenForgetPasscodeButton == null) {
                break missingId;
            }

            id = R.id.sign_in_screen_ok_button;
            Button signInScreenOkButton = rootView.findViewById(id);
            if (signInScreenOkButton == null) {
                break missingId;
            }

            id = R.id.sign_in_screen_switch_account_button;
            Button signInScreenSwitchAccountButton = rootView.findViewById(id);
            if (signInScreenSwitchAccountButton == null) {
                break missingId;
            }

            id = R.id.sign_in_screen_title;
            TextView signInScreenTitle = rootView.findViewById(id);
            if (signInScreenTitle == null) {
                break missingId;
            }

            id = R.id.sign_in_screen_user_name;
            TextView signInScreenUserName = rootView.findViewById(id);
            if (signInScreenUserName == null) {
                break missingId;
            }

            id = R.id.sign_in_update_biometric;
            CheckBox signInUpdateBiometric = rootView.findViewById(id);
            if (signInUpdateBiometric == null) {
                break missingId;
            }

            // The cast assumes the layout's root is a FrameLayout. A different root type throws
            // ClassCastException here, not the missing-view error.
            return new ScreenSignInBinding((FrameLayout) rootView, imageAvatar, localUserList, progressBar,
                    signInPasscodeCell, signInScreenContainer, signInScreenEmail, signInScreenForgetPasscodeButton,
                    signInScreenOkButton, signInScreenSwitchAccountButton, signInScreenTitle, signInScreenUserName,
                    signInUpdateBiometric);
        }
        // getResourceName gives the full "package:type/entry" name, for example
        // "...:id/progress_bar", which is more useful in the message than the raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported by throwing rather than by returning null, so callers never
        // receive a partly bound screen.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
