/*
 * Shows the reminder settings for one subscription, chosen by card-type and flavor extras, in a
 * RecyclerView. The presenter asks this activity to open date and time pickers and alert dialogs.
 * The picker fragments call back onDatePicked and onTimePicked, which are forwarded to the
 * presenter.
 */
package com.sap.content2go.remindersettings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sap.content2go.R;
import com.sap.content2go.app.MultilingualActivity;
import com.sap.content2go.location.LocationModel;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;
import com.sap.content2go.time.TimeModel;

import java.util.Calendar;

public class ReminderSettingsActivity extends MultilingualActivity implements ReminderSettingsView {

    private ReminderSettingsPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_settings);

        ImageButton backButton = findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(l -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Missing extras reach the presenter as null.
        String cardTypeId = intent.getStringExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID");
        String flavorId = intent.getStringExtra("EXTRA_SUBSCRIPTION_FLAVOR_ID");

        SubscriptionsRepository subscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(this);
        LocationModel locationModel = RepositoriesHelper.getLocationModel(this);
        TimeModel timeModel = RepositoriesHelper.getTimeModel(this);

        // A new presenter and adapter are built on every resume, so any in-memory presenter state
        // is replaced each time the screen returns to the foreground.
        mPresenter = new ReminderSettingsPresenter(this, this,
                subscriptionsRepository, locationModel, timeModel, cardTypeId, flavorId);

        RecyclerView recyclerView = findViewById(R.id.reminder_settings_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ReminderSettingsAdapter(this, mPresenter));
    }

    @Override
    public void showDatePicker(Calendar defaultDate) {
        DialogFragment dialog = new DatePickerFragment();

        Bundle args = new Bundle();
        // Calendar is Serializable. The key matches the one DatePickerFragment reads.
        args.putSerializable(DatePickerFragment.DEFAULT_DATE, defaultDate);
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDatePicked(int year, int monthOfYear, int dayOfMonth) {
        mPresenter.onDatePicked(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void showTimePicker(Calendar defaultTime) {
        DialogFragment dialog = new TimePickerFragment();

        Bundle args = new Bundle();
        args.putSerializable("DEFAULT_TIME", defaultTime);
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), "timePicker");
    }

    @Override
    public void onTimePicked(int hourOfDay, int minute) {
        mPresenter.onTimePicked(hourOfDay, minute);
    }

    @Override
    public void showDialog(String title, String message, @Nullable Runnable posAction, @Nullable Runnable negAction) {
        // Null actions become no-ops so the listeners below can run them without checks.
        if (posAction == null) {
            posAction = () -> { };
        }

        if (negAction == null) {
            negAction = () -> { };
        }

        Runnable finalPosAction = posAction;
        Runnable finalNegAction = negAction;
        // Posting to the UI thread lets callers request a dialog from any thread.
        runOnUiThread(() -> {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this, R.style.FioriAlertDialogStyle);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            // A one-element array is used because lambdas can only capture effectively final
            // values. It keeps the negative action from running after OK, which also dismisses the
            // dialog, or twice on cancel, which fires both the cancel and dismiss listeners. For
            // example, tapping OK sets the flag, so the dismiss listener skips the negative
            // action.
            final boolean[] handled = {false};
            alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                handled[0] = true;
                finalPosAction.run();
            });
            alertDialogBuilder.setOnCancelListener(dialog -> {
                handled[0] = true;
                finalNegAction.run();
            });
            // Covers dismissals that are neither OK nor cancel, and runs the negative action for
            // them.
            alertDialogBuilder.setOnDismissListener(dialog -> {
                if (!handled[0]) {
                    handled[0] = true;
                    finalNegAction.run();
                }
            });
            alertDialogBuilder.create().show();
        });
    }

}
