/*
 * Reads the deck manifest, card manifests and card parameters files through FileSystemUtils,
 * parses them with Gson or org.json, and turns them into change lists, OData payloads, parameter
 * views and business-id strings. An encrypted card carries a Base64, RSA-wrapped AES key and a
 * Base64 IV in its card manifest. decryptAesKey unwraps that key with the OData private key from
 * ModelHelper, and extractODataObjects and decryptParametersFile then decrypt file bytes with
 * AesHelper. Every parameter extractor goes through decryptParametersFile, so each call rereads
 * the files and decrypts again. Most failures are logged and come back as null, empty lists or
 * empty JSON.
 */
package com.sap.content2go.model.json;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sap.content2go.encryption.AesHelper;
import com.sap.content2go.encryption.RsaHelper;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.GlobalParameter;
import com.sap.content2go.rendering.RenderingQueueCardObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {
    /**
     * Buckets every non-null card type and its instances from the deck manifest into five lists
     * keyed by ZipStatus. If the manifest or its cardClasses is missing, the map stays empty, so
     * callers get null for each key rather than empty lists. Deleted instances and deleted types
     * get index -1. Every other instance gets a running index that counts only the non-deleted
     * instances of its type. For example, instances [added, deleted, unchanged] get 0, -1 and 1.
     */
    public static HashMap<ZipStatus,ArrayList<RenderingQueueCardObject>> extractDeckChanges() {
        HashMap<ZipStatus,ArrayList<RenderingQueueCardObject>> result = new HashMap<>();

        String deckManifest = FileSystemUtils.readZipManifest();
        DeckManifest deck = new Gson().fromJson(deckManifest, DeckManifest.class);

        if (deck != null && deck.cardClasses != null) {
            ArrayList<RenderingQueueCardObject> deleted = new ArrayList<>();
            ArrayList<RenderingQueueCardObject> added = new ArrayList<>();
            ArrayList<RenderingQueueCardObject> changed = new ArrayList<>();
            ArrayList<RenderingQueueCardObject> others = new ArrayList<>();
            ArrayList<RenderingQueueCardObject> deletedTypes = new ArrayList<>();

            for (CardClass cardClass : deck.cardClasses) {
                for(CardType cardType : cardClass.types) {
                    if (cardType == null) continue;

                    // The type status is compared case-sensitively, unlike the instance statuses
                    // below. A deleted type still has its instances sorted into the other lists.
                    if (cardType.status.equals("deleted")) {
                        deletedTypes.add(new RenderingQueueCardObject(null, cardType.id, -1));
                    }

                    // A type without instances adds at most its deleted-type entry.
                    if (cardType.instances == null) continue;

                    int instanceIdx = 0;
                    for (CardInstance cardInstance : cardType.instances) {
                        if (cardInstance.status.equalsIgnoreCase("deleted")) {
                            deleted.add(new RenderingQueueCardObject(cardInstance.id, cardType.id, -1));
                        } else {
                            RenderingQueueCardObject rqco = new RenderingQueueCardObject(cardInstance.id, cardType.id, instanceIdx++);
                            if (cardInstance.status.equalsIgnoreCase("added")) {
                                added.add(rqco);
                            } else if (cardInstance.status.equalsIgnoreCase("changed") || cardType.status.equals("changed")) {
                                changed.add(rqco);
                            } else {
                                others.add(rqco);
                            }
                        }
                    }
                }
            }

            // All five keys are set together, so a parsed manifest always yields five lists, some
            // possibly empty.
            result.put(ZipStatus.DELETED, deleted);
            result.put(ZipStatus.ADDED, added);
            result.put(ZipStatus.CHANGED, changed);
            result.put(ZipStatus.OTHER, others);
            result.put(ZipStatus.DELETED_TYPE, deletedTypes);
        }

        return result;
    }

    /**
     * Returns the OData text of each resource identifier of the card, decrypting it when the
     * manifest has a non-empty aes256Key. A resource that can't be read or decrypted is skipped,
     * so the list can be shorter than resourceIdentifiers and its positions then no longer line up
     * with them. The list is empty when the manifest or its resourceIdentifiers is missing.
     */
    public static ArrayList<String> extractODataObjects(String cardId) {
        ArrayList<String> odataObjects = new ArrayList<>();
        CardManifest cardManifest = getCardManifest(cardId);

        if (cardManifest != null && cardManifest.resourceIdentifiers != null) {
            boolean isDataEncrypted = (cardManifest.aes256Key != null && !cardManifest.aes256Key.isEmpty());

            if (isDataEncrypted) {
                // The IV and the unwrapped key are made once and reused for every resource of this
                // card.
                byte[] aesIv = Base64.decode(cardManifest.aesIv, Base64.DEFAULT);
                byte[] aesKey = decryptAesKey(cardManifest.aes256Key);

                // Without the AES key, no resource is read at all.
                if (aesKey == null) {
                    sLogger.error("Trying to decrypt OData for card " + cardId + " but failed to decrypt AES key from card manifest");
                    return odataObjects;
                }

                // The manifest's algorithm string is passed to AesHelper unchanged.
                String encryptionAlgo = cardManifest.algorithm;

                for (ResourceIdentifier resourceId : cardManifest.resourceIdentifiers) {
                    byte[] odataEncrypted = FileSystemUtils.readODataBytes(cardId, resourceId.dataPath);

                    if (odataEncrypted == null) {
                        sLogger.error("Trying to decrypt OData for card " + cardId + " but read null data from filesystem at " + resourceId.dataPath + ". Skipping this resource ID");
                        continue;
                    }

                    byte[] odataDecrypted = AesHelper.decryptData(odataEncrypted, aesKey, aesIv, encryptionAlgo);

                    if (odataDecrypted == null) {
                        sLogger.error("Failed to decrypt OData for card " + cardId + ". Skipping this resource ID");
                        continue;
                    }

                    // Decrypted bytes are read as UTF-8 text.
                    odataObjects.add(new String(odataDecrypted, StandardCharsets.UTF_8));
                }
            } else {
                // Unencrypted resources are read as strings, and null reads are dropped without
                // logging.
                for (ResourceIdentifier resourceId : cardManifest.resourceIdentifiers) {
                    String odataDecrypted = FileSystemUtils.readODataString(cardId, resourceId.dataPath);
                    if (odataDecrypted != null) {
                        odataObjects.add(odataDecrypted);
                    }
                }
            }
        }

        return odataObjects;
    }

    /**
     * Maps the decrypted parameters text onto ParametersFile with Gson and returns its parameters
     * section. Null text gives a null parse, so any failure in decryptParametersFile ends here as
     * null.
     */
    public static CardManifestParameters extractParameters(String cardId) {
        String parametersFileDecrypted = decryptParametersFile(cardId);

        ParametersFile parametersFile = new Gson().fromJson(parametersFileDecrypted, ParametersFile.class);

        if (parametersFile == null) return null;

        return parametersFile.parameters;
    }

    /**
     * Returns the top-level "parameters" member as JSON text, which extractParametersAsJsonArray
     * and getBusinessIdsFromParameters parse again. Returns null when there is no file, no such
     * member, or the text is not a JSON object.
     */
    public static String extractParametersAsString(String cardId){
        String parametersString = decryptParametersFile(cardId);
        String result = null;
        if(parametersString != null) {
            try {
                JSONObject parametersJson = new JSONObject(parametersString);
                if (parametersJson.has("parameters")) {
                    result = parametersJson.getString("parameters");
                }
            } catch (JSONException e) {
                sLogger.error("Parameters files of card " + cardId + "is not in JSON format");
            }
        }
        return result;
    }

    /**
     * Unlike its neighbours, returns the whole file, so the caller gets both the parameters and
     * the models sections.
     */
    public static String extractParametersAndModelsAsString(String cardId){
        String parametersString = decryptParametersFile(cardId);
        String result = null;
        if(parametersString != null) {
            try {
                // Only validates that the file is JSON; the original text is returned
                new JSONObject(parametersString);
                result = parametersString;
            } catch (JSONException e) {
                sLogger.error("Parameters files of card " + cardId + "is not in JSON format");
            }
        }
        return result;
    }

    /**
     * Same lookup as extractParametersAsString, but for the top-level "models" member.
     */
    public static String extractModelsAsString(String cardId){
        String parametersString = decryptParametersFile(cardId);
        String result = null;
        if(parametersString != null) {
            try {
                JSONObject parametersJson = new JSONObject(parametersString);
                if (parametersJson.has("models")) {
                    result = parametersJson.getString("models");
                }
            } catch (JSONException e) {
                sLogger.error("Parameters files of card " + cardId + "is not in JSON format");
            }
        }
        return result;
    }

    /**
     * Flattens the card parameters into an array of name/value objects, and never returns null.
     * For example, {"a":1,"b":"x"} becomes [{"name":"a","value":1},{"name":"b","value":"x"}]. With
     * no parameters, or on a parse failure, the array is empty.
     */
    public static JSONArray extractParametersAsJsonArray(String cardId){
        String parameters =  extractParametersAsString(cardId);
        JSONArray jsonArray = new JSONArray();
        if(parameters != null){
            try {
                jsonArray = JsonUtils.getParametersArray(new JSONObject(parameters));
            } catch (JSONException e) {
                sLogger.error("Failed to create json array of all parameters of cardId {}", cardId);
            }
        }
        return jsonArray;
    }

    public static String getCardAndGlobalParametersAsString(String cardId, ArrayList<GlobalParameter> globalParameters) {
        CardManifestParameters cardManifestParameters = extractParameters(cardId);
        Gson gson = new Gson();
        JsonElement jsonObject = gson.toJsonTree(cardManifestParameters);
        for (GlobalParameter param : globalParameters) {
            if (!jsonObject.isJsonObject()) jsonObject = new JsonObject();
            jsonObject.getAsJsonObject().addProperty(param.getName(), param.getValue());
        }
        return gson.toJson(jsonObject);
    }

    /**
     * Appends each global parameter to the given array as a name/value object and returns that
     * same array. An entry that fails is logged and left out.
     */
    public static JSONArray getCardAndGlobalParametersAsJsonArray(ArrayList<GlobalParameter> globalParameters, JSONArray jsonArray){
        for (GlobalParameter param : globalParameters) {
            JSONObject paramData = new JSONObject();
            try {
                paramData.put("name", param.getName());
                paramData.put("value", param.getValue());
                jsonArray.put(paramData);
            } catch(JSONException e) {
                sLogger.error("Failed to create json array of global parameters");
            }
        }
        return jsonArray;
    }

    /**
     * Produces one name/value object for each key, in the order keys() yields them. A
     * JSONException stops the loop but keeps the entries already added.
     */
    public static JSONArray getParametersArray(JSONObject parameters){
        JSONArray jsonArray = new JSONArray();
        try {
            for (Iterator<String> it = parameters.keys(); it.hasNext(); ) {
                JSONObject paramData = new JSONObject();
                String key = it.next();
                paramData.put("name", key);
                paramData.put("value", parameters.get(key));
                jsonArray.put(paramData);
            }
        } catch (JSONException e) {
            sLogger.error("Failed to create json array of parameters");
        }
        return jsonArray;
    }

    /**
     * Builds name/value objects from the predefined action parameters, in array order. A failing
     * entry is logged and skipped.
     */
    public static JSONArray getAllPredefinedParametersArray(ManifestActionParameter[] allPreDefinedParameters) {
        JSONArray jsonArray = new JSONArray();
        //iterate through all predefinedParams and get Name and value of predefined params
        for (ManifestActionParameter predefinedParam:allPreDefinedParameters){
            try {
                JSONObject predefinedParamData = new JSONObject();
                predefinedParamData.put("name", predefinedParam.name);
                predefinedParamData.put("value", predefinedParam.value);
                jsonArray.put(predefinedParamData);
            } catch (JSONException e) {
                sLogger.error("Failed to create json array of all pre defined parameter values");
            }
        }
        return jsonArray;
    }

    /**
     * In demo mode, returns the unencoded parameters file as UTF-8 text and never reads the card
     * manifest. Otherwise it returns text only for a card whose manifest has a non-empty
     * aes256Key. Any missing key, IV, file or decryption result gives null.
     */
    private static String decryptParametersFile(String cardId) {
        if (!ModelHelper.isInDemoMode()) {
            CardManifest cardManifest = getCardManifest(cardId);

            if (cardManifest == null) return null;

            String aes256Key = cardManifest.aes256Key;
            boolean isDataEncrypted = (aes256Key != null && !aes256Key.isEmpty());

            if (isDataEncrypted) {
                byte[] aesIv = Base64.decode(cardManifest.aesIv, Base64.DEFAULT);
                byte[] aesKey = decryptAesKey(aes256Key);

                if (aesKey == null || aesIv == null) {
                    return null;
                }

                byte[] parametersEncrypted = FileSystemUtils.readParameterFileBytes(cardId);

                if (parametersEncrypted == null) {
                    return null;
                }

                byte[] parametersDecryptedBytes = AesHelper.decryptData(parametersEncrypted, aesKey, aesIv, cardManifest.algorithm);
                return parametersDecryptedBytes != null ? new String(parametersDecryptedBytes, StandardCharsets.UTF_8) : null;
            }
            // A card without an AES key yields null outside demo mode, even if it has a parameters
            // file.
            return null;
        } else {
            byte[] parametersUnencoded = FileSystemUtils.readParameterUnencodedFileBytes(cardId);

            if(parametersUnencoded == null) {
                return null;
            }

            return new String(parametersUnencoded, StandardCharsets.UTF_8);
        }
    }

    /**
     * Base64-decodes the RSA-wrapped AES key and decrypts it with the OData private key. Each step
     * that fails logs which one it was and returns null.
     */
    private static byte[] decryptAesKey(String aesKeyBase64RsaEnc) {
        byte[] rsaEncryptedAes = Base64.decode(aesKeyBase64RsaEnc, Base64.DEFAULT);

        if (rsaEncryptedAes == null) {
            sLogger.error("Trying to get AES key from card manifest but Base64 decoding failed!");
            return null;
        }

        PrivateKey odataPrivateKey = ModelHelper.getOdataPrivateKey();

        if (odataPrivateKey == null) {
            sLogger.error("Trying to get AES key from card manifest but got null RSA private key!");
            return null;
        }

        byte[] aesKey = RsaHelper.decryptData(rsaEncryptedAes, odataPrivateKey);

        if (aesKey == null) {
            sLogger.error("Trying to get AES key from card manifest but decryption failed!");
            return null;
        }

        return aesKey;
    }

    /**
     * Never returns null: a missing manifest or list gives a new empty list. Otherwise it returns
     * the freshly parsed manifest's own list.
     */
    public static List<ResourceIdentifier> getResourceIdentifiers(String cardId) {
        CardManifest cardManifest = getCardManifest(cardId);

        if (cardManifest == null || cardManifest.resourceIdentifiers == null) return new ArrayList<>();

        return cardManifest.resourceIdentifiers;
    }

    /**
     * Collects business ids: the card manifest's "id" under the key ID1, then every parameter
     * whose key starts with "ID" (case-sensitive). Parameters are added second, so a parameter
     * named ID1 replaces the manifest id. For example, manifest id "42" with parameters
     * {"ID2":"7","x":1} gives {"ID1":"42","ID2":"7"}. A JSONException keeps the entries collected
     * so far.
     */
    public static JSONObject getBusinessIdsFromParameters(String cardId) {
        JSONObject jsonData = new JSONObject();
        try {
            //Check for ID in card manifest
            String cardManifestString = FileSystemUtils.getCardManifestContents(cardId);
            if(cardManifestString != null) {
                JSONObject cardManifestJson = new JSONObject(cardManifestString);
                String idValue = cardManifestJson.optString("id");
                // optString gives an empty string when "id" is absent, so no ID1 is added in that
                // case.
                if(!idValue.isEmpty()) {
                    jsonData.put("ID1", idValue);
                }
            }

            //check for ID parameters in manifest parameters
            String parameters = extractParametersAsString(cardId);
            if (parameters != null) {
                JSONObject parametersJson = new JSONObject(parameters);
                for (Iterator<String> it = parametersJson.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (key.startsWith("ID")) {
                        jsonData.put(key, parametersJson.opt(key));
                    }
                }
            }
        } catch (JSONException e) {
            sLogger.error("JSONException while trying to create card manifest or parameters json");
        }

        return jsonData;
    }

    /**
     * Rebuilds the object with its keys inserted in natural String order, which is then the order
     * keys() yields them. The order is lexicographic, so "ID10" comes before "ID2". A null
     * argument gives null.
     */
    public static JSONObject getSortedBusinessIds(JSONObject businessIdJson) {
        JSONObject sortedBusinessIdJson = null;

        if (businessIdJson != null) {
            sortedBusinessIdJson = new JSONObject();

            try {
                Iterator<String> businessIdKeys = businessIdJson.keys();

                TreeSet<String> sortedKeys = new TreeSet<>();

                while(businessIdKeys.hasNext()) {
                    // Add keys from JSONObject keys to TreeSet so that they are sorted
                    sortedKeys.add(businessIdKeys.next());
                }

                for (String sortedKey : sortedKeys) {
                    sortedBusinessIdJson.put(sortedKey, businessIdJson.opt(sortedKey));
                }
            } catch (JSONException e) {
                sLogger.error("JSONException while trying to create sorted business id parameters json");
            }
        }

        return sortedBusinessIdJson;
    }

    /**
     * Encodes the ids as the count, then ":" plus each value's length, then ":" and all the values
     * joined together. For example, {"ID1":"ab","ID2":"xyz"} gives "2:2:3:abxyz". The order
     * follows keys(), so a result from getSortedBusinessIds gives a stable string. Null or empty
     * input gives null.
     */
    public static String getModifiedBusinessIds(JSONObject businessIdJson) {
        String result = null;
        if(businessIdJson != null) {
            if (businessIdJson.length() > 0) {
                Iterator<String> businessIdKeys = businessIdJson.keys();
                StringBuilder businessIdValue = new StringBuilder();
                StringBuilder businessIdLength = new StringBuilder();
                int numberOfBusinessIds = 0;

                while (businessIdKeys.hasNext()) {
                    String key = businessIdKeys.next();
                    // optString turns non-string values into their text form.
                    String businessId = businessIdJson.optString(key);
                    businessIdValue.append(businessId);
                    businessIdLength.append(":" + businessId.length());
                    numberOfBusinessIds++;
                }
                result = String.valueOf(numberOfBusinessIds) + businessIdLength + ":" + businessIdValue;
            }
        }

        return result;
    }

    /**
     * Null when the manifest can't be read or has no appLaunchURL.
     */
    public static String getAppLaunchUrl(String cardId) {
        CardManifest manifest = getCardManifest(cardId);

        return manifest == null ? null : manifest.appLaunchURL;
    }

    /**
     * Returns "Daily", "Weekly", "Monthly" or "Yearly" only when the parameter has exactly that
     * spelling. Anything else, including "daily" or a missing value, becomes "Never".
     */
    public static String getCardRefreshInterval(String cardId) {
        CardManifestParameters parameters = extractParameters(cardId);
        if (parameters == null || parameters.cardRefreshInterval == null) return "Never";

        String refreshInterval = parameters.cardRefreshInterval;

        if (!refreshInterval.equals("Daily") && !refreshInterval.equals("Weekly") &&
                !refreshInterval.equals("Monthly") && !refreshInterval.equals("Yearly")) {
            refreshInterval = "Never";
        }

        return refreshInterval;
    }

    /**
     * Reads and parses the manifest on each call. Null contents give a null manifest.
     */
    public static CardManifest getCardManifest(String cardId) {
        String cardManifest = FileSystemUtils.getCardManifestContents(cardId);
        return new Gson().fromJson(cardManifest, CardManifest.class);
    }

    /**
     * Keys of the map returned by extractDeckChanges.
     */
    public enum ZipStatus {
        ADDED, DELETED, CHANGED, DELETED_TYPE, OTHER
    }

    private static final Logger sLogger = LoggerFactory.getLogger(JsonUtils.class);
}
