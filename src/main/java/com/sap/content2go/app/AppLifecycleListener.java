/*
 * Ties app security, background jobs and connectivity handling to the whole process moving between
 * foreground and background. On start it cancels the pending store-closing timer, sends the
 * current activity to onboarding or to an unlock screen when needed, cancels jobs queued at the
 * last stop and starts listening for connectivity changes. On stop it reverses this: it stops
 * listening, broadcasts that the app is in background, arms a timer that closes the secure store,
 * refreshes both widgets, queues jobs and uploads logs. Both callbacks run under one lock and
 * share the timer and the receiver.
 */
package com.sap.content2go.app;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sap.cloud.mobile.foundation.authentication.AppLifecycleCallbackHandler;
import com.sap.cloud.mobile.foundation.securestore.OpenFailureException;
import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintActivity;
import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintSettings;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeActivity;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeSettings;
import com.sap.content2go.encryption.DefaultPasscodeHelper;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.entities.PasscodeSettings;
import com.sap.content2go.onboarding.OnboardingActivity;
import com.sap.content2go.services.BackgroundJobInitiator;
import com.sap.content2go.services.PendingActivitiesService;
import com.sap.content2go.widget.NewsWidgetProvider;
import com.sap.content2go.widget.ThumbnailsWidgetProvider;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CardsApplication registers an instance with ProcessLifecycleOwner, so onStart and onStop follow
 * the app as a whole rather than any single activity.
 */
public class AppLifecycleListener implements DefaultLifecycleObserver {

    private static final Logger sLogger = LoggerFactory.getLogger(AppLifecycleListener.class);

    /**
     * One id is used both to schedule the initiator job in onStop and to cancel it in onStart;
     * scheduling again under the same id replaces a pending job, so at most one such job is
     * queued.
     */
    private static final int BACKGROUND_JOB_INITIATOR_ID = 1;
    /**
     * Used as the job's minimum latency: 15 × 60 × 1000 = 900,000, so the job starts no sooner
     * than that after the app goes to background.
     */
    private static final int DELAY = 15 * 60 * 1000; // 15 minutes in milliseconds
    /**
     * Static so isAppInForeground needs no instance; true from onStart until the next onStop.
     */
    private static boolean sInForeground;

    /**
     * Serializes onStart and onStop so the timer, receiver registration and job scheduling of one
     * transition finish before the other begins.
     */
    private final Object mLock = new Object();
    private Context mContext;
    private JobScheduler mJobScheduler;
    /**
     * Non-null means a store-closing timer may be pending; the constructor's timer has no task and
     * is simply cancelled by the first onStart.
     */
    private Timer mTimer;

    private PendingActivitiesReceiver mPendingActivitiesReceiver;

