/*
 * Declares the card operations: insert, update and delete of a single Card, a delete of all cards,
 * and lookups that each return a List of Card, three of them filtered by a card type id string,
 * two of those together with a second string.
 */
package com.sap.content2go.model.daos;

import com.sap.content2go.model.entities.Card;

import java.util.List;

/**
 * Stores the cards of the deck. Rows are matched by cardId.
 */
public interface CardDao {

    void insertCard(Card card);

    void deleteCard(Card card);

    void updateCard(Card card);

    void deleteAllCards();

    List<Card> getAllCards();

    List<Card> findCardsWithCardTypeId(String cardTypeId);

    List<Card> findCardWithBusinessIdParametersAndCardTypeId(String parameters, String cardTypeId);

    List<Card> findCardWithAppLaunchURLAndCardTypeId(String appLaunchURL, String cardTypeId);

    List<Card> getRecentlyViewedCards();

    List<Card> getWidgetThumbnailsNotSavedCards();
}
