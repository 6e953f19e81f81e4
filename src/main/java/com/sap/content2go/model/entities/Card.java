/*
 * Describes one card: its IDs, its group, its launch and parameter strings, render and view times,
 * and a few display flags. The main constructor sets the identity and timing fields and fixes the
 * flag defaults. The other string fields are filled later through setters. Dates are copied on the
 * way in and on the way out. Equality and hashing rest on cardId alone, so two instances with the
 * same ID stand for the same card in sets and maps. The nested Callback delivers a loaded list of
 * cards.
 */
package com.sap.content2go.model.entities;

import java.util.ArrayList;
import java.util.Date;

public class Card {

    public interface Callback {
        void onComplete(ArrayList<Card> cards);
    }

    private String cardId;
    private String cardTypeId;
    private String groupId;
    private String parameters;
    private String appLaunchURL;
    /**
     * Accessed only through copies, so callers can't change this card's date through a Date they
     * hold.
     */
    private Date lastViewed;
    private boolean widgetThumbnailSaved;
    private long lastRendered;
    private String refreshInterval;
    private boolean customTimeAndLocationEnabled;
    private boolean hiddenAfterAction;
    private String encryptionAlgorithm;

    public Card(String cardId, String cardTypeId, String groupId, Date lastViewed, long lastRendered, String refreshInterval) {
        this.cardId = cardId;
        this.cardTypeId = cardTypeId;
        this.groupId = groupId;
        // Copies the caller's Date so later changes to it don't reach this card; a null lastViewed
        // throws a NullPointerException here.
        this.lastViewed = new Date(lastViewed.getTime());
        this.lastRendered = lastRendered;
        this.refreshInterval = refreshInterval;
        // New cards start with no saved thumbnail, custom time and location switched on, and not
        // hidden after an action.
        widgetThumbnailSaved = false;
        customTimeAndLocationEnabled = true;
        hiddenAfterAction = false;
    }

    public Card(Card temp) {
        this.cardId = temp.cardId;
        this.cardTypeId = temp.cardTypeId;
        this.groupId = temp.groupId;
        // The Date reference is shared rather than copied, but this class never mutates it,
        // because setLastViewed replaces the field and getLastViewed hands out a copy.
        this.lastViewed = temp.lastViewed;
        this.lastRendered = temp.lastRendered;
        this.refreshInterval = temp.refreshInterval;
        this.widgetThumbnailSaved = temp.widgetThumbnailSaved;
        this.customTimeAndLocationEnabled = temp.customTimeAndLocationEnabled;
        this.hiddenAfterAction = temp.hiddenAfterAction;
        this.parameters = temp.parameters;
        this.appLaunchURL = temp.appLaunchURL;
        this.encryptionAlgorithm = temp.encryptionAlgorithm;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardTypeId() {
        return cardTypeId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
		this.parameters = parameters;
    }

    public String getAppLaunchURL() {
        return appLaunchURL;
    }

    public void setAppLaunchURL(String appLaunchURL) {
        this.appLaunchURL = appLaunchURL;
    }

    public Date getLastViewed() {
        return new Date(lastViewed.getTime());
    }

    public void setLastViewed(Date lastViewed) {
        this.lastViewed = new Date(lastViewed.getTime());
    }

    public boolean isWidgetThumbnailSaved() {
        return widgetThumbnailSaved;
    }

    public void setWidgetThumbnailSaved(boolean widgetThumbnailSaved) {
		this.widgetThumbnailSaved = widgetThumbnailSaved;
    }

    public long getLastRendered() {
        return lastRendered;
    }

    public void setLastRendered(long lastRendered) {
        this.lastRendered = lastRendered;
    }

    public String getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(String refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * Returns the flag that the main constructor sets to true by default.
     */
    public boolean customTimeAndLocationEnabled() {
        return customTimeAndLocationEnabled;
    }

    public void setCustomTimeAndLocationEnabled(boolean customTimeAndLocationEnabled) {
        this.customTimeAndLocationEnabled = customTimeAndLocationEnabled;
    }

    public boolean isHiddenAfterAction() {
        return hiddenAfterAction;
    }

    public void setHiddenAfterAction(boolean hiddenAfterAction) {
        this.hiddenAfterAction = hiddenAfterAction;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    @Override
    public boolean equals(Object other) {
        // Compares exact classes, so an instance of a subclass is never equal to a Card.
        if (other == null || !other.getClass().equals(Card.class)) {
            return false;
        }
        // Only the IDs are compared; the other fields may differ and the cards still count as
        // equal.
        return ((Card) other).cardId.equals(cardId);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal cards hash alike; with cardId's hash h
        // the result is 31 * 17 + h, that is 527 + h.
        int result = 17;
        result = 31 * result + cardId.hashCode();
        return result;
    }
}
