package com.sap.cloud.mobile.onboarding.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A headless, retained fragment that an onboarding screen adds to itself. It holds the app's
 * action handlers for the screen and runs {@link ActionHandlerTask}s, one at a time, on its own
 * thread. The handlers are the classes the app names in its manifest: an application
 * {@code <meta-data>} whose name is the handler interface's class name and whose value is the
 * implementing class.
 */
public class ActionHandlerTaskFragment extends Fragment {

    private static final Logger sLogger = LoggerFactory.getLogger(ActionHandlerTaskFragment.class);
    private static final String TAG = "com.sap.cloud.mobile.onboarding.ActionHandlerTaskFragment";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Map<Class<?>, Object> mHandlers = new HashMap<>();
    private ActionHandlerTask mTask;
    private Future<?> mFuture;
    private int mGeneration;
    private Exception mPendingError;
    private boolean mResultPending;

    /**
     * Finds the screen's task fragment, adding it on first use.
     */
    public static ActionHandlerTaskFragment attach(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        ActionHandlerTaskFragment fragment = (ActionHandlerTaskFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ActionHandlerTaskFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutor.shutdownNow();
    }

    /**
     * Returns the app's implementation of a handler interface, created once per screen.
     *
     * @throws IllegalStateException when the app names no loadable implementation
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getActionHandler(Class<T> type) {
        Object handler = mHandlers.get(type);
        if (handler == null) {
            Context context = requireContext();
            String className = null;
            try {
                Bundle metaData = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                className = metaData != null ? metaData.getString(type.getName()) : null;
                if (className == null) {
                    throw new IllegalStateException("No <meta-data> names the app's " + type.getName());
                }
                handler = type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Cannot create action handler " + className, e);
            }
            mHandlers.put(type, handler);
        }
        return (T) handler;
    }

    /**
     * @return whether a task is running or its result not yet delivered
     */
    public boolean isBusy() {
        return mTask != null;
    }

    /**
     * Runs the task's action on the fragment's thread; its listener hears the outcome.
     */
    public void startTask(ActionHandlerTask task) {
        mTask = task;
        mResultPending = false;
        int generation = ++mGeneration;
        mFuture = mExecutor.submit(() -> {
            Exception error = null;
            try {
                task.getAction().run(this);
            } catch (Exception e) {
                error = e;
            }
            Exception finalError = error;
            mMainHandler.post(() -> finished(generation, finalError));
        });
    }

    /**
     * Makes the given task (from a re-created screen) the one told when the running action ends;
     * a result that came while no screen was attached is delivered now.
     */
    public void restoreTask(ActionHandlerTask task) {
        mTask = task;
        if (mResultPending) {
            finished(mGeneration, mPendingError);
        }
    }

    /**
     * Interrupts the running action; its outcome is not reported.
     */
    public void stopTask() {
        if (mFuture != null) {
            mFuture.cancel(true);
        }
        mTask = null;
        mResultPending = false;
        mGeneration++;
    }

    private void finished(int generation, Exception error) {
        if (mTask == null || generation != mGeneration) {
            return;
        }
        if (!isAdded()) {
            mResultPending = true;
            mPendingError = error;
            return;
        }
        if (error != null) {
            sLogger.debug("Action handler task ended with {}", error.toString());
        }
        ActionHandlerTask current = mTask;
        mTask = null;
        mResultPending = false;
        current.getListener().onFinished(error);
    }
}
