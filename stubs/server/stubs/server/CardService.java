// Stand-in for the card server's card API: subscriptions, deck zips, actions, card registrations, devices and logs, kept in memory.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.SampleData.CardTypeDef;

/**
 * The card API's answers, computed from {@link SampleData} and the state that the app's requests
 * build up: per user the subscriptions (with their flavors), registered and deleted cards; per
 * device what it has been sent (for ETags and the added / changed / deleted statuses of deck
 * zips), its push registration and its client policy reads; and the performed actions, uploaded
 * logs and shared-card registrations. All methods are synchronized: one request at a time changes
 * the state.
 */
final class CardService {

    private static final Logger sLogger = LoggerFactory.getLogger(CardService.class);
    private static final Gson sGson = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson sPrettyGson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final Pattern ODATA_PATH = Pattern.compile("/sample/odata/(\\w+)\\('([^']+)'\\)");
    private static final String DATA_FILE = "data.json";
    private static final String NEWS_IMAGE = "news.png";

    /** A reply: status, content type, body (null for none) and extra headers. */
    record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                    sGson.toJson(value).getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static Reply empty(int status) {
            return new Reply(status, null, null, Map.of());
        }

        /** The body that the app reads the reason of a failed action from. */
        static Reply statusCode(int status, String statusCode, String message) {
            return json(status, ordered("statusCode", statusCode, "message", message));
        }
    }

    /** A card the server shows a user: one record seen through one card type (and flavor). */
    private record Instance(String cardId, CardTypeDef type, String key, String flavorId, Map<String, String> record) {
    }

    private static final class UserState {
        final Set<String> mSubscribed = new LinkedHashSet<>();
        /** typeId -> flavorId -> options (name -> value) */
        final Map<String, Map<String, Map<String, String>>> mFlavors = new LinkedHashMap<>();
        /** typeId -> keys of the records whose cards the user registered */
        final Map<String, Set<String>> mRegistered = new LinkedHashMap<>();
        final Set<String> mDeletedCards = new LinkedHashSet<>();
    }

    private static final class DeviceState {
        String mUser;
        /** cardId -> fingerprint of the content sent */
        final Map<String, String> mDelivered = new TreeMap<>();
        /** cardId -> typeId of the cards sent */
        final Map<String, String> mDeliveredType = new HashMap<>();
        String mEtag;
        JsonObject mPushRegistration;
        final List<Map<String, Object>> mNotificationStatus = new ArrayList<>();
        int mClientPolicyReads;
    }

    private final Map<String, CardTypeDef> mTypes = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<String, String>>> mBackend = SampleData.backend();
    private final Map<String, UserState> mUsers = new LinkedHashMap<>();
    private final Map<String, DeviceState> mDevices = new LinkedHashMap<>();
    private final List<Map<String, Object>> mActions = new ArrayList<>();
    private final List<Map<String, Object>> mLogUploads = new ArrayList<>();
    private final List<Map<String, Object>> mRegistrations = new ArrayList<>();

    CardService() {
        for (CardTypeDef type : SampleData.cardTypes()) {
            mTypes.put(type.id(), type);
        }
    }

    // ---- subscriptions ----

    synchronized Reply subscriptions(String user) {
        UserState state = user(user);
        List<Map<String, Object>> list = new ArrayList<>();
        for (CardTypeDef type : mTypes.values()) {
            Map<String, Object> subscription = new LinkedHashMap<>();
            subscription.put("cardTypeId", type.id());
            subscription.put("cardTypeName", type.name());
            subscription.put("description", type.description());
            subscription.put("subscribed", state.mSubscribed.contains(type.id()));
            subscription.put("customType", type.type());
            subscription.put("cardClass", type.cardClass());
            subscription.put("subscribable", type.subscribable());
            subscription.put("hidden", false);
            List<Map<String, Object>> actions = new ArrayList<>();
            for (Map<String, Object> action : type.actions()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("actionName", action.get("name"));
                entry.put("localizedLabel", action.get("label"));
                List<?> parameters = (List<?>) action.get("parameters");
                if (!parameters.isEmpty()) {
                    Map<?, ?> parameter = (Map<?, ?>) parameters.get(0);
                    entry.put("parameter", ordered("name", parameter.get("name"), "localizedLabel", parameter.get("label")));
                }
                actions.add(entry);
            }
            subscription.put("actions", actions);
            subscription.put("status", "PRODUCTIVE");
            subscription.put("version", "1.0");
            List<Map<String, Object>> flavors = new ArrayList<>();
            state.mFlavors.getOrDefault(type.id(), Map.of()).forEach((flavorId, options) -> {
                List<Map<String, Object>> optionList = new ArrayList<>();
                options.forEach((name, value) -> optionList.add(ordered("name", name, "value", value)));
                flavors.add(ordered("id", flavorId, "customTimeAndLocationEnabled", false, "options", optionList));
            });
            subscription.put("flavors", flavors);
            subscription.put("subscriptionParameters", subscriptionParameters(type));
            subscription.put("unsubscribable", type.unsubscribable());
            subscription.put("customTimeAndLocationEnabled", false);
            list.add(subscription);
        }
        return Reply.json(200, list);
    }

    /** The type's subscription parameters; select lists get their choices from the records. */
    private List<Map<String, Object>> subscriptionParameters(CardTypeDef type) {
        List<Map<String, Object>> parameters = new ArrayList<>();
        for (Map<String, Object> definition : type.subscriptionParameters()) {
            Map<String, Object> parameter = new LinkedHashMap<>(definition);
            Object choiceSet = parameter.remove("choiceSet");
            Object choiceLabel = parameter.remove("choiceLabel");
            if (choiceSet != null) {
                List<Map<String, Object>> choices = new ArrayList<>();
                for (Map<String, String> record : mBackend.get(choiceSet).values()) {
                    choices.add(ordered("label", record.get("id") + " " + record.get(choiceLabel), "value", record.get("id")));
                }
                parameter.put("selectListProperties", Map.of("choices", choices));
            }
            parameters.add(parameter);
        }
        return parameters;
    }

    synchronized Reply subscribe(String user, String typeId, JsonElement body) {
        CardTypeDef type = mTypes.get(typeId);
        if (type == null) {
            return Reply.statusCode(404, "404", "No card type " + typeId);
        }
        if (!type.subscribable()) {
            return Reply.statusCode(403, "403", "Card type " + typeId + " is not subscribable");
        }
        UserState state = user(user);
        Map<String, String> given = new TreeMap<>();
        if (body != null && body.isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray()) {
                JsonObject parameter = element.getAsJsonObject();
                if (parameter.has("name") && parameter.has("value") && !parameter.get("value").isJsonNull()) {
                    given.put(parameter.get("name").getAsString(), parameter.get("value").getAsString());
                }
            }
        }
        if (!type.subscriptionParameters().isEmpty()) {
            Map<String, String> options = new TreeMap<>();
            for (Map<String, Object> parameter : subscriptionParameters(type)) {
                String name = (String) parameter.get("name");
                String value = given.getOrDefault(name, "");
                String problem = invalidParameter(parameter, value);
                if (problem != null) {
                    return Reply.json(400, Map.of("message", problem));
                }
                options.put(name, value);
            }
            String flavorId = uuid(type.id() + "/" + options);
            state.mFlavors.computeIfAbsent(type.id(), id -> new LinkedHashMap<>()).put(flavorId, options);
        }
        state.mSubscribed.add(type.id());
        sLogger.info("{} subscribed to {} {}", user, type.name(), given);
        return Reply.json(200, Map.of("cardTypeId", type.id(), "subscribed", true));
    }

    /** Why the value does not fit the parameter, or null when it does. */
    private static String invalidParameter(Map<String, Object> parameter, String value) {
        String name = (String) parameter.get("name");
        if (value.isEmpty()) {
            return Boolean.TRUE.equals(parameter.get("nullable")) ? null : name + " is required";
        }
        if (SampleData.SELECT_LIST.equals(parameter.get("type"))) {
            Map<?, ?> properties = (Map<?, ?>) parameter.get("selectListProperties");
            for (Object choice : (List<?>) properties.get("choices")) {
                if (value.equals(((Map<?, ?>) choice).get("value"))) {
                    return null;
                }
            }
            return name + " has no choice " + value;
        }
        return null;
    }

    synchronized Reply unsubscribe(String user, String typeId) {
        CardTypeDef type = mTypes.get(typeId);
        if (type == null) {
            return Reply.statusCode(404, "404", "No card type " + typeId);
        }
        if (!type.unsubscribable()) {
            return Reply.statusCode(403, "403", "Card type " + typeId + " can't be unsubscribed");
        }
        UserState state = user(user);
        state.mSubscribed.remove(typeId);
        state.mFlavors.remove(typeId);
        sLogger.info("{} unsubscribed from {}", user, type.name());
        return Reply.empty(204);
    }

    synchronized Reply deleteFlavor(String user, String typeId, String flavorId) {
        Map<String, Map<String, String>> flavors = user(user).mFlavors.get(typeId);
        if (flavors == null || flavors.remove(flavorId) == null) {
            return Reply.statusCode(404, "404", "No flavor " + flavorId + " of card type " + typeId);
        }
        sLogger.info("{} deleted flavor {} of {}", user, flavorId, typeId);
        return Reply.empty(204);
    }

    // ---- cards ----

    /** The cards that the user has now, in type order. */
    private List<Instance> instances(UserState state) {
        List<Instance> instances = new ArrayList<>();
        for (CardTypeDef type : mTypes.values()) {
            instances.addAll(instances(state, type));
        }
        return instances;
    }

    private List<Instance> instances(UserState state, CardTypeDef type) {
        List<Instance> instances = new ArrayList<>();
        if (!state.mSubscribed.contains(type.id())) {
            return instances;
        }
        Map<String, Map<String, String>> records = mBackend.get(type.entitySet());
        if (type.queryKey() != null) {
            state.mFlavors.getOrDefault(type.id(), Map.of()).forEach((flavorId, options) -> {
                Map<String, String> record = records.get(options.get(type.queryKey()));
                if (record != null) {
                    Map<String, String> withOptions = new LinkedHashMap<>(record);
                    withOptions.putAll(options);
                    instances.add(new Instance(uuid(type.id() + "/" + flavorId), type, record.get("id"), flavorId,
                            withOptions));
                }
            });
        } else {
            Set<String> registered = state.mRegistered.getOrDefault(type.id(), Set.of());
            for (Map<String, String> record : records.values()) {
                String key = record.get("id");
                boolean automatic = type.autoField() != null && type.autoValue().equals(record.get(type.autoField()));
                if (automatic || registered.contains(key)) {
                    instances.add(new Instance(uuid(type.id() + "/" + key), type, key, null, record));
                }
            }
        }
        instances.removeIf(instance -> state.mDeletedCards.contains(instance.cardId()));
        return instances;
    }

    private Instance findInstance(UserState state, String cardId) {
        for (Instance instance : instances(state)) {
            if (instance.cardId().equals(cardId)) {
                return instance;
            }
        }
        return null;
    }

    /**
     * A deck zip for the whole deck, one card type, one flavor or one card. The device's
     * If-None-Match names what it has: when that is the ETag last sent and nothing in the scope
     * changed, the answer is 304; otherwise the zip holds the added and changed cards with their
     * files, the unchanged ones by name only, and the ones gone as deleted. A device that sends no
     * or another ETag, or forceDownload, gets everything in the scope as added.
     */
    synchronized Reply deck(String user, String deviceId, String typeId, String flavorId, String cardId,
                            String ifNoneMatch, boolean forceDownload, String publicKeyHeader)
            throws IOException, GeneralSecurityException {
        UserState state = user(user);
        DeviceState device = device(deviceId, user);
        List<Instance> current;
        Predicate<String> inScope;
        String scope;
        if (cardId != null) {
            Instance instance = findInstance(state, cardId);
            if (instance == null) {
                return Reply.statusCode(404, "404", "No card " + cardId);
            }
            current = List.of(instance);
            inScope = cardId::equals;
            scope = "cardInstance";
        } else if (typeId != null) {
            CardTypeDef type = mTypes.get(typeId);
            if (type == null || !state.mSubscribed.contains(typeId)) {
                return Reply.statusCode(404, "404", "Not subscribed to card type " + typeId);
            }
            current = new ArrayList<>(instances(state, type));
            if (flavorId != null) {
                if (!state.mFlavors.getOrDefault(typeId, Map.of()).containsKey(flavorId)) {
                    return Reply.statusCode(404, "404", "No flavor " + flavorId);
                }
                current.removeIf(instance -> !flavorId.equals(instance.flavorId()));
                String flavorCardId = uuid(typeId + "/" + flavorId);
                inScope = flavorCardId::equals;
                scope = "flavor";
            } else {
                inScope = id -> typeId.equals(device.mDeliveredType.get(id));
                scope = "cardType";
            }
        } else {
            current = instances(state);
            inScope = id -> true;
            scope = "full";
        }

        boolean fresh = forceDownload || ifNoneMatch == null || !ifNoneMatch.equals(device.mEtag);
        if (fresh && "full".equals(scope)) {
            device.mDelivered.clear();
            device.mDeliveredType.clear();
        }
        Map<String, String> statuses = new LinkedHashMap<>();
        Map<String, String> fingerprints = new HashMap<>();
        for (Instance instance : current) {
            String fingerprint = fingerprint(instance);
            String sent = fresh ? null : device.mDelivered.get(instance.cardId());
            fingerprints.put(instance.cardId(), fingerprint);
            statuses.put(instance.cardId(), sent == null ? "added" : sent.equals(fingerprint) ? "unchanged" : "changed");
        }
        List<String> deleted = new ArrayList<>();
        for (String sentId : device.mDelivered.keySet()) {
            if (inScope.test(sentId) && !statuses.containsKey(sentId)) {
                deleted.add(sentId);
            }
        }
        if (!fresh && deleted.isEmpty() && !statuses.containsValue("added") && !statuses.containsValue("changed")) {
            return new Reply(304, null, null, Map.of("ETag", device.mEtag));
        }

        PublicKey deviceKey = DeckZip.deviceKey(publicKeyHeader);
        DeckZip zip = new DeckZip();
        // types by card class, each with its instance entries
        Map<String, Map<String, List<Map<String, Object>>>> classes = new LinkedHashMap<>();
        Set<String> typesWithFiles = new LinkedHashSet<>();
        for (Instance instance : current) {
            String status = statuses.get(instance.cardId());
            entries(classes, instance.type()).add(ordered("id", instance.cardId(), "status", status,
                    "category", instance.type().category()));
            if (!"unchanged".equals(status)) {
                writeInstance(zip, instance, deviceKey);
                typesWithFiles.add(instance.type().id());
            }
        }
        for (String id : deleted) {
            entries(classes, mTypes.get(device.mDeliveredType.get(id))).add(ordered("id", id, "status", "deleted"));
        }
        for (String id : typesWithFiles) {
            writeType(zip, mTypes.get(id));
        }
        List<Map<String, Object>> cardClasses = new ArrayList<>();
        classes.forEach((cardClass, types) -> {
            List<Map<String, Object>> typeList = new ArrayList<>();
            types.forEach((id, entries) -> typeList.add(ordered("id", id, "status",
                    typeStatus(state, device, id, entries), "instances", entries)));
            cardClasses.add(ordered("id", cardClass, "status", "unchanged", "types", typeList));
        });
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("version", "7");
        manifest.put("timestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        manifest.put("assemblyContentScope", scope);
        manifest.put("cardClasses", cardClasses);
        zip.put("zipManifest.json", sPrettyGson.toJson(manifest));

        for (String id : deleted) {
            device.mDelivered.remove(id);
            device.mDeliveredType.remove(id);
        }
        for (Instance instance : current) {
            device.mDelivered.put(instance.cardId(), fingerprints.get(instance.cardId()));
            device.mDeliveredType.put(instance.cardId(), instance.type().id());
        }
        device.mEtag = "\"" + sha256(device.mDelivered.toString()).substring(0, 20) + "\"";
        sLogger.info("Deck ({}) for {}: {} cards, {} deleted", scope, deviceId, current.size(), deleted.size());
        return new Reply(200, "application/zip", zip.finish(), Map.of("ETag", device.mEtag));
    }

    private static List<Map<String, Object>> entries(Map<String, Map<String, List<Map<String, Object>>>> classes,
                                                     CardTypeDef type) {
        return classes.computeIfAbsent(type.cardClass(), c -> new LinkedHashMap<>())
                .computeIfAbsent(type.id(), t -> new ArrayList<>());
    }

    /** deleted: unsubscribed; added: new to the device; else unchanged (a changed type would mark all its cards changed). */
    private static String typeStatus(UserState state, DeviceState device, String typeId,
                                     List<Map<String, Object>> entries) {
        if (!state.mSubscribed.contains(typeId)) {
            return "deleted";
        }
        for (Map<String, Object> entry : entries) {
            if (!"added".equals(entry.get("status"))) {
                return "unchanged";
            }
        }
        return device.mDeliveredType.containsValue(typeId) ? "unchanged" : "added";
    }

    private static void writeType(DeckZip zip, CardTypeDef type) throws IOException {
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("id", type.id());
        manifest.put("name", type.name());
        manifest.put("system", "SAMPLE");
        manifest.put("type", type.type());
        manifest.put("class", type.cardClass());
        manifest.put("actionDetails", type.actions());
        zip.put("types/" + type.id() + "/cardTypeManifest.json", sPrettyGson.toJson(manifest));
    }

    /** Card manifest, parameters and data of one card, encrypted when the device sent its key. */
    private void writeInstance(DeckZip zip, Instance instance, PublicKey deviceKey)
            throws IOException, GeneralSecurityException {
        String directory = "instances/" + instance.cardId() + "/";
        byte[] data = sPrettyGson.toJson(Map.of("d", odata(instance.record()))).getBytes(StandardCharsets.UTF_8);
        Map<String, Object> parameterFile = new LinkedHashMap<>();
        parameterFile.put("version", "1");
        parameterFile.put("parameters", parameters(instance));
        parameterFile.put("models", Map.of());
        byte[] parameters = sPrettyGson.toJson(parameterFile).getBytes(StandardCharsets.UTF_8);

        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("cardId", instance.cardId());
        manifest.put("id", instance.key());
        manifest.put("type", instance.type().id());
        manifest.put("deletable", instance.type().deletable());
        manifest.put("category", instance.type().category());
        manifest.put("groupName", instance.type().name());
        manifest.put("flavorId", instance.flavorId());
        manifest.put("resourceIdentifiers", List.of(ordered("path", odataPath(instance), "dataPath", DATA_FILE,
                "imageMappings", List.of())));
        manifest.put("actionDetails", instance.type().actions());
        if (deviceKey != null) {
            DeckZip.CardKey cardKey = DeckZip.newCardKey(deviceKey);
            zip.put(directory + DATA_FILE, DeckZip.encrypt(cardKey, data));
            zip.put(directory + "parameterManifest.json.enc", DeckZip.encrypt(cardKey, parameters));
            manifest.put("aesIV", cardKey.ivBase64());
            manifest.put("aes256key", cardKey.wrappedKey());
            manifest.put("algorithm", DeckZip.AES_ALGORITHM);
        } else {
            zip.put(directory + DATA_FILE, data);
            zip.put(directory + "parameterManifest.json", parameters);
            manifest.put("aes256key", "");
        }
        if (isNews(instance)) {
            zip.put(directory + NEWS_IMAGE, DeckZip.png(instance.record().get("color")));
        }
        zip.put(directory + "cardManifest.json", sPrettyGson.toJson(manifest));
    }

    /** The card parameters: the business id (ID1), the record's fields, the news widget texts. */
    private static Map<String, Object> parameters(Instance instance) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("ID1", instance.key());
        parameters.putAll(instance.record());
        parameters.remove("id");
        parameters.put("CardRefreshInterval", "Daily");
        if (isNews(instance)) {
            parameters.put("TodayExtensionTitle", instance.record().get("title"));
            parameters.put("TodayExtensionBody", instance.record().get("text"));
            parameters.put("TodayExtensionImage", NEWS_IMAGE);
        }
        return parameters;
    }

    /** The record as OData: each field with a capital first letter. */
    private static Map<String, String> odata(Map<String, String> record) {
        Map<String, String> odata = new LinkedHashMap<>();
        record.forEach((field, value) -> odata.put(Character.toUpperCase(field.charAt(0)) + field.substring(1), value));
        return odata;
    }

    private static String odataPath(Instance instance) {
        return "/sample/odata/" + instance.type().entitySet() + "('" + instance.key() + "')";
    }

    private static boolean isNews(Instance instance) {
        return SampleData.NEWS_TYPE_ID.equals(instance.type().id());
    }

    private static String fingerprint(Instance instance) {
        return sha256(sGson.toJson(List.of(parameters(instance), instance.type().actions(),
                String.valueOf(instance.flavorId()), instance.type().deletable())));
    }

    /** The news zip: newsManifest.json and an image per news card; 204 without news. */
    synchronized Reply news(String user) throws IOException {
        List<Map<String, Object>> news = new ArrayList<>();
        DeckZip zip = new DeckZip();
        for (Instance instance : instances(user(user), mTypes.get(SampleData.NEWS_TYPE_ID))) {
            String image = instance.cardId() + ".png";
            news.add(ordered("id", instance.cardId(), "widgetTitle", instance.record().get("title"),
                    "widgetBody", instance.record().get("text"), "widgetImage", image));
            zip.put(image, DeckZip.png(instance.record().get("color")));
        }
        if (news.isEmpty()) {
            return Reply.empty(204);
        }
        zip.put("newsManifest.json", sPrettyGson.toJson(ordered("timestamp",
                Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), "news", news)));
        return new Reply(200, "application/zip", zip.finish(), Map.of());
    }

    /** The business data of a card (its resource path), as OData JSON. */
    synchronized Reply businessData(String path) {
        Matcher matcher = ODATA_PATH.matcher(path);
        Map<String, String> record = matcher.matches() && mBackend.containsKey(matcher.group(1))
                ? mBackend.get(matcher.group(1)).get(matcher.group(2)) : null;
        if (record == null) {
            return Reply.json(404, Map.of("error", "No record at " + path));
        }
        return Reply.json(200, Map.of("d", odata(record)));
    }

    /**
     * Performs an action: 204 when the back end did it; 700 when the card is gone, 404 when its
     * type has no such action, 412 when the back end refuses the record (locked), 502 with
     * statusCode 400 when a required parameter is missing.
     */
    synchronized Reply action(String user, String deviceId, String version, String cardId, String actionName,
                              JsonElement body) {
        Map<String, String> values = new LinkedHashMap<>();
        if (body != null && body.isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray()) {
                addNameValue(values, element);
            }
        } else if (body != null && body.isJsonObject()) {
            // v1 (a notification's action): one object of parameter names and their values
            for (Map.Entry<String, JsonElement> member : body.getAsJsonObject().entrySet()) {
                if (member.getValue().isJsonPrimitive()) {
                    values.put(member.getKey(), member.getValue().getAsString());
                }
            }
        }
        Reply reply = performAction(user(user), cardId, actionName, values);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("time", Instant.now().toString());
        record.put("user", user);
        record.put("device", deviceId);
        record.put("api", version);
        record.put("cardId", cardId);
        record.put("action", actionName);
        record.put("parameters", values);
        record.put("status", reply.status());
        mActions.add(record);
        sLogger.info("Action {} on {} by {}: {}", actionName, cardId, user, reply.status());
        return reply;
    }

    private Reply performAction(UserState state, String cardId, String actionName, Map<String, String> values) {
        Instance instance = findInstance(state, cardId);
        if (instance == null) {
            return Reply.statusCode(700, "700", "Card " + cardId + " no longer exists");
        }
        Map<String, Object> action = null;
        for (Map<String, Object> candidate : instance.type().actions()) {
            if (actionName.equals(candidate.get("name")) || actionName.equals(candidate.get("serverName"))) {
                action = candidate;
            }
        }
        if (action == null) {
            return Reply.statusCode(404, "404", "No back-end action " + actionName);
        }
        if ("true".equals(instance.record().get("locked"))) {
            return Reply.statusCode(412, "412", "The back end has locked " + instance.key());
        }
        for (Object parameter : (List<?>) action.get("parameters")) {
            Map<?, ?> definition = (Map<?, ?>) parameter;
            String value = values.get(definition.get("name"));
            if (!Boolean.TRUE.equals(definition.get("nullable")) && (value == null || value.isBlank())) {
                return Reply.statusCode(502, "400", definition.get("label") + " is required");
            }
        }
        Map<String, String> record = mBackend.get(instance.type().entitySet()).get(instance.key());
        record.putAll(SampleData.ACTION_EFFECTS.getOrDefault((String) action.get("serverName"), Map.of()));
        return Reply.empty(204);
    }

    private static void addNameValue(Map<String, String> values, JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("name") && object.has("value") && !object.get("value").isJsonNull()) {
                JsonElement value = object.get("value");
                values.put(object.get("name").getAsString(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
    }

    /** Deletes a card of the user's deck; 403 when its type keeps its cards, 404 when it is not there. */
    synchronized Reply deleteCard(String user, String deviceId, String cardId) {
        UserState state = user(user);
        Instance instance = findInstance(state, cardId);
        if (instance == null) {
            return Reply.statusCode(404, "404", "No card " + cardId);
        }
        if (!instance.type().deletable()) {
            return Reply.statusCode(403, "403", "Cards of " + instance.type().name() + " can't be deleted");
        }
        if (instance.flavorId() != null) {
            state.mFlavors.get(instance.type().id()).remove(instance.flavorId());
        } else {
            state.mRegistered.getOrDefault(instance.type().id(), new LinkedHashSet<>()).remove(instance.key());
            state.mDeletedCards.add(cardId);
        }
        // the device that deleted the card holds it no more: registered again, it comes back as added
        DeviceState device = device(deviceId, user);
        device.mDelivered.remove(cardId);
        device.mDeliveredType.remove(cardId);
        sLogger.info("{} deleted card {}", user, cardId);
        return Reply.empty(204);
    }

    /**
     * Registers a shared card: by its resource path (json) or by template name and business id
     * (templated). 201 with the new card's id, 200 with the id when the user has it already.
     */
    synchronized Reply registerCard(String user, String deviceId, boolean templated, JsonObject body) {
        CardTypeDef type = null;
        String key = null;
        if (templated) {
            String templateName = body.has("templateName") ? body.get("templateName").getAsString() : null;
            for (CardTypeDef candidate : mTypes.values()) {
                if (candidate.name().equals(templateName)) {
                    type = candidate;
                }
            }
            JsonObject parameters = body.has("parameters") && body.get("parameters").isJsonObject()
                    ? body.getAsJsonObject("parameters") : new JsonObject();
            key = parameters.has("ID1") ? parameters.get("ID1").getAsString() : null;
        } else if (body.has("resourceIdentifiers") && body.get("resourceIdentifiers").isJsonArray()) {
            String system = body.has("system") ? body.get("system").getAsString() : null;
            for (JsonElement identifier : body.getAsJsonArray("resourceIdentifiers")) {
                String path = identifier.getAsJsonObject().get("path").getAsString();
                Matcher matcher = ODATA_PATH.matcher(path);
                if (!matcher.matches() && system != null) {
                    // a shared link's path is relative to the system's destination, the first segment of a card's path
                    matcher = ODATA_PATH.matcher("/" + system.toLowerCase(Locale.ROOT) + path);
                }
                if (matcher.matches()) {
                    for (CardTypeDef candidate : mTypes.values()) {
                        if (candidate.entitySet().equals(matcher.group(1)) && candidate.queryKey() == null) {
                            type = candidate;
                            key = matcher.group(2);
                        }
                    }
                }
            }
        }
        if (type == null || key == null || !mBackend.get(type.entitySet()).containsKey(key)) {
            return Reply.json(404, Map.of("message", "No card to register for " + body));
        }
        UserState state = user(user);
        String cardId = uuid(type.id() + "/" + key);
        boolean exists = findInstance(state, cardId) != null;
        if (!exists) {
            state.mSubscribed.add(type.id());
            state.mDeletedCards.remove(cardId);
            state.mRegistered.computeIfAbsent(type.id(), id -> new LinkedHashSet<>()).add(key);
        }
        Map<String, Object> registration = new LinkedHashMap<>();
        registration.put("time", Instant.now().toString());
        registration.put("user", user);
        registration.put("device", deviceId);
        registration.put("api", templated ? "templated" : "json");
        registration.put("body", body);
        registration.put("cardId", cardId);
        registration.put("status", exists ? 200 : 201);
        mRegistrations.add(registration);
        sLogger.info("{} registered card {} ({})", user, cardId, exists ? "exists" : "new");
        return Reply.json(exists ? 200 : 201, Map.of("id", cardId));
    }

    // ---- devices ----

    synchronized Reply clientPolicies(String deviceId, String user) {
        device(deviceId, user).mClientPolicyReads++;
        return Reply.json(200, SampleData.clientPolicies());
    }

    /** Registers (201) or registers again (200) the device's push token and parameters. */
    synchronized Reply registerPush(String deviceId, String user, JsonElement body) {
        if (body == null || !body.isJsonObject()) {
            return Reply.json(400, Map.of("message", "A JSON object is expected"));
        }
        DeviceState device = device(deviceId, user);
        boolean again = device.mPushRegistration != null;
        device.mPushRegistration = body.getAsJsonObject();
        device.mPushRegistration.addProperty("registeredAt", Instant.now().toString());
        sLogger.info("Push registration of {}", deviceId);
        return Reply.json(again ? 200 : 201, Map.of("deviceId", deviceId));
    }

    synchronized Reply unregisterPush(String deviceId, String user) {
        DeviceState device = device(deviceId, user);
        if (device.mPushRegistration == null) {
            return Reply.json(404, Map.of("message", "Device " + deviceId + " is not registered"));
        }
        device.mPushRegistration = null;
        sLogger.info("Push unregistration of {}", deviceId);
        return Reply.empty(204);
    }

    synchronized Reply notificationStatus(String deviceId, String user, String notificationId, JsonElement body) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("notificationId", notificationId);
        status.put("body", body);
        device(deviceId, user).mNotificationStatus.add(status);
        return Reply.empty(204);
    }

    synchronized Reply logUpload(String deviceId, String user, String fileName, String text) {
        Map<String, Object> upload = new LinkedHashMap<>();
        upload.put("time", Instant.now().toString());
        upload.put("device", deviceId);
        upload.put("user", user);
        upload.put("fileName", fileName);
        upload.put("bytes", text.getBytes(StandardCharsets.UTF_8).length);
        upload.put("lines", text.isEmpty() ? 0 : text.split("\n").length);
        upload.put("start", text.substring(0, Math.min(text.length(), 500)));
        mLogUploads.add(upload);
        sLogger.info("Log upload from {}: {} ({} bytes)", deviceId, fileName, upload.get("bytes"));
        return Reply.empty(201);
    }

    /** What the app sent and what the server holds, for tests and the admin page. */
    synchronized Map<String, Object> state() {
        Map<String, Object> users = new LinkedHashMap<>();
        mUsers.forEach((name, state) -> {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("subscribed", state.mSubscribed);
            user.put("flavors", state.mFlavors);
            user.put("registered", state.mRegistered);
            user.put("deletedCards", state.mDeletedCards);
            List<String> cards = new ArrayList<>();
            for (Instance instance : instances(state)) {
                cards.add(instance.cardId() + " " + instance.type().name() + " " + instance.key());
            }
            user.put("cards", cards);
            users.put(name, user);
        });
        Map<String, Object> devices = new LinkedHashMap<>();
        mDevices.forEach((id, device) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("user", device.mUser);
            entry.put("etag", device.mEtag);
            entry.put("deliveredCards", device.mDeliveredType);
            entry.put("registered", device.mPushRegistration != null);
            entry.put("pushRegistration", device.mPushRegistration);
            entry.put("notificationStatus", device.mNotificationStatus);
            entry.put("clientPolicyReads", device.mClientPolicyReads);
            devices.put(id, entry);
        });
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("users", users);
        state.put("devices", devices);
        state.put("actions", mActions);
        state.put("logUploads", mLogUploads);
        state.put("sharedCardRegistrations", mRegistrations);
        state.put("backend", mBackend);
        return state;
    }

    private UserState user(String name) {
        return mUsers.computeIfAbsent(name, n -> {
            UserState state = new UserState();
            for (CardTypeDef type : mTypes.values()) {
                if (type.subscribedByDefault()) {
                    state.mSubscribed.add(type.id());
                }
                state.mRegistered.put(type.id(), new LinkedHashSet<>(type.registered()));
            }
            return state;
        });
    }

    private DeviceState device(String id, String user) {
        DeviceState device = mDevices.computeIfAbsent(id, i -> new DeviceState());
        device.mUser = user;
        return device;
    }

    /** A card or flavor id: the same name gives the same id; no '_', and no id is a prefix of another. */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A map that keeps the order of the given keys and values, for readable JSON. */
    static Map<String, Object> ordered(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String toJson(Object value) {
        return sPrettyGson.toJson(value);
    }
}
