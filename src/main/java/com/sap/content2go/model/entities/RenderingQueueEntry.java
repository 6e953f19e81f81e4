/*
 * Describes one pending render of a card: the card and its type, a status string, a priority and
 * the card's index in its group. The status constants name the kinds of change, and the priority
 * constants rank them. Equality and hashing use the card ID, type ID and status, so the same
 * change queued twice at different priorities or indices counts as one entry.
 */
package com.sap.content2go.model.entities;

public class RenderingQueueEntry {
    /**
     * Status is a plain String, so any value can be stored; these are the named ones.
     */
    public final static String RENDERING_STATUS_ADDED = "added";
    public final static String RENDERING_STATUS_DELETED = "deleted";
    public final static String RENDERING_STATUS_CHANGED = "changed";
    public final static String RENDERING_STATUS_OTHER = "other";
    public final static int RENDERING_PRIORITY_HIGHEST = 1; // High prio
    /**
     * Deleted ranks ahead of added, and added ranks ahead of changed, because lower numbers rank
     * higher.
     */
    public final static int RENDERING_PRIORITY_DELETED = 2;
    public final static int RENDERING_PRIORITY_ADDED = 3;
    public final static int RENDERING_PRIORITY_CHANGED = 4;
    public final static int RENDERING_PRIORITY_LOWEST = 5; // Low prio

    private String cardId;
    private String cardTypeId;
    private String status;
    private int priority;
    /**
     * Has no setter, so it keeps the value given at construction.
     */
    private int indexInGroup;

    public RenderingQueueEntry(String cardId, String cardTypeId, String status, int priority, int indexInGroup) {
        this.cardId = cardId;
        this.cardTypeId = cardTypeId;
        this.status = status;
        this.priority = priority;
        this.indexInGroup = indexInGroup;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardTypeId() {
        return cardTypeId;
    }

    public void setCardTypeId(String cardTypeId) {
        this.cardTypeId = cardTypeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getIndexInGroup() {
        return indexInGroup;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !other.getClass().equals(RenderingQueueEntry.class)) {
            return false;
        }
        RenderingQueueEntry comparator = (RenderingQueueEntry) other;
        // Priority and indexInGroup are ignored. Two entries for the same card, type and status
        // are equal even if their priorities differ, so a HashSet keeps only one of them. A null
        // field throws a NullPointerException here.
        return comparator.cardId.equals(cardId) &&
                comparator.cardTypeId.equals(cardTypeId) &&
                comparator.status.equals(status);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal entries always hash alike.
        int result = 17;
        result = 31 * result + cardId.hashCode();
        result = 31 * result + cardTypeId.hashCode();
        result = 31 * result + status.hashCode();
        return result;
    }
}
