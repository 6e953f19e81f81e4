/*
 * Shows one card full screen as a flippable two-sided image. It hands data work to
 * ExposedCardPresenter and acts as that presenter's ExposedCardView. The presenter is built in
 * onCreate and started with the card id from the launching intent on each resume. It observes
 * subscription changes only between onStart and onStop. The presenter calls back into loadImage
 * and showCardFlipButton. The overflow menu mixes presenter entries with ActionsAdapter actions
 * and routes each click back to where it came from, ending in finishing, opening another screen,
 * sharing, or returning the card id to the caller.
 */
package com.sap.content2go.exposedcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.sap.content2go.R;
import com.sap.content2go.actions.ActionsAdapter;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.app.MultilingualActivity;
import com.sap.content2go.controller.CardShare;
import com.sap.content2go.encryption.EncryptedImageFile;
import com.sap.content2go.glide.GlideApp;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.placeholdercard.PlaceholderCardRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;
import com.sap.content2go.subscriptiondetails.SubscriptionDetailActivity;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExposedCardActivity extends MultilingualActivity implements ExposedCardView {

    /**
     * Group ids tag overflow entries so the click listener knows whether a title came from the
     * presenter's list or from the actions adapter. Every entry uses item id 0, so the group is
     * the only structural difference between them.
     */
    private static final int NON_ACTIONS_GROUP_ID = 0;
    private static final int ACTIONS_GROUP_ID = 1;

    private static final Logger sLogger = LoggerFactory.getLogger(ExposedCardActivity.class);

    private Toolbar mToolbar;
    private ImageView mCloseButton;
    private ImageView mFlipButton;
    private EasyFlipView mFlipView;
    private ImageView mFrontImageView;
    private ImageView mBackImageView;
    private ImageView mOverflowButton;

    /**
     * Reread from the launch intent in onResume and used for sharing and the related-cards result.
     */
    private String mCardId;

    /**
     * Caches the last elevation state applied, so scroll events that stay on the same side of zero
     * do not reapply elevation to four views.
     */
    private boolean mToolbarElevated = false;

    private ExposedCardPresenter mPresenter;

    private ActionsAdapter mActionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exposed_card);

        mToolbar = findViewById(R.id.exposed_card_toolbar);
        mCloseButton = findViewById(R.id.exposed_card_button_close);
        mOverflowButton = findViewById(R.id.exposed_card_button_overflow);
        mFlipButton = findViewById(R.id.exposed_card_button_flip);
        mFlipView = findViewById(R.id.exposed_card_flip_view);
        mFrontImageView = findViewById(R.id.exposed_card_front_image);
        mBackImageView = findViewById(R.id.exposed_card_back_image);

        NestedScrollView mFrontNestedScrollView = findViewById(R.id.exposed_card_front_scroll_view);
        NestedScrollView mBackNestedScrollView = findViewById(R.id.exposed_card_back_scroll_view);

        SubscriptionsRepository subscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(this);
        PlaceholderCardRepository placeholderCardRepository = RepositoriesHelper.getPlaceHolderCardRepository(this);

        mPresenter = new ExposedCardPresenter(this, subscriptionsRepository, placeholderCardRepository);

        // Used here only as a source of action texts, enabled states and click runnables for the
        // overflow menu; it is recycled in onDestroy.
        mActionsAdapter = new ActionsAdapter(this, null);

        setSupportActionBar(mToolbar);

        mCloseButton.setOnClickListener(view -> finish());

        mFlipButton.setOnClickListener(view -> {
            flipCard();
        });

        mOverflowButton.setOnClickListener(view -> {
            overflow();
        });

        // One listener serves both sides; flipCard sets the elevation from the side that then
        // shows.
        View.OnScrollChangeListener onScrollChangeListener = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> setToolbarElevated(scrollY > 0);

        mFrontNestedScrollView.setOnScrollChangeListener(onScrollChangeListener);
        mBackNestedScrollView.setOnScrollChangeListener(onScrollChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the adapter's construction in onCreate, not with onResume.
        mActionsAdapter.recycle();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The id is reread and the presenter restarted on every resume, so images and the
        // subscription are reloaded each time the screen returns. A missing extra gives null.
        mCardId = getIntent().getStringExtra("EXTRA_CARD_ID");

        mPresenter.start(mCardId);

        mActionsAdapter.onCardBound(mCardId);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with onStop, so the presenter gets subscription updates only while the activity
        // is started.
        mPresenter.registerSubscriptionsRepositoryObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mPresenter.unregisterSubscriptionsRepositoryObserver();
    }

    @Override
    public void loadImage(final boolean front, final File imageFile, final boolean placeholder) {

        ImageView imageView = null;

        // A placeholder always goes to the front view, whatever front says.
        if (placeholder) {
            imageView = mFrontImageView;
        } else {
            if (front) {
                imageView = mFrontImageView;
            } else {
                imageView = mBackImageView;
            }
        }

        final ImageView finalImageView = imageView;
        // The view is cleared and the Glide request started inside this runnable because loadImage
        // is called from within the presenter's AppExecutors.doOnDiskThread block and from a
        // repository callback.
        AppExecutors.doOnMainThread(() -> {

            // Clearing first keeps the previous bitmap from showing while the new one decodes.
            finalImageView.setImageDrawable(null);

            GlideApp
                    .with(this)
                    .asBitmap()
                    .load(placeholder ? imageFile : new EncryptedImageFile(imageFile))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new BitmapImageViewTarget(finalImageView) {
                        @Override
                        protected void setResource(final Bitmap resource) {
                            // A null bitmap leaves the view empty, as cleared above.
                            if (resource == null) {
                                return;
                            }
                            // Create rounded Bitmap drawable
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                            roundedBitmapDrawable.setCornerRadius(getResources().getDimension(R.dimen.card_corner_radius));

                            finalImageView.setImageDrawable(roundedBitmapDrawable);
                        }
                    });
        });
    }

    @Override
    public void showCardFlipButton() {
        // Called only when the presenter finds a back image, and nothing here hides the button
        // again.
        AppExecutors.doOnMainThread(() -> mFlipButton.setVisibility(View.VISIBLE));
    }

    @Override
    public void onOpenSubscriptionClicked() {
        final Intent intent = new Intent(this, SubscriptionDetailActivity.class);
        // getCardTypeId dereferences the presenter's subscription. This is reached only from the
        // open_subscription entry, which the presenter lists only when a subscription is known.
        intent.putExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID", mPresenter.getCardTypeId());
        intent.putExtra("EXTRA_POSSIBLY_OUTDATED_SUBSCRIPTION", true);
        startActivity(intent);

        // Finishing means Back from the subscription screen does not return to this card.
        finish();
    }

    @Override
    public void onDeleteClicked() {
        // The presenter has already deleted the card before calling this, so the screen only
        // closes.
        finish();
    }

    @Override
    public void onShareClicked() {
        // Get intent to share card content via email
        final Intent shareIntent = new CardShare(this).composeShareEmail(mCardId);
        // composeShareEmail can return null; the user then sees a toast and an error is logged
        // instead of the chooser opening.
        if (shareIntent == null) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
            sLogger.error("Failed to get intent to share card via email");
        } else {
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }

    @Override
    public void onShowRelatedCardsClicked() {
        // The card id goes back to the launching activity under EXTRA_SHOW_RELATED_CARD_ID. It
        // arrives only if that activity started this one for a result.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("EXTRA_SHOW_RELATED_CARD_ID", mCardId);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    /**
     * Builds a fresh popup on every tap, so entries reflect the presenter's state at that moment.
     * For example, Delete appears once image loading has set the deletable flag.
     */
    private void overflow() {
        PopupMenu popupMenu = new PopupMenu(this, mOverflowButton);
        Menu menu = popupMenu.getMenu();

        final ArrayList<Integer> menuItemsStringResourceIds = mPresenter.getMenuItemsStringResourceIds();
        for (Integer menuItemStringResourceId : menuItemsStringResourceIds) {
            // Presenter entries come first, then the adapter's. Adding by resource id sets the
            // title from that string, which the listener later compares against getString.
            menu.add(NON_ACTIONS_GROUP_ID, 0, 0, menuItemStringResourceId);
        }
        final int itemCount = mActionsAdapter.getItemCount();
        for (int i = 0; i < itemCount; ++i) {
            final MenuItem menuItem = menu.add(ACTIONS_GROUP_ID, 0, 0,
                    mActionsAdapter.getActionText(i));
            // Disabled actions stay listed but greyed out; the listener also checks isEnabled
            // before running one.
            if (mActionsAdapter.isActionClickDisabled(i)) {
                menuItem.setEnabled(false);
            }
        }

        // Items carry no distinct ids, so a click is resolved by title text within its group, and
        // the first entry with equal text wins. itemCount and the id list are the ones captured
        // when the menu was built.
        popupMenu.setOnMenuItemClickListener(item -> {
            final int groupId = item.getGroupId();
            if (groupId == ACTIONS_GROUP_ID) {
                for (int i = 0; i < itemCount; ++i) {
                    if (item.isEnabled()
                            && mActionsAdapter.getActionText(i).equals(
                            item.getTitle().toString())) {
                        final Runnable actionOnClick = mActionsAdapter.getActionOnClick(i);
                        actionOnClick.run();
                        return true;
                    }
                }
            } else if (groupId == NON_ACTIONS_GROUP_ID) {
                for (Integer menuItemStringResourceId : menuItemsStringResourceIds) {
                    if (getString(menuItemStringResourceId).equals(item.getTitle().toString())) {
                        // The presenter runs the command; for example, the delete id removes the
                        // card and then calls onDeleteClicked.
                        mPresenter.onMenuItemClicked(menuItemStringResourceId);
                        return true;
                    }
                }
            }
            // An unmatched title leaves the click unhandled.
            return false;
        });
        popupMenu.show();
    }

    private void setToolbarElevated(final boolean elevated) {
        if (mToolbarElevated == elevated) {
            return;
        }
        mToolbarElevated = elevated;
        // For example, scrollY 0 gives elevation 0, and any positive scroll gives the
        // toolbar_elevation dimension. It is applied to the toolbar and all three buttons, so the
        // buttons stay on the same layer as the toolbar.
        final float elevation = mToolbarElevated ? getResources().getDimension(R.dimen.toolbar_elevation) : 0;
        mToolbar.setElevation(elevation);
        mCloseButton.setElevation(elevation);
        mFlipButton.setElevation(elevation);
        mOverflowButton.setElevation(elevation);
    }

    /** Turns the card over; the toolbar's elevation follows the scroll of the side that shows. */
    private void flipCard() {
        mFlipView.flipTheView();
        boolean front = mFlipView.getCurrentFlipState().equals(EasyFlipView.FlipState.FRONT_SIDE);
        // Looks the scroll view up again by id, since onCreate kept both scroll views only as
        // locals.
        setToolbarElevated(findViewById(front ? R.id.exposed_card_front_scroll_view : R.id.exposed_card_back_scroll_view).getScrollY() > 0);
    }

    @Override
    public void onBackPressed() {
        // Back on the back side turns the card to the front instead of leaving; a second Back then
        // finishes.
        if (mFlipView.getCurrentFlipState().equals(EasyFlipView.FlipState.BACK_SIDE)) {
            flipCard();
        } else {
            finish();
        }
    }
}
