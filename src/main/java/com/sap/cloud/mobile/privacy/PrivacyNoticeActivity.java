/*
 * Explains why the app wants one kind of permission and asks for it, with the logic delegated to
 * PrivacyNoticePresenter. onCreate passes the intent's settings to the presenter, which fills the
 * screen through the setup, setIcon, setTitle, setDescription and setButtonText calls. Permission
 * answers are turned into a permission-to-granted map and handed to the presenter. The presenter
 * ends the screen through onPermissionResponded or onBackPressed(type), which set the result and
 * finish.
 */
package com.sap.cloud.mobile.privacy;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.sap.cloud.mobile.onboarding.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells the user why the app asks for a permission (the {@link PrivacyNoticeSettings} in the intent
 * name its type and texts) and asks for it when the button is pressed. It ends with
 * {@code RESULT_OK} and which permissions were granted ({@link #EXTRA_PERMISSION_RESULTS}, a
 * {@code HashMap<String, Boolean>}), or on back with {@code RESULT_CANCELED}; both name the type
 * ({@link #EXTRA_TYPE}).
 */
public class PrivacyNoticeActivity extends AppCompatActivity implements PrivacyNoticePresenter.PrivacyNoticeView {

    /**
     * Holds the type as its enum constant name, so the caller can read it back with Type.valueOf.
     */
    public static final String EXTRA_TYPE = "com.sap.cloud.mobile.privacy.PrivacyNoticeActivity.type";
    public static final String EXTRA_PERMISSION_RESULTS = "com.sap.cloud.mobile.privacy.PrivacyNoticeActivity.permissionResults";
    private static final int REQUEST_PERMISSIONS = 1;

    private PrivacyNoticePresenter mPresenter;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mDescription;
    private Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity_privacy_notice);
        mIcon = findViewById(R.id.onboarding_privacy_icon);
        mTitle = findViewById(R.id.onboarding_privacy_title);
        mDescription = findViewById(R.id.onboarding_privacy_description);
        mButton = findViewById(R.id.onboarding_privacy_button);

        // The views must be looked up first, because applyConfigurations calls back into setters
        // that use them.
        mPresenter = new PrivacyNoticePresenter(this);
        mPresenter.setSettings(new PrivacyNoticeSettings(getIntent()));
        mPresenter.applyConfigurations();
        mButton.setOnClickListener(view -> mPresenter.onNextButtonPressed());
    }

    @Override
    public void onBackPressed() {
        // Without super, back does not finish the screen by itself; the presenter decides, and
        // onBackPressed(type) below sets RESULT_CANCELED and finishes.
        mPresenter.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Each permission maps to whether it was granted; an interrupted request gives empty
            // arrays and so an empty map. For example, [fine location, coarse location] with
            // [GRANTED, DENIED] gives {fine=true, coarse=false}.
            Map<String, Boolean> results = new HashMap<>();
            for (int i = 0; i < permissions.length; i++) {
                results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            mPresenter.onPermissionResponded(results);
        }
    }

    @Override
    public void setupLocationPrivacyScreen() {
        setUp(R.drawable.onboarding_privacy_location, R.string.onboarding_privacy_location_title,
                R.string.onboarding_privacy_location_description);
    }

    @Override
    public void setupNotificationsPrivacyScreen() {
        setUp(R.drawable.onboarding_privacy_notifications, R.string.onboarding_privacy_notifications_title,
                R.string.onboarding_privacy_notifications_description);
    }

    @Override
    public void setupStoragePrivacyScreen() {
        setUp(R.drawable.onboarding_privacy_storage, R.string.onboarding_privacy_storage_title,
                R.string.onboarding_privacy_storage_description);
    }

    @Override
    public void setupCalendarPrivacyScreen() {
        setUp(R.drawable.onboarding_privacy_calendar, R.string.onboarding_privacy_calendar_title,
                R.string.onboarding_privacy_calendar_description);
    }

    @Override
    public void setupCameraPrivacyScreen() {
        setUp(R.drawable.onboarding_privacy_camera, R.string.onboarding_privacy_camera_title,
                R.string.onboarding_privacy_camera_description);
    }

    private void setUp(int iconId, int titleId, int descriptionId) {
        setIcon(iconId);
        // getText keeps any styling in the string resources.
        setTitle(getText(titleId));
        setDescription(getText(descriptionId));
    }

    @Override
    public void setIcon(int iconId) {
        mIcon.setImageResource(iconId);
    }

    /** The screen's title, also the window's. */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // A setTitle call made before onCreate has found the views sets only the window title.
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    @Override
    public void setDescription(CharSequence description) {
        mDescription.setText(description);
    }

    @Override
    public void setButtonText(CharSequence buttonText) {
        mButton.setText(buttonText);
    }

    @Override
    public void requestPermissions(String[] permissions) {
        // Uses this screen's request code, so the answer comes back through
        // onRequestPermissionsResult above.
        requestPermissions(permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void requestNotificationsPermission() {
        // From API 33 notifications are a runtime permission, so they go through the normal
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{PrivacyNoticeSettings.Type.NOTIFICATIONS.getPermission()});
        } else {
            // before API 33 notifications need no permission: the answer is whether the user left them on
            mPresenter.onPermissionResponded(Collections.singletonMap(PrivacyNoticeSettings.Type.NOTIFICATIONS.getPermission(),
                    NotificationManagerCompat.from(this).areNotificationsEnabled()));
        }
    }

    @Override
    public void onPermissionResponded(PrivacyNoticeSettings.Type type, HashMap<String, Boolean> permissionResults) {
        // HashMap is Serializable, so the map travels as a Serializable extra under
        // EXTRA_PERMISSION_RESULTS.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TYPE, type.name()).putExtra(EXTRA_PERMISSION_RESULTS, permissionResults));
        finish();
    }

    @Override
    public void onBackPressed(PrivacyNoticeSettings.Type type) {
        // The cancel result still names the type, so the caller knows which notice was dismissed.
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_TYPE, type.name()));
        finish();
    }
}
