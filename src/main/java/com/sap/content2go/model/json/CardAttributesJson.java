/*
 * Builds a JSON object of contact and search attributes for one side of a card from a JavaScript
 * message, AES-encrypts it and saves it through FileSystemUtils. Reading works the other way:
 * every saved file of a card is decrypted into one JSONObject, and one named attribute is merged
 * across them. Plain string lists are stored as JSON arrays, while websites and timestamps are
 * stored as Gson-serialized strings and parsed back with Gson. A static map links a card id to one
 * callback; readAttributes registers it when no file exists yet, and the save completion of
 * createAttributesJson fires and removes it.
 */
package com.sap.content2go.model.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sap.content2go.encryption.AesHelper;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardAttributesJson {
    private static final Logger sLogger = LoggerFactory.getLogger(CardAttributesJson.class);

    /**
     * Pending readers keyed by card id; it holds at most one callback per card, so a second
     * readAttributes call for the same card before any file exists replaces the first.
     */
    private static HashMap<String, Callback> sCardIdsWaitingToReadAttributes = new HashMap();

    /**
     * Serializes the message attributes for one side of a card and hands them to
     * encryptAndStoreAttributesJsonToFile; JSON failures are only logged, so the caller gets no
     * signal that nothing was stored.
     */
    public static void createAttributesJson(final String side, JsMessageAttributes attributes, List<String> parsedCoordinates, String algorithm) {
        String cardId;
        ArrayList<String> phoneNumbers = null;
        ArrayList<String> locations = null;
        ArrayList<String> emails = null;
        List<String> titleList = null;
        List<String> subTitleList = null;
        ArrayList<String> searchIndexWords = null;
        ArrayList<String> relatedKeys = null;
        String websitesString;
        String timestampListString = null;

        cardId = attributes.cardId;
        // The lists are copied, so later changes to the message attributes do not alter what is
        // stored.
        phoneNumbers = attributes.phoneNumbers==null ? null : new ArrayList(attributes.phoneNumbers);
        locations = attributes.locations==null ? null : new ArrayList(attributes.locations);
        emails = attributes.emailAddresses==null ? null : new ArrayList(attributes.emailAddresses);
        // Title and subtitle are single strings but are wrapped in one-element lists, so they are
        // stored as arrays and can be read back with getAttributesList like the other fields.
        titleList = attributes.title == null ? null : Collections.singletonList(attributes.title);
        subTitleList = attributes.subTitle == null ? null : Collections.singletonList(attributes.subTitle);
        searchIndexWords = attributes.searchIndexWords==null ? null : new ArrayList(attributes.searchIndexWords);
        relatedKeys = attributes.relatedKeys==null ? null : new ArrayList(attributes.relatedKeys);

        Gson gson = new Gson();
        Type messageAttListType = new TypeToken<ArrayList<Website>>(){}.getType();
        // Websites and timestamps are stored as JSON text inside a string value rather than as
        // nested arrays; getComplexAttributeList parses them back with Gson.
        websitesString = attributes.websites == null ? null : gson.toJson(attributes.websites, messageAttListType);

        Gson gsonTimestamps = new Gson();
        Type messageAttListTypeTimestamps = new TypeToken<ArrayList<Timestamp>>(){}.getType();
        timestampListString = attributes.timestamps==null ? null : gsonTimestamps.toJson(attributes.timestamps, messageAttListTypeTimestamps);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phoneNumbers", new JSONArray(phoneNumbers));
            jsonObject.put("locations", new JSONArray(locations));
            jsonObject.put("emailAddresses", new JSONArray(emails));
            jsonObject.put("title", new JSONArray(titleList));
            jsonObject.put("subTitle", new JSONArray(subTitleList));
            jsonObject.put("searchIndexWords", new JSONArray(searchIndexWords));
            jsonObject.put("relatedKeys", new JSONArray(relatedKeys));
            jsonObject.put("websites", websitesString);
            jsonObject.put("timestamps", timestampListString);
            jsonObject.put("coordinates", new JSONArray(parsedCoordinates));
            // These values are read once here, so the completion lambda uses them as they were at
            // call time.
            final String finalCardId = attributes.cardId;
            final String backImage = attributes.backImage;
            encryptAndStoreAttributesJsonToFile(jsonObject, finalCardId, side, algorithm, () -> {
                // Waiting readers are notified only when backImage is null or equals rendered; for
                // any other value the registered callback stays in the map.
                if (backImage == null||backImage.equals("rendered")) {
                    //Now the json file is ready - inform on completion if requested to
                    Callback callback = sCardIdsWaitingToReadAttributes.remove(finalCardId);
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
        } catch (JSONException e) {
            sLogger.error("JSONException while tyring to create and store attributes of card "+ cardId);
        }
    }

    /**
     * Concatenates one string-array attribute from every decrypted file of the card, in the order
     * the files are listed. For example, phoneNumbers ["1"] in one file and ["2","3"] in another
     * give ["1","2","3"]. A file whose object lacks the attribute throws JSONException, which is
     * logged and skips only that file. With no readable files the result is empty.
     */
    public static List<String> getAttributesList(String cardId, String attribute) {
        JSONArray mainJsonArray = decryptAndRetrieveAttributesJsonFromFile(cardId);
        ArrayList<String> list = new ArrayList<>();

        for(int i=0;i<mainJsonArray.length();i++) {
            JSONObject jsonObject;
            try {
                jsonObject = mainJsonArray.getJSONObject(i);
                createListOfAttributesFromJson(jsonObject.getJSONArray(attribute), list);
            } catch (JSONException e) {
                sLogger.error("JSONException while trying to create list of all attributes from the stored json for attribute {} and cardId {}",attribute,cardId);
            }
        }
        return list;
    }

    /**
     * Collects websites from all of the card's files into a fresh list, which is empty when none
     * are stored.
     */
    public static List<Website> getWebsiteAttributeList(String cardId) {
        List<Website> list = new ArrayList<>();
        Type messageAttToReadType = new TypeToken<List<Website>>(){}.getType();
        getComplexAttributeList(cardId, "websites", list, messageAttToReadType);
        return list;
    }

    public static List<Timestamp> getTimestampAttributeList(String cardId) {
        List<Timestamp> list = new ArrayList<>();
        Type msgAttToReadType = new TypeToken<List<Timestamp>>(){}.getType();
        getComplexAttributeList(cardId, "timestamps", list, msgAttToReadType);
        return list;
    }

    /**
     * Runs the callback at once when at least one encrypted attributes file exists for the card.
     * Otherwise it parks the callback until createAttributesJson stores a file for that card with
     * a qualifying backImage.
     */
    public static void readAttributes(String cardId, Callback callback) {
        List<File> filesList = FileSystemUtils.getEncryptedCardAttributesFiles(cardId);
        if(filesList==null||filesList.isEmpty()) {
            sCardIdsWaitingToReadAttributes.put(cardId, callback);
        }
        else {
            callback.onComplete();
        }
    }

    /**
     * Appends Gson-parsed entries from each file's string value under attributesListName to list.
     * Only websites and timestamps are accepted; any other name throws IllegalArgumentException
     * before any file is read.
     */
    private static <T> void getComplexAttributeList(String cardId, String attributesListName, List<T> list, Type type) {
        if(!attributesListName.equals("websites") && !attributesListName.equals("timestamps")) {
            throw new IllegalArgumentException();
        }
        else {
            JSONArray mainJsonArray = decryptAndRetrieveAttributesJsonFromFile(cardId);

            for(int i=0;i<mainJsonArray.length();i++) {
                JSONObject jsonObject;
                try {
                    jsonObject = mainJsonArray.getJSONObject(i);
                    // optString gives an empty string when the key is absent, and Gson returns
                    // null for empty input, which the null check below skips.
                    String listString = jsonObject.optString(attributesListName);
                    Gson gsonListFromString = new Gson();
                    List<T> tempList = gsonListFromString.fromJson(listString, type);
                    if (tempList != null) {
                        list.addAll(tempList);
                    }
                } catch (JSONException e) {
                    sLogger.error("JSONException while trying to create list of "+ attributesListName + " attribute from the stored json");
                }
            }
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the JSON with the shared actions key and IV and the given
     * algorithm, then saves them for the card side. If the key or IV is null, nothing is saved and
     * the callback is never passed on, so a waiting reader stays registered.
     */
    private static void encryptAndStoreAttributesJsonToFile(JSONObject attributesJson, String cardId, String side, String algorithm, Callback callback) {
        byte[] key = ModelHelper.getActionsEncryptionKey();
        if (key == null) {
            sLogger.error("Trying to encrypt card attributes but got null encryption key. Card attributes won't be saved properly!");
        } else {
            byte[] iv = ModelHelper.getActionsEncryptionIv();
            if (iv == null) {
                sLogger.error("Trying to encrypt card attributes but got null IV. Card attributes won't be saved properly!");
            } else {
                byte[] attributesJsonToEncrypt = attributesJson.toString().getBytes(StandardCharsets.UTF_8);
                byte[] encryptedActions = AesHelper.encryptData(attributesJsonToEncrypt, key, iv, algorithm);
                FileSystemUtils.saveEncryptedCardAttributesFile(encryptedActions, cardId, side, callback);
            }
        }
    }

    /**
     * Decrypts every attributes file of the card into one JSONObject each and returns them as an
     * array. A file that can't be read, lacks a usable key or IV, fails decryption or isn't valid
     * JSON is logged and left out, so the result may be empty but is never null.
     */
    private static JSONArray decryptAndRetrieveAttributesJsonFromFile(String cardId) {
        List<File> attributes = FileSystemUtils.getEncryptedCardAttributesFiles(cardId);
        JSONArray mainJsonArray = new JSONArray();
        if (attributes != null) {
            for(File attributesFile : attributes) {
                byte[] encryptedAttributesJson = FileSystemUtils.readFileBytes(attributesFile);
                // The key and IV are fetched again for each file, and an empty array counts as
                // missing, the same as null.
                byte[] key = ModelHelper.getActionsEncryptionKey();
                byte[] iv = ModelHelper.getActionsEncryptionIv();
                if (encryptedAttributesJson == null || encryptedAttributesJson.length < 1) {
                    sLogger.error("Failed to read actions file! Skipping this file. Card ID: "+ cardId);
                }
                else if (key == null || key.length < 1) {
                    sLogger.error("Got null actions-encryption key when preparing to decrypt actions file! Skipping this file. Card ID: "+cardId);
                }
                else if (iv == null || iv.length < 1) {
                    sLogger.error("Got null actions-encryption IV when preparing to decrypt actions file! Skipping this file. Card ID: "+cardId);
                }
                else {
                    // Decryption uses the card's stored algorithm rather than a passed-in one, so
                    // it must match the algorithm given to createAttributesJson when the file was
                    // written.
                    byte[] actionsJson = AesHelper.decryptData(encryptedAttributesJson, key, iv, ModelHelper.getCardAlgorithm(cardId));
                    if (actionsJson != null && actionsJson.length >= 1) {
                        try {
                            String decryptedAttributes = new String(actionsJson);
                            mainJsonArray.put(new JSONObject(decryptedAttributes));
                        }
                        catch (JSONException e) {
                            sLogger.error("JSONException while trying to decrypt attributes json for card "+ cardId);
                        }
                    }
                    else {
                        sLogger.error("Failed to decrypt actions file! Skipping this file. Card ID: "+cardId);
                    }
                }
            }
        }

        return mainJsonArray;

    }

    /**
     * Appends each element as a string; an element that getString rejects is logged and skipped,
     * while the rest are still added.
     */
    private static void createListOfAttributesFromJson(JSONArray jsonArray, List<String> list) {
        for(int i=0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.getString(i));
            } catch (JSONException e) {
                sLogger.error("JSONException while trying to create list of attribute from json");
            }
        }
    }

    /**
     * Completion hook used both for the save and for readers waiting in
     * sCardIdsWaitingToReadAttributes.
     */
    public interface Callback {
        void onComplete();
    }
}
