package com.sap.content2go.model.repositories.placeholdercard;

import android.content.Context;

import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.AppDatabase;
import com.sap.content2go.model.daos.PlaceholderCardDao;
import com.sap.content2go.model.entities.PlaceholderCard;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps placeholder cards in a memory cache once loaded; DAO calls run through
 * AppExecutors.doOnDiskThread, while insert and delete change the cache on the caller's thread.
 */
public class PlaceholderCardRepositoryImpl implements PlaceholderCardRepository {
    private PlaceholderCardDao mDao;
    // Possibly cached placeholder cards fetched from disk
    private final Set<PlaceholderCard> mCachedPlaceholderCards =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Whether the cache holds the whole table rather than single cards
    private volatile boolean mAllCardsLoaded;

    @Override
    public void getAllPlaceholderCards(GetAllPlaceholderCardsCallback callback) {
        // if all cards have previously been loaded,
        // use them instead of accessing the data again from slower disk
        if (mAllCardsLoaded) {
            // The caller receives the cache set itself, so later inserts and deletes show up in
            // it.
            callback.onComplete(mCachedPlaceholderCards);
            return;
        }

        // Only when the full set has not been loaded yet is the whole table read, and that read happens on the
        // disk thread.
        AppExecutors.doOnDiskThread(() -> {
            // first load the cards into a local variable before filling the member variable
            Set<PlaceholderCard> cards = new HashSet<>(mDao.getAllPlaceholderCards());

            // and add the found cards to the member variable
            mCachedPlaceholderCards.clear();
            mCachedPlaceholderCards.addAll(cards);
            mAllCardsLoaded = true;

            // complete the callback from within the AppExecutors thread
            callback.onComplete(mCachedPlaceholderCards);
        });
    }

    @Override
    public void getPlaceHolderCard(String id, GetPlaceHolderCardCallback callback) {
        // use the cache instead of accessing the data again from slower disk
        if (mAllCardsLoaded && mCachedPlaceholderCards.isEmpty()) {
            callback.onComplete(null);
            // return here because a second access would be superfluous
            return;
        }

        // Cards are matched by card id; a miss falls through to the disk lookup below.
        for (PlaceholderCard c : mCachedPlaceholderCards) {
            if (c.getCardId().equals(id)) {
                callback.onComplete(c);
                return;
            }
        }
        // apparently the list does not contain an item with this id, so continue
        // to fetch from the disk to be sure the item isn't in the disk list afterwards

        AppExecutors.doOnDiskThread(() -> {
            // A card missing from disk comes back as null and is passed on to the callback as
            // null.
            PlaceholderCard card = mDao.getPlaceHolderCard(id);
            if (card != null) {
                mCachedPlaceholderCards.add(card);
            }
            callback.onComplete(card);
        });
    }

    @Override
    public void insertPlaceHolderCard(String id, String cardTypeId, String groupId) {
        PlaceholderCard placeholderCard = new PlaceholderCard(id, cardTypeId, groupId);

        // The disk write is only queued, but the cache is updated at once, so reads served from
        // the cache see the card before it is persisted.
        AppExecutors.doOnDiskThread(() -> {
            mDao.insertPlaceholderCard(placeholderCard);
        });
        mCachedPlaceholderCards.add(placeholderCard);
    }

    @Override
    public void deletePlaceholderCard(String id) {
        AppExecutors.doOnDiskThread(() -> {
            mDao.deletePlaceholderCard(id);
        });

        if (mCachedPlaceholderCards.isEmpty()) {
            return;
        }

        // The set holds card objects, so the card is looked up by id before it can be removed.
        PlaceholderCard card = null;
        for (PlaceholderCard c : mCachedPlaceholderCards) {
            if (c.getCardId().equals(id)) {
                card = c;
                break;
            }
        }

        if (card != null) {
            mCachedPlaceholderCards.remove(card);
        }
    }

    @Override
    public void deleteAllPlaceholderCards() {
        mCachedPlaceholderCards.clear();
    }

    public PlaceholderCardRepositoryImpl(Context context) {
        mDao = AppDatabase.getDatabase(context).placeholderCardModel();
    }
}
