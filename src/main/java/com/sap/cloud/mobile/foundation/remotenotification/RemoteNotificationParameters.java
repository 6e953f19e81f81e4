/*
 * Carries the device details sent when registering for remote notifications. Values come either
 * from the no-argument constructor, which leaves everything at its defaults, or from the Builder,
 * whose build calls the private constructor. The device type falls back to "Android" whenever it
 * is unset or null. The capabilities array is cloned on the way in and on the way out, so callers
 * never share the held array.
 */
package com.sap.cloud.mobile.foundation.remotenotification;

/**
 * Parameter holder for registration of remote notification.
 *
 */
public class RemoteNotificationParameters {

    private static final String DEFAULT_DEVICE_TYPE = "Android";

    private String deviceType = DEFAULT_DEVICE_TYPE;
    private String pushGroup = null;
    private String userLocale = null;
    private String timeZone = null;
    private String formFactor = null;

    /**
     * Null means no capabilities were given, and getCapabilities then returns null.
     */
    private Capability[] capabilities = null;

    public RemoteNotificationParameters() {
    }

    /**
     * Reachable only through Builder.build. Every Builder field left unset arrives here as null.
     */
    private RemoteNotificationParameters(String deviceType, String pushGroup, String userLocale, String timeZone,
                                         String formFactor, Capability[] capabilities) {

        this.deviceType = deviceType;
        this.pushGroup = pushGroup;
        this.userLocale = userLocale;
        this.timeZone = timeZone;
        this.formFactor = formFactor;

        // Only null triggers the fallback; an empty string is kept as given.
        if (deviceType == null) {
            this.deviceType = DEFAULT_DEVICE_TYPE;
        }
        // The clone is shallow: the array is new, but the Capability objects are shared. They have
        // no setters, so their values stay fixed.
        this.capabilities = capabilities != null ? capabilities.clone() : null;
    }

    public Capability[] getCapabilities() {
        // Each call returns a fresh copy, so editing the returned array does not change these
        // parameters.
        return this.capabilities != null ? this.capabilities.clone() : null;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getPushGroup() {
        return pushGroup;
    }

    public String getUserLocale() {
        return userLocale;

    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getFormFactor() {
        return formFactor;
    }

    /**
     * A Builder can call build repeatedly, and each call yields a new instance from its current
     * values.
     */
    public static class Builder {

        private String builderDeviceType;
        private String builderPushGroup;
        private String builderUserLocale;
        private String builderTimeZone;
        private String builderFormFactor;
        private Capability[] builderCapabilities;

        public Builder deviceType(String deviceType) {

            this.builderDeviceType = deviceType;

            return this;
        }

        public Builder pushGroup(String pushGroup) {

            this.builderPushGroup = pushGroup;

            return this;
        }

        public Builder userLocale(String userLocale) {

            this.builderUserLocale = userLocale;

            return this;
        }

        public Builder timeZone(String timeZone) {

            this.builderTimeZone = timeZone;

            return this;
        }

        public Builder formFactor(String formFactor) {
            this.builderFormFactor = formFactor;

            return this;

        }

        public Builder capabilities(Capability[] capabilities) {
            // The argument must be non-null; cloning null throws NullPointerException.
            this.builderCapabilities = capabilities.clone();
            return this;
        }

        /**
         * The constructor clones the capabilities again, so later builds from this Builder do not
         * share arrays with earlier results.
         */
        public RemoteNotificationParameters build() {
            return new RemoteNotificationParameters(builderDeviceType, builderPushGroup, builderUserLocale,
                    builderTimeZone, builderFormFactor, builderCapabilities);
        }

    }

    /**
     * A category, name and value triple, all set once in the constructor.
     */
    public static class Capability {
        private String category;
        private String name;
        private String value;

        public String getCategory() {
            return category;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public Capability(String category, String name, String value) {
            this.category = category;
            this.name = name;
            this.value = value;
        }
    }
}
