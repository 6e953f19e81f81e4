/*
 * Tracks activity lifecycle callbacks to tell whether the app is in the foreground, to expose the
 * latest started or resumed activity, and to raise session-timeout events through
 * ApplicationStates. One lazily created instance keeps all its counters, references and timers
 * under a single static lock. A first-launch timer fires a timeout after ten minutes unless a
 * session start or creation event arrives first. A pause timer fires one after ten minutes unless
 * a later resume cancels it.
 */
package com.sap.cloud.mobile.foundation.authentication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates;
import com.sap.cloud.mobile.foundation.mobileservices.SDKEvent;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handler of application lifecycle events
 */
public class AppLifecycleCallbackHandler implements Application.ActivityLifecycleCallbacks {

    private static final Object sLockObject = new Object();

    /**
     * A positive value means at least one activity is visible; for example, start A (1), start B
     * (2), stop A (1) still counts as foreground.
     */
    private int startedMinusStopped = 0;

    /**
     * Held weakly so that this long-lived singleton does not keep a finished activity from being
     * collected.
     */
    private WeakReference<Activity> currentActivityWeakReference = null;

    private static AppLifecycleCallbackHandler sInstance;
    private Timer forgeGroundTimer;
    private Timer timer;
    private final long TIMEOUT = 600L;
    private boolean isFireRequest = false;
    /**
     * Makes sure the first-launch timer is scheduled only once, because onActivityCreated runs for
     * every activity.
     */
    private boolean foregroundTimerScheduled = false;

    private AppLifecycleCallbackHandler() {
        // Every event argument is cast to SDKEvent, so this handler expects only SDKEvent
        // arguments.
        ApplicationStates.INSTANCE.addEventHandler((o, arg) -> {
            SDKEvent event = (SDKEvent) arg;
            if (event == SDKEvent.SessionStart.INSTANCE || event == SDKEvent.SessionCreated.INSTANCE) {
                isFireRequest = true;
            }
        });
    }

    /**
     * Get singleton instance and lazily create it.
     */
    public static AppLifecycleCallbackHandler getInstance() {
        synchronized (sLockObject) {
            // The check and the creation both happen under the lock, so concurrent callers get the
            // same instance.
            if (sInstance == null) {
                sInstance = new AppLifecycleCallbackHandler();
            }
        }

        return sInstance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        synchronized (sLockObject) {
            if (!foregroundTimerScheduled) {
                foregroundTimerScheduled = true;
                // Fire a session timeout after 10 minutes unless a session has been started or created.
                forgeGroundTimer = new Timer();
                forgeGroundTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!isFireRequest) {
                            // Runs on the Timer's own thread, not on the main thread.
                            ApplicationStates.fireEvent(SDKEvent.SessionTimeout.INSTANCE);
                        }
                    }
                }, 10 * 60 * 1000);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (sLockObject) {
            startedMinusStopped += 1;
            currentActivityWeakReference = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (sLockObject) {
            // Fire OnActivityResumed event.
            ApplicationStates.fireEvent(new SDKEvent.OnActivityResumed(activity));
            currentActivityWeakReference = new WeakReference<>(activity);
            // When moving from A to B, A's pause schedules this timer and B's resume cancels it,
            // so a switch between activities does not end the session.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (sLockObject) {
            // Any pause cancels the first-launch timer, so after that only the pause timer can
            // signal a timeout.
            if (forgeGroundTimer != null) {
                forgeGroundTimer.cancel();
                forgeGroundTimer = null;
            }
            // A second pause before any resume keeps the original deadline instead of restarting
            // it.
            if (timer == null) {
                // Fire a session timeout if no activity is resumed within 10 minutes.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ApplicationStates.fireEvent(SDKEvent.SessionTimeout.INSTANCE);
                    }
                }, 10 * 60 * 1000);
            }


        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (sLockObject) {
            startedMinusStopped -= 1;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Do nothing.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Check if the app is in the foreground or not.
     */
    public boolean isInForeground() {
        synchronized (sLockObject) {
            return startedMinusStopped > 0;
        }
    }

    /**
     * Get the foreground Activity and return an Activity if it exists, null otherwise.
     */
    public Activity getActivity() {
        synchronized (sLockObject) {
            // Returns null if no activity has started yet or if the referenced activity has been
            // collected.
            return currentActivityWeakReference != null ? currentActivityWeakReference.get() : null;
        }
    }


}
