/*
 * Gson-mapped manifest of one card: its identity, grouping, resources, actions, launch URL, and
 * AES key, IV and algorithm given as strings.
 */
package com.sap.content2go.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardManifest {

    public String cardId;
    public String type;
    public boolean deletable;
    public String category;
    public String groupName;
    public String flavorId;
    public List<ResourceIdentifier> resourceIdentifiers;
    public ManifestAction[] actionDetails;
    /**
     * These fields read the JSON keys aesIV and aes256key, which differ from the Java field names.
     */
    @SerializedName("aesIV")
    public String aesIv;
    @SerializedName("aes256key")
    public String aes256Key;
    public String algorithm;
    public String appLaunchURL;

}
