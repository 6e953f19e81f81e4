package com.sap.content2go.model.repositories.placeholdercard;

import com.sap.content2go.model.entities.PlaceholderCard;

import java.util.Set;

public interface PlaceholderCardRepository {
    // Get all placeholder cards
    void getAllPlaceholderCards(GetAllPlaceholderCardsCallback callback);

    // Call back for getting all corresponding placeholder cards
    interface GetAllPlaceholderCardsCallback {
        void onComplete(Set<PlaceholderCard> cards);
    }

    // Get a single placeholder card by its card id
    void getPlaceHolderCard(String id, GetPlaceHolderCardCallback callback);

    // Call back for getting a single placeholder card, which may be null
    interface GetPlaceHolderCardCallback {
        void onComplete(PlaceholderCard placeholderCard);
    }

    /**
     * Stores a placeholder card built from its card id, card type id and group id.
     */
    void insertPlaceHolderCard(String id, String cardTypeId, String groupId);

    /**
     * Removes the placeholder card with this card id, if one exists.
     */
    void deletePlaceholderCard(String id);

    void deleteAllPlaceholderCards();
}
