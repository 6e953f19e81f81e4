/*
 * Callbacks the presenter uses to put card images on screen, reveal flipping, and carry out menu
 * commands.
 */
package com.sap.content2go.exposedcard;

import java.io.File;

public interface ExposedCardView {

    void loadImage(boolean isFrontImage, File imageFile, boolean isPlaceholder);
    
    void showCardFlipButton();

    void onOpenSubscriptionClicked();

    void onDeleteClicked();

    void onShareClicked();

    void onShowRelatedCardsClicked();
}
