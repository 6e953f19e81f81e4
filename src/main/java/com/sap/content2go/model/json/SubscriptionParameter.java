/*
 * Describes one subscription parameter, with an optional selection list of choices, and sorts
 * parameters by kind before name. typeOrdering ranks unknown types 0, numeric and string Edm types
 * 1, date and time types 2, and SelectList 3. Names break ties within a rank. For example, an
 * Edm.Time "start" sorts after an Edm.String "zip" but before a SelectList "area".
 */
package com.sap.content2go.model.json;

public class SubscriptionParameter implements Comparable<SubscriptionParameter> {
    public String name, label; // Property name and property label
    public String type; // Property type

    public boolean nullable; // Property nullable flag

    public String defaultValue;

    public SubscriptionParameterSelectionListProperties selectListProperties; // if Selection List

    @Override
    public int compareTo(SubscriptionParameter o) {
        final int thisOrdering = typeOrdering(type), otherOrdering = typeOrdering(o.type);
        if (thisOrdering != otherOrdering) {
            return Integer.compare(thisOrdering, otherOrdering);
        }
        return name.compareTo(o.name);
    }

    private int typeOrdering(String type) {
        switch (type) {
            case "SelectList":
                return 3;
            case "Edm.Int16":
            case "Edm.Int32":
            case "Edm.Int64":
            case "Edm.Double":
            case "Edm.Single":
            case "Edm.Decimal":
            case "Edm.String":
                return 1;
            case "Edm.DateTime":
            case "Edm.Time":
                return 2;
            default:
                return 0; // unknown type
        }
    }
}
