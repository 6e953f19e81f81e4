package com.sap.content2go.rendering;

/**
 * Object class for each card that's waiting to be processed in the rendering queue
 */
public class RenderingQueueCardObject {

    private  String cardId;
    private String cardTypeId;
    private int indexInGroup;

    public RenderingQueueCardObject(String cardId, String cardTypeId, int indexInGroup) {
        this.cardId = cardId;
        this.cardTypeId = cardTypeId;
        this.indexInGroup = indexInGroup;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardTypeId() {
        return cardTypeId;
    }

    public int getIndexInGroup() {
        return indexInGroup;
    }
}
