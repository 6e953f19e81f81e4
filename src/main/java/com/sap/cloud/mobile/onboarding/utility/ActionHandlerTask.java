package com.sap.cloud.mobile.onboarding.utility;

import androidx.fragment.app.Fragment;

/**
 * One call into an action handler. An {@link ActionHandlerTaskFragment} runs the action off the UI
 * thread, because handlers may block (wait for the user, another screen or the disk), and reports
 * the outcome on the UI thread.
 */
public class ActionHandlerTask {

    /**
     * The work: calls the handler with the task fragment.
     */
    public interface Action {
        void run(Fragment fragment) throws Exception;
    }

    /**
     * Told on the UI thread when the action has returned.
     */
    public interface Listener {
        /**
         * @param error what the action threw, or {@code null} when it returned normally
         */
        void onFinished(Exception error);
    }

    private final ActionHandlerTaskFragment mFragment;
    private final Action mAction;
    private final Listener mListener;

    public ActionHandlerTask(ActionHandlerTaskFragment fragment, Action action, Listener listener) {
        mFragment = fragment;
        mAction = action;
        mListener = listener;
    }

    /**
     * @return the fragment that runs this task; handlers receive it as their {@code Fragment}
     */
    public Fragment getFragment() {
        return mFragment;
    }

    Action getAction() {
        return mAction;
    }

    Listener getListener() {
        return mListener;
    }
}
