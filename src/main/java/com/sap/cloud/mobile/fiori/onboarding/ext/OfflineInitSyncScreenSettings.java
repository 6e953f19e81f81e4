/*
 * Immutable holder of the initial-sync screen's header and description, copied from a Builder at
 * build(). Both are null unless set, and build() can be called again to get further independent
 * objects.
 */
package com.sap.cloud.mobile.fiori.onboarding.ext;

/**
 * Settings of the offline initial-sync screen, built through Builder. A null text keeps the layout's text.
 */
public class OfflineInitSyncScreenSettings {
    /**
     * This class stands alone rather than extending the offline error settings, and it has no
     * button text.
     */
    private final String headerText;
    private final String description;

    private OfflineInitSyncScreenSettings(Builder builder) {
        this.headerText = builder.headerText;
        this.description = builder.description;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getDescription() {
        return description;
    }

    public static class Builder {
        private String headerText;
        private String description;

        public Builder setHeaderText(String headerText) {
            this.headerText = headerText;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public OfflineInitSyncScreenSettings build() {
            return new OfflineInitSyncScreenSettings(this);
        }
    }
}