    AppLifecycleListener(Context context) {
        mContext = context;
        // getSystemService can return null, so every job call below is guarded by a null check.
        mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        mTimer = new Timer();

        if (mJobScheduler != null) {
            BackgroundJobInitiator.setJobScheduler(mJobScheduler);
        }

        // Registered only while in foreground: onStart registers it and onStop unregisters it, so
        // each onStop must follow an onStart or Android throws IllegalArgumentException.
        mPendingActivitiesReceiver = new PendingActivitiesReceiver();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        synchronized (mLock) {
            sLogger.info("App moved to foreground");
            sInForeground = true;

            if (mTimer != null) {
                sLogger.debug("Canceling timer");
                // A cancelled Timer cannot take new tasks, so it is dropped and onStop builds a
                // fresh one; cancelling before the task fires keeps the store open when the app
                // returns within the lock timeout.
                mTimer.cancel();
                mTimer = null;
            }

            // May be null when no activity is tracked; each branch below then only logs.
            Activity activity =
                    AppLifecycleCallbackHandler.getInstance().getActivity();
            // Onboarding comes first; the unlock branch runs only for an onboarded app whose
            // secure store is closed.
            if (!ModelHelper.isOnboarded()) {
                if (activity != null) {
                    Intent onboardingIntent = new Intent(activity, OnboardingActivity.class);
                    Uri intentData = activity.getIntent().getData();

                    sLogger.debug("DeckActivity intent data: " + intentData);
                    // Copying the data URI carries whatever link opened the activity into the
                    // onboarding flow.
                    onboardingIntent.setData(intentData);

                    activity.startActivity(onboardingIntent);
                    // Finishing the current activity means Back does not return to it from
                    // onboarding.
                    activity.finish();
                } else {
                    sLogger.error("Need to onboard but can't launch onboarding flow!");
                }
            } else if (!ModelHelper.isSecureStoreOpen()) {
                if (activity != null) {
                    String activityName = activity.getLocalClassName();
                    // The passcode and fingerprint screens come from the library package matched
                    // here, so this check keeps an unlock screen from being stacked on them, or on
                    // configuration and onboarding activities, judged by class name.
                    if (!activityName.startsWith("com.sap.cloud.mobile") &&
                            !activityName.endsWith("ConfigurationActivity") &&
                            !activityName.endsWith("OnboardingActivity")) {
                        // When the wipe policy check fails nothing is launched here, and the store
                        // stays closed.
                        if (ModelHelper.isAppWipePolicySatisfied()) {
                            ModelHelper.getPasscodeSettings(new PasscodeSettings.GetCallback() {
                                @Override
                                public void onSuccess(PasscodeSettings passcodeSettings) {
                                    sLogger.info(activity.getClass().getSimpleName()
                                        + " resumed. # ");
                                    if (passcodeSettings.isPasscodeSet()) {
                                        // Turn off fingerprint auth if no fingerprints are enrolled anymore
                                        if (!FingerprintManagerCompat.from(activity).hasEnrolledFingerprints() && passcodeSettings.isFingerprintAuthSet()) {
                                            // Fingerprint auth is switched off and saved when no
                                            // fingerprint is enrolled any more, so the next check
                                            // falls through to the passcode screen.
                                            passcodeSettings.setFingerprintAuth(false);
                                            ModelHelper.setPasscodeSettings(passcodeSettings);
                                        }
                                        // use fingerprint if available
                                        if (passcodeSettings.passcodePolicy.allowsFingerprint() && passcodeSettings.isFingerprintAuthSet()) {
                                            Intent fingerprintIntent;
                                            fingerprintIntent = new Intent(activity, FingerprintActivity.class);
                                            FingerprintSettings fingerprintSettings = new FingerprintSettings();
                                            fingerprintSettings.setFallbackButtonEnabled(Boolean.TRUE);
                                            fingerprintSettings.saveToIntent(fingerprintIntent);
                                            // A cancelled result for this request code or for
                                            // REQUEST_ENTER_PASSCODE makes MultilingualActivity
                                            // call finishAffinity, so dismissing the unlock screen
                                            // closes the app's task.
                                            activity.startActivityForResult(fingerprintIntent, Constants.REQUEST_AUTHENTICATE_FINGERPRINT);
                                        } else {
                                            // The flag is cleared only on this settings object;
                                            // nothing saves it here.
                                            passcodeSettings.setFingerprintAuth(false);
                                            Intent enterPasscodeIntent;
                                            enterPasscodeIntent = new Intent(activity, EnterPasscodeActivity.class);
                                            EnterPasscodeSettings enterPasscodeSettings = new EnterPasscodeSettings();
                                            enterPasscodeSettings.saveToIntent(enterPasscodeIntent);
                                            activity.startActivityForResult(enterPasscodeIntent,
                                                    Constants.REQUEST_ENTER_PASSCODE);
                                        }
                                    } else {
                                        // Open secure store with default passcode
                                        char[] secureStoreKey = DefaultPasscodeHelper.retrieveDefaultSecureStoreKey();
                                        // Without a passcode the store is opened with the default
                                        // key, so the user sees no prompt; on OpenFailureException
                                        // the store stays closed and only an error is logged.
                                        try {
                                            ModelHelper.openSecureStore(secureStoreKey);
                                        } catch (OpenFailureException ex) {
                                            sLogger.error("Default encryption key couldn't unlock secure store when passcode is disabled!");
                                        }
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    sLogger.error("Failed to get passcode settings when app resumed. Activity name: " + activityName);
                                }
                            });
                        }
                    }
                } else {
                    sLogger.warn("Secure store is closed but no reference to activity. Unsure of how and whether to unlock the store.");
                }
            }

            if (mJobScheduler != null) {
                // Cancel the two types of scheduled jobs if present
                mJobScheduler.cancel(BACKGROUND_JOB_INITIATOR_ID);
                BackgroundJobInitiator.cancelScheduledJob();
                PendingActivitiesService.cancel(mJobScheduler);
            }

            // While in foreground, PendingActivitiesReceiver runs pending activities whenever a
            // connectivity change finds the network connected.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mPendingActivitiesReceiver, filter);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        synchronized (mLock) {
            sLogger.info("App moved to background");
            sInForeground = false;

            mContext.unregisterReceiver(mPendingActivitiesReceiver);

            // Notify on-screen components when app goes in background
            broadcastAppInBackground(mContext);

            // Only one close timer exists at a time; if one is already present, its original
            // deadline is kept rather than restarted.
            if (mTimer == null) {
                sLogger.debug("Creating timer to close secure store.");
                mTimer = new Timer();
                PasscodeSettings settings = ModelHelper.getCachedPasscodeSettings();
                // The lock timeout is read as seconds: a timeout of 30 becomes 30,000 ms; with no
                // cached settings the period is 0 and the store closes at once.
                int period = settings != null ? settings.getPasscodeLockTimeout() : 0;
                period *= 1000;
                // The task runs on the Timer's own thread, not the main thread, and closes the
                // store unless onStart cancels the timer first.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sLogger.debug("Timer firing. Closing secure store.");
                        ModelHelper.closeSecureStore();
                    }
                }, period);
            } else {
                sLogger.debug("Timer to close secure store already exists.");
            }

