package com.sap.content2go;

/**
 * An observer that will be notified of events surrounding the deletion of a card
 * over the network. Note that this only includes deletions where the user has
 * explicitly started the deletion.
 *
 * If an automatic update brings in an updated list of cards, and one of those
 * causes a card to be deleted, then will not receive events for that deletion.
 */
public interface CardNetworkDeleteObserver {
    /**
     * Called when the network delete starts due to the user deleting a card.
     *
     * Note this will *not* be called if the card is being deleted due to an
     * update bringing in an updated card list.
     * @param cardId card id
     */
    void onNetworkDeleteStarting(String cardId);

    /**
     * Called when a card has been successfully deleted over the network.
     *
     * Note this will *not* be called if the card is being deleted due to an
     * update bringing in an updated card list.
     *
     * @param cardId card Id
     */
    void onDeleteRequestSuccess(String cardId);

    /**
     * Called when the deletion of a card has failed over the network.
     *
     * Note this will *not* be called if the card is being deleted due to an
     * update bringing in an updated card list.
     *
     * @param cardId card Id
     * @param isNetworkError flag that says if it is network error or server error
     */
    void onDeleteRequestFailure(String cardId, boolean isNetworkError);
}
