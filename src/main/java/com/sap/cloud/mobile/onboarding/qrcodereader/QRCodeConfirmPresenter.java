/*
 * Drives a QR-code confirmation screen through a passive view, moving between ENABLED, where the
 * continue button works, and IN_ONBOARDING, where an onboarding task runs behind a visible
 * progress bar. A confirm starts the task. Back during the task stops it. When the task finishes,
 * the screen returns to ENABLED and reports confirmation to the view unless the task was
 * cancelled. setQRCodeConfirmScreenSettings must be called before applyConfiguration, which copies
 * the labels into the view and reattaches a running task when the state is IN_ONBOARDING.
 */
package com.sap.cloud.mobile.onboarding.qrcodereader;

import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTask;
import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTaskFragment;

import java.util.Objects;

@Deprecated
@SuppressWarnings("WeakerAccess")
final class QRCodeConfirmPresenter {

    protected enum QRCodeConfirmScreenState {
        ENABLED, IN_ONBOARDING
    }

    interface QRCodeConfirmView {
        ActionHandlerTask createOnboarding();
        void startTask(ActionHandlerTask task);
        void stopTask();

        void setProgressBarHidden(boolean hidden);
        void setHeadlineLabel(String headline);
        void setDetailLabel(String detail);
        void setDestinationPath(String path);
        void setContinueButtonEnabled(boolean enabled);
        void setButtonTitle(String title);

        void onQRCodeConfirmed();
        void onQRCodeCancelled();
    }

    private final QRCodeConfirmView view;

    QRCodeConfirmSettings settings;

    private QRCodeConfirmScreenState state = QRCodeConfirmScreenState.ENABLED;

    QRCodeConfirmScreenState getState() {
        return state;
    }

    /**
     * Only a change to ENABLED updates the view here; setting IN_ONBOARDING just records it, so
     * applyConfiguration must follow to show the busy look and reattach the task.
     */
    void setState(QRCodeConfirmScreenState state) {
        if (state == QRCodeConfirmScreenState.ENABLED) {
            enable();
        }
        this.state = state;
    }

    QRCodeConfirmPresenter(QRCodeConfirmView view) {
        Objects.requireNonNull(view, "Invalid null view for QRCodeConfirmPresenter");
        this.view = view;
    }

    void setQRCodeConfirmScreenSettings(QRCodeConfirmSettings settings) {
        this.settings = settings;
    }

    /**
     * Reads settings without a null check, so calling this before setQRCodeConfirmScreenSettings
     * throws NullPointerException.
     */
    void applyConfiguration() {
        view.setHeadlineLabel(settings.getQrCodeConfirmHeadline());
        view.setDetailLabel(settings.getQrCodeConfirmDetail());
        view.setButtonTitle(settings.getQrCodeConfirmContinueTitle());
        view.setDestinationPath(settings.getQrCodeConfirmDestinationPath());
        if (state == QRCodeConfirmScreenState.ENABLED) {
            enable();
        } else if (state == QRCodeConfirmScreenState.IN_ONBOARDING) {
            disable();
            // The new task goes to its fragment's restoreTask rather than to view.startTask as in
            // onQRCodeConfirmed.
            ActionHandlerTask task = view.createOnboarding();
            ((ActionHandlerTaskFragment) (task.getFragment())).restoreTask(task);
        } else {
            disable();
        }
    }

    void onBackTriggered() {
        // During onboarding, back stops the task and re-enables the screen without leaving it;
        // only a back press in ENABLED is passed on as a cancel.
        if (state == QRCodeConfirmScreenState.IN_ONBOARDING) {
            // Intercept back pressed
            view.stopTask();
            state = QRCodeConfirmScreenState.ENABLED;
            enable();
        }
        else if (state == QRCodeConfirmScreenState.ENABLED) {
            // Pass to view
            view.onQRCodeCancelled();
        }
    }

    void onQRCodeConfirmed() {
        // Confirms that arrive while a task runs are ignored, so a double tap starts one
        // onboarding.
        if (state == QRCodeConfirmScreenState.ENABLED) {
            state = QRCodeConfirmScreenState.IN_ONBOARDING;
            disable();
            ActionHandlerTask task = view.createOnboarding();
            view.startTask(task);
        }
    }

    void onOnboardingFinished(boolean cancelled) {
        // A finish that arrives after back has already set ENABLED is dropped, so it neither
        // re-enables the screen nor confirms.
        if (state == QRCodeConfirmScreenState.IN_ONBOARDING) {
            state = QRCodeConfirmScreenState.ENABLED;
            enable();
            if (!cancelled) {
                view.onQRCodeConfirmed();
            }
        }
    }

    /**
     * enable and disable always flip the button and the progress bar together, so the button is
     * enabled exactly when the bar is hidden.
     */
    private void enable() {
        view.setContinueButtonEnabled(true);
        view.setProgressBarHidden(true);
    }

    private void disable() {
        view.setContinueButtonEnabled(false);
        view.setProgressBarHidden(false);
    }

}
