/*
 * Keeps an in-memory many-to-many index between card IDs and related keys as two maps that must
 * stay inverses: one from each card ID to its key set, one from each key to the card IDs carrying
 * it. onSecureStoreOpened fills both from stored cards on the disk thread, and the insert, update
 * and delete methods keep them in step as cards change. getRelatedCardIds reads through both maps
 * to find cards sharing any key. Every access, including the background load, holds the instance
 * lock.
 */
package com.sap.content2go.model;

import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.json.CardAttributesJson;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the relationships between cards that share related keys.
 */
public class RelatedCardsModel {

    private static final Logger sLogger = LoggerFactory.getLogger(RelatedCardsModel.class);

    // One-to-N relationships: cardId -> {key}, key -> {cardId}
    private HashMap<String, HashSet<String>> mCardIdToKeys = new HashMap<>();
    private HashMap<String, HashSet<String>> mKeyToCardIds = new HashMap<>();

    /**
     * Returns at once when both maps already hold entries. Otherwise it only schedules the load
     * and returns before the maps are filled, so early readers can see empty results. The load
     * writes into the current maps rather than replacing them.
     */
    synchronized void onSecureStoreOpened() {
        if (mCardIdToKeys != null && !mCardIdToKeys.isEmpty() && mKeyToCardIds != null && !mKeyToCardIds.isEmpty()) {
            return;
        }

        AppExecutors.doOnDiskThread(() -> {
            // Locks the same monitor as the synchronized methods, so the load never interleaves
            // with inserts, updates or reads.
            synchronized (RelatedCardsModel.this) {
                final List<Card> allCards = ModelHelper.getAllCards();
                for (Card entity : allCards) {
                    final String cardId = entity.getCardId();
                    final List<String> relatedKeys = CardAttributesJson.getAttributesList(cardId,
                            "relatedKeys");
                    // Cards without related keys get no entry in either map.
                    if (relatedKeys.isEmpty()) {
                        continue;
                    }

                    final HashSet<String> relatedKeysSet = new HashSet<>(relatedKeys);

                    /* build card id -> keys relationship */
                    mCardIdToKeys.put(cardId, relatedKeysSet);

                    /* build key -> card ids relationship */
                    for (String key : relatedKeysSet) {
                        HashSet<String> cardIdsWithTheSameKey = mKeyToCardIds.get(key);
                        if (cardIdsWithTheSameKey == null) {
                            cardIdsWithTheSameKey = new HashSet<>();
                        }

                        cardIdsWithTheSameKey.add(cardId);
                        mKeyToCardIds.put(key, cardIdsWithTheSameKey);
                    }
                }
            }
        });
    }

    /**
     * Swaps in fresh maps instead of clearing, so a set earlier returned by getRelatedKeys keeps
     * its contents. With both maps empty, the next onSecureStoreOpened reloads from storage.
     */
    public synchronized void reset() {
        mCardIdToKeys = new HashMap<>();
        mKeyToCardIds = new HashMap<>();
    }

    /**
     * Unions the card sets of every key the card has. Example: A has {k1,k2}, B has {k2}, C has
     * {k3}; for A, k1 gives {A} and k2 gives {A,B}, so the result is {A,B}. The card itself is
     * included, and an unknown card gives an empty set.
     */
    synchronized Collection<String> getRelatedCardIds(String cardId) {
        final Set<String> relatedCardIds = new HashSet<>();

        final HashSet<String> relatedKeys = mCardIdToKeys.get(cardId);
        if (relatedKeys != null) {
            for (String key : relatedKeys) {

                final HashSet<String> relatedCards = mKeyToCardIds.get(key);
                if (relatedCards != null) {
                    relatedCardIds.addAll(relatedCards);
                }
            }
        }

        return relatedCardIds;
    }

    /**
     * Returns the internal set itself, or null for a card with no entry, so callers must not
     * modify it.
     */
    synchronized Collection<String> getRelatedKeys(String cardId) {
        return mCardIdToKeys.get(cardId);
    }

