/*
 * Room type converters that let entities store lists, maps, policies, dates and enums in single
 * columns. List, map and policy values become JSON text through Gson, dates become epoch
 * milliseconds, and enums become their constant names. Each store method pairs with a read method
 * that reverses it. The enum read methods fall back to a default constant instead of failing when
 * the stored text matches no known name.
 */
package com.sap.content2go.model;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sap.cloud.mobile.onboarding.passcode.PasscodePolicy;
import com.sap.content2go.model.entities.Action;
import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.entities.PerformedAction;
import com.sap.content2go.model.json.SubscriptionFlavor;
import com.sap.content2go.model.json.SubscriptionParameter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

@SuppressWarnings("WeakerAccess")
public class Converters {
    // json to array list of actions
    @TypeConverter
    public static ArrayList<Action> jsonToActionsList(String json) {
        // The anonymous TypeToken subclass keeps the generic element type that erasure would
        // otherwise drop, so Gson builds Action objects rather than generic maps.
        Type typeList = new TypeToken<ArrayList<Action>>(){}.getType();
        return new Gson().fromJson(json, typeList);
    }

    // array list of actions to json
    @TypeConverter
    public static String actionsListToJson(ArrayList<Action> actionList) {
        // A fresh Gson instance is created per call, so the converters hold no shared state.
        return new Gson().toJson(actionList);
    }

    // json to passcode policy
    @TypeConverter
    public static PasscodePolicy jsonToPasscodePolicy(String json) {
        return new Gson().fromJson(json, PasscodePolicy.class);
    }

    // passcode policy to json
    @TypeConverter
    public static String passcodePolicyToJson(PasscodePolicy passcodePolicy) {
        return new Gson().toJson(passcodePolicy);
    }

    // json to card list
    @TypeConverter
    public static ArrayList<String> jsonToCardList(String json) {
        Type typeList = new TypeToken<ArrayList<String>>(){}.getType();
        return new Gson().fromJson(json, typeList);
    }

    // card list to json
    @TypeConverter
    public static String cardListToJson(ArrayList<String> cardList) {
        return new Gson().toJson(cardList);
    }

    // json to integer to string tree map
    @TypeConverter
    public static TreeMap<Integer, String> jsonToIntegerStringTreeMap(String json) {
        // JSON object keys are always strings, so a map {1="a"} is stored as {"1":"a"}. The
        // Integer key type in the token lets Gson parse the keys back to integers, and TreeMap
        // restores ascending key order.
        Type typeMap = new TypeToken<TreeMap<Integer, String>>(){}.getType();
        return new Gson().fromJson(json, typeMap);
    }

    // integer to string tree map to json
    @TypeConverter
    public static String integerStringTreeMapToJson(TreeMap<Integer, String> treeMap) {
        return new Gson().toJson(treeMap);
    }

    // timestamp to date
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        // Null maps to null in both directions, so an empty column stays empty; otherwise the
        // value is milliseconds since the epoch.
        return value == null ? null : new Date(value);
    }

    // date to timestamp
    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static String activityTypeToString(ActivityLog.ActivityType activityType) {
        return activityType.name();
    }

    @TypeConverter
    public static ActivityLog.ActivityType stringToActivityType(String activityType) {
        // Comparison is exact and case-sensitive; text matching none of the three names, for
        // example "card_deleted", is read back as SERVER_ACTION.
        if(activityType.equals(ActivityLog.ActivityType.SERVER_ACTION.name())) {
            return ActivityLog.ActivityType.SERVER_ACTION;
        } else if(activityType.equals(ActivityLog.ActivityType.CARD_DELETED.name())) {
            return ActivityLog.ActivityType.CARD_DELETED;
        } else if(activityType.equals(ActivityLog.ActivityType.RENDERING_FAILED.name())) {
            return ActivityLog.ActivityType.RENDERING_FAILED;
        } else {
            // this should never occur
            return ActivityLog.ActivityType.SERVER_ACTION;
        }
    }

    @TypeConverter
    public static String performedActionStateToString(PerformedAction.PerformedActionState state) {
        return state.name();
    }

    @TypeConverter
    public static PerformedAction.PerformedActionState stringToPerformedActionState(String state) {
        // Exact, case-sensitive match against the constant names; any other text, for example
        // "completed", reads back as PENDING.
        if(state.equals(PerformedAction.PerformedActionState.PENDING.name())) {
            return PerformedAction.PerformedActionState.PENDING;
        } else if(state.equals(PerformedAction.PerformedActionState.COMPLETED.name())) {
            return PerformedAction.PerformedActionState.COMPLETED;
        } else {
            // this should never happen
            return PerformedAction.PerformedActionState.PENDING;
        }
    }

    @TypeConverter
    public static ArrayList<SubscriptionFlavor> jsonToSubscriptionFlavorsList(String json) {
        Type typeList = new TypeToken<ArrayList<SubscriptionFlavor>>(){}.getType();
        return new Gson().fromJson(json, typeList);
    }

    @TypeConverter
    public static String subscriptionFlavorsListToJson(ArrayList<SubscriptionFlavor> array) {
        return new Gson().toJson(array);
    }

    @TypeConverter
    public static ArrayList<SubscriptionParameter> jsonToSubscriptionParameters(String json) {
        Type typeList = new TypeToken<ArrayList<SubscriptionParameter>>(){}.getType();
        return new Gson().fromJson(json, typeList);
    }

    @TypeConverter
    public static String subscriptionParametersToJson(ArrayList<SubscriptionParameter> params) {
        return new Gson().toJson(params);
    }

    @TypeConverter
    public static String behaviorAfterActionToString(PerformedAction.BehaviorAfterAction behaviorAfterAction) {
        return behaviorAfterAction.name();
    }

    @TypeConverter
    public static PerformedAction.BehaviorAfterAction stringToBehaviorAfterAction(String behaviorAfterAction) {
        // Upper-casing with a fixed English locale makes the match case-insensitive the same way
        // on every device. For example, "active" becomes "ACTIVE", whereas under a Turkish default
        // locale it would become "ACTİVE" and fall through to INACTIVE. Any unrecognized text also
        // reads as INACTIVE.
        switch (behaviorAfterAction.toUpperCase(Locale.ENGLISH)) {
            case "ACTIVE":
                return PerformedAction.BehaviorAfterAction.ACTIVE;
            case "DELETE":
                return PerformedAction.BehaviorAfterAction.DELETE;
            case "INACTIVE":
            default:
                return PerformedAction.BehaviorAfterAction.INACTIVE;
        }
    }
}
