package com.sap.cloud.mobile.foundation.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sap.cloud.mobile.foundation.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for Basic Authentication that prompts the user for credentials in an AlertDialog.
 */
public class BasicAuthActivity extends Activity {

    /**
     * Key of the callback binder inside the nested bundle.
     */
    private static final String EXTRA_RESPONSE = "response";
    /**
     * Key of the nested bundle inside the intent extras.
     */
    private static final String EXTRA_BUNDLE = "bundle";

    /**
     * Callback to send the credentials results back to the caller.
     */
    interface Callback {
        /**
         * Credentials returned by the BasicAuthDialog. If the user cancelled the prompt,
         * then username and password will be null.
         */
        void credentials(String username, String password);
    }

    /**
     * Creates the intent to start Basic Authentication. The callback is passed as a binder
     * inside a bundle extra.
     */
    static Intent createStartIntent(Context context, Callback callback) {
        // The callback cannot be put into an Intent directly. Wrapping it in an IBasicAuthCallback
        // stub lets it travel as a binder in a Bundle.
        Intent intent = new Intent(context, BasicAuthActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBinder(EXTRA_RESPONSE, new BasicAuthResponse(callback));
        intent.putExtra(EXTRA_BUNDLE, bundle);
        return intent;
    }

    private static Logger sLogger = LoggerFactory.getLogger(BasicAuthActivity.class);

    /**
     * Constructs Activity.
     */
    public BasicAuthActivity() {
    }

    /**
     * Handles Activity initialization.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity has no layout of its own; the dialog is its whole UI.
        displayBasicAuthDialog();
    }

    /**
     * Display Dialog for basic authentication (and inflate dialog_credentials.xml layout). The
     * positive button sends the entered credentials back to the original caller; cancelling the
     * dialog sends null credentials back.
     */
    private void displayBasicAuthDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        final View view = this.getLayoutInflater().inflate(R.layout.dialog_credentials, null);
        builder.setView(view)
                .setTitle(R.string.authentication_required)
                .setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The username is trimmed, but the password is sent exactly as typed,
                        // including leading or trailing spaces.
                        String user = ((EditText) view.findViewById(R.id.username)).getText().toString().trim();
                        String pass = ((EditText) view.findViewById(R.id.password)).getText().toString();
                        finish(user, pass);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() rather than dismiss(), so the cancel listener runs and null
                        // credentials reach the caller.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reached by the Cancel button and by any other cancel of the
                                // dialog, such as the back key. The caller receives null for both
                                // values.
                                finish(null, null);
                            }
                        }
                );
        final AlertDialog dialog = builder.create();
        // getButton() returns the buttons only once the dialog is shown, so the styling below must
        // follow show().
        dialog.show();

        int touchTableHeight = getResources().getDimensionPixelSize(R.dimen.touch_target_height);
        //Change button height and text color
        TypedArray typedArray =  getTheme().obtainStyledAttributes(new int[] {
                android.R.attr.colorPrimaryDark
        });
        // 0 is the fallback when the theme does not define colorPrimaryDark.
        int fontColorPrimaryDark = typedArray.getColor(0, 0);
        typedArray.recycle();
        TypedArray typeArrayForResources =  getTheme().obtainStyledAttributes(new int[] {
                android.R.attr.colorPrimaryDark
        });
        int fontColorPrimaryDarkValue = typeArrayForResources.getColor(0, 0);
        typeArrayForResources.recycle();
        // Only a non-zero value replaces the first lookup.
        if (fontColorPrimaryDarkValue != 0) {
            fontColorPrimaryDark = fontColorPrimaryDarkValue;
        }

        Button loginBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        loginBtn.setHeight(touchTableHeight);
        loginBtn.setTextColor(fontColorPrimaryDark);
        Button cancelBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelBtn.setHeight(touchTableHeight);
        cancelBtn.setTextColor(fontColorPrimaryDark);

        ((EditText) view.findViewById(R.id.username)).requestFocus();
    }

    /**
     * Finish the activity after sending back the credentials.
     *
     * @param username
     * @param password
     */
    private void finish(String username, String password) {
        // Each level of the extras is null-checked. A missing callback is logged, and the activity
        // still finishes.
        IBasicAuthCallback callback = null;
        Bundle intentBundle = getIntent().getExtras();
        Bundle bundle = null;
        if (intentBundle != null && intentBundle.containsKey(EXTRA_BUNDLE)) {
            bundle = intentBundle.getBundle(EXTRA_BUNDLE);
            if (bundle != null) {
                IBinder binder = bundle.getBinder(EXTRA_RESPONSE);
                if (binder != null) {
                    callback = IBasicAuthCallback.Stub.asInterface(binder);
                }
            }
        }
        if (callback != null) {
            try {
                callback.credentials(username, password);
            } catch (RemoteException e) {
                // The remote call failing is only logged; the activity still finishes.
                sLogger.error("Failed to send credentials to callback", e);
            }
        } else {
            sLogger.error("No callback available to send result");
        }
        // This is the no-argument Activity.finish(), not a recursive call.
        finish();
    }

    /**
     * Static inner class to hold the callback listener.
     */
    private static class BasicAuthResponse extends IBasicAuthCallback.Stub {
        /**
         * Strong reference kept for as long as the binder is alive.
         */
        private final Callback callback;

        private BasicAuthResponse(Callback callback) {
            super();
            this.callback = callback;
        }

        public void credentials(String username, String password) {
            callback.credentials(username, password);
        }
    }
}
