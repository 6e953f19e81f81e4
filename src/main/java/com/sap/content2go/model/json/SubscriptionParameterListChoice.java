/*
 * Label/value pair offered by a selection-list parameter, set only through its constructor.
 */
package com.sap.content2go.model.json;

public class SubscriptionParameterListChoice {
    public String label, value;

    public SubscriptionParameterListChoice(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
