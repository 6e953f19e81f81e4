package com.sap.content2go.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.sap.BuildConfig;
import com.sap.content2go.model.repositories.RepositoriesHelper;

import java.util.HashSet;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base activity that applies the app's locale, closes the task when unlocking is cancelled, and
 * tracks pending permission requests.
 */
public abstract class MultilingualActivity extends AppCompatActivity {

    private static final Logger sLogger = LoggerFactory.getLogger(MultilingualActivity.class);

    // Request codes whose permission request is currently pending, to avoid asking twice at once
    private static HashSet<Integer> sPermissionsCurrentlyRequesting = new HashSet<>();

    @Override
    protected void attachBaseContext(Context base) {
        Configuration baseConfig = base.getResources().getConfiguration();
        // Picks one of the app's supported locales that matches the device's locale list, so
        // resources load in a language the app provides.
        Locale currentLocale = baseConfig.getLocales().getFirstMatch(BuildConfig.LOCALES);
        // A fresh Configuration holding only the locale is applied as an override over the base
        // context.
        Configuration config = new Configuration();
        config.setLocale(currentLocale);
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling passcode or fingerprint entry closes every activity in the task, so content
        // is not shown without unlocking.
        if ((requestCode == Constants.REQUEST_ENTER_PASSCODE || requestCode == Constants.REQUEST_AUTHENTICATE_FINGERPRINT) && resultCode == Activity.RESULT_CANCELED) {
            finishAffinity();
        }
    }

    /**
     * Pops up a system modal permission requesting dialog
     *
     * @param permission  a Manifest.Permission.___ constant for the requested permission
     * @param requestCode passed onto Android and returned with the permission result
     */
    public void askUserForPermission(String permission, int requestCode) {
        // The set is static and shared by all activities. add returns false while the same request
        // code is pending, so a repeat request is dropped until its result arrives.
        if (sPermissionsCurrentlyRequesting.add(requestCode)) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Receives the permission response and acts accordingly.
     *
     * In case of granted location permission, passes onto LocationModel for proper use of GPS
     *
     * @param requestCode  the code that was passed with the permission request
     * @param permissions  not used
     * @param grantResults single-element array indicating whether permission was granted to given request code
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.REQUEST_CODE_LOCATION_PERMISSIONS:
                // grantResults can be empty when the request is interrupted, so an empty array is
                // treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    RepositoriesHelper.getLocationModel(this).onLocationPermissionGranted(this);

                } else {
                    // permission denied
                    sLogger.info("User denied permission to access location");
                }
                break;
            default:
                sLogger.warn("Permission received but request code not recognized. Ignoring.");
        }
        // Cleared for every code, including unrecognized ones, so the same request can be made
        // again.
        sPermissionsCurrentlyRequesting.remove(requestCode);
    }

}
