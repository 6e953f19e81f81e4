/*
 * Name/value option of a subscription flavor. Sorting compares names alone, case-sensitively.
 */
package com.sap.content2go.model.json;

public class SubscriptionFlavorOption implements Comparable<SubscriptionFlavorOption> {
    public String name; // option name
    public String value; // option value

    @Override
    public int compareTo(SubscriptionFlavorOption o) {
        return name.compareTo(o.name);
    }
}