    /**
     * Adds keys without dropping existing ones, and null or empty input does nothing. When the
     * card has no prior entry, a HashSet argument is stored as the same instance rather than
     * copied.
     */
    synchronized void insertRelationships(String cardId, Collection<String> relatedKeys) {
        final HashSet<String> relatedKeysSet = collectionFromSet(relatedKeys);
        if (relatedKeysSet.isEmpty()) {
            return;
        }

        /* build card id -> keys relationship */
        final HashSet<String> existingKeys = mCardIdToKeys.get(cardId);
        if (existingKeys != null) {
            // Merges into a copy so the existing set, which getRelatedKeys may have handed out, is
            // not changed in place. Example: existing {k1} plus new {k2} stores a new set {k1,k2}.
            final HashSet<String> allKeys = new HashSet<>(existingKeys);
            allKeys.addAll(relatedKeysSet);
            mCardIdToKeys.put(cardId, allKeys);

        } else {
            mCardIdToKeys.put(cardId, relatedKeysSet);
        }

        /* build key -> card ids relationship */
        for (String key : relatedKeysSet) {
            HashSet<String> cardIdsWithTheSameKey = mKeyToCardIds.get(key);
            if (cardIdsWithTheSameKey == null) {
                cardIdsWithTheSameKey = new HashSet<>();
            }

            cardIdsWithTheSameKey.add(cardId);
            mKeyToCardIds.put(key, cardIdsWithTheSameKey);
        }
    }

    /**
     * Replaces the card's keys and touches only the changed keys in the reverse map. Example:
     * current {k1,k2} and updated {k2,k3} remove the card from k1's set, add it to k3's, and leave
     * k2 alone. Null or empty input removes the card from all its keys but leaves it mapped to an
     * empty set.
     */
    synchronized void updateRelationships(String cardId, Collection<String> updatedRelatedKeys) {
        final HashSet<String> updatedRelatedKeysSet = collectionFromSet(updatedRelatedKeys);

        HashSet<String> currentRelationships = mCardIdToKeys.get(cardId);
        if (currentRelationships == null) {
            currentRelationships = new HashSet<>();
        }

         /* step 1 - just replace relationships in card id -> keys */
        mCardIdToKeys.put(cardId, updatedRelatedKeysSet);

        /* step 2 - get removed keys and delete them from key -> card ids relationship */
        final HashSet<String> removedKeys = new HashSet<>(currentRelationships);
        removedKeys.removeAll(updatedRelatedKeysSet);

        for (String key : removedKeys) {
            // delete updated card from key -> card ids relationship
            final HashSet<String> cardIdsWithTheSameKey = mKeyToCardIds.get(key);
            // A missing or empty set here means the two maps disagree; it is logged and skipped so
            // the remaining keys are still processed.
            if (cardIdsWithTheSameKey == null || cardIdsWithTheSameKey.isEmpty()) {
                sLogger.error("Found empty/null/nonexistent key -> cards mapping for one of the keys for card " + cardId);
                continue;
            }

            cardIdsWithTheSameKey.remove(cardId);
            // A key with no cards left is dropped, so this path leaves no empty sets in the
            // reverse map.
            if (cardIdsWithTheSameKey.isEmpty()) {
                mKeyToCardIds.remove(key);
            } else {
                mKeyToCardIds.put(key, cardIdsWithTheSameKey);
            }
        }

        /* step 3 - add new ones (if present) */
        final HashSet<String> addedKeys = new HashSet<>(updatedRelatedKeysSet);
        addedKeys.removeAll(currentRelationships);

        for (String key : addedKeys) {
            // add new card to key -> card ids relationship
            HashSet<String> cardIdsWithTheSameKey = mKeyToCardIds.get(key);
            if (cardIdsWithTheSameKey == null) {
                cardIdsWithTheSameKey = new HashSet<>();
            }

            cardIdsWithTheSameKey.add(cardId);
            mKeyToCardIds.put(key, cardIdsWithTheSameKey);
        }
    }

    /**
     * Delete all relationship data for the {@code cardId} card.
     */
    synchronized void deleteRelationships(String cardId) {
        // Removing the card's entry also yields its keys, and a card with none is only logged.
        // Each key's set loses the card but stays in the map even when it becomes empty, unlike in
        // updateRelationships.
        final HashSet<String> relatedKeys = mCardIdToKeys.remove(cardId);
        if (relatedKeys == null || relatedKeys.isEmpty()) {
            sLogger.info("No relationships to delete for card " + cardId);
            return;
        }

        for (String key : relatedKeys) {
            final HashSet<String> cardsPerKey = mKeyToCardIds.get(key);
            cardsPerKey.remove(cardId);

            mKeyToCardIds.put(key, cardsPerKey);
        }
    }

    /**
     * Returns a HashSet argument as the same instance, copies any other collection, and turns null
     * into a new empty set.
     */
    private static HashSet<String> collectionFromSet(Collection<String> relatedKeys) {
        if (relatedKeys instanceof HashSet) {
            return (HashSet) relatedKeys;
        } else if (relatedKeys != null) {
            return new HashSet<>(relatedKeys);
        }
        return new HashSet<>();
    }

}
