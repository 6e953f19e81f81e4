/*
 * Shows one subscription's details and forwards user actions to a SubscriptionDetailPresenter. The
 * presenter calls back the view methods here, which is why each method that touches views posts
 * its work through runOnUiThread. The card type id is read from the launching intent in onResume
 * and passed to the presenter's start, so the screen is reloaded every time it resumes. A local
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, ends the downloading
 * state when a subscribed-card zip for this card type completes. The parameters dialog is a
 * fragment on the back stack, and the field-adding methods write into it, so
 * showSubscriptionParametersDialog must run before them.
 */
package com.sap.content2go.subscriptiondetails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sap.content2go.R;
import com.sap.content2go.model.json.SubscriptionFlavor;
import com.sap.content2go.model.json.SubscriptionParameter;
import com.sap.content2go.model.json.SubscriptionParameterListChoice;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;
import com.sap.content2go.remindersettings.ReminderSettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

/**
 * An activity representing a single Subscription detail screen, with the information related to the
 * Subscription (card), as well as its thumbnails and flavors.
 */
public class SubscriptionDetailActivity extends SubscriptionDetailView implements SubscriptionsParametersDialog.ButtonClickListener, SubscriptionFlavorsAdapter.DeleteFlavorListener
{
    /**
     * Built once in onCreate with this activity as its view; all screen logic goes through it.
     */
    private SubscriptionDetailPresenter mPresenter;

    private TextView mSubscriptionName;

    private ImageButton mRemindersButton;

    private TextView mSubscriptionDescription;

    private TextView mDownloadedCount;

    private Button mSubscribeButton;

    private TextView mDownloadingMessage;

    private ProgressBar mDownloadingIndicator;

    /**
     * Card type id of the shown subscription
     */
    private String mCardTypeId;

    private RecyclerView mThumbnailsRecyclerView;

    /** Message to show the user when the subscription is deleted from Server */
    private TextView mSubscriptionDeletedMessage;

    /** TextView to show the version of the subscription */
    private TextView mSubscriptionVersion;

    private TextView mSubscriptionStatusIcon;

    private RecyclerView mFlavorsRecyclerView;

    private SubscriptionFlavorsAdapter mFlavorsAdapter;

    private TextView mSubscriptionsFlavorTitle;

    private Button mSubscriptionsFlavorDeleteAllButton;

    private View mSubscriptionsFlavorDivider;

