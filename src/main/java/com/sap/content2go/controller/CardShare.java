/*
 * Builds card-share deep links and turns received ones back into an added or subscribed card. The
 * sending side reads a card's manifest and its type manifest from local files, packs type info,
 * business IDs and resource identifiers into JSON, then Base64-encodes and URI-encodes it and
 * places it in a mailto intent. The receiving side reverses that encoding into instance fields,
 * then picks one of three routes: parameters, app launch URL or single card. Each route checks for
 * an existing card, a subscription, a registration, or a mix, and ends by passing a user message
 * and an optional card ID to Callback.onComplete. The fields are written by parsing and read later
 * inside asynchronous lambdas, so overlapping calls on one instance would share them.
 */
package com.sap.content2go.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;

import com.google.gson.Gson;
import com.sap.content2go.R;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.json.CardManifest;
import com.sap.content2go.model.json.JsonUtils;
import com.sap.content2go.model.json.ResourceIdentifier;
import com.sap.content2go.model.json.TypeManifest;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardShare {
    private static final Logger sLogger = LoggerFactory.getLogger(CardShare.class);

    private static final String VERSION_KEY = "version";
    private static final String EMAIL_SUBJECT = "SAP Mobile Cards Card";
    private static final String EMAIL_RECIPIENT = "";
    private static final String DEEP_LINK_URL = "https://mobilecards/register";
    /**
     * Both encoding and decoding use these flags, so a link round-trips. NO_WRAP keeps the Base64
     * output on one line, which stops newlines from getting into the URL.
     */
    private static final int FLAGS = Base64.NO_WRAP;
    private static final String CARD_TYPE_ID_KEY = "cardType";
    private static final String CARD_TYPE_TYPE_KEY = "cardTypeType";
    private static final String CARD_TYPE_NAME_KEY = "cardTypeName";
    private static final String CARD_TYPE_SYSTEM_KEY = "system";
    private static final String CARD_CLASS_FIORI_OVERVIEW_PAGE = "sap.c2g.fiori.OverviewPage";
    private static final String CARD_CLASS_KEY = "cardClass";
    private static final String SUBSCRIPTION_PARAMETERS_KEY = "subscription_parameters";
    /**
     * Written under the origin key in every link this class builds. The receiving side never reads
     * it.
     */
    private static final int CARD_ORIGIN_EMAIL = 1;
    private static final String CARD_ORIGIN_KEY = "origin";
    private static final String CARD_REGISTRATION_PARAMETERS_KEY = "parameters";
    private static final String CARD_REGISTRATION_LINK_KEY = "link";
    /**
     * Passed as the URL argument to NetworkingHelper.registerCard for TEMPLATE cards, once the
     * subscription check has passed.
     */
    private static final String CARD_REGISTRATION_TEMPLATED_URL =
            "SAP_PO_DECK_SERVICE_CARD_REGISTRATION_TEMPLATED_URL";
    /**
     * Passed as the URL argument to NetworkingHelper.registerCard for STANDARD cards and for the
     * app-launch-URL route.
     */
    private static final String CARD_REGISTRATION_URL = "SAP_PO_DECK_SERVICE_CARD_REGISTRATION_URL";
    private static final String RESOURCE_IDENTIFIERS_KEY = "resourceIdentifiers";
    private static final String RESOURCE_IDENTIFIER_PATH_KEY = "path";
    private static final String RESOURCE_IDENTIFIER_IMAGES_KEY = "images";
    private static final String RESOURCE_IDENTIFIER_IMAGE_MAPPINGS_KEY = "imageMappings";

    /**
     * Used only to resolve the string resources that every Callback.onComplete call receives.
     */
    private Context mContext;
    private String mCardId;
    /**
     * The fields below are filled by getShareLink or parseSharedLink. parseSharedLink sets some of
     * them only when the key is present, so otherwise they keep any value from an earlier call on
     * the same instance.
     */
    private String mCardTypeId;
    private String mCardTypeType;
    private String mCardClass;
    private String mCardAppLaunchUrl;
    private String mCardTypeSystem;
    private String mCardTypeName;
    private JSONObject mParameters;
    private JSONArray mResourceIdentifiers;
    private SubscriptionsRepository mSubscriptionsRepository;
    private JSONObject mSubscriptionParameters;

    /**
     * The subscriptions repository is fetched once here and then used by both subscribe paths.
     */
    public CardShare(Context context) {
        mContext = context;
        mSubscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(mContext);
    }

    /**
     * Creates an e-mail intent with a deep link to the given card.
     * <p>
     * The link holds the card's info as JSON, encoded in Base64 and then URI-encoded. The keys
     * are:<br>
     * - cardType<br>
     * - cardTypeType<br>
     * - version<br>
     * - origin<br>
     * - cardClass<br>
     * - link, if any<br>
     * - cardTypeName, if any<br>
     * - system, if any<br>
     * - parameters, the business IDs of the card<br>
     * - resourceIdentifiers, for STANDARD card types and TEMPLATE card types without name
     *
     * @param cardId ID of the card to share
     * @return the intent, or <code>null</code> if no share link could be created
     */
    public Intent composeShareEmail(String cardId) {
        // Must be set before getShareLink, which reads the card ID from this field rather than
        // taking it as an argument.
        mCardId = cardId;
        String cardEncodedLink;
        cardEncodedLink = getShareLink();
        // getShareLink returns null when the card manifest can't be read, or when a JSONException
        // leaves the link unset.
        if (cardEncodedLink == null) {
            return null;
        }
        // The link value is already URI-encoded by getShareLink, so it is appended without further
        // escaping.
        String deepLink = DEEP_LINK_URL + "?link=" + cardEncodedLink;

        String message = "A card has been shared with you. Click the link below to view." + "<br>" +
                "<br>" + deepLink;
        String uri = "mailto";
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle the mailto
        // scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts(uri, EMAIL_RECIPIENT, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
        // Html.fromHtml turns the two br tags into line breaks, so the extra is styled text and
        // not raw markup.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        return intent;
    }

    /**
     * Returns the URI-encoded Base64 form of the card-info JSON, or null. Along the way it fills
     * the type, class, link, resource-identifier and parameter fields from the manifests.
     */
    private String getShareLink() {
        String cardEncodedLink = null;

        String cardManifestJson = FileSystemUtils.getCardManifestContents(mCardId);
        // Gson returns null for null input, so a card with no manifest on disk stops here.
        CardManifest cardManifest = new Gson().fromJson(cardManifestJson, CardManifest.class);
        if (cardManifest == null) {
            sLogger.error(
                    "Failed to get share link because failed to get card manifest. " +
                            "Card-manifest JSON:\n" + cardManifestJson);
            return null;
        }

        mCardTypeId = cardManifest.type;
        mCardAppLaunchUrl = cardManifest.appLaunchURL;

        String cardTypeManifestJson = FileSystemUtils.getCardTypeManifestContents(mCardTypeId);
        // The type manifest is optional. When it is absent, the type fields keep their current
        // values (null on a fresh instance), and a null type is later treated as STANDARD.
        if (cardTypeManifestJson != null) {
            TypeManifest typeManifest = new Gson().fromJson(cardTypeManifestJson,
                    TypeManifest.class);
            mCardClass = typeManifest.className;
            mCardTypeType = typeManifest.type;
            mCardTypeSystem = typeManifest.system;
            mCardTypeName = typeManifest.name;

        }

        JSONObject cardInfo = new JSONObject();
        try {
            // Because && binds tighter than ||, this means: no type, or STANDARD, or TEMPLATE
            // without a name. A named TEMPLATE card therefore gets neither resource identifiers
            // nor a link.
            if (mCardTypeType == null || mCardTypeType.equals("STANDARD")
                    || mCardTypeType.equals("TEMPLATE") && mCardTypeName == null) {
                mResourceIdentifiers = getResourceIdentifiersWhenCreatingLink(cardManifest);
                cardInfo.put(RESOURCE_IDENTIFIERS_KEY, mResourceIdentifiers);
                if (mCardAppLaunchUrl != null) {
                    // For this card class, the manifest's card ID is appended as a query term. For
                    // example, "x/app" becomes "x/app?ID" and "x/app?a=1" becomes "x/app?a=1&ID".
                    if (CARD_CLASS_FIORI_OVERVIEW_PAGE.equals(mCardClass)) {
                        String businessId = cardManifest.cardId;
                        if (mCardAppLaunchUrl.contains("?")) {
                            mCardAppLaunchUrl += "&" + businessId;
                        } else {
                            mCardAppLaunchUrl += "?" + businessId;
                        }
                    }
                    cardInfo.put(CARD_REGISTRATION_LINK_KEY, mCardAppLaunchUrl);
                }
            }

            cardInfo.put(CARD_TYPE_ID_KEY, mCardTypeId);
            // With org.json, putting a null value removes the key, so a missing class simply
            // leaves cardClass out.
            cardInfo.put(CARD_CLASS_KEY, mCardClass);
            if (mCardTypeName != null) {
                cardInfo.put(CARD_TYPE_NAME_KEY, mCardTypeName);
            }
            if (mCardTypeType != null) {
                cardInfo.put(CARD_TYPE_TYPE_KEY, mCardTypeType);
            } else {
                // Defaults to STANDARD so the receiving side's check for an empty cardTypeType
                // still passes.
                cardInfo.put(CARD_TYPE_TYPE_KEY, "STANDARD");
            }
            if (mCardTypeSystem != null) {
                cardInfo.put(CARD_TYPE_SYSTEM_KEY, mCardTypeSystem);
            }
            mParameters = JsonUtils.getBusinessIdsFromParameters(mCardId);
            // Stored as a JSON string, not a nested object. parseSharedLink rebuilds the object
            // with new JSONObject.
            cardInfo.put(CARD_REGISTRATION_PARAMETERS_KEY, mParameters.toString());

            cardInfo.put(CARD_ORIGIN_KEY, CARD_ORIGIN_EMAIL);

            String versionName = "21.1.13";
            cardInfo.put(VERSION_KEY, versionName);

            String encodedCardInfo = cardInfo.toString();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            cardEncodedLink = Base64.encodeToString(encodedCardInfo.getBytes(), FLAGS);
        } catch (JSONException e) {
            sLogger.error("JSONException while tyring to create share link");
        }
        // Uri.encode escapes the '+', '/' and '=' characters of standard Base64. It returns null
        // when the JSON step failed and left the link null.
        return Uri.encode(cardEncodedLink);
    }

    /**
     * Decodes a link value made by getShareLink, loads it into the fields, and routes it to one
     * add path. Every early exit and every caught parse error calls the callback with the generic
     * adding-error message and no card ID.
     */
    public void parseSharedLink(String data, final Callback callback) {
        try {
            // Uri.decode returns null for null input, which is the case handled next.
            String sharedLink = Uri.decode(data);
            if (sharedLink == null) {
                sLogger.error("Encoded link is null");
                callback.onComplete(mContext.getResources().getString(
                        R.string.shared_card_error_adding), null);
                return;
            }
            // Base64.decode throws IllegalArgumentException on malformed input. That exception and
            // a JSONException from the next line are both caught at the end.
            String decodedString = new String(Base64.decode(sharedLink, FLAGS));
            JSONObject cardInfo = new JSONObject(decodedString);
            // optString returns an empty string rather than null for a missing key, which is why
            // the check below uses isEmpty.
            mCardTypeId = cardInfo.optString(CARD_TYPE_ID_KEY);
            mCardTypeType = cardInfo.optString(CARD_TYPE_TYPE_KEY);
            mCardClass = cardInfo.optString(CARD_CLASS_KEY);

            // make sure there's a cardTypeId and a cardTypeType in JSON for deep-link.

            if (mCardTypeId.isEmpty() || mCardTypeType.isEmpty()) {
                sLogger.error("Card type ID or card type type is empty");
                callback.onComplete(
                        mContext.getResources().getString(R.string.shared_card_error_adding), null);
                return;
            }

            if (cardInfo.has(CARD_TYPE_NAME_KEY)) {
                mCardTypeName = cardInfo.optString(CARD_TYPE_NAME_KEY);
            }

            if (cardInfo.has(CARD_REGISTRATION_PARAMETERS_KEY)) {
                // The parameters arrive as a string (see getShareLink), so they are parsed a
                // second time into an object.
                mParameters =
                        new JSONObject(cardInfo.optString(CARD_REGISTRATION_PARAMETERS_KEY));
            }

            if (cardInfo.has(CARD_REGISTRATION_LINK_KEY)) {
                mCardAppLaunchUrl = cardInfo.optString(CARD_REGISTRATION_LINK_KEY);
            }

            if (cardInfo.has(CARD_TYPE_SYSTEM_KEY)) {
                mCardTypeSystem = cardInfo.optString(CARD_TYPE_SYSTEM_KEY);
            }

            if (cardInfo.has(RESOURCE_IDENTIFIERS_KEY)) {
                // optJSONArray yields null when the value is not an array, and the reformatting is
                // skipped in that case.
                mResourceIdentifiers = cardInfo.optJSONArray(RESOURCE_IDENTIFIERS_KEY);
                if (mResourceIdentifiers != null) {
                    // Rewrites the paths and adds image lists in place before any request body is
                    // built from these identifiers.
                    formatResourceIdentifiersFromParsedLink();
                }
            }

            if (cardInfo.has(SUBSCRIPTION_PARAMETERS_KEY)) {
                // has "subscription_parameters" if there are subscription parameters
                mSubscriptionParameters =
                        cardInfo.optJSONObject(SUBSCRIPTION_PARAMETERS_KEY);
            }

            // Routing order: non-empty business parameters or a QUERY type take the parameter
            // route; otherwise a link takes the app-launch-URL route; otherwise the single-card
            // route. For example, a STANDARD card with parameters {} and a link takes the second
            // route.
            if ((mParameters != null && mParameters.length() > 0) ||
                    mCardTypeType.equals("QUERY")) {
                addSharedCardBasedOnParameters(callback);
            } else if (mCardAppLaunchUrl != null) {
                addSharedCardBasedOnAppLaunchUrl(callback);
            } else {
                // card type with no business parameter and no appLaunchUrl so is supposed to be
                // a single-card card type
                addSharedWelcomeCard(callback);
            }
        } catch (JSONException | IllegalArgumentException e) {
            sLogger.error("{} while parsing card-share link", e.getClass().getSimpleName());
            callback.onComplete(mContext.getResources().getString(R.string.shared_card_error_adding),
                    null);
        }
    }

    /**
     * Looks up local cards of the shared type. Only when exactly one exists is it reported with
     * its ID; zero or several lead to subscribing to the type.
     */
    private void addSharedWelcomeCard(final Callback callback) {
        // Check if user already has card for this card type.
        ModelHelper.getCardsWithCardTypeId(mCardTypeId, cards -> {
            if (cards.size() == 1) {
                Card card = cards.get(0);

                // Card already exists so let user know and navigate to that card.
                callback.onComplete(
                        mContext.getResources().getString(R.string.shared_card_exists),
                        card.getCardId());
            } else {
                // Hasn't single-instance card for this card type so subscribe to the shared
                // card.
                subscribeSharedCard(callback);
            }
        });
    }

    /**
     * Looks up a local card matching both the business IDs and the type. If none matches, the
     * action depends on the card type.
     */
    private void addSharedCardBasedOnParameters(final Callback callback) {
        // Get sorted list of business IDs.
        JSONObject businessIdsList = JsonUtils.getSortedBusinessIds(mParameters);

        // Check if user already has card for this card type and parameters.
        String businessIdsString = JsonUtils.getModifiedBusinessIds(businessIdsList);
        // The string built from the sorted IDs, together with the type ID, is the lookup key for
        // existing cards.
        ModelHelper.getCardsWithBusinessIdParametersAndCardTypeId(businessIdsString, mCardTypeId,
                cards -> {
                    // Exactly one match counts as an existing card. Zero or several matches fall
                    // through to registering or subscribing.
                    if (cards.size() == 1) {
                        Card card = cards.get(0);

                        // Card already exists so let user know and navigate to that card.
                        callback.onComplete(mContext.getResources().getString(
                                R.string.shared_card_exists), card.getCardId());
                    } else {
                        // Hasn't a card for this card type with these parameters so will
                        // check the card type after which card will be added.
                        JSONObject requestBody = new JSONObject();

                        // STANDARD registers directly without a subscription check. TEMPLATE
                        // builds its own body and goes through a subscription check first. Every
                        // other type, including QUERY, only subscribes to the type.
                        switch (mCardTypeType) {
                            case "STANDARD":
                                registerSharedCard(CARD_REGISTRATION_URL,
                                        getStandardCardTypeRequestBody(), false, callback);
                                break;
                            case "TEMPLATE":
                                try {
                                    // Here the parameters go in as a nested object, unlike the
                                    // string form used inside the link.
                                    requestBody.put(CARD_REGISTRATION_PARAMETERS_KEY,
                                            mParameters);
                                    requestBody.put("method", "REGISTER");
                                    // An unnamed template with a link sends the link. Otherwise it
                                    // sends templateName, which org.json drops when the name is
                                    // null.
                                    if (mCardTypeName == null && mCardAppLaunchUrl != null) {
                                        requestBody.put(CARD_REGISTRATION_LINK_KEY,
                                                mCardAppLaunchUrl);
                                    } else {
                                        requestBody.put("templateName", mCardTypeName);
                                    }
                                    subscribeAndRegisterSharedCard(requestBody.toString(),
                                            callback);
                                } catch (JSONException e) {
                                    sLogger.error("JSONException while trying to create " +
                                            "body for registering shared card.");
                                }
                                break;
                            default:
                                subscribeSharedCard(callback);
                                break;
                        }
                    }
                });
    }

    private void addSharedCardBasedOnAppLaunchUrl(final Callback callback) {
        // Matches existing cards on both the launch URL and the type ID. One match is reported;
        // otherwise a STANDARD-style registration is sent.
        ModelHelper.getCardsWithAppLaunchUrlAndCardTypeId(mCardAppLaunchUrl, mCardTypeId,
                cards -> {
                    if (cards.size() == 1) {
                        Card card = cards.get(0);

                        // Card already exists so let user know and navigate to that card.
                        callback.onComplete(mContext.getResources().getString(
                                R.string.shared_card_exists), card.getCardId());
                    } else {
                        registerSharedCard(CARD_REGISTRATION_URL,
                                getStandardCardTypeRequestBody(), false, callback);
                    }
                });
    }

    /**
     * Registers a TEMPLATE card, subscribing to its type first when needed. A null subscription
     * record is reported as missing permission, and nothing is registered in that case.
     */
    private void subscribeAndRegisterSharedCard(final String registerCardRequestBody,
                                                final Callback callback) {
        mSubscriptionsRepository.getSubscription(mCardTypeId, subscription -> {
            if (subscription != null) {
                if (subscription.subscribed) {
                    // User is already subscribed to card type. Register the card.
                    registerSharedCard(CARD_REGISTRATION_TEMPLATED_URL,
                            registerCardRequestBody, true, callback);
                } else {
                    // User isn't subscribed so will subscribe and then register
                    // the card.
                    mSubscriptionsRepository.subscribeOrUnsubscribe(mCardTypeId,
                            true, null,
                            new SubscriptionsRepository.SetOperationCallback() {
                                @Override
                                public void onSuccess() {
                                    registerSharedCard(CARD_REGISTRATION_TEMPLATED_URL,
                                            registerCardRequestBody, true, callback);
                                }

                                @Override
                                public void onFailureOrBadResponse(
                                        boolean isPermanentlyMissing) {
                                    callback.onComplete(
                                            mContext.getResources().getString(
                                                    R.string.
                                                            shared_card_error_subscribing),
                                            null);
                                }
                            });
                }
            } else {
                callback.onComplete(mContext.getResources().getString(
                        R.string.shared_card_no_permission_subscribing),
                        null);
            }
        });
    }

    /**
     * Subscribes to the card type with the link's subscription parameters. Unlike
     * subscribeAndRegisterSharedCard, a null record here leads to subscribing rather than a
     * permission message.
     */
    private void subscribeSharedCard(final Callback callback) {
        sLogger.info("Subscribing to shared card");

        mSubscriptionsRepository.getSubscription(mCardTypeId, subscription -> {
            // Both a missing record and an inactive subscription lead to a subscribe call; only an
            // active subscription is reported as already subscribed.
            if (subscription == null || !subscription.subscribed) {
                JSONArray subscriptionParametersJSONArray =
                        getSubscriptionParametersArray();
                mSubscriptionsRepository.subscribeOrUnsubscribe(mCardTypeId, true,
                        subscriptionParametersJSONArray,
                        new SubscriptionsRepository.SetOperationCallback() {
                            @Override
                            public void onSuccess() {
                                callback.onComplete(mContext.getResources().getString(
                                        R.string.shared_card_subscribed), null);
                            }

                            @Override
                            public void onFailureOrBadResponse(
                                    boolean isPermanentlyMissing) {
                                callback.onComplete(mContext.getResources().getString(
                                        R.string.shared_card_error_subscribing), null);
                            }
                        });
            } else {
                callback.onComplete(mContext.getResources().getString(
                        R.string.shared_card_subscription_already_subscribed), null);
            }
        });
    }

    /**
     * Posts the body to the given registration URL and maps the result to a single callback
     * message. isSubscribed only changes how a 200 response is reported.
     */
    private void registerSharedCard(String cardRegistrationUrl, String requestBody,
                                    final boolean isSubscribed, final Callback callback) {
        sLogger.info("Registering shared card");
        NetworkingHelper.registerCard(cardRegistrationUrl, requestBody,
                new NetworkingHelper.Callback() {
                    @Override
                    public void onSuccess(String responseData) {
                        if (responseData == null) {
                            sLogger.error("Received null response while trying to register card.");
                            callback.onComplete(mContext.getResources().getString(
                                    R.string.shared_card_error_registering), null);
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(responseData);
                            // responseCode is compared as a string, and a missing key gives an
                            // empty string, which falls to the error branch.
                            String responseCode = jsonObject.optString("responseCode");
                            // 201 means a new card. 200 means one already existed. Any other code
                            // is reported as a registration error.
                            if (responseCode.equals("201")) {
                                callback.onComplete(mContext.getResources().getString(
                                        R.string.shared_card_registered), null);
                            } else if (responseCode.equals("200")) {
                                // Card already exists. Let user know and navigate to the card.
                                if (isSubscribed) {
                                    callback.onComplete(mContext.getResources().getString(
                                            R.string.shared_card_registered), null);
                                } else {
                                    // Passes the server's card ID so the caller can navigate to
                                    // it. It is an empty string if the response has no cardId.
                                    String cardId = jsonObject.optString("cardId");
                                    callback.onComplete(
                                            mContext.getResources().getString(R.string.shared_card_exists),
                                            cardId);
                                }
                            } else {
                                callback.onComplete(mContext.getResources().getString(
                                        R.string.shared_card_error_registering), null);
                            }
                        } catch (JSONException e) {
                            sLogger.error(
                                    "JSONException while parsing response to request to register " +
                                            "shared card");
                            callback.onComplete(mContext.getResources().getString(
                                    R.string.shared_card_error_registering), null);
                        }
                    }

                    @Override
                    public void onFailureOrBadResponse(boolean isNetworkFailure) {
                        callback.onComplete(mContext.getResources().getString(
                                R.string.shared_card_error_registering), null);
                    }
                });
    }

    /**
     * Builds the body for STANDARD and app-launch-URL registrations. Keys whose values are null
     * are left out by org.json. Returns null if a JSONException occurs.
     */
    private String getStandardCardTypeRequestBody() {
        String requestBody = null;
        JSONObject requestBodyJsonObject = new JSONObject();
        try {
            // On the receiving side these are the identifiers already reformatted by
            // formatResourceIdentifiersFromParsedLink.
            requestBodyJsonObject.put(RESOURCE_IDENTIFIERS_KEY, mResourceIdentifiers);
            if (mCardAppLaunchUrl != null) {
                requestBodyJsonObject.put(CARD_REGISTRATION_LINK_KEY, mCardAppLaunchUrl);
            }
            requestBodyJsonObject.put(CARD_TYPE_SYSTEM_KEY, mCardTypeSystem);
            requestBody = requestBodyJsonObject.toString();
        } catch (JSONException e) {
            sLogger.error("JSONException while trying to create body for registering shared card.");
        }
        return requestBody;
    }

    /**
     * Converts the flat subscription-parameter object into name/value entries. For example,
     * {"a":1,"b":"x"} becomes [{"name":"a","value":1},{"name":"b","value":"x"}], in the order
     * keys() returns them. It returns null when the link had no such object, and that null is
     * passed on to the subscribe call.
     */
    private JSONArray getSubscriptionParametersArray() {
        if (mSubscriptionParameters == null) {
            return null;
        }

        JSONArray subscriptionParametersJSONArray = new JSONArray();
        Iterator<String> parameterKeysIterator = mSubscriptionParameters.keys();
        while (parameterKeysIterator.hasNext()) {
            JSONObject parametersJsonObject = new JSONObject();
            String parameterKey = parameterKeysIterator.next();
            try {
                parametersJsonObject.put("name", parameterKey);
                parametersJsonObject.put("value", mSubscriptionParameters.opt(parameterKey));
            } catch (JSONException e) {
                sLogger.error("Error creating subscription parameters JSON");
            }
            // Added even after a failed put, so the array has one entry per key.
            subscriptionParametersJSONArray.put(parametersJsonObject);
        }

        return subscriptionParametersJSONArray;
    }

    /**
     * @return the card's resource identifiers, each with its "path" and its "imageMappings" as
     *         a JSON string.
     */
    private JSONArray getResourceIdentifiersWhenCreatingLink(CardManifest cardManifest) {
        JSONArray resourceIdentifiersJsonArray = new JSONArray();

        // The output keeps the manifest's order, and an identifier whose put fails is left out.
        for (ResourceIdentifier resourceIdentifier : cardManifest.resourceIdentifiers) {
            Gson gson = new Gson();
            JSONObject resourceIdentifierJsonObject = new JSONObject();
            try {
                // imageMappings is serialized to a JSON string rather than nested, so the
                // receiving side must parse it again.
                String imageMappingsJson = gson.toJson(resourceIdentifier.imageMappings);
                resourceIdentifierJsonObject.put(RESOURCE_IDENTIFIER_PATH_KEY,
                        resourceIdentifier.path);
                resourceIdentifierJsonObject.put(RESOURCE_IDENTIFIER_IMAGE_MAPPINGS_KEY,
                        imageMappingsJson);
                resourceIdentifiersJsonArray.put(resourceIdentifierJsonObject);
            } catch (JSONException e) {
                sLogger.error("JSONException while trying to create resource identifiers json");
            }
        }
        return resourceIdentifiersJsonArray;
    }

    /**
     * For each parsed resource identifier, keeps only the part of the path starting at the
     * second forward slash. Also, the images will be in a list of the 'original' values located
     * in the "imageMappings".
     */
    private void formatResourceIdentifiersFromParsedLink() {
        // Each identifier is changed in place inside mResourceIdentifiers. A JSONException affects
        // only the current identifier.
        for (int i = 0; i < mResourceIdentifiers.length(); i++) {
            try {
                JSONObject resourceIdentifier = mResourceIdentifiers.optJSONObject(i);

                String pathValue = resourceIdentifier.optString(RESOURCE_IDENTIFIER_PATH_KEY);
                // For example, "/a/b/c" becomes "/b/c". "/abc" has no second slash and is left as
                // is, and so is a path without a leading slash.
                if (!pathValue.isEmpty() && pathValue.startsWith("/")) {
                    int startIndex = pathValue.indexOf("/", 1);
                    if (startIndex != -1) {
                        String newPathValue = pathValue.substring(startIndex);
                        resourceIdentifier.put(RESOURCE_IDENTIFIER_PATH_KEY, newPathValue);
                    }
                }

                List<String> resourceIdentifierImages = new ArrayList<>();
                // Accepts imageMappings either as a real array or as the string form written by
                // getResourceIdentifiersWhenCreatingLink.
                JSONArray resourceIdentifierImageMappings =
                        resourceIdentifier.optJSONArray(RESOURCE_IDENTIFIER_IMAGE_MAPPINGS_KEY);
                if (resourceIdentifierImageMappings == null) {
                    Object parsedImageMappings = new JSONTokener(resourceIdentifier.optString(
                            RESOURCE_IDENTIFIER_IMAGE_MAPPINGS_KEY, "null")).nextValue();
                    if (parsedImageMappings instanceof JSONArray) {
                        resourceIdentifierImageMappings = (JSONArray) parsedImageMappings;
                    }
                }
                if (resourceIdentifierImageMappings != null) {
                    for (int j = 0; j < resourceIdentifierImageMappings.length(); j++) {
                        // getJSONObject throws if an entry is not an object. The catch then skips
                        // the images key for this identifier, but keeps the path change already
                        // made.
                        JSONObject imageJSONObject = resourceIdentifierImageMappings.getJSONObject(j);
                        // A mapping without "original" contributes an empty string, so the list
                        // always holds one entry per mapping.
                        String original = imageJSONObject.optString("original");
                        resourceIdentifierImages.add(original);
                    }
                }
                resourceIdentifier.put(RESOURCE_IDENTIFIER_IMAGES_KEY, resourceIdentifierImages);
            } catch (JSONException e) {
                sLogger.error("JSONException while formatting resource identifier");
            }
        }
    }

    public interface Callback {
        /**
         * messageToUser is resolved resource text. cardId is non-null only when the result is an
         * existing card the caller can navigate to.
         */
        void onComplete(String messageToUser, String cardId);
    }
}
