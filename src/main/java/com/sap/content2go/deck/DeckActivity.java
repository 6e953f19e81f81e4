/*
 * Hosts the main card deck screen. It wires a DeckPresenter to a RecyclerView of card groups, a
 * hidden WebView that RenderingQueueManager renders cards in, a search bar, a speed-dial button
 * and a swipe-to-refresh layout, and implements the DeckView callbacks the presenter uses to
 * update them. onCreate builds everything once. onStart then checks the lock and wipe policies
 * before continueOnStartFlow runs the first-start work (policy refresh, subscription update, card
 * download) and consumes any share link or card or subscription extras from the current intent.
 * Download completion arrives as a local broadcast that feeds both the rendering manager and the
 * presenter, while passcode, card and QR screens report back through onActivityResult.
 */
package com.sap.content2go.deck;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.sap.cloud.mobile.onboarding.eula.EULAScreenActivity;
import com.sap.cloud.mobile.onboarding.eula.EULAScreenSettings;
import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintActivity;
import com.sap.cloud.mobile.onboarding.fingerprint.FingerprintSettings;
import com.sap.cloud.mobile.onboarding.passcode.ChangePasscodeActivity;
import com.sap.cloud.mobile.onboarding.passcode.EnterPasscodeSettings;
import com.sap.cloud.mobile.onboarding.passcode.PasscodePolicy;
import com.sap.cloud.mobile.onboarding.passcode.SetPasscodeActivity;
import com.sap.cloud.mobile.onboarding.passcode.SetPasscodeSettings;
import com.sap.cloud.mobile.onboarding.qrcodereader.QRCodeReaderSettings;
import com.sap.cloud.mobile.onboarding.qrcodereader.google.QRCodeReaderActivity;
import com.sap.content2go.R;
import com.sap.content2go.actions.ActionsAdapter;
import com.sap.content2go.activitylog.ActivitiesListActivity;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.app.CardsApplication;
import com.sap.content2go.app.Constants;
import com.sap.content2go.card.CardViewHolder;
import com.sap.content2go.controller.CardShare;
import com.sap.content2go.controller.RenderingQueueManager;
import com.sap.content2go.exposedcard.ExposedCardActivity;
import com.sap.content2go.layout.DeckVerticalRecyclerView;
import com.sap.content2go.layout.SimpleSearch;
import com.sap.content2go.layout.ViewCalculator;
import com.sap.content2go.location.LocationModel;
import com.sap.content2go.logging.LogModel;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.SharedPrefsUtils;
import com.sap.content2go.model.entities.Group;
import com.sap.content2go.model.entities.PasscodeSettings;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.activities.ActivityLogRepository;
import com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepository;
import com.sap.content2go.model.repositories.placeholdercard.PlaceholderCardRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;
import com.sap.content2go.subscriptiondetails.SubscriptionDetailActivity;
import com.sap.content2go.subscriptionslist.SubscriptionsListActivity;
import com.sap.content2go.time.TimeModel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeckActivity extends DeckView {
    private static final Logger sLogger = LoggerFactory.getLogger(DeckActivity.class);
    private ConstraintLayout mRootLayout;
    private TextView mInfoLoading;
    private ProgressBar mActivityCircle;
    private ProgressBar mProgressBar;
    private SpeedDialView mFloatingActionButtonSpeedDialView;
    private SimpleSearch mSearchView;
    private TextView mLockScreen;
    private Button mResetButton;

    private RenderingQueueManager mRenderingManager;
    /**
     * Off-screen WebView that the rendering manager draws cards in. stopWebView sets it to null,
     * which is how a repeated stop is detected.
     */
    private WebView mRenderingWebView;
    private DeckPresenter mPresenter;
    private DeckAdapter mDeckAdapter;
    private DeckVerticalRecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set only by an onboarded onCreate and cleared by the first continueOnStartFlow, so the
     * one-time start work runs once per activity creation rather than on every onStart.
     */
    private boolean mOnCreateCalled;
    /**
     * Wipe countdown. addResetToLockScreen creates it at most once, and it is cancelled in
     * onDestroy or by the reset button.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Listens for the local ACTION_ZIP_DOWNLOAD_COMPLETE broadcast. It is registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver mZipDownloadReceiver;
    private SubscriptionsRepository mSubscriptionsRepository;

    /**
     * The request codes 100 (QR reader), REQUEST_SET_PASSCODE (104) and REQUEST_SET_FINGERPRINT (107) share
     * onActivityResult with these two, so a new code must not reuse any of them.
     */
    private static final int REQUEST_CHANGE_PASSCODE = 102;
    private static final int REQUEST_SHOW_CARD = 114;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the user is not onboarded, onCreate stops right after super and leaves every view
        // and collaborator field null. onStart also returns early in that case, and onStop and
        // onDestroy null-check what they touch.
        if (!ModelHelper.isOnboarded()) {
            // Not onboarded. Do nothing.
            return;
        }
        mOnCreateCalled = true;

        mSubscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(this);
        PlaceholderCardRepository placeHolderCardRepository = RepositoriesHelper.getPlaceHolderCardRepository(this);
        setContentView(R.layout.activity_main);
        WebView.setWebContentsDebuggingEnabled(false);
        WebView.enableSlowWholeDocumentDraw();
        // Runs before any view is looked up. It creates its own temporary EGL display connection,
        // surface and context and destroys them again before returning.
        getAndSaveOpenGlMaxTextureSize();

        saveScreenWidth();
        // ViewCalculator is initialised before initRenderingWebView, whose posted layout step
        // reads ViewCalculator.getCardFrontHeight.
        ViewCalculator.init(getResources());
        mRootLayout = findViewById(R.id.mainContent);
        mInfoLoading = findViewById(R.id.text_downloading);
        mActivityCircle = findViewById(R.id.progress_downloading);
        mProgressBar = findViewById(R.id.progress_rendering);
        mLockScreen = findViewById(R.id.lock_screen);
        mResetButton = findViewById(R.id.reset_button);

        mSwipeRefreshLayout = findViewById(R.id.layout_swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent, getTheme()));
        // A pull starts a card download and tells the presenter. The spinner is not stopped here
        // but in the zip receiver once an all-cards download reports back, so it stays visible
        // until then.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            NetworkingHelper.downloadCards();
            mPresenter.onRefresh();
        });

        mZipDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Example: hasChanges true with type EXTRA_ZIP_DOWNLOAD_ALL_CARDS passes allCards
                // true to the rendering manager, then stops the spinner and informs the presenter.
                // hasChanges true with any other or missing type only informs the rendering
                // manager, with false, and leaves the spinner and presenter alone. hasChanges
                // false with all cards still stops the spinner.
                final boolean hasChanges = intent.getBooleanExtra("EXTRA_ZIP_HAS_CHANGES", false);
                final String downloadType = intent.getStringExtra("EXTRA_ZIP_DOWNLOAD_TYPE");
                final boolean allCards = downloadType != null && downloadType.equals("EXTRA_ZIP_DOWNLOAD_ALL_CARDS");

                if (hasChanges) {
                    mRenderingManager.onZipWithChangesDownloaded(allCards);
                }

                if (allCards) {
                    // The spinner and presenter are touched on the UI thread, and mPresenter is
                    // checked because the receiver fires whenever a matching broadcast arrives
                    // while registered.
                    runOnUiThread(() -> {
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (mPresenter != null) {
                            mPresenter.onZipDownloaded(hasChanges);
                        }
                    });
                }
            }
        };

        final IntentFilter filter = new IntentFilter("ACTION_ZIP_DOWNLOAD_COMPLETE");
        // LocalBroadcastManager keeps the broadcast inside this process. The filter matches only
        // on the action string, and the extras are read in onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mZipDownloadReceiver, filter);

        // Must run before the search listener below, whose callbacks hide and show the speed-dial
        // view that this method looks up.
        setupFloatingActionButtons();

        mSearchView = findViewById(R.id.search_view);
        mSearchView.setListener(new SimpleSearch.Listener() {
            @Override
            public void onFocusedOrTextChanged(boolean currentlyFocused, String currentText) {
                // Gaining focus hides the speed dial. Every focus or text change is passed to the
                // presenter as a search with the current text.
                if (currentlyFocused) {
                    mFloatingActionButtonSpeedDialView.hide();
                }
                if (mPresenter != null) {
                    mPresenter.search(currentText);
                }
            }

            @Override
            public void onFocusLost() {
                mFloatingActionButtonSpeedDialView.show();
                if (mPresenter != null) {
                    mPresenter.onSearchFocusLost();
                }
            }

            @Override
            public void onOverflowClick(View v) {
                // Menu items carry no ids. Each is added by its title resource, and a click is
                // mapped back by comparing the clicked title with getString of each id, so two ids
                // with the same text would both resolve to the first one in the list.
                PopupMenu popupMenu = new PopupMenu(DeckActivity.this, v);

                final ArrayList<Integer> overflowMenuItemTitleIds = mPresenter.getOverflowMenuItemTitleIds();
                for (int titleResourceId : overflowMenuItemTitleIds) {
                    popupMenu.getMenu().add(titleResourceId);
                }
                popupMenu.setOnMenuItemClickListener(item -> {
                    for (int titleResourceId : overflowMenuItemTitleIds) {
                        if (getString(titleResourceId).equals(item.getTitle().toString())) {
                            mPresenter.onOverflowMenuItemClicked(titleResourceId);
                            return true;
                        }
                    }
                    // Returning false leaves the click unhandled when no title matches.
                    return false;
                });
                popupMenu.show();
            }

            @Override
            public void onLocationClick() {
                mPresenter.searchForNearbyCards();
            }
        });

        // The WebView must exist before RenderingQueueManager is built with it. The presenter must
        // exist before both the rendering manager and the adapter, since each receives mPresenter.
        initRenderingWebView();
        LocationModel locationModel = RepositoriesHelper.getLocationModel(this);
        TimeModel timeModel = RepositoriesHelper.getTimeModel(this);
        ShakeDetector shakeDetector = new ShakeDetector(this);
        mPresenter = new DeckPresenter(this, locationModel, timeModel, mSubscriptionsRepository, shakeDetector, placeHolderCardRepository);

        ActivityLogRepository activityLogRepository = RepositoriesHelper.getActivityLogRepository(this);
        ActionsRepository actionsRepository = RepositoriesHelper.getActionsRepository(this);
        LogModel logModel = RepositoriesHelper.getLogModel(this);
        GlobalParametersRepository globalParametersRepository = RepositoriesHelper.getGlobalParametersRepository(this);
        mRenderingManager = new RenderingQueueManager(this, mRenderingWebView, mPresenter, activityLogRepository, actionsRepository, logModel, globalParametersRepository);

        // The adapter's listeners forward card ids straight to the presenter, which decides
        // whether to open, share or show related cards.
        ActionsAdapter.ActionItemListener actionItemListener = cardInstanceId -> mPresenter.showRelatedCards(cardInstanceId);
        CardViewHolder.CardClickListener cardClickListener = cardId -> mPresenter.showCard(cardId);
        CardViewHolder.ShareClickListener shareClickListener = cardId -> mPresenter.onShareClicked(cardId);
        mDeckAdapter = new DeckAdapter(this, mPresenter, actionItemListener, cardClickListener, shareClickListener);

        mRecyclerView = findViewById(R.id.recycler_view_cards);
        mRecyclerView.setAdapter(mDeckAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once no more content lies below. The presenter
                // therefore learns whether the list rests at its bottom each time the scroll state
                // changes, for example when a fling settles.
                final boolean isOnBottom = !mRecyclerView.canScrollVertically(1);
                mPresenter.onScrollChanged(isOnBottom);
            }
        });
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull final RecyclerView recyclerView, @NonNull final MotionEvent motionEvent) {
                // Any touch on the list closes an open speed dial. Returning false lets the
                // gesture continue to the cards and to scrolling.
                closeFloatingActionButton();
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull final RecyclerView recyclerView, @NonNull final MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(final boolean b) {

            }
        });

        // Called last, once the adapter and rendering manager that the presenter drives are in
        // place.
        mPresenter.showDeck();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // These checks matter because a non-onboarded onCreate leaves the fields null.
        if (mDeckAdapter != null) {
            mDeckAdapter.onActivityDestroyed();
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // clear the broadcast receiver for zip download
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mZipDownloadReceiver);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent in continueOnStartFlow see the new link or
        // extras instead of the ones the activity was first started with.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!ModelHelper.isOnboarded()) {
            // Not onboarded. Do nothing.
            return;
        }
        if (!ModelHelper.isInitialized()) {
            // Close the deck if the model is not initialized yet
            finish();
            return;
        }

        // Policy checks run on every start, not only the first, so a deck brought back after a
        // long time away is also locked or wiped.
        validateBlockPolicy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The presenter and rendering manager are paused here and resumed in continueOnStartFlow
        // through onDeckVisible and onActivityStarted. Both are null when onCreate returned early.
        if (mPresenter != null) {
            mPresenter.onDeckNoLongerVisible();
        }
        if (mRenderingManager != null) {
            mRenderingManager.onActivityStopped();
        }
        closeFloatingActionButton();
    }

    private void validateBlockPolicy() {
        // The wipe check comes first. When it fails, the lock screen gets the reset countdown and
        // continueOnStartFlow is skipped, so no download, policy refresh or intent handling
        // happens. A failed lock check only shows the lock screen, and the rest of the start flow
        // still runs; on the first start after creation that includes the policy refresh whose
        // success clears the lock.
        if (!ModelHelper.isAppWipePolicySatisfied()) {
            // The app has been blocked from accessing server for a long time now, so resetting the app.
            sLogger.info("Exceeded the wipe period defined. Adding lock screen and preparing to wipe the app.");
            setLockScreen();
            addResetToLockScreen(true);
        } else {
            if (!ModelHelper.isAppLockPolicySatisfied()) {
                // The app has been blocked from accessing server for more than the specified time, so lock the app.
                sLogger.info("Exceeded the lock period defined. Adding the lock screen.");
                setLockScreen();
            }
            continueOnStartFlow();
        }
    }

    private void setLockScreen() {
        final Long appLockPeriod = SharedPrefsUtils.getAppLockPeriod();
        // The stored period is in milliseconds and toDays truncates. For example, 1 209 600 000 ms
        // gives 14 days and 1.5 days gives 1. The result fills the placeholder of
        // inactive_lock_app.
        final String message = getResources().getString(R.string.inactive_lock_app, TimeUnit.MILLISECONDS.toDays(appLockPeriod));
        mLockScreen.setText(message);
        mLockScreen.setVisibility(View.VISIBLE);
        // Hidden while the lock screen shows; clearLockScreen shows it again.
        mFloatingActionButtonSpeedDialView.hide();
    }

    private void clearLockScreen() {
        // Posted to the UI thread because its caller runs on a java.util.Timer thread. The
        // visibility check turns it into a no-op when no lock screen is showing.
        runOnUiThread(() -> {
            if (isLockScreenVisible()) {
                sLogger.info("Received successful response from server. Removing the lock screen.");
                mLockScreen.setVisibility(View.GONE);
                mFloatingActionButtonSpeedDialView.show();
            }
        });
    }

    private void addResetToLockScreen(final boolean timeExceeded) {
        // The null check stops repeated starts from stacking countdowns. Once started, the same
        // timer keeps running across onStart calls until it finishes or is cancelled.
        if (mCountDownTimer == null) {
            // Fifteen seconds with a tick each second. onFinish resets the whole app through
            // CardsApplication.
            mCountDownTimer = new CountDownTimer(15000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks still arrive while the lock screen is hidden, but they leave the text
                    // untouched.
                    if (!isLockScreenVisible()) {
                        return; // the lock screen is not shown
                    }
                    String message;
                    // Integer division truncates: 14 600 ms left shows as 14, so the first tick
                    // can already read 14 rather than 15.
                    long timeRemaining = millisUntilFinished / 1000;
                    if (timeExceeded) {
                        final long appWipePeriod = SharedPrefsUtils.getAppWipePeriod();
                        message = getResources().getString(R.string.inactive_wipe_app, TimeUnit.MILLISECONDS.toDays(appWipePeriod), timeRemaining);
                    } else {
                        message = getResources().getString(R.string.registration_removed_reset_app, timeRemaining);
                    }
                    mLockScreen.setText(message);
                }

                @Override
                public void onFinish() {
                    sLogger.info("Wipe countdown finished. Resetting the app");
                    CardsApplication app = (CardsApplication) getApplication();
                    app.resetApp();
                }
            }.start();
        }

        // The listener is set on every call. Tapping it cancels the countdown first, so onFinish
        // does not reset the app a second time.
        mResetButton.setOnClickListener(v -> {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            sLogger.debug("User clicked on Reset button. Wiping the app");
            CardsApplication app = (CardsApplication) getApplication();
            app.resetApp();
        });
        mResetButton.setVisibility(View.VISIBLE);
    }

    private boolean isLockScreenVisible() {
        return mLockScreen.getVisibility() == View.VISIBLE;
    }

    private void continueOnStartFlow() {
        sLogger.trace("continueonstartflow() mOnCreateCalled ? {}", mOnCreateCalled);
        // The block below is first-start work for this activity instance. It is skipped on later
        // onStart calls, such as after returning from a card or settings screen.
        if (mOnCreateCalled) {
            validateRegistrationAndPasscodeSettings();
            mSubscriptionsRepository.updateSubscriptions(null);
            NetworkingHelper.enablePossiblyStaleDeck();
            NetworkingHelper.downloadCards();
            mPresenter.addPlaceholderCardsIfAny();
            mOnCreateCalled = false;
        }
        // These run on every start that passes the policy checks and pair with the calls in
        // onStop.
        mPresenter.onDeckVisible();
        mRenderingManager.onActivityStarted();
        Intent intent = getIntent();
        Uri data = intent.getData();
        // A missing URI becomes an empty string, so the contains check below is simply false.
        final String link = data != null ? data.toString() : "";
        // Any URI whose text contains register is treated as a share link.
        if (link.contains("register")) {
            registerSharedCard(link);
            // Set to null to make sure share link is processed only once
            getIntent().setData(null);
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Only one extra is handled per start: a card id wins over a subscription card type
            // id.
            if (bundle.containsKey("EXTRA_CARD_ID")) {
                String cardId = bundle.getString("EXTRA_CARD_ID");
                if (cardId != null) {
                    // A card id that is no longer in the model is logged and dropped, not retried.
                    if (ModelHelper.cardExists(cardId)) {
                        mPresenter.showCard(cardId);
                    } else {
                        StringBuilder errorMessageBuilder = new StringBuilder();
                        errorMessageBuilder.append("No corresponding card present for the news item in ")
                            .append("the widget or notification with card instance id ").append(cardId);
                        sLogger.error(errorMessageBuilder.toString());
                    }
                }
                // Remove the extra to make sure specified card id is processed only once.
                getIntent().removeExtra("EXTRA_CARD_ID");
            } else if (bundle.containsKey("EXTRA_SUBSCRIPTION_CARD_TYPE_ID")) {
                String cardTypeId = bundle.getString("EXTRA_SUBSCRIPTION_CARD_TYPE_ID");
                if (cardTypeId != null) {
                    // Check if this notification is for a group that we already have deployed. If so, just
                    // scroll to the group, otherwise show the subscription screen.
                    int groupIndex = -1;
                    // Linear search over all groups, with -1 kept as the marker when no group has
                    // this id. A card type with a deployed group scrolls the deck to that group's
                    // deck index; one without opens the subscription detail screen.
                    for (Group group : ModelHelper.getAllGroups()) {
                        if (cardTypeId.equals(group.getGroupId())) {
                            groupIndex = group.getDeckIndex();
                            break;
                        }
                    }
                    if (groupIndex == -1) {
                        showSubscriptionScreen(cardTypeId);
                    } else {
                        scrollDeckToPosition(groupIndex);
                    }
                }
                // Remove the extra to make sure specified card type id is processed only once.
                getIntent().removeExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID");
            }
        }
    }

    private void validateRegistrationAndPasscodeSettings() {
        // Captured before the refresh so the callback can compare the cached old policy with the
        // new one.
        final PasscodeSettings oldPasscodeSettings = ModelHelper.getCachedPasscodeSettings();

        // This is an async call so needs a callback to get the returned PasscodeSettings object.
        ModelHelper.updateClientPolicies(this, new PasscodeSettings.UpdateCallback() {
            @Override
            public void onSuccess(final PasscodeSettings newPasscodeSettings) {

                // The lock screen is cleared one second after success on a Timer thread.
                // Cancelling the timer inside its own task ends that thread after this single run.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        clearLockScreen();
                        timer.cancel();
                    }

                }, 1000);

                // if we are connected to server, update timestamp
                SharedPrefsUtils.setLastConnectedTimestamp(System.currentTimeMillis());

                final PasscodePolicy newPasscodePolicy = newPasscodeSettings.getPasscodePolicy();

                // Decision trace: an expired old passcode forces the prompt and leaves the other
                // flags at their defaults. Otherwise, with a new policy whose text differs from
                // the old one, or no old policy at all, the prompt appears when a passcode is set
                // or skipping is disabled; a changed policy with skip enabled and no passcode set
                // gives no prompt. A null new policy keeps the policy counted as unchanged, so
                // only shouldChangePasscode or expiry can prompt.
                boolean thinksPasscodeIsExpired = oldPasscodeSettings != null && oldPasscodeSettings.isPasscodeExpired();
                boolean thinksPasscodeIsUnchanged = true;
                boolean thinksPasscodeIsSkippable = true;
                boolean thinksPasscodeIsSet = false;

                if (!thinksPasscodeIsExpired && newPasscodePolicy != null) {
                    // The policy counts as changed
                    // if the old settings are not comparable with the new settings
                    thinksPasscodeIsUnchanged = oldPasscodeSettings != null
                            && oldPasscodeSettings.getPasscodePolicy() != null
                            && oldPasscodeSettings.getPasscodePolicy().toString().equals(newPasscodePolicy.toString());
                    thinksPasscodeIsSkippable = newPasscodePolicy.isSkipEnabled();
                    thinksPasscodeIsSet = newPasscodeSettings.isPasscodeSet();
                }

                if (ModelHelper.shouldChangePasscode() || thinksPasscodeIsExpired
                        || (!thinksPasscodeIsUnchanged && (thinksPasscodeIsSet || !thinksPasscodeIsSkippable))) {
                    // Setting the flag means a later run of this check prompts again through the
                    // shouldChangePasscode term, even if the policy then looks unchanged.
                    ModelHelper.setShouldChangePasscode(true);
                    changePasscode();
                }
            }

            @Override
            public void onFailure(boolean networkFailure) {
                // Both failures are only logged. Neither path changes the lock screen or the
                // stored last-connected timestamp.
                if (networkFailure) {
                    sLogger.info("Failed to get settings from server because we don't have an Internet connection. Will not wipe app.");
                } else {
                    sLogger.info("Failed to get settings from server due to CPMS error. Wiping app now.");
                }
            }
        });
    }

    private void changePasscode() {
        // The action sits in both slots. showDialog also runs the negative action on cancel and
        // dismiss, so closing the dialog in any way opens the set-passcode screen once.
        showDialog(R.string.new_passcode_required_title, R.string.new_passcode_required_details, () -> showSetPasscodeScreen(false), () -> showSetPasscodeScreen(false));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of the set-passcode screen started with REQUEST_SET_PASSCODE brings the prompt back, but
        // only once the settings can be read. The overflow-menu path uses startActivity and never
        // lands here.
        if (requestCode == Constants.REQUEST_SET_PASSCODE && resultCode == Activity.RESULT_CANCELED) {
            // The settings passed in are not read; success alone triggers the prompt again.
            // Cancel, prompt and set-passcode screen can therefore repeat until the screen returns
            // something other than a cancel.
            ModelHelper.getPasscodeSettings(new PasscodeSettings.GetCallback() {
                @Override
                public void onSuccess(final PasscodeSettings passcodeSettings) {
                    changePasscode();
                }

                @Override
                public void onFailure() {
                    // do nothing
                }
            });
        } else if (requestCode == REQUEST_SHOW_CARD && resultCode == Activity.RESULT_OK) {
            // A card screen result carrying EXTRA_SHOW_RELATED_CARD_ID switches the deck to that
            // card's related cards. A missing intent or extra does nothing.
            if (data != null) {
                String relatedCardId = data.getStringExtra("EXTRA_SHOW_RELATED_CARD_ID");
                if (relatedCardId != null) {
                    mPresenter.showRelatedCards(relatedCardId);
                }
            }
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Scanner result: a link without register in it is ignored with no message, while a
            // missing intent or extra shows the not-found toast.
            if (data != null && data.hasExtra("EXTRA_CARD_REGISTRATION_LINK")) {
                final String barcode = data.getStringExtra("EXTRA_CARD_REGISTRATION_LINK");
                if (barcode.contains("register")) {
                    registerSharedCard(barcode);
                }
            } else {
                sLogger.warn("Barcode did not contain any card details.");
                Toast.makeText(this, R.string.qr_code_card_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    void hideInfoMessage() {
        mInfoLoading.setVisibility(View.GONE);
        mActivityCircle.setVisibility(View.GONE);
    }


    @Override
    void showNoCardsFound() {
        // Shows the no-cards text with the spinner hidden, unlike showDownloadingCards, which
        // shows both.
        mInfoLoading.setVisibility(View.VISIBLE);
        mInfoLoading.setText(R.string.info_no_cards);
        mActivityCircle.setVisibility(View.GONE);
    }


    @Override
    void showDownloadingCards() {
        mInfoLoading.setVisibility(View.VISIBLE);
        mInfoLoading.setText(R.string.info_downloading_cards);
        mActivityCircle.setVisibility(View.VISIBLE);
    }

    @Override
    int getRenderingProgressBarProgress() {
        return mProgressBar.getProgress();
    }

    @Override
    void setRenderingProgressBarProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    @Override
    void resetAndShowRenderingProgressBar() {
        // Restarts at 10 rather than 0. The presenter then reads and raises the value through
        // getRenderingProgressBarProgress and setRenderingProgressBarProgress.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(10);

    }

    @Override
    void hideRenderingProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view in the window yields its token. The speed-dial view is used here, and it is
            // set up in every onboarded onCreate.
            imm.hideSoftInputFromWindow(mFloatingActionButtonSpeedDialView.getWindowToken(), 0);
        }
    }


    @Override
    void showCard(String cardId) {
        Intent intent = new Intent(DeckActivity.this, ExposedCardActivity.class);
        intent.putExtra("EXTRA_CARD_ID", cardId);
        // Started for a result so onActivityResult can pick up a related card id when the card
        // screen closes.
        startActivityForResult(intent, REQUEST_SHOW_CARD);
    }

    @Override
    void shareCard(String cardId) {
        CardShare shareMe = new CardShare(this);
        Intent shareIntent = shareMe.composeShareEmail(cardId);
        // A null intent from composeShareEmail means no share could be built, so the user gets a
        // toast and nothing is launched.
        if (shareIntent == null) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
            sLogger.error("Failed to get intent to share card via email");
        } else {
            Intent chooserIntent = Intent.createChooser(shareIntent, "Share"); // Transfer control to the system app
            startActivity(chooserIntent);
        }
    }

    @Override
    void scrollDeckToPosition(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    @Override
    void resetDeck() {
        // Full refresh. The group methods below use single-item notifications so the RecyclerView
        // can animate individual changes.
        mDeckAdapter.notifyDataSetChanged();
    }

    @Override
    void insertGroup(int index) {
        // Indexes are adapter positions of groups, and RecyclerView expects these notifications
        // only after the presenter's data already reflects the change.
        mDeckAdapter.notifyItemInserted(index);
    }

    @Override
    void addCardToGroup(int groupIndex, int cardIndex, String cardId) {
        // Card-level changes are passed to the adapter with both indexes instead of a RecyclerView
        // notification.
        mDeckAdapter.addCardToGroup(groupIndex, cardIndex, cardId);
    }

    @Override
    void removeCardFromGroup(int groupIndex, int cardIndex) {
        mDeckAdapter.removeCardFromGroup(groupIndex, cardIndex);
    }

    @Override
    void removeGroup(int index) {
        mDeckAdapter.notifyItemRemoved(index);
    }

    @Override
    void updateGroup(int index) {
        mDeckAdapter.notifyItemChanged(index);
    }

    @Override
    void moveGroup(int fromIndex, int toIndex) {
        mDeckAdapter.notifyItemMoved(fromIndex, toIndex);
    }

    @Override
    void showActivityLog() {
        Intent intent = new Intent(DeckActivity.this, ActivitiesListActivity.class);
        startActivity(intent);
    }

    @Override
    void focusSearch() {
        mSearchView.focusSearch();
    }

    @Override
    void setSearchText(int stringResourceId) {
        mSearchView.setSearchText(stringResourceId);
    }

    @Override
    void showExitingAlert(boolean showLoadingIndicator) {
        // The flag toggles the activity indicator at the right of the search bar.
        mSearchView.toggleRightActivityIndicator(showLoadingIndicator);
    }

    @Override
    void stopWebView() {
        // A second call finds the field null and only logs.
        if (mRenderingWebView == null) {
            sLogger.debug("Told to stop rendering web view but it's null, probably because it has already been stopped.");
            return;
        }

        // The view is removed from the layout before the manager shuts down, and the field is then
        // cleared so later calls return early.
        mRootLayout.removeView(mRenderingWebView);
        mRenderingManager.shutDown();
        mRenderingWebView = null;
    }

    @Override
    void showSetPasscodeScreen(boolean fromOverflowMenuClick) {
        Intent intent = new Intent(this, SetPasscodeActivity.class);

        SetPasscodeSettings setPasscodeSettings = new SetPasscodeSettings();
        // Opened in change mode with a skip button labelled from skip_passcode.
        setPasscodeSettings.setChangePasscode(true);
        setPasscodeSettings.setSkipButtonText(getString(R.string.skip_passcode));
        setPasscodeSettings.saveToIntent(intent);
        // Only the prompt path uses REQUEST_SET_PASSCODE, which lets onActivityResult re-prompt
        // after a cancel. The menu path starts the screen without a result.
        if (fromOverflowMenuClick) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, Constants.REQUEST_SET_PASSCODE);
        }
    }

    @Override
    void showChangePasscodeScreen() {
        Intent intent = new Intent(this, ChangePasscodeActivity.class);
        // Both settings objects are saved into the same intent, so the change title and the skip
        // text travel together to ChangePasscodeActivity.
        EnterPasscodeSettings enterPasscodeSettings = new EnterPasscodeSettings();
        enterPasscodeSettings.setChangeTitle(getString(R.string.change_passcode));
        enterPasscodeSettings.saveToIntent(intent);

        SetPasscodeSettings setPasscodeSettings = new SetPasscodeSettings();
        setPasscodeSettings.setSkipButtonText(getString(R.string.skip_passcode));
        setPasscodeSettings.saveToIntent(intent);

        startActivityForResult(intent, REQUEST_CHANGE_PASSCODE);
    }

    @Override
    void showFingerprintAuthenticationScreen() {
        Intent intent = new Intent(this, FingerprintActivity.class);
        // The boolean extra and the fingerprint labels go into one intent started with
        // REQUEST_SET_FINGERPRINT.
        intent.putExtra("EXTRA_ENABLING_FINGERPRINT_AUTHENTICATION", true);
        FingerprintSettings fingerprintSettings = new FingerprintSettings();
        fingerprintSettings.setHeadlineLabel(getString(R.string.enable_fingerprint_authentication));
        fingerprintSettings.setDetailLabel(getString(R.string.enable_fingerprint_auth_instructions));
        fingerprintSettings.saveToIntent(intent);
        startActivityForResult(intent, Constants.REQUEST_SET_FINGERPRINT);
    }

    @Override
    void showSubscriptionScreen(String cardTypeId) {
        Intent intent = new Intent(DeckActivity.this, SubscriptionDetailActivity.class);
        // The subscription detail screen gets the card type id plus a flag marking the
        // subscription as possibly outdated.
        intent.putExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID", cardTypeId);
        intent.putExtra("EXTRA_POSSIBLY_OUTDATED_SUBSCRIPTION", true);
        startActivity(intent);
    }

    @Override
    void showDialog(int title, int message, Runnable onPositive, Runnable onNegative) {

        // Null actions become no-ops so the listeners below can run them without checks.
        if (onPositive == null) {
            onPositive = () -> {
                // do nothing
            };
        }
        if (onNegative == null) {
            onNegative = () -> {
                // do nothing
            };
        }

        // Strings are resolved before posting, and the final copies exist because lambdas may
        // capture only effectively final variables.
        String titleStr = getString(title);
        String messageStr = getString(message);
        Runnable finalOnNegative = onNegative;
        Runnable finalOnPositive = onPositive;
        runOnUiThread(() -> {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(DeckActivity.this, R.style.FioriAlertDialogStyle);
            builder.setTitle(titleStr);
            builder.setMessage(messageStr);
            // One-element array used as a mutable flag the listener lambdas can share. Trace:
            // tapping OK sets it, so the dismiss that follows skips the negative action. Tapping
            // Cancel, or cancelling, runs the negative action once, and the later dismiss finds
            // the flag set. A dismiss on its own also runs it once.
            final boolean[] handled = {false};
            // Runs the negative action unless a button press or cancel has already handled the dialog.
            Runnable negativeOnce = () -> {
                if (!handled[0]) {
                    handled[0] = true;
                    finalOnNegative.run();
                }
            };
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                handled[0] = true;
                finalOnPositive.run();
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> negativeOnce.run());

            builder.setOnCancelListener(dialog -> negativeOnce.run());

            builder.setOnDismissListener(dialog -> negativeOnce.run());
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    @Override
    void showCcslPrivacyStatement() {
        Intent eulaIntent = new Intent(this, EULAScreenActivity.class);
        EULAScreenSettings settings = new EULAScreenSettings(eulaIntent);
        // Shows the bundled ccsl.html asset through the EULA screen under the title_ccsl heading.
        settings.setEULATitle(getString(R.string.title_ccsl));
        settings.setEULAButtonConfirm("");
        settings.setEULAButtonReject("");
        settings.setEULAUrl("file:///android_asset/ccsl.html");
        settings.saveToIntent(eulaIntent);
        startActivity(eulaIntent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open speed dial, and only a later press reaches the default
        // handling.
        if (mFloatingActionButtonSpeedDialView.isOpen()) {
            mFloatingActionButtonSpeedDialView.close();
        } else {
            super.onBackPressed();
        }
    }

    private void setupFloatingActionButtons() {
        mFloatingActionButtonSpeedDialView = findViewById(R.id.fab_speed_dial);
        // The content description starts as the open text and is swapped by onToggleChanged below.
        mFloatingActionButtonSpeedDialView.getMainFab().setContentDescription(getString(R.string.open_add_cards));

        SpeedDialActionItem actionItem = new SpeedDialActionItem.Builder(R.id.fab_subscriptions_list, R.drawable.ic_subscriptions_list)
            .setFabImageTintColor(getColor(R.color.fab_label_and_icon))
            .setFabBackgroundColor(getColor(R.color.accent))
            .setLabelBackgroundColor(getColor(R.color.accent))
            .setLabelColor(getColor(R.color.fab_label_and_icon))
            .setLabel(getString(R.string.fab_subscriptions))
            .create();
        mFloatingActionButtonSpeedDialView.addActionItem(actionItem).getFab().setContentDescription(getString(R.string.fab_subscriptions));

        // disable QR Code scanning for demo mode
        if (!ModelHelper.isInDemoMode()) {
            actionItem = new SpeedDialActionItem.Builder(R.id.fab_add_card_from_qr_code, R.drawable.ic_scan_qr_code)
                .setFabImageTintColor(getColor(R.color.fab_label_and_icon))
                .setFabBackgroundColor(getColor(R.color.accent))
                .setLabelBackgroundColor(getColor(R.color.accent))
                .setLabelColor(getColor(R.color.fab_label_and_icon))
                .setLabel(getString(R.string.fab_add_card_from_qr_code))
                .create();
            mFloatingActionButtonSpeedDialView.addActionItem(actionItem).getFab().setContentDescription(getString(R.string.fab_add_card_from_qr_code));
        }

        mFloatingActionButtonSpeedDialView.setMainFabClosedIconColor(getResources().getColor(R.color.fab_label_and_icon, getTheme()));
        mFloatingActionButtonSpeedDialView.setMainFabOpenedIconColor(getResources().getColor(R.color.fab_label_and_icon, getTheme()));

        // The subscriptions list is started with startActivity after the switch. The QR reader is
        // started for a result with code 100 inside its own case, so startIntent stays false for
        // it. Returning false lets the speed dial close after a selection.
        mFloatingActionButtonSpeedDialView.setOnActionSelectedListener(speedDialActionItem -> {
            boolean startIntent = false;
            Intent intent = null;
            switch (speedDialActionItem.getId()) {
                case R.id.fab_subscriptions_list:
                    startIntent = true;
                    intent = new Intent(DeckActivity.this, SubscriptionsListActivity.class);
                    break;
                case R.id.fab_add_card_from_qr_code:
                    intent = new Intent(DeckActivity.this, QRCodeReaderActivity.class);

                    QRCodeReaderSettings qrCodeReaderSettings = new QRCodeReaderSettings();
                    qrCodeReaderSettings.setAutoFocus(true);
                    qrCodeReaderSettings.setSkipConfirmScreen(true);
                    qrCodeReaderSettings.setBarcodeFormat(0);

                    qrCodeReaderSettings.saveToIntent(intent);
                    startActivityForResult(intent, 100);
                    break;
                default:
                    break;
            }
            if (startIntent) {
                startActivity(intent);
            }
            return false;
        });

        mFloatingActionButtonSpeedDialView.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public boolean onMainActionSelected() {
                return false;
            }

            @Override
            public void onToggleChanged(boolean isOpen) {
                if (isOpen) {
                    mFloatingActionButtonSpeedDialView.getMainFab().setContentDescription(getString(R.string.close_add_cards));
                } else {
                    mFloatingActionButtonSpeedDialView.getMainFab().setContentDescription(getString(R.string.open_add_cards));
                }
            }
        });

    }

    private void initRenderingWebView() {
        mRenderingWebView = new WebView(this);
        // A generated id is needed because ConstraintSet addresses views by id.
        mRenderingWebView.setId(View.generateViewId());
        mRootLayout.addView(mRenderingWebView);

        // Place the rendering WebView just below the root layout, spanning its full width
        ConstraintSet rootConstraints = new ConstraintSet();
        // Cloning after addView captures the current constraints of every child, so applyTo
        // changes only the new view.
        rootConstraints.clone(mRootLayout);
        rootConstraints.connect(mRenderingWebView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        rootConstraints.connect(mRenderingWebView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        rootConstraints.connect(mRenderingWebView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        rootConstraints.applyTo(mRootLayout);

        // Posted so it runs after the view has been attached, then gives it the height of one card
        // front.
        mRenderingWebView.post(() -> mRenderingWebView.getLayoutParams().height = ViewCalculator.getCardFrontHeight());

        mRenderingWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // A child logger named after this class plus .RenderingWebView keeps page messages
                // apart from the activity's own log. TIP and DEBUG share the debug level.
                Logger webViewLogger = LoggerFactory.getLogger(DeckActivity.class.getName() + ".RenderingWebView");
                String logMessage = cm.message() + " (" + cm.sourceId() +", line " + cm.lineNumber() + ")";
                switch (cm.messageLevel()) {
                    case TIP:
                    case DEBUG:
                        webViewLogger.debug(logMessage);
                        break;
                    case LOG:
                        webViewLogger.info(logMessage);
                        break;
                    case WARNING:
                        webViewLogger.warn(logMessage);
                        break;
                    case ERROR:
                        webViewLogger.error(logMessage);
                }
                // Returning true marks each console message as handled by this client.
                return true;
            }
        });
    }

    private void registerSharedCard(String link) {
        sLogger.info("Parsing share link");
        // Example: a link ending in register?link=abc splits into two pieces, and abc is parsed.
        // With no link= there is only one piece, and the error toast shows. If link= occurs more
        // than once, only the text between the first and second occurrence is used.
        String[] codeList = link.split("link=");
        if (codeList.length > 1 && codeList[1] != null) {
            String coded = codeList[1];
            CardShare shareMe = new CardShare(this);
            // The callback is moved to the main thread before toasting and navigating. A non-null
            // card id opens that card through the presenter.
            shareMe.parseSharedLink(coded, (s, cardTypeInstanceId) -> AppExecutors.doOnMainThread(() -> {
                Toast.makeText(DeckActivity.this, s, Toast.LENGTH_LONG).show();
                if (cardTypeInstanceId != null) {
                    if (mPresenter != null) {
                        mPresenter.showCard(cardTypeInstanceId);
                    } else {
                        sLogger.error("Shared card already present but can't take user to it automatically");
                    }
                }
            }));
        } else {
            sLogger.error("Share link did not have card details");
            Toast.makeText(this, getResources().getString(R.string.shared_card_error_adding), Toast.LENGTH_LONG).show();
        }
    }


    private void closeFloatingActionButton() {
        // Null-checked because onStop can run after an onCreate that returned before the speed
        // dial was set up.
        if (mFloatingActionButtonSpeedDialView != null && mFloatingActionButtonSpeedDialView.isOpen()) {
            mFloatingActionButtonSpeedDialView.close();
        }
    }

    private void getAndSaveOpenGlMaxTextureSize() {
        /*
         * This value tells us how much we can use the GPU to draw/texturize items.
         */

        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // version receives the EGL major number at index 0 and the minor at index 1.
        int[] version = new int[2];
        EGL14.eglInitialize(dpy, version, 0, version, 1);

        EGLConfig config = getEglConfig(dpy);
        EGLSurface mEGLSurface = createEglSurface(dpy, config);
        EGLContext mEGLContext = createEglContext(dpy, config);
        // glGetIntegerv needs a current context, so a small pbuffer surface and an ES 2 context
        // are made current first.
        EGL14.eglMakeCurrent(dpy, mEGLSurface, mEGLSurface, mEGLContext);

        int[] result = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, result, 0);
        int maxSize = result[0];

        // The surface and context exist only for this query and are torn down right after the
        // value is stored.
        SharedPrefsUtils.saveOpenGlMaxTextureSize(maxSize);
        teardownEgl(dpy, mEGLSurface, mEGLContext);
    }

    private EGLConfig getEglConfig(EGLDisplay dpy) {
        // Attribute pairs ending with EGL_NONE: an RGB, OpenGL ES 2 capable config on the main
        // layer that can back a pbuffer surface.
        int[] configAttribs = {
            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
            EGL14.EGL_LEVEL, 0,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested, and numConfigs reports how many matched; zero is logged as
        // an error.
        EGL14.eglChooseConfig(dpy, configAttribs, 0, configs, 0, configs.length,
            numConfigs, 0);
        if (numConfigs[0] == 0) {
            sLogger.error("No OpenGl config found!");
        }
        return configs[0];
    }

    private EGLSurface createEglSurface(EGLDisplay dpy, EGLConfig defaultConfig) {
        // Nothing is drawn, so a 64 by 64 pbuffer only serves to make the context current.
        int[] attribs = {
            EGL14.EGL_WIDTH, 64,
            EGL14.EGL_HEIGHT, 64,
            EGL14.EGL_NONE
        };
        return EGL14.eglCreatePbufferSurface(dpy, defaultConfig, attribs, 0);
    }

    private EGLContext createEglContext(EGLDisplay dpy, EGLConfig config) {
        int[] attrib_list = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        };
        // Client version 2 matches the ES 2 renderable bit requested in getEglConfig, and the
        // context shares with no other.
        return EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT, attrib_list, 0);
    }

    private void teardownEgl(EGLDisplay dpy, EGLSurface mEGLSurface, EGLContext mEGLContext) {
        // Unbinds first so the surface and context are not current when destroyed, then terminates
        // the display initialised in getAndSaveOpenGlMaxTextureSize.
        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(dpy, mEGLSurface);
        EGL14.eglDestroyContext(dpy, mEGLContext);
        EGL14.eglTerminate(dpy);
    }

    private void saveScreenWidth() {
        // widthPixels is the display width in pixels for the orientation current when onCreate
        // runs.
        int maxSize = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        SharedPrefsUtils.saveScreenWidth(maxSize);
    }

}
