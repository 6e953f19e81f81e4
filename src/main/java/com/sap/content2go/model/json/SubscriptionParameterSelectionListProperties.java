/*
 * Holds the label/value choices of a SelectList subscription parameter.
 */
package com.sap.content2go.model.json;

import java.util.ArrayList;

public class SubscriptionParameterSelectionListProperties {
    public ArrayList<SubscriptionParameterListChoice> choices; // list of label-value pairs
}
