/*
 * Gson-mapped deck manifest with version, timestamp, scope and card classes.
 */
package com.sap.content2go.model.json;

import java.util.List;

public class DeckManifest {

    public String version;
    public String timestamp;
    public String assemblyContentScope;
    public List<CardClass> cardClasses;

}