    /**
     * Kept in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver mZipDownloadReceiver;

    /**
     * Set by showSubscriptionParametersDialog and otherwise null, so the add*Field methods depend
     * on that call having come first.
     */
    private SubscriptionsParametersDialog mParametersDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription_detail);

        SubscriptionsRepository subscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(this);
        GlobalParametersRepository globalParametersRepository = RepositoriesHelper.getGlobalParametersRepository(this);
        // The presenter is created before the views are looked up, but it is started only in
        // onResume.
        mPresenter = new SubscriptionDetailPresenter(this, subscriptionsRepository, globalParametersRepository);

        mSubscriptionName = findViewById(R.id.toolbar_title);
        mRemindersButton = findViewById(R.id.toolbar_subscription_reminders_button);
        mSubscriptionDescription = findViewById(R.id.text_subscription_description);
        mDownloadedCount = findViewById(R.id.text_downloaded_count);
        mSubscribeButton = findViewById(R.id.button_subscribe);
        mDownloadingMessage = findViewById(R.id.text_downloading_subscription);
        mDownloadingIndicator = findViewById(R.id.progress_downloading_subscription);
        mSubscriptionDeletedMessage = findViewById(R.id.subscription_deleted_message);
        mSubscriptionStatusIcon = findViewById(R.id.icon_subscription_status);
        mSubscriptionVersion = findViewById(R.id.text_subscription_version);
        mSubscriptionsFlavorTitle = findViewById(R.id.subscription_flavor_title);
        mSubscriptionsFlavorDivider = findViewById(R.id.subscription_flavors_divider);
        mSubscriptionsFlavorDeleteAllButton = findViewById(R.id.subscription_flavor_delete_all);
        // Delete-all goes through the same presenter call as subscribe/unsubscribe, with a null
        // flavor id.
        mSubscriptionsFlavorDeleteAllButton.setOnClickListener(v -> mPresenter.doSubscribeUnsubscribe(null /* flavor ID */));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageButton backButton = findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(v ->
        {
            // Finishes directly, so an open parameters dialog is closed without the presenter
            // being told, unlike the system back key handled in onBackPressed.
            this.finish();
        });

        mThumbnailsRecyclerView = findViewById(R.id.thumbnails_recycler_view);
        // Thumbnails scroll horizontally, while the flavors list below uses the default vertical
        // layout.
        LinearLayoutManager horizontalLayoutManager =
                new LinearLayoutManager(SubscriptionDetailActivity.this);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mThumbnailsRecyclerView.setLayoutManager(horizontalLayoutManager);

        mFlavorsRecyclerView = findViewById(R.id.flavors_recycler_view);
        mFlavorsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mSubscribeButton.setOnClickListener(v ->
                mPresenter.subscribeUnsubscribe()
        );

        // Registered once per activity instance, so downloads that complete while the screen is in
        // the background still update the views.
        mZipDownloadReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String zipDownloadType = intent.getStringExtra("EXTRA_ZIP_DOWNLOAD_TYPE");

                if (zipDownloadType != null)
                {
                    // Only this screen's card type's subscribed-card downloads end the downloading
                    // state. A missing extra, another type or another card type is ignored.
                    if (zipDownloadType.equals("EXTRA_ZIP_DOWNLOAD_SUBSCRIBED_CARD")
                            && Objects.equals(mCardTypeId, intent.getStringExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID")))
                    {
                        // False restores the downloaded count and hides the progress indicator and
                        // downloading message.
                        boolean statusSubscribing = false;
                        showHideDownloadingMessage(statusSubscribing);
                    }
                }
            }
        };

        // Local broadcasts reach this receiver only from inside the app's own process.
        IntentFilter intentFilter = new IntentFilter("ACTION_ZIP_DOWNLOAD_COMPLETE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mZipDownloadReceiver, intentFilter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Intent intent = getIntent();
        // Read on every resume, not once in onCreate, so the presenter starts again with the
        // intent's values each time the screen comes back.
        mCardTypeId = intent.getStringExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID");
        // A missing extra counts as not outdated.
        boolean possiblyOutdated = intent.getBooleanExtra("EXTRA_POSSIBLY_OUTDATED_SUBSCRIPTION", false);

        mPresenter.start(mCardTypeId, possiblyOutdated);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mZipDownloadReceiver);
    }

    @Override
    void setSubscriptionName(String subscriptionName)
    {
        runOnUiThread(() -> mSubscriptionName.setText(subscriptionName));
    }

    @Override
    void showReminders()
    {
        runOnUiThread(() ->
        {
            mRemindersButton.setVisibility(View.VISIBLE);

            // The listener reads mCardTypeId when it is clicked, so it uses the card type id of
            // the latest resume.
            mRemindersButton.setOnClickListener(view ->
            {
                Intent intent = new Intent(SubscriptionDetailActivity.this, ReminderSettingsActivity.class);
                intent.putExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID", mCardTypeId);
                startActivity(intent);
            });
        });
    }

    @Override
    void setSubscriptionDescription(String subscriptionDescription)
    {
        runOnUiThread(() -> mSubscriptionDescription.setText(subscriptionDescription));
    }

    @Override
    void showDefaultSubscriptionDescription()
    {
        runOnUiThread(() -> mSubscriptionDescription.setText(R.string.text_no_description_available));
    }

    /**
     * Shows how many cards have been downloaded and are ready to view
     *
     * @param localCardsCount Number of downloaded cards
     */
    @Override
    public void setCardDownloadedCount(int localCardsCount)
    {
        // The text is formatted on the calling thread and only setText is posted; a count of 3,
        // for example, fills the string resource's placeholder with 3.
        String subscriptionCountString = getString(R.string.count_cards_ready_to_view, localCardsCount);
        runOnUiThread(() -> mDownloadedCount.setText(subscriptionCountString));
    }

    /**
     * Sets the thumbnails adapter to the Subscription Details Recycler View
     *
     * @param imageFilePaths Full paths to the image files to show as thumbnails
     */
    @Override
    public void showThumbnails(List<String> imageFilePaths)
    {
        runOnUiThread(() ->
        {
            // A new adapter replaces any previous one on each call, and it copies the path list,
            // so later changes to the caller's list do not show.
            DetailsThumbnailsAdapter thumbnailsAdapter = new DetailsThumbnailsAdapter(imageFilePaths, SubscriptionDetailActivity.this);
            mThumbnailsRecyclerView.setAdapter(thumbnailsAdapter);
        });
    }

    @Override
    void setSubscribeButtonEnabled(boolean status)
    {
        runOnUiThread(() -> mSubscribeButton.setEnabled(status));
    }

    /**
     * Changes the Subscribe button text between "Subscribe"/"Unsubscribe" based on the value passed
     *
     * @param textValue Value to show on the button, true equals to Subscribe, false to Unsubscribe
     */
    @Override
    void toggleSubscribeButtonText(boolean textValue)
    {
        runOnUiThread(() ->
        {
            int subscribeButtonTextResourceId;
            // True shows the subscribe label; false shows the unsubscribe label.
            if (textValue)
            {
                subscribeButtonTextResourceId = R.string.action_subscribe;
            }
            else
            {
                subscribeButtonTextResourceId = R.string.action_unsubscribe;
            }

            mSubscribeButton.setText(subscribeButtonTextResourceId);
        });
    }

    @Override
    void showHideDownloadingMessage(boolean isDownloading)
    {
        runOnUiThread(() ->
        {
            // INVISIBLE rather than GONE keeps each view's space, so swapping the count for the
            // progress row does not shift the layout.
            if (isDownloading)
            {
                mDownloadedCount.setVisibility(View.INVISIBLE);
                mDownloadingIndicator.setVisibility(View.VISIBLE);
                mDownloadingMessage.setVisibility(View.VISIBLE);
            }
            else
            {
                mDownloadedCount.setVisibility(View.VISIBLE);
                mDownloadingIndicator.setVisibility(View.INVISIBLE);
                mDownloadingMessage.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    void showSubscribeUnsubscribeFailed(boolean subscribingAction)
    {
        runOnUiThread(() ->
        {
            int messageId;

            // The toast names the action that failed: true for subscribing, false for
            // unsubscribing.
            if (subscribingAction)
            {
                messageId = R.string.subscribe_card_failed;
            }
            else
            {
                messageId = R.string.unsubscribe_card_failed;
            }

            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    void showSubscriptionDeletedFromServer()
    {
        runOnUiThread(() ->
        {
            // GONE removes these views from the layout, leaving the deleted message in their
            // place; the version, status, reminders and flavor views are not changed here.
            mSubscribeButton.setVisibility(View.GONE);
            mDownloadedCount.setVisibility(View.GONE);
            mSubscriptionName.setVisibility(View.GONE);
            mSubscriptionDescription.setVisibility(View.GONE);
            mThumbnailsRecyclerView.setVisibility(View.GONE);

            mSubscriptionDeletedMessage.setVisibility(View.VISIBLE);
        });
    }

    @Override
    void showSubscriptionVersion(String version)
    {
        runOnUiThread(() ->
        {
            mSubscriptionVersion.setText(version);
            mSubscriptionVersion.setVisibility(View.VISIBLE);
        });
    }

    @Override
    void showSubscriptionStatusIcon(String subscriptionStatus)
    {
        runOnUiThread(() ->
        {
            String statusText;

            // The comparison ignores case against the DEVELOPMENT enum name. Any other value, null
            // included, shows the prototype label.
            if (SubscriptionsRepository.SubscriptionStatus.DEVELOPMENT.toString().equalsIgnoreCase(subscriptionStatus))
            {
                statusText = getString(R.string.subscription_status_dev).toUpperCase();
            }
            else
            {
                statusText = getString(R.string.subscription_status_proto).toUpperCase();
            }

            mSubscriptionStatusIcon.setText(statusText);
            mSubscriptionStatusIcon.setVisibility(View.VISIBLE);
        });
    }

    @Override
    void showSubscriptionFlavors(ArrayList<SubscriptionFlavor> flavorList,
                                 ArrayList<SubscriptionParameter> parameterList)
    {
        runOnUiThread(() ->
        {
            // A null or empty list hides the whole flavor section, including the delete-all
            // button.
            if (flavorList == null || flavorList.isEmpty())
            {
                mFlavorsRecyclerView.setVisibility(View.GONE);
                mSubscriptionsFlavorTitle.setVisibility(View.GONE);
                mSubscriptionsFlavorDivider.setVisibility(View.GONE);
                mSubscriptionsFlavorDeleteAllButton.setVisibility(View.GONE);
            }
            else
            {
                mFlavorsRecyclerView.setVisibility(View.VISIBLE);
                mSubscriptionsFlavorTitle.setVisibility(View.VISIBLE);
                mSubscriptionsFlavorDivider.setVisibility(View.VISIBLE);
                mSubscriptionsFlavorDeleteAllButton.setVisibility(View.VISIBLE);
                // Reminders are hidden whenever flavors are shown, even if showReminders made the
                // button visible earlier.
                mRemindersButton.setVisibility(View.GONE);

                // A null parameter list becomes an empty one, so the adapter always receives a
                // list.
                ArrayList<SubscriptionParameter> parameters =
                        parameterList == null ? new ArrayList<>() : parameterList;

                // This activity is passed as the delete listener, so a delete in a row comes back
                // through onFlavorDeleted.
                mFlavorsAdapter = new SubscriptionFlavorsAdapter(
                        mCardTypeId, this, flavorList, parameters, this);

                mFlavorsRecyclerView.setAdapter(mFlavorsAdapter);
            }
        });
    }

    @Override
    void showSubscriptionParametersDialog()
    {
        runOnUiThread(() ->
        {
            // A new dialog is created on each call and replaces the reference that the
            // field-adding methods use.
            mParametersDialog = new SubscriptionsParametersDialog();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // Added over the whole content view and pushed onto the back stack, so popBackStack
            // removes it and onBackPressed sees a nonzero entry count while it is open.
            fragmentTransaction.add(android.R.id.content, mParametersDialog)
                    .addToBackStack(null)
                    .commit();

            // commit alone is asynchronous. Executing it here attaches the dialog right away,
            // before field additions posted after it run.
            fragmentManager.executePendingTransactions();
        });
    }

    @Override
    void addSubscriptionParameterTextField(String name, String label, String defaultValue,
                                           boolean nullable, String type)
    {
        // Each field type is forwarded to the dialog on the UI thread, in the order the presenter
        // calls these methods.
        runOnUiThread(() -> mParametersDialog.addTextField(name, label, defaultValue,
                nullable, type));
    }

    @Override
    void addSubscriptionParameterBooleanField(String name, String label, String defaultValue,
                                              boolean nullable)
    {
        runOnUiThread(() -> mParametersDialog.addBooleanField(name, label, defaultValue,
                nullable));
    }

    @Override
    void addSubscriptionParameterTimeField(String name, String label, String defaultValue,
                                           boolean nullable)
    {
        runOnUiThread(() -> mParametersDialog.addTimeField(name, label, defaultValue,
                nullable));
    }

    @Override
    void addSubscriptionParameterDateTimeField(String name, String label, String defaultValue,
                                               boolean nullable)
    {
        runOnUiThread(() -> mParametersDialog.addDateTimeField(name, label, defaultValue,
                nullable));
    }

    @Override
    void addSubscriptionParameterListField(String name, String label,
                                           ArrayList<SubscriptionParameterListChoice> listChoices,
                                           String defaultValue, boolean nullable)
    {
        runOnUiThread(() -> mParametersDialog.addListField(name, label, listChoices,
                defaultValue, nullable));
    }

    @Override
    public void onCloseClicked()
    {
        // The presenter is told first, then the keyboard is hidden while the dialog's focused view
        // still exists, and only then is the dialog popped.
        mPresenter.onParametersDialogClosed();

        hideKeyboard();

        getSupportFragmentManager().popBackStack();
    }

    private void hideKeyboard()
    {
        View focusedView = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focusedView != null)
        {
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the soft keyboard unconditionally.
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public void onSubmitClicked(JSONArray parameters)
    {
        // Null parameters leave the dialog open, and only the keyboard is hidden.
        if (parameters != null)
        {
            // Parameters submitted, hand them to the presenter and close the dialog
            mPresenter.onParametersSubmitted(parameters);

            getSupportFragmentManager().popBackStack();
        }

        hideKeyboard();
    }

    /**
     * Deletes the selected flavor for this Subscription Card Type ID
     *
     * @param flavorId ID of the flavor to delete
     */
    @Override
    public void onFlavorDeleted(String flavorId)
    {
        // The adapter is updated only later, when the presenter reports success through
        // afterFlavorDeletionSuccess.
        mPresenter.deleteFlavor(flavorId);
    }

    @Override
    void afterFlavorDeletionSuccess(String flavorId)
    {
        runOnUiThread(() ->
        {
            // Deletion succeeded, remove the flavor from the flavors adapter
            mFlavorsAdapter.removeFlavorAfterDeletion(flavorId);
        });
    }

    @Override
    void addFlavor(ArrayList<SubscriptionFlavor> subscriptionFlavorList,
                   ArrayList<SubscriptionParameter> subscriptionParameterList,
                   SubscriptionFlavor flavor)
    {
        runOnUiThread(() ->
        {
            // With no adapter or no rows yet, the whole section is built and made visible;
            // otherwise the one new flavor is appended. The nested runOnUiThread call runs at
            // once, because this code is already on the UI thread.
            if (mFlavorsAdapter == null || mFlavorsAdapter.getItemCount() == 0)
            {
                // There are no flavors in the UI yet, just load them
                showSubscriptionFlavors(subscriptionFlavorList, subscriptionParameterList);
            }
            else
            {
                mFlavorsAdapter.addFlavor(flavor);
            }
        });
    }

    @Override
    void deleteAllFlavors()
    {
        runOnUiThread(() ->
        {
            // A subscription without parameters has no flavour adapter. Passing null afterwards
            // hides the flavour section.
            if (mFlavorsAdapter != null) {
                mFlavorsAdapter.removeAllFlavors();
            }
            showSubscriptionFlavors(null, null);
        });
    }

    @Override
    void showFlavorDeletionFailed()
    {
        runOnUiThread(() -> Toast.makeText(this, R.string.subscription_flavor_delete_failed, Toast.LENGTH_LONG).show());
    }

    @Override
    void showHideSubscribeButton(boolean needed)
    {
        runOnUiThread(() ->
        {
            // INVISIBLE rather than GONE keeps the button's space in the layout when it is not
            // needed.
            int subscribeButtonVisibility = View.VISIBLE;
            if (!needed)
            {
                subscribeButtonVisibility = View.INVISIBLE;
            }

            mSubscribeButton.setVisibility(subscribeButtonVisibility);
        });
    }

    @Override
    public void onBackPressed()
    {
        // With no fragment on the back stack, back behaves normally; otherwise it closes the
        // parameters dialog through onCloseClicked, so the presenter is told.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            super.onBackPressed();
        }
        else
        {
            onCloseClicked();
        }
    }
}
