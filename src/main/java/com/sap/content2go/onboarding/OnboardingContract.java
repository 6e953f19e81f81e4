/*
 * Defines both sides of the onboarding MVP pair. The view is an abstract activity base, so the
 * presenter can also use it as a Context.
 */
package com.sap.content2go.onboarding;

import android.content.Intent;

import com.sap.content2go.app.MultilingualActivity;

/**
 * A contract for Onboarding MVP
 */
public interface OnboardingContract {

    interface Presenter {

        void start(Intent intent);

        void onActivityFinished(int requestCode, int resultCode);

        boolean isOnboardingComplete();
    }

    /**
     * The view methods are package-private, so only classes in this package can call or implement
     * them.
     */
    abstract class View extends MultilingualActivity {

        abstract void showRegistrationUi(String url, boolean showShareError, boolean showRegistrationError);

        abstract void showSetPasscodeUi();

        abstract void showDeck();

        abstract void quit();
    }
}
