/*
 * Gson-mapped card parameters whose JSON keys are mostly capitalized or lowercase, mapped onto
 * camel-case fields by the annotations.
 */
package com.sap.content2go.model.json;

import com.google.gson.annotations.SerializedName;

public class CardManifestParameters {
    /**
     * Interval names as plain strings; cardRefreshInterval is itself a String, so nothing here
     * restricts it to these values.
     */
    public static final String DAILY = "Daily";
    public static final String WEEKLY = "Weekly";
    public static final String MONTHLY = "Monthly";
    public static final String YEARLY = "Yearly";
    public static final String NEVER = "Never";


    @SerializedName("TodayExtensionImage")
    public String todayExtensionImage;
    @SerializedName("TodayExtensionTitle")
    public String todayExtensionTitle;
    @SerializedName("TodayExtensionBody")
    public String todayExtensionBody;
    @SerializedName("CardRefreshInterval")
    public String cardRefreshInterval;
    @SerializedName("tasktitle")
    public String taskTitle;
    @SerializedName("taskname")
    public String taskName;
}
