package com.sap.content2go.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.Group;
import com.sap.content2go.model.json.CardAttributesJson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationModel {

    private static final Logger sLogger = LoggerFactory.getLogger(LocationModel.class);

    private Geocoder mGeocoder;
    private GeofencingClient mGeofencingClient;
    private FusedLocationProviderClient mLocationClient;

    private List<AdminDefinedCardLocation> mAdminLocations = new CopyOnWriteArrayList<>();
    private List<UserDefinedCardLocation> mUserLocations = new ArrayList<>();
    private ArrayList<CardLocation> mLocationsWithPendingGeofenceRequests;

    private Callback mPendingSearchCallback;
    private CurrentLocationCallback mPendingCurrentLocationCallback;


    public interface Callback {
        void onComplete(List<String> cardIds);
    }

    public interface CurrentLocationCallback {
        /**
         * @param address the address at the current location. Null if no address found.
         * @param latitude the latitude of the current location.
         * @param longitude the longitude of the current location.
         */
        void onSuccess(String address, double latitude, double longitude);
        void onFailure();
    }

    public LocationModel(Context context) {
        mGeocoder = new Geocoder(context);
        mGeofencingClient = LocationServices.getGeofencingClient(context);
        mLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mLocationsWithPendingGeofenceRequests = new ArrayList<>();
    }

    /**
     * Should be called after making secure store available. Inits member data.
     */
    public void onSecureStoreOpened() {
        AppExecutors.doOnDiskThread(() -> {
            // Locations are loaded only while the list is still empty, so repeated calls do not
            // add duplicates. The work is asynchronous, so both lists may still be empty right
            // after this method returns.
            if (mAdminLocations == null || mAdminLocations.isEmpty()) {
                for (Card card : ModelHelper.getAllCards()) {
                    List<String> locationStringList =
                            CardAttributesJson.getAttributesList(card.getCardId(), "coordinates");
                    // Each entry of the "coordinates" attribute is parsed into the same class that
                    // getCoordinatesString serializes.
                    for (String coordinatesString : locationStringList) {
                        AdminDefinedCardLocation location =
                                new Gson().fromJson(coordinatesString, AdminDefinedCardLocation.class);
                        mAdminLocations.add(location);
                    }
                }
            }

            if (mUserLocations == null || mUserLocations.isEmpty()) {
                String locationsString = FileSystemUtils.getUserDefinedLocations();
                Type listType = new TypeToken<ArrayList<UserDefinedCardLocation>>(){}.getType();
                // Gson returns null for a null or empty string, which the check below turns into
                // an empty list.
                mUserLocations = new Gson().fromJson(locationsString, listType);
                if (mUserLocations == null) {
                    mUserLocations = new ArrayList<>();
                }
            }
        });
    }

    /**
     * Clears all locations and pending requests.
     */
    public void reset() {
        List<String> requestIds = new ArrayList<>();
        for (AdminDefinedCardLocation location : mAdminLocations) {
            requestIds.add(location.getRequestId());
        }
        for (UserDefinedCardLocation location : mUserLocations) {
            requestIds.add(location.getRequestId());
        }
        deleteGeofences(requestIds);
        mAdminLocations = new CopyOnWriteArrayList<>();
        mUserLocations = new ArrayList<>();
        mLocationsWithPendingGeofenceRequests = new ArrayList<>();
        mPendingSearchCallback = null;
        mPendingCurrentLocationCallback = null;
        // This writes the now-empty user list to disk so the stored locations are cleared as well.
        persistUserDefinedLocations();
    }

    /**
     * Gets the string representation of the current location. The callback will be
     * called when the result is ready.
     * @param context Context.
     * @param askForPermission A Runnable that will be run if permission is not granted.
     */
    public void getCurrentLocation(Context context,
                                   Runnable askForPermission,
                                   CurrentLocationCallback callback) {
        // Only one request is held. A second call before the first completes replaces it, and the
        // first callback is never invoked. Without permission, the callback waits until
        // onLocationPermissionGranted is called.
        mPendingCurrentLocationCallback = callback;
        doPendingTasksIfPermissionGranted(context, askForPermission);
    }

    /**
     * @param callback The code to run when nearby cards are found. No cards will be included if there
     *           aren't any.
     * @param askForPermission A Runnable that will be run if permission is not granted
     */
    public void getNearbyCards(Context context, Callback callback, Runnable askForPermission) {
        // Same single-slot rule as the current-location request: a newer callback replaces an
        // unanswered one.
        mPendingSearchCallback = callback;
        doPendingTasksIfPermissionGranted(context, askForPermission);
    }

    /**
     * Adds the card to the list of locations that an admin has defined for the card. The location
     * is specified by a string address, which is converted to lat/long coordinates behind the scenes.
     * @param context Context
     * @param cardId Card ID of the card for which this admin location is being added.
     * @param newCardTitle Title of the card for which this admin location is being added.
     * @param newAddresses The strings of addresses to add to the corresponding card.
     * @param askForPermission A Runnable that will be run if permission is not granted
     */
    public void addOrUpdateAdminLocations(Context context, String cardId, String newCardTitle,
                                         List<String> newAddresses, Runnable askForPermission) {
        // This runs off the calling thread because each new address is geocoded with a blocking
        // call.
        AppExecutors.doOnBackgroundThread(() -> {
            // Collect the existing locations of this card and their addresses
            List<AdminDefinedCardLocation> locationsToRemove = new ArrayList<>();
            List<String> retainedAddresses = new ArrayList<>();
            for (AdminDefinedCardLocation location : mAdminLocations) {
                if (location.cardId != null && location.cardId.equals(cardId)) {
                    locationsToRemove.add(location);
                    retainedAddresses.add(location.address);
                }
            }

            List<AdminDefinedCardLocation> copyLocationsToRemove = new ArrayList<>();
            for (AdminDefinedCardLocation location : locationsToRemove) {
                boolean titleChanged;
                boolean deleteLocation = !newAddresses.contains(location.address);
                // A null title counts as unchanged only when the stored title is also null.
                if (newCardTitle == null) {
                    titleChanged = location.cardTitle != null;
                } else {
                    titleChanged = !newCardTitle.equals(location.cardTitle);
                }
                // Each existing location has one of three outcomes. If its address is still wanted
                // and the title is the same, it is left untouched. If the address is kept but the
                // title is new, it is removed here and re-added below. If the address is no longer
                // wanted, it is removed.
                if (titleChanged && !deleteLocation) {
                    // add a new location below because we're changing the card title
                    copyLocationsToRemove.add(location);
                    retainedAddresses.remove(location.address);
                } else if (deleteLocation) {
                    copyLocationsToRemove.add(location);
                }
            }

            // This changes the caller's list, so that list must be modifiable. Example: existing
            // addresses A and B, new list B and C, title unchanged. A is deleted, B is kept, and
            // the list shrinks to C, which is the only address geocoded below. If the title
            // changed, B was dropped from retainedAddresses, so it stays in the list and is
            // re-created with the new title.
            newAddresses.removeAll(retainedAddresses);

            for (AdminDefinedCardLocation location : copyLocationsToRemove) {
                mAdminLocations.remove(location);
                deleteGeofences(Collections.singletonList(location.getRequestId()));
            }

            for (String address : newAddresses) {
                AdminDefinedCardLocation geofenceToAdd = createLocation(cardId, newCardTitle, address);
                // An address that cannot be geocoded gets no location and no geofence, and it is
                // not retried.
                if (geofenceToAdd == null) {
                    sLogger.error("Failed to get coordinates for address. Skipping geofence for this address");
                    continue;
                } else {
                    mAdminLocations.add(geofenceToAdd);
                    synchronized (this) {
                        mLocationsWithPendingGeofenceRequests.add(geofenceToAdd);
                    }
                    // This is called once per address, and each call flushes everything pending so
                    // far.
                    doPendingTasksIfPermissionGranted(context, askForPermission);
                }
            }
        });
    }

    /**
     * Adds or updates a user-defined location for a rich card or subscription card (see param descriptions)
     * @param context Context
     * @param cardTypeId Corresponds to card type ID for rich cards. For subscription cards, this must
     *                   correspond to the card type ID for all instances of the subscription card.
     * @param flavorId Corresponds to flavor ID for subscription cards. Must correspond to the flavor
     *                 ID for all instances of the subscription card. Null for rich cards.
     * @param address Address
     * @param latitude Latitude
     * @param longitude Longitude
     * @param rangeInMeters Range in meters for which the user will be alerted if they are nearby
     * @param enabled Should geofence be active or not?
     * @param askForPermission A Runnable that will be run if permission is not granted
     */
    public void addOrUpdateUserLocation(Context context, String cardTypeId, String flavorId,
                                        String address, double latitude, double longitude, int rangeInMeters,
                                        boolean enabled, Runnable askForPermission) {
        boolean updateGeofence = true;
        for (UserDefinedCardLocation locationToCheck : mUserLocations) {
            // For subscription, also need to check flavor ID, but for rich cards the flavor ID is null
            // and it's ok to not check it.
            boolean containsFlavorId = flavorId == null || flavorId.equals(locationToCheck.flavorId);

            if (containsFlavorId && locationToCheck.cardTypeId != null
                    && locationToCheck.cardTypeId.equals(cardTypeId)) {
                // Located the UserDefinedCardLocation
                boolean updateCoordinates = !areFloatingPointNumbersEqual(locationToCheck.latitude, latitude)
                        || !areFloatingPointNumbersEqual(locationToCheck.longitude, longitude);
                // Any change to the coordinates, address, enabled state or range rebuilds the
                // geofence. Otherwise nothing is removed or saved.
                updateGeofence = updateCoordinates || !locationToCheck.address.equals(address)
                        || locationToCheck.enabled != enabled
                        || locationToCheck.rangeInMeters != rangeInMeters;
                if (updateGeofence) {
                    sLogger.info("Updating existing user-defined location");
                    // Remove old geofence
                    deleteGeofences(Collections.singletonList(locationToCheck.getRequestId()));
                    // Replace location's data
                    locationToCheck.address = address;
                    locationToCheck.latitude = latitude;
                    locationToCheck.longitude = longitude;
                    locationToCheck.rangeInMeters = rangeInMeters;
                    locationToCheck.enabled = enabled;
                    // A disabled location has its old geofence removed and gets no new one, but it
                    // stays stored with its data.
                    if (locationToCheck.enabled) {
                        synchronized (this) {
                            mLocationsWithPendingGeofenceRequests.add(locationToCheck);
                        }
                        doPendingTasksIfPermissionGranted(context, askForPermission);
                    }
                    persistUserDefinedLocations();
                } else {
                    sLogger.info("User-defined location unchanged. Skipping update.");
                }
                return;
            }
        }
        // This is a new UserDefinedCardLocation
        sLogger.info("Adding new user-defined location");
        UserDefinedCardLocation newLocation = new UserDefinedCardLocation(
                cardTypeId, flavorId, address, latitude, longitude, rangeInMeters, enabled);
        mUserLocations.add(newLocation);
        if (enabled) {
            synchronized (this) {
                mLocationsWithPendingGeofenceRequests.add(newLocation);
            }
            doPendingTasksIfPermissionGranted(context, askForPermission);
        }
        persistUserDefinedLocations();
    }

    public UserDefinedCardLocation getUserLocation(String cardTypeId, String flavorId) {
        for (UserDefinedCardLocation locationToCheck : mUserLocations) {
            // First check card type ID match
            if (locationToCheck.cardTypeId != null && locationToCheck.cardTypeId.equals(cardTypeId)) {
                // Then also check flavor ID if there is one
                boolean containsFlavorId = flavorId == null || flavorId.equals(locationToCheck.flavorId);
                if (containsFlavorId) {
                    return locationToCheck;
                }
            }
        }
        return null;
    }

    private void doPendingTasksIfPermissionGranted(Context context, Runnable askForPermission) {
        // This runs every pending task, not just the caller's. One granted check also flushes
        // searches, location requests and geofences queued by earlier calls.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onLocationPermissionGranted(context);
        } else {
            askForPermission.run();
        }
    }

    /**
     * Should be called when the location permission is granted.
     */
    public void onLocationPermissionGranted(Context context) {
        try {
            // The order is pending search, current-location request, then geofences. A
            // SecurityException from an earlier step skips the later ones, and whatever was
            // skipped stays pending until the next call.
            handlePendingSearch();
            handlePendingCurrentLocationRequest();
            addPendingGeofences(context);
        } catch (SecurityException e) {
            sLogger.error("SecurityException when trying to add geofence");
        }
    }

    /**
     * Calls the mPendingSearchCallback with nearbyCards.
     * Assumes that we already have ACCESS_FINE_LOCATION permission.
     */
    private void handlePendingSearch() throws SecurityException {
        if (mPendingSearchCallback == null) {
            return;
        }

        Task<Location> task = mLocationClient.getLastLocation();
        // On failure the callback is neither called nor cleared. It runs on a later successful
        // attempt or is replaced by the next search.
        task.addOnFailureListener(e -> sLogger.error("Failed to get current location"));
        task.addOnSuccessListener(location -> {
            List<String> nearbyCards = new ArrayList<>();
            // getLastLocation yields null when no recent fix exists, and the callback then
            // receives an empty list. A card can appear more than once when several of its
            // locations are in range.
            if (location != null) {
                List<CardLocation> cardLocations = new ArrayList<>(mAdminLocations);
                for (UserDefinedCardLocation userLocation : mUserLocations) {
                    if (userLocation.enabled) {
                        cardLocations.add(userLocation);
                    }
                }
                for (CardLocation cardLocation : cardLocations) {
                    String cardId = cardLocation.cardId;
                    String cardTypeId = cardLocation.cardTypeId;
                    String flavorId = cardLocation.flavorId;
                    if (flavorId == null) {
                        // Provide unique name for the location, not important what it is as long as different
                        // enough from other user locations
                        flavorId = cardTypeId != null ? cardTypeId : cardId;
                    }
                    Location cardLocationLocation = new Location(flavorId);
                    cardLocationLocation.setLatitude(cardLocation.latitude);
                    cardLocationLocation.setLongitude(cardLocation.longitude);
                    Location currentLocation = new Location("currentLocation");
                    currentLocation.setLatitude(location.getLatitude());
                    currentLocation.setLongitude(location.getLongitude());
                    // Both the distance and the range are in meters.
                    if (cardLocationLocation.distanceTo(currentLocation) <= getRangeOfLocation(cardLocation)) {
                        if (cardId != null) {
                            // Admin-defined card location
                            nearbyCards.add(cardId);
                        } else if (cardTypeId != null) {
                            if (cardLocation.flavorId != null) {
                                // Card with subscription type (flavor)
                                Group group = ModelHelper.getGroup(cardLocation.flavorId);
                                if (group != null) {
                                    nearbyCards.addAll(group.getCardIdsAsList());
                                }
                            } else {
                                // Rich card
                                for (Card card : ModelHelper.getAllCards()) {
                                    if (card.getCardTypeId().equals(cardTypeId)) {
                                        nearbyCards.add(card.getCardId());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (mPendingSearchCallback != null) {
                mPendingSearchCallback.onComplete(nearbyCards);
                mPendingSearchCallback = null;
            }
        });
    }

    /**
     * Calls the mPendingCurrentLocationCallback with the address of the current location.
     * Assumes that we already have ACCESS_FINE_LOCATION permission.
     */
    private void handlePendingCurrentLocationRequest() throws SecurityException {
        if (mPendingCurrentLocationCallback == null) {
            return;
        }

        Task<Location> task = mLocationClient.getLastLocation();
        task.addOnFailureListener(e -> onGetCurrentLocationFailure());
        task.addOnSuccessListener(location -> {
            if (location == null) {
                onGetCurrentLocationFailure();
                return;
            }

            // First, get the coordinates
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // Then convert the coordinates to a string address
            try {
                // This is a blocking lookup made inside the task listener, which runs on the main
                // thread when no executor is given.
                List<Address> addresses =
                        mGeocoder.getFromLocation(latitude, longitude, 1);
                String addressString = null;
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    // getMaxAddressLineIndex is inclusive, hence the <= comparison. Lines "1 Main
                    // St" and "Springfield" become "1 Main St, Springfield". An index of -1 adds
                    // no lines and yields an empty string.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                    }
                    addressString = TextUtils.join(", ", addressFragments);
                }

                if (mPendingCurrentLocationCallback != null) {
                    mPendingCurrentLocationCallback.onSuccess(addressString, latitude, longitude);
                    mPendingCurrentLocationCallback = null;
                }
            } catch (IOException e) {
                // On this path the callback gets onFailure.
                sLogger.error("IOException getting string address of current location");
                onGetCurrentLocationFailure();
            }
        });
    }

    private void onGetCurrentLocationFailure() {
        sLogger.error("Failed to get current location");
        if (mPendingCurrentLocationCallback != null) {
            mPendingCurrentLocationCallback.onFailure();
            mPendingCurrentLocationCallback = null;
        }
    }

    /**
     * Adds geofences for all the card locations that don't have geofences yet.
     */
    private synchronized void addPendingGeofences(Context context) throws SecurityException {
        for (CardLocation location : mLocationsWithPendingGeofenceRequests) {
            // Set the request ID of the geofence. This is a string to identify this
            // geofence.
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(location.getRequestId())

                    // Set the circular region of this geofence
                    .setCircularRegion(
                            location.latitude,
                            location.longitude,
                            getRangeOfLocation(location)
                    )

                    // The geofence never expires
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)

                    // Only track entering the geofence
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)

                    // Create the geofence
                    .build();

            GeofencingRequest request = new GeofencingRequest.Builder()
                    // Notification to trigger when geofence is created. This means that if the user is inside
                    // this geofence, a notification will be triggered immediately.
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofence(geofence)
                    .build();

            Intent intent = new Intent(context, LocationIntentService.class);
            // EXTRA_CARD_ID is used by an admin location
            if (location.cardId != null) {
                intent.putExtra("EXTRA_CARD_ID", location.cardId);
            } else if (location.cardTypeId != null) {
                // EXTRA_SUBSCRIPTION_CARD_TYPE_ID is used by a user location
                String cardTypeId = location.flavorId != null ? location.flavorId : location.cardTypeId;
                intent.putExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID", cardTypeId);
            }
            intent.putExtra("EXTRA_NOTIFICATION_CARD_TITLE", location.cardTitle);

            // The service receives the intent when the geofence is triggered.
            PendingIntent geofencePendingIntent = PendingIntent.getService(context,
                    location.getRequestId().hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Task<Void> task = mGeofencingClient.addGeofences(request, geofencePendingIntent);
            task.addOnSuccessListener(aVoid -> sLogger.info("Geofence created"));
            task.addOnFailureListener(e -> sLogger.error("Failed to create geofence" + e));
        }
        // The list is cleared once the requests are issued, whatever their outcome. A failed add
        // is only logged and is not retried.
        mLocationsWithPendingGeofenceRequests = new ArrayList<>();
    }

    /**
     * Deletes all the admin-defined locations for the card.
     * @param cardId Card ID of the card for which admin-defined locations are being deleted
     */
    public void deleteAdminDefinedLocations(String cardId) {
        List<AdminDefinedCardLocation> locationsToRemove = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        // Matches are collected first and removed afterwards, since removing while iterating the
        // same list would throw ConcurrentModificationException.
        for (AdminDefinedCardLocation location : mAdminLocations) {
            if (location.cardId != null && location.cardId.equals(cardId)) {
                locationsToRemove.add(location);
                requestIds.add(location.getRequestId());
            }
        }
        mAdminLocations.removeAll(locationsToRemove);
        deleteGeofences(requestIds);
    }

    public void deleteUserDefinedSubscriptionLocations(String cardTypeId) {
        List<UserDefinedCardLocation> locationsToRemove = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        for (UserDefinedCardLocation location : mUserLocations) {
            // This matches by card type only, so every flavor of that type and any rich card of
            // that type are removed.
            if (location.cardTypeId != null && location.cardTypeId.equals(cardTypeId)) {
                locationsToRemove.add(location);
                requestIds.add(location.getRequestId());
            }
        }
        mUserLocations.removeAll(locationsToRemove);
        deleteGeofences(requestIds);
        persistUserDefinedLocations();
    }

    public void deleteUserDefinedSubscriptionFlavorLocations(String flavorId) {
        List<UserDefinedCardLocation> locationsToRemove = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        for (UserDefinedCardLocation location : mUserLocations) {
            if (location.flavorId != null && location.flavorId.equals(flavorId)) {
                locationsToRemove.add(location);
                requestIds.add(location.getRequestId());
            }
        }
        mUserLocations.removeAll(locationsToRemove);
        deleteGeofences(requestIds);
        persistUserDefinedLocations();
    }

    /**
     * Deletes geofences with request IDs specified by requestIds.
     */
    @SuppressWarnings("rawtypes")
    private void deleteGeofences(List<String> requestIds) {
        // An empty list skips the removal call entirely.
        if (requestIds.size() > 0) {
            Task task = mGeofencingClient.removeGeofences(requestIds);
            //noinspection unchecked
            task.addOnSuccessListener(aVoid -> sLogger.info("Geofences removed"));
            //noinspection unchecked
            task.addOnFailureListener(e -> sLogger.error(e.getClass().getSimpleName() + " while trying to remove geofences"));
        }
    }

    /**
     * Gets the JSON representation of the admin-defined card location for the given address.
     * Note that this is a blocking call and will take time to execute. If possible, use an executor
     * for this.
     * @param address Address to convert to string representation
     */
    public String getCoordinatesString(String cardId, String cardTitle, String address) {
        // Returns null when the address cannot be geocoded.
        AdminDefinedCardLocation location = createLocation(cardId, cardTitle, address);
        if (location == null) {
            sLogger.error("Failed to get coordinates for address");
            return null;
        } else {
            return new Gson().toJson(location);
        }
    }

    private AdminDefinedCardLocation createLocation(String cardId, String cardTitle, String address) {
        Address addressObject = getAddressFromString(address);
        if (addressObject == null) {
            sLogger.error("Formatted address is null");
            return null;
        } else {
            return new AdminDefinedCardLocation(
                    cardId, cardTitle, address, addressObject.getLatitude(), addressObject.getLongitude());
        }
    }

    private Address getAddressFromString(String address) {
        if (AppExecutors.currentlyOnMainThread()) {
            sLogger.warn("Getting location of address string on main thread. This is bad for performance!");
        }
        List<Address> results = null;
        try {
            // Up to 10 matches are requested but only the first is used. An IOException is logged
            // and treated as no match.
            results = mGeocoder.getFromLocationName(address, 10);
        } catch (IOException e) {
            sLogger.error("IOException while getting formatted address");
        }
        if (results == null || results.size() < 1) {
            return null;
        }

        return results.get(0);
    }

    private void persistUserDefinedLocations() {
        AppExecutors.doOnDiskThread(() -> {
            String locationsJson = new Gson().toJson(mUserLocations);
            FileSystemUtils.saveUserDefinedLocations(locationsJson);
        });
    }

    private int getRangeOfLocation(CardLocation location) {
        // This is an exact class match rather than instanceof, so only UserDefinedCardLocation
        // itself supplies its own range. Admin locations and anything else use a fixed 500 meters,
        // both for the nearby search and for the geofence radius.
        if (location.getClass().equals(UserDefinedCardLocation.class)) {
            return ((UserDefinedCardLocation) location).rangeInMeters;
        } else {
            return 500;
        }
    }

    private boolean areFloatingPointNumbersEqual(double num1, double num2) {
        // The tolerance is in degrees. 1e-6 of latitude is about 0.11 meters, so smaller moves do
        // not count as new coordinates.
        return Math.abs(num1 - num2) < 1e-6;
    }

    /**
     * Admin locations set cardId only. User locations set cardTypeId and, for subscriptions,
     * flavorId. Code elsewhere tells them apart by which of these is non-null.
     */
    private static class CardLocation {
        protected String cardId;
        protected String cardTypeId;
        protected String flavorId;
        String cardTitle;
        protected String address;
        protected double latitude;
        protected double longitude;

        private CardLocation(String cardId, String cardTypeId, String flavorId, String cardTitle,
                             String address, double latitude, double longitude) {
            this.cardId = cardId;
            this.cardTypeId = cardTypeId;
            this.flavorId = flavorId;
            this.cardTitle = cardTitle;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        protected String getRequestId() {
            // Admin IDs combine the card ID and coordinates, e.g. card "c1" at 37.5, -122.1 gives
            // "c1_37.5,-122.1". User locations have a null cardId, so their IDs take the card type
            // and flavor instead, e.g. "t1_null_37.5,-122.1". Geofences are added and removed by
            // this ID, so it must be built from the same field values both times.
            return (cardId != null ? cardId : cardTypeId + "_" + flavorId) + "_" + latitude + "," + longitude;
        }
    }

    public class AdminDefinedCardLocation extends CardLocation {
        private AdminDefinedCardLocation(
                String cardId, String cardTitle, String address, double latitude, double longitude) {
            super(cardId, null, null, cardTitle, address, latitude, longitude);
        }
    }

    public class UserDefinedCardLocation extends CardLocation {
        private int rangeInMeters;
        private boolean enabled;

        /**
         * @param flavorId Flavor ID for subscription cards (corresponds to subscription type), null for
         *                 rich cards
         */
        private UserDefinedCardLocation(String cardTypeId, String flavorId,
                                        String address, double latitude, double longitude,
                                        int rangeInMeters, boolean enabled) {
            super(null, cardTypeId, flavorId, null, address, latitude, longitude);
            this.rangeInMeters = rangeInMeters;
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getRangeInMeters() {
            return rangeInMeters;
        }
    }
}
