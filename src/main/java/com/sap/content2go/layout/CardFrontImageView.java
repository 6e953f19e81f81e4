/*
 * An image view that also holds metadata about the card it shows: a card id, a group id, a card
 * type name and a string array. The values are only stored and read back, and setting them changes
 * nothing that is drawn. Every field starts as null and stays null until its setter is called.
 */
package com.sap.content2go.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Allows setting meta-data about a card on this particular view.
 */
public class CardFrontImageView extends AppCompatImageView {
    @Nullable
    private String mCardId;
    @Nullable
    private String mGroupId;
    @Nullable
    private String mCardTypeName;
    @Nullable
    private String[] mOdataObjects;

    public CardFrontImageView(Context context) {
        super(context, null);
    }

    public CardFrontImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardFrontImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    public String getCardId() {
        return mCardId;
    }

    public void setCardId(@Nullable final String cardId) {
        mCardId = cardId;
    }

    @Nullable
    public String getGroupId() { return mGroupId; }

    public void setGroupId(@Nullable String groupId) { mGroupId = groupId; }

    @Nullable
    public String getCardTypeName() {
        return mCardTypeName;
    }

    public void setCardTypeName(@Nullable final String cardTypeName) {
        mCardTypeName = cardTypeName;
    }

    @Nullable
    public String[] getOdataObjects() { return mOdataObjects == null ? null : mOdataObjects.clone(); }

    public void setOdataObjects(@Nullable final String[] odataObject) {
        // Stores a copy, so later changes to the caller's array do not reach this view.
        mOdataObjects = odataObject == null ? null : odataObject.clone();
    }
}
