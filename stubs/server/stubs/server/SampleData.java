// Stand-in for the card server's back end: the sample data set that the server stand-in computes its answers from.
package stubs.server;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's own data: business records (the "back end" whose data the cards show), the card
 * types that turn records into card instances, the OAuth clients, the e-mail domains that the
 * discovery answer knows, and the client policies. Records are copied per server, so actions that
 * change them start from the same data on each start.
 */
final class SampleData {

    static final String APP_ID = "com.sap.mobile.platform.cards";
    static final String OAUTH_CLIENT_ID = "cards-sample-client";
    /** E-mail domains that the discovery answer knows, each with the OAuth client of its users. */
    static final Map<String, String> DISCOVERY_DOMAINS = Map.of(
            "example.com", OAUTH_CLIENT_ID,
            "example.org", OAUTH_CLIENT_ID);

    /** The application ids that the discovery answer serves: the app asks under its discovery id, YOUR_APP_ID. */
    static final java.util.Set<String> DISCOVERY_APP_IDS = java.util.Set.of(APP_ID, "YOUR_APP_ID");

    /** What each server action (by its server name) does to the record of its card. */
    static final Map<String, Map<String, String>> ACTION_EFFECTS = Map.of(
            "approveLeave", Map.of("status", "Approved"),
            "rejectLeave", Map.of("status", "Rejected"));

    /** Type of a subscription or an action parameter. */
    static final String EDM_STRING = "Edm.String";
    static final String SELECT_LIST = "SelectList";

    static final String WELCOME_TYPE_ID = "0B6F8C1E-2D4A-4F3B-9C7E-5A1D2E3F4B60";
    static final String SALES_ORDER_TYPE_ID = "7D2C9A41-3E5B-4C6D-8F70-1A2B3C4D5E6F";
    static final String LEAVE_REQUEST_TYPE_ID = "A14E7B22-9C3D-4E5F-8A6B-7C8D9E0F1A2B";
    static final String FLIGHT_TYPE_ID = "C35F1D68-4B2A-4D9E-B7C1-2E3F4A5B6C7D";
    static final String NEWS_TYPE_ID = "6FA7FF29-E6C1-4C43-9928-2041C38D0988";

    /**
     * A card type: how its instances are made from the records of one entity set. Records have
     * the fields title and subtitle, which the cards show first.
     *
     * @param type         STANDARD (cards registered by path), TEMPLATE (cards for matching records),
     *                     QUERY (one card per subscription flavor), WELCOME (one card)
     * @param entitySet    the records the instances show
     * @param autoField    with autoValue: records with this value become cards without registration
     * @param registered   keys of records whose cards a new user has registered
     * @param queryKey     QUERY: the subscription parameter that names the record
     */
    record CardTypeDef(String id, String name, String description, String type, String cardClass,
                       String category, String entitySet, String autoField, String autoValue,
                       List<String> registered, String queryKey,
                       boolean subscribedByDefault, boolean subscribable, boolean unsubscribable,
                       boolean deletable, List<Map<String, Object>> actions,
                       List<Map<String, Object>> subscriptionParameters) {
    }

    private SampleData() {
    }

    static List<CardTypeDef> cardTypes() {
        return List.of(
                new CardTypeDef(WELCOME_TYPE_ID, "Welcome", "Getting started with your cards", "WELCOME",
                        "sample.WelcomeCard", "General", "Welcome", null, null, List.of("W1"), null,
                        true, false, false, false, List.of(), List.of()),
                new CardTypeDef(SALES_ORDER_TYPE_ID, "Sales Orders", "Sales orders you follow", "STANDARD",
                        "sap.c2g.fiori.OverviewPage", "Sales", "SalesOrders", null, null, List.of("1001", "1002"),
                        null, true, true, true, true, List.of(), List.of()),
                new CardTypeDef(LEAVE_REQUEST_TYPE_ID, "Leave Approvals", "Leave requests waiting for your approval",
                        "TEMPLATE", "sample.TaskCard", "HR", "LeaveRequests", "status", "Pending", List.of(), null,
                        true, true, true, false,
                        List.of(action("approve", "Approve", "Positive", "approveLeave", "DELETE"),
                                action("reject", "Reject", "Negative", "rejectLeave", "DELETE",
                                        actionParameter("comment", "Reason", EDM_STRING, false, 80))),
                        List.of()),
                new CardTypeDef(FLIGHT_TYPE_ID, "Flight Status", "The status of a flight you choose", "QUERY",
                        "sample.ObjectCard", "Travel", "Flights", null, null, List.of(), "flightNumber",
                        false, true, true, true, List.of(),
                        List.of(subscriptionParameter("flightNumber", "Flight", SELECT_LIST, false, null,
                                        "Flights", "subtitle"),
                                subscriptionParameter("traveller", "Traveller", EDM_STRING, true, "", null, null))),
                new CardTypeDef(NEWS_TYPE_ID, "Company News", "News for your home screen", "STANDARD",
                        "sample.NewsCard", "News", "News", "published", "true", List.of(), null,
                        true, true, true, true, List.of(), List.of()));
    }

