/*
 * Holds a parameter's name and its shown label as public mutable fields set by the constructor.
 */
package com.sap.content2go.model.entities;

public class NotificationActionParameter {

    public String name;
    public String localizedLabel;

    public NotificationActionParameter(String name, String localizedLabel) {
        this.name = name;
        this.localizedLabel = localizedLabel;
    }
}
