/*
 * Describes a card type a user can subscribe to: its IDs and name, flags for subscribed,
 * subscribable, unsubscribable and hidden, and lists of actions, flavors and parameters. Instances
 * sort by name and then by ID, ignoring case. Equality and hashing use only the card type ID. The
 * copy constructor copies fields one by one but shares the three lists.
 */
package com.sap.content2go.model.entities;

import com.sap.content2go.model.json.SubscriptionFlavor;
import com.sap.content2go.model.json.SubscriptionParameter;

import java.util.ArrayList;
import java.util.Locale;

public class Subscription implements Comparable<Subscription> {
    public String cardTypeId;
    public String cardTypeName;
    public String description;
    public boolean subscribed;
    public String customType;
    public String cardClass;
    public boolean subscribable;
    public boolean hidden;
    public ArrayList<Action> actions;
    public String status;
    public String version;
    public ArrayList<SubscriptionFlavor> flavors;
    public ArrayList<SubscriptionParameter> subscriptionParameters;
    public boolean unsubscribable;
    /**
     * The main constructor always sets this to true, and only direct field writes change it.
     */
    public boolean customTimeAndLocationEnabled;

    public Subscription(String cardTypeId, String cardTypeName, String description, boolean subscribed,
                        String customType, String cardClass, boolean subscribable, boolean hidden,
                        ArrayList<Action> actions, String status, String version, ArrayList<SubscriptionFlavor> flavors,
                        ArrayList<SubscriptionParameter> subscriptionParameters, boolean unsubscribable) {
        this.cardTypeId = cardTypeId;
        this.cardTypeName = cardTypeName;
        this.description = description;
        this.subscribed = subscribed;
        this.customType = customType;
        this.cardClass = cardClass;
        this.subscribable = subscribable;
        this.hidden = hidden;
        // The lists are stored as given, not copied, so the caller's later edits show up here.
        this.actions = actions;
        this.status = status;
        this.version = version;
        this.flavors = flavors;
        this.subscriptionParameters = subscriptionParameters;
        this.unsubscribable = unsubscribable;
        this.customTimeAndLocationEnabled = true;
    }

    /* Copy constructor */
    public Subscription(Subscription tempSubscription) {
        this.cardTypeId = tempSubscription.cardTypeId;
        this.cardTypeName = tempSubscription.cardTypeName;
        this.description = tempSubscription.description;
        this.subscribed = tempSubscription.subscribed;
        this.customType = tempSubscription.customType;
        this.cardClass = tempSubscription.cardClass;
        this.subscribable = tempSubscription.subscribable;
        this.hidden = tempSubscription.hidden;
        // The three lists are shared with the source, so adding or removing an action, flavor or
        // parameter on one subscription changes the other too.
        this.actions = tempSubscription.actions;
        this.status = tempSubscription.status;
        this.version = tempSubscription.version;
        this.flavors = tempSubscription.flavors;
        this.subscriptionParameters = tempSubscription.subscriptionParameters;
        this.unsubscribable = tempSubscription.unsubscribable;
        this.customTimeAndLocationEnabled = tempSubscription.customTimeAndLocationEnabled;
    }

    @Override
    public int compareTo(Subscription comparator) {
        // Lowercases with Locale.ENGLISH so the order doesn't depend on the device's default
        // locale. For example "alpha" sorts before "Beta". When names compare equal, the IDs
        // decide the order.
        int value = cardTypeName.toLowerCase(Locale.ENGLISH).compareTo(comparator.cardTypeName.toLowerCase(Locale.ENGLISH));
        if (value != 0) {
            return value;
        }

        return cardTypeId.toLowerCase(Locale.ENGLISH).compareTo(comparator.cardTypeId.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !other.getClass().equals(Subscription.class)) {
            return false;
        }
        // Only cardTypeId counts here, while compareTo looks at the name first, so two
        // subscriptions can be equal yet compare as nonzero.
        return ((Subscription) other).cardTypeId.equals(cardTypeId);
    }

    @Override
    public int hashCode() {
        // Hashes only cardTypeId, matching equals, which gives 527 plus the ID's hash.
        int result = 17;
        result = 31 * result + cardTypeId.hashCode();
        return result;
    }
}