    /** The back end's records by entity set, each keyed by its id. */
    static Map<String, Map<String, Map<String, String>>> backend() {
        Map<String, Map<String, Map<String, String>>> sets = new LinkedHashMap<>();
        sets.put("Welcome", records(
                record("W1", "title", "Welcome", "subtitle", "Your cards",
                        "text", "Swipe through your cards; subscribe to more in the catalog.")));
        sets.put("SalesOrders", records(
                record("1001", "title", "Sales order 1001", "subtitle", "Brightline Retail", "amount", "1,250.00 EUR",
                        "status", "Open"),
                record("1002", "title", "Sales order 1002", "subtitle", "Northwind Supplies", "amount", "980.50 USD",
                        "status", "In process"),
                record("1003", "title", "Sales order 1003", "subtitle", "Alder Tools", "amount", "4,410.00 EUR",
                        "status", "Open")));
        // "locked": the back end refuses every action on the record (412)
        sets.put("LeaveRequests", records(
                record("LR1", "title", "Leave request", "subtitle", "Dana Whitfield", "from", "2025-08-04",
                        "to", "2025-08-15", "days", "10", "status", "Pending", "locked", "false"),
                record("LR2", "title", "Leave request", "subtitle", "Omar Haddad", "from", "2025-09-01",
                        "to", "2025-09-03", "days", "3", "status", "Pending", "locked", "true"),
                record("LR3", "title", "Leave request", "subtitle", "Mia Chen", "from", "2025-06-02",
                        "to", "2025-06-06", "days", "5", "status", "Approved", "locked", "false")));
        sets.put("Flights", records(
                record("LH400", "title", "Flight LH400", "subtitle", "Frankfurt - New York", "departure", "10:15",
                        "gate", "B44", "status", "On time"),
                record("BA117", "title", "Flight BA117", "subtitle", "London - New York", "departure", "11:20",
                        "gate", "A10", "status", "Delayed"),
                record("UA900", "title", "Flight UA900", "subtitle", "San Francisco - Frankfurt", "departure", "15:55",
                        "gate", "G92", "status", "Boarding")));
        sets.put("News", records(
                record("N1", "title", "New cafeteria menu", "subtitle", "Company News",
                        "text", "Seasonal dishes from Monday on.", "color", "2E7D32", "published", "true"),
                record("N2", "title", "Office move", "subtitle", "Company News",
                        "text", "Building C moves to the third floor in August.", "color", "1565C0",
                        "published", "true")));
        return sets;
    }

    /**
     * Client policies in the JSON form that the foundation's ClientPolicies reads: a passcode
     * policy, lock and wipe periods (days) and log settings.
     */
    static Map<String, Object> clientPolicies() {
        Map<String, Object> passcode = new LinkedHashMap<>();
        passcode.put("passwordPolicyEnabled", true);
        passcode.put("passwordPolicyDefaultPasswordAllowed", false);
        passcode.put("passwordPolicyDigitRequired", true);
        passcode.put("passwordPolicyFingerprintEnabled", true);
        passcode.put("passwordPolicyLockTimeout", 300);
        passcode.put("passwordPolicyMinLength", 6);
        passcode.put("passwordPolicyRetryLimit", 5);
        passcode.put("passwordPolicyExpiresInNDays", 0);
        Map<String, Object> blockWipe = new LinkedHashMap<>();
        blockWipe.put("blockWipeEnabled", true);
        blockWipe.put("blockDisconnectedPeriod", 7);
        blockWipe.put("wipeDisconnectedPeriod", 30);
        Map<String, Object> logs = new LinkedHashMap<>();
        logs.put("logEnabled", true);
        logs.put("logLevel", "INFO");
        logs.put("logEntryExpiry", 7);
        logs.put("logMaxFileSize", 1);
        logs.put("logMaxFileNum", 2);
        Map<String, Object> policies = new LinkedHashMap<>();
        policies.put("passwordPolicy", passcode);
        policies.put("blockWipingPolicy", blockWipe);
        policies.put("logSettings", logs);
        return policies;
    }

    @SafeVarargs
    private static Map<String, Object> action(String name, String label, String nature, String serverName,
                                              String behaviour,
                                              Map<String, Object>... parameters) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("name", name);
        action.put("label", label);
        action.put("nature", nature);
        action.put("serverName", serverName);
        action.put("behaviorAfterAction", behaviour);
        action.put("parameters", Arrays.asList(parameters));
        return action;
    }

    private static Map<String, Object> actionParameter(String name, String label, String type, boolean nullable,
                                                       int maxLength) {
        Map<String, Object> parameter = new LinkedHashMap<>();
        parameter.put("name", name);
        parameter.put("label", label);
        parameter.put("type", type);
        parameter.put("nullable", nullable);
        parameter.put("maxLength", maxLength);
        parameter.put("isKey", false);
        return parameter;
    }

    /** A subscription parameter; a select list takes its choices from the records of choiceSet. */
    private static Map<String, Object> subscriptionParameter(String name, String label, String type, boolean nullable,
                                                             String defaultValue, String choiceSet, String choiceLabel) {
        Map<String, Object> parameter = new LinkedHashMap<>();
        parameter.put("name", name);
        parameter.put("label", label);
        parameter.put("type", type);
        parameter.put("nullable", nullable);
        parameter.put("defaultValue", defaultValue);
        if (choiceSet != null) {
            parameter.put("choiceSet", choiceSet);
            parameter.put("choiceLabel", choiceLabel);
        }
        return parameter;
    }

    @SafeVarargs
    private static Map<String, Map<String, String>> records(Map<String, String>... records) {
        Map<String, Map<String, String>> byKey = new LinkedHashMap<>();
        for (Map<String, String> record : records) {
            byKey.put(record.get("id"), record);
        }
        return byKey;
    }

    private static Map<String, String> record(String id, String... fields) {
        Map<String, String> record = new LinkedHashMap<>();
        record.put("id", id);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            record.put(fields[i], fields[i + 1]);
        }
        return record;
    }
}
