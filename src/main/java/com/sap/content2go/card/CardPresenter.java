/*
 * Drives one card list item: on bind it records the card ID, applies the actions state, starts an
 * image lookup on the disk executor, and fills the timestamp and subscription name from the model
 * and repositories. Subscription results arrive through a callback, possibly after the item was
 * rebound, so that callback compares the ID saved at bind time and drops answers for an older
 * binding. Recycling clears the saved ID and resets the view. Click and actions-loaded events from
 * the view then toggle the actions list or show or hide its button.
 */
package com.sap.content2go.card;

import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.repositories.placeholdercard.PlaceholderCardRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CardPresenter {

	private static final Logger sLogger = LoggerFactory.getLogger(CardPresenter.class);

    private SubscriptionsRepository mSubscriptionsRepository;
    private PlaceholderCardRepository mPlaceholderCardRepository;
    private CardItemView mView;

    /**
     * Current expanded state of the actions list; the expand click flips it, recycling resets it
     * to false, and showing a placeholder image forces it to false.
     */
    private boolean mActionsVisible;

    /**
     * Card ID of the current binding, or null after recycling; volatile because repository
     * callbacks read it, possibly on a different thread from the one that set it.
     */
    private volatile String mBoundCardId;

    CardPresenter(CardItemView view,
                  SubscriptionsRepository subscriptionsRepository,
                  PlaceholderCardRepository placeholderCardRepository) {
        mView = view;
        mSubscriptionsRepository = subscriptionsRepository;
        mPlaceholderCardRepository = placeholderCardRepository;
    }

    void onViewHolderBind(String cardId, boolean actionsVisible) {
        mBoundCardId = cardId;
        showOrHideActions(actionsVisible);
        updateImage(cardId);
        Card card = ModelHelper.getCard(cardId);
        if (card != null) {
            Date timeLastUpdated = new Date(card.getLastRendered());
            mView.showTimeLastUpdated(timeLastUpdated);
            updateTimeBoldness(card);
            mSubscriptionsRepository.getSubscription(card.getCardTypeId(), (subscription) -> {
                // If the item was recycled (saved ID null) or rebound to another card before the
                // subscription arrived, the result belongs to an old binding and is ignored.
                if (!cardId.equals(mBoundCardId)) {
                    return;
                }
                if (subscription != null) {
                    mView.showSubscriptionName(subscription.cardTypeName);
                    updateSquishImageProperties(card, subscription);
                } else {
                    sLogger.error("Failed to update card's subscription name "
                            + "because failed to get subscription. Card-type ID: {}", card.getCardTypeId());
                }
            });
        } else {
            sLogger.error("Failed to update card's labels because failed to get card from model. Card ID: {}", cardId);
        }
    }

    void onViewHolderRecycled() {
        // Cleared first so a subscription callback still pending for the previous card sees a
        // mismatch and changes nothing.
        mBoundCardId = null;
        mView.clearTextViews();
        mView.recycleActions();
        mActionsVisible = false;
        mView.hideActionsButton();
        mView.clearImage();
        mView.clearSquishImageProperties();
    }

    void onShowActionsButtonClick() {
        showOrHideActions(!mActionsVisible);
    }

    void onActionsLoaded(boolean noAvailableActions) {
        if (noAvailableActions) {
            mView.hideActionsButton();
        } else {
            mView.showActionsButton();
        }
    }

    private void showOrHideActions(boolean show) {
        mActionsVisible = show;
        if (show) {
            mView.showCollapseActionsIcon();
            mView.showActions();
        } else {
            mView.showExpandActionsIcon();
            mView.hideActions();
        }
    }

    private void updateTimeBoldness(Card card) {
        // Bold marks a card rendered after it was last viewed: rendered at 2000 ms and viewed at
        // 1500 ms gives bold, while equal times give normal weight.
        if (card.getLastRendered() > card.getLastViewed().getTime()) {
            mView.boldTime();
        } else {
            mView.unBoldTime();
        }
    }

    private void updateSquishImageProperties(Card card, Subscription subscription) {
        // Squish image properties are currently not set.
    }

    private void updateImage(String cardId) {
        // The file lookup is handed to AppExecutors.doOnDiskThread; the view's loadImage then
        // posts the actual Glide request back to the main thread.
        AppExecutors.doOnDiskThread(() -> {
            File cardImage = FileSystemUtils.getCardImageFile(cardId, false);
            if (cardImage != null) {
                mView.loadImage(cardImage, false);
            } else {
                // With no stored card image, the placeholder repository decides: a placeholder
                // card gets the shared placeholder image and a collapsed actions list, and no
                // placeholder clears the image.
                mPlaceholderCardRepository.getPlaceHolderCard(cardId,(placeholderCard) -> {
                    if(placeholderCard != null) {
                        File placeholderCardFile = FileSystemUtils.getPlaceholderCardImageFile();
                        if (placeholderCardFile != null) {
                            sLogger.debug("Binding placeholder card for Card ID {}", cardId);
                            mView.loadImage(placeholderCardFile, true);
                            showOrHideActions(false);
                        } else {
                            sLogger.error("Failed to bind placeholder card image for Card ID {}", cardId);
                        }
                    } else {
                        mView.clearImage();
                    }
                });
            }
        });
    }

}
