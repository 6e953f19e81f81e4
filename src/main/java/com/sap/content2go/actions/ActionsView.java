/*
 * Callbacks the presenter uses to read display strings, launch apps for contact data and websites,
 * open related cards, collect action parameters and show toasts. The presenter calls reloadActions
 * after every change to its list, so the view's rows always come from the presenter's current
 * state.
 */
package com.sap.content2go.actions;

import com.sap.content2go.model.entities.GlobalParameter;

import java.util.ArrayList;

public interface ActionsView
{
    void onPhoneClicked(String phone);

    void onSmsClicked(String phone);

    void onEmailClicked(String[] emailAddresses);

    void onMapsClicked(String location);

    void onWebsiteClicked(String url);

    void onShowRelatedCardsClicked(String cardId);

    String getCallStringResource();

    String getSmsStringResource();

    String getMapsStringResource();

    String getWebsiteStringResource();

    String getEmailStringResource();

    String getShowRelatedCardsStringResource();

    String getPendingStringResource();

    void reloadActions();

    boolean shouldHideShowRelatedCards();

    /**
     * The first argument receives the presenter's show-parameters decision; the listener reports
     * whether to perform the action, the edited parameters and a message shown when it is not
     * performed.
     */
    void renderActionParameters(boolean allPredefined, String cardId, ArrayList<String> oDataObjects, ArrayList<GlobalParameter> gps, String actionName, String actionTitle, boolean isEveryActionParameterPredefined, ActionsJsBridge.ActionsParametersRenderingDoneListener actionsParametersRenderingDoneListener);

    void showToast(int resourceStringId);

    void showErrorToast(String message);
}
