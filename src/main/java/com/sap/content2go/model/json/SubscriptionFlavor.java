/*
 * Gson-mapped subscription flavor: its id, a custom time-and-location flag, and its options.
 */
package com.sap.content2go.model.json;

import java.util.ArrayList;

public class SubscriptionFlavor {
    public String id; // identifies the flavor
    public boolean  customTimeAndLocationEnabled;
    public ArrayList<SubscriptionFlavorOption> options;
}
