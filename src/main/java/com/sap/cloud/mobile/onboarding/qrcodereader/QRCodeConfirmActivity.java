/*
 * Acts as the view of a QRCodeConfirmPresenter. onCreate reads the scanned barcode from the
 * intent, gives the presenter the texts and the code's display value, restores any saved state,
 * and lets applyConfiguration draw the screen. Continue and back go to the presenter, which calls
 * back createOnboarding, startTask, stopTask and the setters. The task's listener reports the
 * outcome through onOnboardingFinished, and the presenter's state is saved under KEY_STATE when
 * the screen is recreated.
 */
package com.sap.cloud.mobile.onboarding.qrcodereader;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.sap.cloud.mobile.onboarding.R;
import com.sap.cloud.mobile.onboarding.qrcodereader.google.QRCodeReaderActionHandler;
import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTask;
import com.sap.cloud.mobile.onboarding.utility.ActionHandlerTaskFragment;

/**
 * Shows where a scanned code ({@link #EXTRA_BARCODE}) leads before onboarding goes on. Continue hands
 * the code to the app's {@link QRCodeReaderActionHandler}, which sets the screen's result; a code it
 * refuses is reported here. Back stops a running handler, else ends the screen with
 * {@code RESULT_CANCELED}.
 */
@SuppressWarnings("deprecation") // QRCodeConfirmPresenter
public class QRCodeConfirmActivity extends AppCompatActivity implements QRCodeConfirmPresenter.QRCodeConfirmView {

    /**
     * The starter must put the Barcode parcelable here, because onCreate reads its displayValue
     * straight away.
     */
    public static final String EXTRA_BARCODE = "com.sap.cloud.mobile.onboarding.QRCodeConfirmActivity.barcode";
    /**
     * Bundle key for the presenter's serializable state across recreation.
     */
    private static final String KEY_STATE = "com.sap.cloud.mobile.onboarding.QRCodeConfirmActivity.state";

    private QRCodeConfirmPresenter mPresenter;
    private ActionHandlerTaskFragment mTaskFragment;
    private QRCodeReaderActionHandler mActionHandler;
    /**
     * The scanned code; its displayValue is shown, and the same object goes to validateBarcode.
     */
    private Barcode mBarcode;
    private TextView mHeadline;
    private TextView mDetail;
    private TextView mDestination;
    private Button mContinueButton;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity_qrcode_confirm);
        mBarcode = getIntent().getParcelableExtra(EXTRA_BARCODE);
        mHeadline = findViewById(R.id.onboarding_qrcode_confirm_headline);
        mDetail = findViewById(R.id.onboarding_qrcode_confirm_detail);
        mDestination = findViewById(R.id.onboarding_qrcode_confirm_destination);
        mContinueButton = findViewById(R.id.onboarding_qrcode_confirm_continue);
        mProgressBar = findViewById(R.id.onboarding_qrcode_confirm_progress);

        mTaskFragment = ActionHandlerTaskFragment.attach(this);
        mActionHandler = mTaskFragment.getActionHandler(QRCodeReaderActionHandler.class);

        mPresenter = new QRCodeConfirmPresenter(this);
        mPresenter.setQRCodeConfirmScreenSettings(new QRCodeConfirmSettings(
                getString(R.string.onboarding_qrcode_confirm_headline), getString(R.string.onboarding_qrcode_confirm_detail),
                getString(R.string.onboarding_continue), mBarcode.displayValue));
        // State is restored before applyConfiguration, so the presenter draws the saved state
        // rather than a fresh one.
        if (savedInstanceState != null) {
            mPresenter.setState((QRCodeConfirmPresenter.QRCodeConfirmScreenState) savedInstanceState.getSerializable(KEY_STATE));
        }
        mContinueButton.setOnClickListener(view -> mPresenter.onQRCodeConfirmed());
        mPresenter.applyConfiguration();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATE, mPresenter.getState());
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not called; the presenter decides between stopTask and
        // onQRCodeCancelled.
        mPresenter.onBackTriggered();
    }

    @Override
    public ActionHandlerTask createOnboarding() {
        // On failure, the handler's message replaces the detail text before the presenter is told,
        // with a true flag, that onboarding failed.
        return new ActionHandlerTask(mTaskFragment, fragment -> mActionHandler.validateBarcode(fragment, mBarcode), error -> {
            if (error != null) {
                setDetailLabel(error.getMessage());
            }
            mPresenter.onOnboardingFinished(error != null);
        });
    }

    @Override
    public void startTask(ActionHandlerTask task) {
        // Passes the presenter's task straight to the task fragment.
        mTaskFragment.startTask(task);
    }

    @Override
    public void stopTask() {
        mTaskFragment.stopTask();
    }

    @Override
    public void setProgressBarHidden(boolean hidden) {
        mProgressBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setHeadlineLabel(String headline) {
        mHeadline.setText(headline);
    }

    @Override
    public void setDetailLabel(String detail) {
        mDetail.setText(detail);
    }

    @Override
    public void setDestinationPath(String path) {
        mDestination.setText(path);
    }

    @Override
    public void setContinueButtonEnabled(boolean enabled) {
        mContinueButton.setEnabled(enabled);
    }

    @Override
    public void setButtonTitle(String title) {
        mContinueButton.setText(title);
    }

    /** The handler has set the screen's result. */
    @Override
    public void onQRCodeConfirmed() {
        // No result is set here.
        finish();
    }

    @Override
    public void onQRCodeCancelled() {
        // The cancelled result is set explicitly before finishing.
        setResult(RESULT_CANCELED);
        finish();
    }
}
