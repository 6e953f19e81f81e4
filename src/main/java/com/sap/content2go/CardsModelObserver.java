package com.sap.content2go;

public interface CardsModelObserver {
    /**
     * Called when a card has been deleted from the model.
     *
     * The card may have been deleted due to a request to delete it having succeeded,
     * or it may have been deleted as a result of this app receiving and processing an
     * up to date list of cards.
     *
     * @param cardId the id of the card that was deleted
     */
    void onCardDeleted(String cardId);
}
