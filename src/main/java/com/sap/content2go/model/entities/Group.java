/*
 * Keeps a group's card IDs in a TreeMap from sparse index to card ID, so iteration runs in
 * ascending index order. The sparse keys may have gaps, while the position in iteration order is
 * the dense deck position. addCardId, removeCardId and updateSparseIndex lock on the group.
 * updateSparseIndex is built from a removal followed by an insertion. Equality looks only at the
 * group ID and the displayed ID, never at the cards.
 */
package com.sap.content2go.model.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Group {
    private static final Logger sLogger = LoggerFactory.getLogger(Group.class);

    private String groupId;
    private String displayedGroupId;
    /**
     * Keys are sparse indices and may have gaps. Values are card IDs, and addCardId refuses to
     * store the same ID twice.
     */
    private TreeMap<Integer, String> cardIds;
    private int deckIndex;

    /* Copy constructor */
    public Group(Group temp) {
        this.groupId = temp.groupId;
        this.displayedGroupId = temp.displayedGroupId;
        // A new TreeMap is built, so later inserts or removals on either group don't change the
        // other.
        this.cardIds = new TreeMap<>(temp.cardIds);
        this.deckIndex = temp.deckIndex;
    }

    /*
     * When creating a new group
     */
    public Group(String groupId, String displayedGroupId, String cardId, int deckIndex) {
        // Starts a new group with its one card at sparse index 0.
        this(groupId, displayedGroupId, new TreeMap<Integer, String>(), deckIndex);
        this.cardIds.put(0,  cardId);
    }

    public Group(String groupId, String displayedGroupId, TreeMap<Integer, String> cardIds, int deckIndex) {
        this.groupId = groupId;
        this.displayedGroupId = displayedGroupId;
        // Stores the given map itself, not a copy, so the caller's later changes to it show up in
        // this group.
        this.cardIds = cardIds;
        this.deckIndex = deckIndex;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getDisplayedGroupId() {
        // Falls back to groupId on first read and stores it, so equals and hashCode always see a
        // non-null displayed ID when groupId is set.
        if (displayedGroupId == null) {
            displayedGroupId = groupId;
        }
        return displayedGroupId;
    }

    public void setDisplayedGroupId(String displayedGroupId) {
        this.displayedGroupId = displayedGroupId;
    }

    /**
     * Returns the live map, so a caller that edits it changes this group without holding the
     * group's lock.
     */
    public synchronized TreeMap<Integer, String> getCardIds() {
        return this.cardIds;
    }


    public int getDeckIndex() {
        return deckIndex;
    }

    public void setDeckIndex(int deckIndex) {
        this.deckIndex = deckIndex;
    }

    public synchronized ArrayList<String> getCardIdsAsList() {
        // A snapshot in ascending index order; later changes to the group don't affect it.
        return new ArrayList<>(cardIds.values());
    }

    public synchronized void addCardId(int sparseIndex, String serverCardId) {
        // A duplicate ID is rejected whatever index is asked for, so moving a card must remove it
        // first.
        if (cardIds.containsValue(serverCardId)) {
            sLogger.warn("Cannot insert card {} to group {} because it is already present", serverCardId, groupId);
            return;
        }

        if (sparseIndex < 0) {
            // A negative index appends after the highest key, for example keys {0, 4} give 5. An
            // empty group starts at 0.
            sparseIndex = cardIds.isEmpty() ? 0 : Collections.max(cardIds.keySet()) + 1;
            sLogger.debug("Changing sparse index from < 0 to last. Card ID: {}", serverCardId);
        }

        sLogger.info("Inserting card {} into group {} at sparse index {}", serverCardId, groupId, sparseIndex);

        /* If something already exists at the given index, bump it */
        if (cardIds.get(sparseIndex) != null) {
            // Rebuilds the map from a copy, because shifting keys in place would overwrite
            // entries. Every key at or above the index moves up by one. For example, keys {0, 1,
            // 3} with an insert at 1 become {0, 2, 4}, and the new card then fills 1.
            Map<Integer, String> temp = new TreeMap<>(cardIds);
            cardIds.clear();

            for (int key : temp.keySet()) {
                String cardId = temp.get(key);
                if (key < sparseIndex) {
                    cardIds.put(key, cardId);
                } else {
                    cardIds.put(key + 1, cardId);
                }
            }
        }

        cardIds.put(sparseIndex, serverCardId);
    }

    public synchronized int removeCardId(String cardId) {
        // Counts the entries passed before the match, which gives the dense deck position. For
        // keys {0, 4, 9}, removing the card at 9 returns 2. This local shadows the field of the
        // same name.
        int deckIndex = 0;

        int sparseIndexToDelete = -1;
        for (int sparseIndex : cardIds.keySet()) {
            String temp = cardIds.get(sparseIndex);
            if (temp != null && temp.equals(cardId)) {
                sparseIndexToDelete = sparseIndex;
                break;
            }
            deckIndex++;
        }

        // Returns -1 and leaves the map unchanged when the ID is absent.
        if (sparseIndexToDelete == -1) {
            sLogger.error("Could not find card with ID {} to delete from group with ID {}", cardId, groupId);
            return -1;
        }

        sLogger.info("Removing card {} from group", cardId);
        cardIds.remove(sparseIndexToDelete);

        return deckIndex;
    }

    // Returns true if the card was actually moved within the group
    public synchronized boolean updateSparseIndex(String cardId, int newSparseIndex) {
        // Unlike addCardId, a negative index is rejected here instead of meaning append.
        if (newSparseIndex < 0) {
            sLogger.error("Cannot update card {}'s sparse index because sparse index must be >= 0.", cardId);
            return false;
        }

        sLogger.info("Updating card {}'s sparse index within its group to {}", cardId, newSparseIndex);

        // Asking for the index the card already holds counts as no move.
        if (cardId.equals(cardIds.get(newSparseIndex))) {
            sLogger.info("Card {} index within group unchanged", cardId);
            return false;
        }

        // Removing first leaves a gap, and the add then bumps whatever sits at the target. With
        // {0:A, 1:B, 2:C}, moving A to 2 gives {1:B, 2:A, 3:C}. A card not yet in the group is
        // simply inserted, and true is still returned.
        removeCardId(cardId);
        addCardId(newSparseIndex, cardId);

        return true;
    }

    public synchronized int size() {
        return cardIds.size();
    }

    @Override
    public boolean equals(Object other) {
        // Card contents are ignored, so groups with the same IDs but different cards are equal.
        if (other != null && other.getClass().equals(Group.class)) {
            Group group = ((Group) other);
            return group.getGroupId().equals(groupId) && group.getDisplayedGroupId().equals(getDisplayedGroupId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + groupId.hashCode();
        result = 31 * result + getDisplayedGroupId().hashCode();
        return result;
    }
}
