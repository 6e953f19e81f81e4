/*
 * Gson-mapped type manifest; the JSON key "class" maps to className because class is reserved in
 * Java.
 */
package com.sap.content2go.model.json;

import com.google.gson.annotations.SerializedName;

public class TypeManifest {
    public String id;
    public String name;
    public String system;
    public String type;

    public ManifestAction[] actionDetails;

    @SerializedName("class")
    public String className;
}
