/*
 * Action parameter; getAllPredefinedParametersArray reads only its name and value.
 */
package com.sap.content2go.model.json;

public class ManifestActionParameter {
    @SuppressWarnings("unused")
    public String name, label, type, value;
    public boolean nullable;
    public int maxLength;
    public boolean isKey;
}
