/*
 * Records an action a user performed on a card: its name, optional parameters, whether it came
 * from a notification, and what should happen to the card afterwards. The constructor always
 * starts the state as PENDING. Callers move it on with setState once the action has been handled.
 * actionParams is not a constructor argument, so it stays null until setActionParams is called.
 */
package com.sap.content2go.model.entities;

public class PerformedAction {
    /**
     * Only two states exist, so an action is either waiting or finished.
     */
    public enum PerformedActionState {
        PENDING, COMPLETED
    }

    public enum BehaviorAfterAction {
        INACTIVE, ACTIVE, DELETE
    }

    private String cardId;
    private String actionPerformed;
    /**
     * Null until setActionParams is called.
     */
    private String actionParams;
    private PerformedActionState state;
    private boolean performedFromNotification;
    private BehaviorAfterAction behaviorAfterAction;

    public PerformedAction(String cardId, String actionPerformed, boolean performedFromNotification, BehaviorAfterAction behaviorAfterAction) {
        this.cardId = cardId;
        this.actionPerformed = actionPerformed;
        this.performedFromNotification = performedFromNotification;
        // Each new action begins as PENDING regardless of the other arguments.
        this.state = PerformedActionState.PENDING;
        this.behaviorAfterAction = behaviorAfterAction;
    }

    public String getCardId() {
        return cardId;
    }

    public String getActionPerformed() {
        return actionPerformed;
    }

    public PerformedActionState getState() {
        return state;
    }

    public void setState(PerformedActionState state) {
        this.state = state;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public boolean isPerformedFromNotification() {
        return performedFromNotification;
    }

    public void setPerformedFromNotification(boolean performedFromNotification) {
        this.performedFromNotification = performedFromNotification;
    }

    public BehaviorAfterAction getBehaviorAfterAction() {
        return behaviorAfterAction;
    }

    public void setBehaviorAfterAction(BehaviorAfterAction behaviorAfterAction) {
        this.behaviorAfterAction = behaviorAfterAction;
    }
}
