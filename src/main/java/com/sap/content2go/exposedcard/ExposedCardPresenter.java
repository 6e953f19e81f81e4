/*
 * Supplies the data behind the exposed card screen and tells the view what to show. start records
 * the card id, looks up the subscription for the card's type, and loads images inside
 * AppExecutors.doOnDiskThread. It loads the rendered front, then a back image that also enables
 * flipping; with no rendered front, it shows a placeholder if the placeholder repository has an
 * entry. The deletable flag and the subscription are kept in fields that
 * getMenuItemsStringResourceIds reads whenever the menu opens. String resource ids serve both as
 * menu labels and as command keys for onMenuItemClicked.
 */
package com.sap.content2go.exposedcard;

import com.sap.content2go.R;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.json.CardManifest;
import com.sap.content2go.model.json.JsonUtils;
import com.sap.content2go.model.repositories.placeholdercard.PlaceholderCardRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExposedCardPresenter implements SubscriptionsRepository.SubscriptionsRepositoryObserver {

    private static final Logger sLogger = LoggerFactory.getLogger(ExposedCardPresenter.class);

    private String mCardId;

    /**
     * Null until the repository reports a subscription for the card's type; the menu treats null
     * as a guest card.
     */
    private Subscription mSubscription;
    /**
     * Set from the manifest's deletable flag, with a missing manifest counting as not deletable,
     * or forced true when a placeholder is shown. It is written in the image-loading block and
     * read when the menu is built.
     */
    private boolean mDeletable;

    private ExposedCardView mView;

    private SubscriptionsRepository mSubscriptionsRepository;
    private PlaceholderCardRepository mPlaceholderCardRepository;


    ExposedCardPresenter(final ExposedCardView view, final SubscriptionsRepository subscriptionsRepository, final PlaceholderCardRepository placeholderCardRepository) {
        mView = view;
        mSubscriptionsRepository = subscriptionsRepository;
        mPlaceholderCardRepository = placeholderCardRepository;
    }

    void start(String cardId) {
        mCardId = cardId;

        // The argument is ignored, since onSubscriptionsUpdated re-reads the card itself. Calling
        // it here fetches the subscription without waiting for a repository notification.
        onSubscriptionsUpdated(null);
        loadCardImages();
    }

    private void loadCardImages() {
        AppExecutors.doOnDiskThread(() -> {

            final CardManifest cardManifest = JsonUtils.getCardManifest(mCardId);
            mDeletable = cardManifest != null && cardManifest.deletable;

            // Passing false asks for the front file and true for the back.
            final File frontImageFile = FileSystemUtils.getCardImageFile(mCardId, false);
            if (frontImageFile != null) {
                mView.loadImage(true, frontImageFile, false);

                // The back image is looked for only when a front exists, and the flip button is
                // shown only if one is found, so a single-sided card cannot be flipped.
                final File backImageFile = FileSystemUtils.getCardImageFile(mCardId, true);
                final boolean hasBackImage = backImageFile != null;
                if (hasBackImage) {
                    mView.loadImage(false, backImageFile, false);
                    mView.showCardFlipButton();
                }
            } else {
                // Card image not found. Check out if this card has not been rendered yet.
                mPlaceholderCardRepository.getPlaceHolderCard(mCardId, placeHolderCard -> {
                    if (placeHolderCard != null) {
                        sLogger.debug("Placeholder entry exists in the db meaning the card image " +
                                "has not been rendered yet for Card ID {}. Showing placeholder card", mCardId);

                        final File placeholderCardImageFile = FileSystemUtils.getPlaceholderCardImageFile();
                        if (placeholderCardImageFile != null) {
                            mView.loadImage(true, placeholderCardImageFile, true);

                            // A card still waiting to be rendered is always offered for deletion.
                            mDeletable = true;
                        } else {
                            sLogger.error("Failed to load placeholder card image for Card ID {}", mCardId);
                        }
                    } else {
                        sLogger.error("Failed to find card image or placeholder card image for Card ID {}", mCardId);
                    }
                });
            }
        });
    }

    void registerSubscriptionsRepositoryObserver() {
        mSubscriptionsRepository.registerSubscriptionsRepositoryObserver(this);
    }

    void unregisterSubscriptionsRepositoryObserver() {
        mSubscriptionsRepository.unregisterSubscriptionsRepositoryObserver(this);
    }

    ArrayList<Integer> getMenuItemsStringResourceIds() {
        ArrayList<Integer> menuItems = new ArrayList<>();

        final boolean isGuestCard = mSubscription == null;

        if (!isGuestCard && !mSubscription.hidden) {
            menuItems.add(R.string.open_subscription);
        }

        if (mDeletable) {
            menuItems.add(R.string.delete);
        }

        // Share is always listed. For example, a card with a visible subscription that is not
        // deletable but has related keys gives open_subscription, share, show_related_cards.
        menuItems.add(R.string.share);

        // Add menu item "Show related cards" menu item if this card is related to other cards
        final Collection<String> relatedKeys = ModelHelper.getRelatedKeys(mCardId);
        if (relatedKeys != null && !relatedKeys.isEmpty()) {
            menuItems.add(R.string.show_related_cards);
        }

        return menuItems;
    }

    void onMenuItemClicked(Integer menuItemStringResourceId) {
        // The switch unboxes the Integer, so null throws NullPointerException; ids outside the
        // four cases do nothing.
        switch (menuItemStringResourceId) {
            case R.string.open_subscription:
                mView.onOpenSubscriptionClicked();
                break;
            case R.string.delete:
                // The card is deleted before the view closes.
                deleteCard();
                mView.onDeleteClicked();
                break;
            case R.string.share:
                mView.onShareClicked();
                break;
            case R.string.show_related_cards:
                mView.onShowRelatedCardsClicked();
                break;
        }
    }

    String getCardTypeId() {
        // Throws NullPointerException while no subscription is known; it is reached only through
        // open_subscription, which is listed only when mSubscription is non-null.
        return mSubscription.cardTypeId;
    }

    private void deleteCard() {
        ModelHelper.deleteCard(mCardId, true, null, null);
    }

    @Override
    public void onSubscriptionsUpdated(ArrayList<Subscription> subscriptions) {
        // The subscriptions argument is unused and the card is looked up by id; an unknown card
        // leaves mSubscription unchanged.
        Card card = ModelHelper.getCard(mCardId);
        if (card != null) {
            final String cardTypeId = card.getCardTypeId();
            mSubscriptionsRepository.getSubscription(cardTypeId, subscription -> {
                // A found subscription is kept even when hidden; a null result leaves the previous
                // value unchanged.
                if (subscription != null) {
                    mSubscription = subscription;
                }
            });
        }
    }
}
