/*
 * Holds shared constants: intent actions and extra keys, activity and permission request codes,
 * default lock and wipe periods, card type names and card attribute keys. Callers match these by
 * value, so a launch and its result check must use the same constant. AppLifecycleListener starts
 * the fingerprint screen with 106 and the passcode screen with 105, and MultilingualActivity
 * closes the task when either returns cancelled; 202 is the only permission code its result
 * handler acts on.
 */
package com.sap.content2go.app;

/**
 * Various constants and keys.
 */
public final class Constants {

    /**
     * Computed as 365.25 / 2 = 182.625 days × 86,400,000 ms per day = 15,778,800,000; a long is
     * needed because this is far above the int maximum of 2,147,483,647.
     */
    public static final long APP_LOCK_DEFAULT_PERIOD = 15778800000L; // half a year in milliseconds
    /**
     * 365.25 days × 86,400,000 ms = 31,557,600,000, exactly twice the lock period.
     */
    public static final long APP_WIPE_DEFAULT_PERIOD = 31557600000L; // one year in milliseconds

    public static final String SUBSCRIPTION_FLAVOR_TEMP = "SUBSCRIPTION_FLAVOR_TEMP";

    public static final String DECK_ZIP = "DECK_ZIP";
    public static final String NEWS_ZIP = "NEWS_ZIP";

    // Notification content
    public static final String EXTRA_NOTIFICATION_ID = "EXTRA_ID_NOTIFICATION";
    public static final String EXTRA_NOTIFICATION_CARD_TYPE_ID = "EXTRA_NOTIFICATION_CARD_TYPE_ID";
    public static final String EXTRA_NOTIFICATION_CARD_TITLE = "EXTRA_NOTIFICATION_CARD_TITLE";
    public static final String EXTRA_NOTIFICATION_CARD_TYPE_TYPE = "EXTRA_NOTIFICATION_CARD_TYPE_TYPE";
    public static final String EXTRA_NOTIFICATION_ACTION_NAME = "EXTRA_NOTIFICATION_ACTION_NAME";
    public static final String EXTRA_NOTIFICATION_ACTION_LOCALIZED_LABEL = "EXTRA_NOTIFICATION_ACTION_LOCALIZED_LABEL";
    public static final String EXTRA_NOTIFICATION_PARAMETER_NAME = "EXTRA_NOTIFICATION_PARAMETER_NAME";
    public static final String KEY_NOTIFICATION_REMOTE_INPUT = "KEY_NOTIFICATION_REMOTE_INPUT";

    // Notification action handling
    public static final String ACTION_PERFORM_NOTIFICATION_ACTION = "ACTION_PERFORM_NOTIFICATION_ACTION";
    public static final String ACTION_SILENT_NOTIFICATION_CARD_DELETED = "ACTION_SILENT_NOTIFICATION_CARD_DELETED";

    // Subscription responses
    public static final String EXTRA_POSSIBLY_OUTDATED_SUBSCRIPTION = "EXTRA_POSSIBLY_OUTDATED_SUBSCRIPTION";
    public static final String EXTRA_SUBSCRIPTION_FLAVOR_ID = "EXTRA_SUBSCRIPTION_FLAVOR_ID";
    public static final String EXTRA_SUBSCRIPTION_CARD_TYPE_ID = "EXTRA_SUBSCRIPTION_CARD_TYPE_ID";

    // ZIP download service
    public static final String ACTION_ZIP_DOWNLOAD_COMPLETE = "ACTION_ZIP_DOWNLOAD_COMPLETE";
    public static final String EXTRA_ZIP_DOWNLOAD_TYPE = "EXTRA_ZIP_DOWNLOAD_TYPE";
    public static final String EXTRA_ZIP_DOWNLOAD_SUBSCRIBED_CARD = "EXTRA_ZIP_DOWNLOAD_SUBSCRIBED_CARD";
    public static final String EXTRA_ZIP_DOWNLOAD_ALL_CARDS = "EXTRA_ZIP_DOWNLOAD_ALL_CARDS";
    public static final String EXTRA_ZIP_HAS_CHANGES = "EXTRA_ZIP_HAS_CHANGES";

    // Registration intents
    public static final String EXTRA_CARD_REGISTRATION_LINK = "EXTRA_CARD_REGISTRATION_LINK";
    public static final String EXTRA_REGISTRATION_ERROR = "EXTRA_REGISTRATION_ERROR";
    /**
     * The stored key is EXTRA_REGISTRATION_URL, not the constant's name, so readers and writers
     * must both use this constant.
     */
    public static final String EXTRA_USER_REGISTRATION_URL = "EXTRA_REGISTRATION_URL";

    // Request for fingerprint authentication and result from it
    static final int REQUEST_AUTHENTICATE_FINGERPRINT = 106;
    public static final String EXTRA_FINGERPRINT_AUTHENTICATION_PASSCODE = "EXTRA_FINGERPRINT_AUTHENTICATION_PASSCODE";
    // Request for setting passcode and result from it
    public static final int REQUEST_ENTER_PASSCODE = 105;
    /**
     * A result code, compared against resultCode rather than requestCode, so it is kept apart from
     * the request codes around it.
     */
    public static final int RESULT_DEMO = 200;
    /**
     * 104 and 107 stay distinct from 105 and 106 so one onActivityResult can tell all four flows
     * apart; MultilingualActivity finishes the task on cancel only for 105 and 106.
     */
    public static final int REQUEST_SET_PASSCODE = 104;
    public static final int REQUEST_SET_FINGERPRINT = 107;
    public static final String EXTRA_ENABLING_FINGERPRINT_AUTHENTICATION = "EXTRA_ENABLING_FINGERPRINT_AUTHENTICATION";

    /**
     * Sent by AppLifecycleListener.onStop through LocalBroadcastManager, so only receivers inside
     * this process see it.
     */
    public static final String ACTION_APP_IN_BACKGROUND = "ACTION_APP_IN_BACKGROUND";
    public static final String EXTRA_CARD_ID = "EXTRA_CARD_ID";
    public static final String EXTRA_SHOW_RELATED_CARD_ID = "EXTRA_SHOW_RELATED_CARD_ID";

    public static final int NEARBY_IN_METERS = 500;

    // Card type types
    public static final String CARD_TYPE_TYPE_TEMPLATE = "TEMPLATE";
    public static final String CARD_TYPE_TYPE_STANDARD = "STANDARD";
    public static final String CARD_TYPE_TYPE_QUERY = "QUERY";
    public static final String CARD_TYPE_TYPE_WELCOME = "WELCOME";

    // map keys for Card attributes, looked up by name on a Card object.
    public static final String CARD_ATTRIBUTE_SEARCH_WORDS = "searchIndexWords";
    public static final String CARD_ATTRIBUTE_TITLE = "title";
    public static final String CARD_ATTRIBUTE_SUBTITLE = "subTitle";

    public static final String CARD_ATTRIBUTE_COORDINATES = "coordinates";
    public static final String CARD_ATTRIBUTE_LOCATIONS = "locations";
    public static final String CARD_ATTRIBUTE_WEBSITES = "websites";
    public static final String CARD_ATTRIBUTE_PHONE_NUMBERS = "phoneNumbers";
    public static final String CARD_ATTRIBUTE_EMAIL_ADDRESSES = "emailAddresses";
    public static final String CARD_ATTRIBUTE_TIMESTAMPS = "timestamps";
    public static final String CARD_ATTRIBUTE_RELATED_KEYS = "relatedKeys";

    // For location services
    public static final int REQUEST_CODE_LOCATION_PERMISSIONS = 202;
}
