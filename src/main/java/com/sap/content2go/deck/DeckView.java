/*
 * Abstract activity contract that DeckPresenter drives. The presenter owns the list of groups and
 * calls these methods with adapter positions, so the concrete activity mirrors each insert,
 * update, move or removal. It also covers info messages, the rendering progress bar, search box
 * control, navigation screens and confirmation dialogs.
 */
package com.sap.content2go.deck;

import com.sap.content2go.app.MultilingualActivity;

/**
 * See {@link DeckPresenter}.
 */

public abstract class DeckView extends MultilingualActivity {
    abstract void updateGroup(int position);
    abstract void insertGroup(int position);
    abstract void removeGroup(int position);
    abstract void addCardToGroup(int groupPosition, int cardPosition, String qaKey);
    abstract void removeCardFromGroup(int groupPosition, int cardPosition);
    abstract void moveGroup(int from, int to);

    abstract void resetDeck();

    abstract void showDownloadingCards();
    abstract void showNoCardsFound();
    abstract void hideInfoMessage();

    abstract void scrollDeckToPosition(int position);

    abstract void resetAndShowRenderingProgressBar();
    abstract void hideRenderingProgressBar();
    /**
     * onCardRendered reads this value to spread the remaining progress over the cards still to
     * render.
     */
    abstract int getRenderingProgressBarProgress();
    abstract void setRenderingProgressBarProgress(int progress);

    abstract void showCard(String qaKey);
    abstract void shareCard(String qaKey);
    abstract void showSubscriptionScreen(String cardType);
    abstract void stopWebView();
    abstract void showExitingAlert(boolean isShowing);
    abstract void showCcslPrivacyStatement();
    abstract void showActivityLog();
    abstract void showSetPasscodeScreen(boolean mandatory);
    abstract void showChangePasscodeScreen();
    abstract void showFingerprintAuthenticationScreen();
    /**
     * The reset flow passes the reset steps as yesAction and hiding the exiting alert as noAction.
     */
    abstract void showDialog(int title, int message, Runnable yesAction, Runnable noAction);

    abstract void focusSearch();
    abstract void setSearchText(int messageId);
    abstract void hideKeyboard();
}
