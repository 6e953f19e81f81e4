/*
 * Declares the storage of PlaceholderCard records: writes and deletes by card id, a bulk delete,
 * and reading one or all.
 */
package com.sap.content2go.model.daos;

import com.sap.content2go.model.entities.PlaceholderCard;

import java.util.List;

public interface PlaceholderCardDao {

    void insertPlaceholderCard(PlaceholderCard placeholderCard);

    void deletePlaceholderCard(String cardId);

    void deleteAllPlaceholderCards();

    List<PlaceholderCard> getAllPlaceholderCards();

    PlaceholderCard getPlaceHolderCard(String cardId);
}
