/*
 * Adapts a card layout to the card presenter: the constructor looks up the child views, builds the
 * presenter around this holder and the subscription and placeholder repositories, and attaches an
 * actions adapter to the nested list. bindData forwards the card ID to the presenter and the
 * actions adapter and installs click handlers that capture that ID; onRecycled undoes this. Most
 * widget changes requested by the presenter, which may call from background executors, are passed
 * to AppExecutors.doOnMainThread. Image loads go through Glide and are skipped once the owning
 * activity is reported destroyed.
 */
package com.sap.content2go.card;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.sap.content2go.R;
import com.sap.content2go.actions.ActionsAdapter;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.encryption.EncryptedImageFile;
import com.sap.content2go.glide.GlideApp;
import com.sap.content2go.glide.TopCrop;
import com.sap.content2go.layout.CardFrontImageView;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.placeholdercard.PlaceholderCardRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A view holder for a card.
 */
public class CardViewHolder extends RecyclerView.ViewHolder implements CardItemView {

    private CardPresenter mPresenter;
    private CardFrontImageView mImageView;
    private TextView mSubscriptionName;
    private TextView mTimeUpdated;
    private ImageButton mShareButton;
    private ImageButton mExpandButton;
    private ActionsAdapter mActionsAdapter;
    private CardView mRoot;

    private CardClickListener mCardClickListener;
    private ShareClickListener mShareClickListener;
    private OnShowHideActionsClickListener mShowHideActionsClickListener;

    // Shared by all holders; rebuilt whenever a holder is created.
    private static RequestOptions sRequestOptions;

    /**
     * Set by onActivityDestroyed and never reset; volatile because loadImage reads it both on its
     * calling thread and inside the main-thread task.
     */
    private volatile boolean mActivityDestroyed = false;

    public void onActivityDestroyed() {
        mActivityDestroyed = true;
    }

    private Context mContext;

