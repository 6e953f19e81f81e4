/*
 * Gson-mapped action of a type manifest, including its parameters array.
 */
package com.sap.content2go.model.json;

public class ManifestAction {
    @SuppressWarnings("unused")
    public String name, label, nature, serverName, behaviorAfterAction;

    public ManifestActionParameter[] parameters;
}
