/*
 * Holds an action's name, its shown label and one parameter object, all as public mutable fields
 * set by the constructor.
 */
package com.sap.content2go.model.entities;

public class Action {
    public String actionName;
    public String localizedLabel;
    public NotificationActionParameter parameter; //0 or 1 parameter

    public Action(String actionName, String localizedLabel, NotificationActionParameter parameter) {
        this.actionName = actionName;
        this.localizedLabel = localizedLabel;
        this.parameter = parameter;
    }
}