    public CardViewHolder(final CardView root, ActionsAdapter.ActionItemListener actionItemListener) {
        super(root);
        mContext = root.getContext();
        SubscriptionsRepository subscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(mContext);
        PlaceholderCardRepository placeholderCardRepository = RepositoriesHelper.getPlaceHolderCardRepository(mContext);
        // The presenter receives this holder as its view, so presenter calls land back in the
        // CardItemView methods below.
        mPresenter = new CardPresenter(this, subscriptionsRepository, placeholderCardRepository);
        this.mRoot = root;
        mImageView = root.findViewById(R.id.card_image_view);
        mSubscriptionName = root.findViewById(R.id.card_subscription_name);
        mTimeUpdated = root.findViewById(R.id.card_time_updated);
        mShareButton = root.findViewById(R.id.card_share);
        mExpandButton = root.findViewById(R.id.card_expand_button);
        mActionsAdapter = new ActionsAdapter(mContext, actionItemListener);
        RecyclerView mActionsRecyclerView = root.findViewById(R.id.actions_rv);
        mActionsRecyclerView.setAdapter(mActionsAdapter);
        mActionsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The field is static and holds no sizes; loadImage adds the override from this holder's
        // view at load time. For example, an 800x1200 view decodes at 200x300.
        sRequestOptions = RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565)
                // Crop from the top.
                .transform(new TopCrop());
    }

    public void setCardClickListener(CardClickListener cardClickListener) {
        mCardClickListener = cardClickListener;
    }

    public void setShareClickListener(ShareClickListener shareClickListener) {
        mShareClickListener = shareClickListener;
    }

    public void setShowHideActionsClickListener(OnShowHideActionsClickListener showHideActionsClickListener) {
        mShowHideActionsClickListener = showHideActionsClickListener;
    }

    /**
     * The presenter is bound first, then the actions adapter gets its listener and the card ID, so
     * its report of available actions reaches the presenter through onActionsLoaded.
     */
    public void bindData(String cardId, boolean mActionsVisible) {
        mPresenter.onViewHolderBind(cardId, mActionsVisible);
        mActionsAdapter.setListListener(mActionListListener);
        mActionsAdapter.onCardBound(cardId);
        // Each handler captures this binding's cardId; the outer listeners are read at click time,
        // so setting them after binding still takes effect, and a null listener makes the click do
        // nothing.
        mRoot.setOnClickListener((view) -> {
            if (mCardClickListener != null) {
                mCardClickListener.onCardClicked(cardId);
            }
        });
        mShareButton.setOnClickListener((view) -> {
            if (mShareClickListener != null) {
                mShareClickListener.onShareClicked(cardId);
            }
        });
        mExpandButton.setOnClickListener((view) -> {
            // The presenter toggles the actions first; the outer listener is only told afterwards.
            mPresenter.onShowActionsButtonClick();
            if (mShowHideActionsClickListener != null) {
                mShowHideActionsClickListener.onShowActionsClicked();
            }
        });
    }

    /**
     * Removing the handlers keeps taps on a recycled item from reporting the previous card's ID.
     */
    public void onRecycled() {
        mPresenter.onViewHolderRecycled();
        mRoot.setOnClickListener(null);
        mShareButton.setOnClickListener(null);
        mExpandButton.setOnClickListener(null);
    }

    @Override
    public void showSubscriptionName(String subscriptionName) {
        AppExecutors.doOnMainThread(() -> mSubscriptionName.setText(subscriptionName));
    }

    @Override
    public void showTimeLastUpdated(Date lastUpdated) {
        // Formatting runs on the calling thread with short date and time styles in the default
        // locale; only the finished text is posted.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        String timePublished = df.format(lastUpdated);
        AppExecutors.doOnMainThread(() -> mTimeUpdated.setText(timePublished));
    }

    @Override
    public void clearTextViews() {
        AppExecutors.doOnMainThread(() -> {
            mSubscriptionName.setText(null);
            mTimeUpdated.setText(null);
        });
    }

    @Override
    public void boldTime() {
        changeTimeBoldness(true);
    }

    @Override
    public void unBoldTime() {
        changeTimeBoldness(false);
    }

    /**
     * Unlike most view calls here, actions visibility goes straight to the adapter without a
     * main-thread post.
     */
    @Override
    public void showActions() {
        mActionsAdapter.setHidden(false);
    }

    @Override
    public void hideActions() {
        mActionsAdapter.setHidden(true);
    }

    @Override
    public void recycleActions() {
        // The listener is detached before recycling so the adapter no longer reports action
        // availability to this presenter.
        mActionsAdapter.setListListener(null);
        mActionsAdapter.recycle();
    }

    @Override
    public void showExpandActionsIcon() {
        AppExecutors.doOnMainThread(() -> {
            mExpandButton.setImageResource(R.drawable.ic_expand);
            mExpandButton.setContentDescription(mContext.getString(R.string.expand_card_actions));
        });
    }

    @Override
    public void showCollapseActionsIcon() {
        AppExecutors.doOnMainThread(() -> {
            mExpandButton.setImageResource(R.drawable.ic_collapse);
            mExpandButton.setContentDescription(mContext.getString(R.string.collapse_card_actions));
        });
    }

    @Override
    public void showActionsButton() {
        AppExecutors.doOnMainThread(() -> mExpandButton.setVisibility(View.VISIBLE));
    }

    @Override
    public void hideActionsButton() {
        // INVISIBLE keeps the button's layout space, so the card layout does not shift when no
        // actions are available.
        AppExecutors.doOnMainThread(() -> mExpandButton.setVisibility(View.INVISIBLE));
    }

    @Override
    public void loadImage(File image, boolean placeHolder) {
        // The flag is checked on the calling thread and again on the main thread before the load starts.
        if (mActivityDestroyed) {
            return;
        }
        AppExecutors.doOnMainThread(() -> {
            if (mActivityDestroyed) {
                return;
            }
            GlideApp.with(mRoot)
                        .asBitmap()
                        // Handles format and transform only.
                        .apply(sRequestOptions)
                        // Resize down to a quarter of the view size.
                        .override(mImageView.getWidth() / 4, mImageView.getHeight() / 4)
                        // Card images are encrypted; the placeholder is loaded as a plain file.
                        .load(placeHolder ? image : new EncryptedImageFile(image))
                        // Don't store the processed bitmap to the disk cache.
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mImageView);
        });
    }

    @Override
    public void clearImage() {
        // Setting the bitmap to null releases internal bitmap references.
        AppExecutors.doOnMainThread(() -> mImageView.setImageBitmap(null));
    }

    @Override
    public void setSquishImageProperties(String cardId, String groupId, String cardTypeName, String[] oDataObjects) {
        // These setters run on the calling thread, not through the main-thread post used for the
        // text views.
        mImageView.setCardId(cardId);
        mImageView.setGroupId(groupId);
        mImageView.setCardTypeName(cardTypeName);
        mImageView.setOdataObjects(oDataObjects);
    }

    @Override
    public void clearSquishImageProperties() {
        mImageView.setCardId(null);
        mImageView.setGroupId(null);
        mImageView.setCardTypeName(null);
        mImageView.setOdataObjects(null);
    }

    private void changeTimeBoldness(boolean toBold) {
        // Only the typeface is chosen here; applying it is posted like the other text updates.
        Typeface tf = toBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        AppExecutors.doOnMainThread(() -> mTimeUpdated.setTypeface(tf));
    }

    /**
     * The lambda reads mPresenter when invoked, not when created, so it sees the presenter the
     * constructor assigns even though field initializers run before the constructor body.
     */
    private ActionsAdapter.ActionListListener mActionListListener = (noAvailableActions) -> mPresenter.onActionsLoaded(noAvailableActions);

    /**
     * Receives the bound card ID when the card body is tapped.
     */
    public interface CardClickListener {

        void onCardClicked(String cardId);

    }

    /**
     * Receives the bound card ID when the share button is tapped.
     */
    public interface ShareClickListener {

        void onShareClicked(String cardId);

    }

    /**
     * Called after the presenter has toggled the actions list; it receives neither the card ID nor
     * the new state.
     */
    public interface OnShowHideActionsClickListener {
        void onShowActionsClicked();
    }

}
