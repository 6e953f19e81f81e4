/*
 * Gson-mapped attributes carried by a JavaScript message; createAttributesJson copies the contact
 * and search fields from here into the stored attributes JSON.
 */
package com.sap.content2go.model.json;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class JsMessageAttributes {
    public String height;
    public String message;
    public String result;
    public String errorMsg;
    public String loglevel;
    public String cardId;
    public String cardTypeId;
    public String cardClass;
    public String groupId;
    public String status;
    public ManifestAction[] instanceActions;
    public String backImage;

    /**
     * Gson builds this list through WebsiteListAdapterFactory rather than its default list
     * handling; timestamps use their own factory the same way.
     */
    @JsonAdapter(WebsiteListAdapterFactory.class)
    public List<Website> websites;

    public List<String> locations;

    public List<String> emailAddresses;

    public String title;

    public List<String> phoneNumbers;

    public String subTitle;

    public List<String> searchIndexWords;

    @JsonAdapter(TimestampListAdapterFactory.class)
    public List<Timestamp> timestamps;


    /**
     * This field reads the JSON key navigationKeys, and createAttributesJson stores it back under
     * the name relatedKeys.
     */
    @SerializedName("navigationKeys")
    public ArrayList<String> relatedKeys;
}
