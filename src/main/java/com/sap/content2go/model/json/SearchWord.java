/*
 * Pairs a lowercased word with the cards it matches, without duplicate cards. equals and hashCode
 * use only the word, so "Sales" and "sales" are equal whatever their cards, and equality requires
 * exactly this class. The private constructor and getCards both copy the list, so the cards change
 * only through addCard and removeCard. removeCard reports whether the card was present.
 */
package com.sap.content2go.model.json;

import com.sap.content2go.model.entities.Card;

import java.util.ArrayList;
import java.util.Collections;

public class SearchWord {
    private String word;
    private ArrayList<Card> cards;

    private SearchWord(String word, ArrayList<Card> cards){
        this.word = word.toLowerCase();
        this.cards = new ArrayList<>(cards);
    }

    public SearchWord(String word, Card card) {
        this(word, new ArrayList<>(Collections.singletonList(card)));
    }

    public String getWord() {
        return word;
    }

    public ArrayList<Card> getCards() {
        return new ArrayList<>(cards);
    }

    public void addCard(Card card) {
        if (!cards.contains(card)) {
            cards.add(card);
        }
    }

    public boolean removeCard(Card card) {
        return cards.remove(card);
    }

    @Override
    public boolean equals(Object o) {
        if(o != null && o.getClass().equals(SearchWord.class)) {
            return ((SearchWord)o).word.equals(word);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + word.hashCode();
        return result;
    }
}
