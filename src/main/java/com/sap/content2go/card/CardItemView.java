/*
 * Defines the display calls a card list item offers its presenter: labels, time emphasis, the
 * actions list and its toggle button, the card image and image metadata, each with a matching
 * clear or hide call for reuse.
 */
package com.sap.content2go.card;

import java.io.File;
import java.util.Date;

public interface CardItemView {

    void showSubscriptionName(String subscriptionName);

    void showTimeLastUpdated(Date lastUpdated);

    void clearTextViews();

    void boldTime();

    void unBoldTime();

    void showActions();

    void hideActions();

    void recycleActions();

    void showExpandActionsIcon();

    void showCollapseActionsIcon();

    void showActionsButton();

    void hideActionsButton();

    void loadImage(File image, boolean placeholder);

    void clearImage();

    void setSquishImageProperties(String cardId, String groupId, String cardTypeName, String[] oDataObjects);

    void clearSquishImageProperties();

}