            // Update all widgets before going in background
            updateNewsWidget();
            updateThumbnailsWidget();

            if (mJobScheduler != null) {
                ComponentName componentName = new ComponentName(mContext, BackgroundJobInitiator.class);
                // Only a minimum latency is set, so the job runs no earlier than DELAY after going
                // to background, with no upper bound given.
                JobInfo info = new JobInfo
                        .Builder(BACKGROUND_JOB_INITIATOR_ID, componentName)
                        .setMinimumLatency(DELAY)
                        .build();
                mJobScheduler.schedule(info);
                sLogger.info("Scheduled background job to start after {} milliseconds.", DELAY);

                // The pending-activities job is queued only when offline at the moment of
                // stopping; onStart cancels it again.
                if (!PendingActivitiesReceiver.connectedToInternet(mContext)) {
                    PendingActivitiesService.schedule(mContext, mJobScheduler);
                    sLogger.info("Scheduled pending-activities job");
                }
            }

            NetworkingHelper.uploadLogs();
        }
    }

    /**
     * Sends a broadcast that will be received by the on screen components if any.
     * The app might be in background but the user could still be viewing some UI components.
     */
    private void broadcastAppInBackground(Context context) {
        Intent intent = new Intent();
        intent.setAction(Constants.ACTION_APP_IN_BACKGROUND);
        // LocalBroadcastManager delivers the broadcast only inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void updateNewsWidget() {
        sLogger.debug("Updating news widget if present");

        // get reference to the App Widget Manager
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);

        // call widget provider and pass appropriate params
        int[] ids = manager.getAppWidgetIds(new ComponentName(mContext, NewsWidgetProvider.class));
        // The provider is instantiated directly to reuse its onUpdate; ids is empty when no widget
        // of this provider is placed.
        NewsWidgetProvider widget = new NewsWidgetProvider();
        widget.onUpdate(mContext, manager, ids);
    }

    private void updateThumbnailsWidget() {
        sLogger.debug("Updating thumbnails widget if present");

        // get reference to the App Widget Manager
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);

        // call widget provider and pass appropriate params
        int[] ids = manager.getAppWidgetIds(new ComponentName(mContext, ThumbnailsWidgetProvider.class));
        ThumbnailsWidgetProvider widget = new ThumbnailsWidgetProvider();
        widget.onUpdate(mContext, manager, ids);

    }

    /**
     * Reads the flag without taking mLock; it reflects the last onStart or onStop.
     */
    public static boolean isAppInForeground() {
        return sInForeground;
    }
}
