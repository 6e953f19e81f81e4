/*
 * Holds a card's ID, type ID and group ID, all fixed at construction because there are no setters.
 */
package com.sap.content2go.model.entities;

public class PlaceholderCard {
    private String cardId;
    private String cardTypeId;
    private String groupId;

    public PlaceholderCard(String cardId, String cardTypeId, String groupId) {
        this.cardId = cardId;
        this.cardTypeId = cardTypeId;
        this.groupId = groupId;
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


}
