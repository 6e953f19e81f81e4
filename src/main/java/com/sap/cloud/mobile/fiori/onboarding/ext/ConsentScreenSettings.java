/*
 * Holds the settings for a consent screen: a category, button labels, a screen type and an ordered
 * list of content pages. Instances are built through Builder, which checks each page as it is
 * added, or are restored from a Parcel. writeToParcel and the Parcel constructor must handle the
 * fields in the same order. getDefaultSettings makes a single page from string resources. The
 * screen type is REQUIRED by default in the builder, and the getter also returns REQUIRED when the
 * field is null.
 */
package com.sap.cloud.mobile.fiori.onboarding.ext;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sap.cloud.mobile.onboarding.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ConsentScreenSettings extends ScreenSettings {
    private final String screenCategory;
    private final String allowButtonText;
    private final String denyButtonText;
    private final String nextButtonText;
    private final String previousButtonText;
    private final String skipButtonText;
    private final ScreenType screenType;
    /**
     * Keeps pages in the order they were added; it is filled once, from the builder or the parcel,
     * and exposed read-only.
     */
    private final List<ContentPage> contentPages = new ArrayList<>();

    public static final Creator<ConsentScreenSettings> CREATOR = new Creator<ConsentScreenSettings>() {
        @Override
        public ConsentScreenSettings createFromParcel(Parcel in) {
            return new ConsentScreenSettings(in);
        }

        @Override
        public ConsentScreenSettings[] newArray(int size) {
            return new ConsentScreenSettings[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * would assign strings to the wrong fields. valueOf throws if the stored name is null or not a
     * ScreenType constant.
     */
    protected ConsentScreenSettings(Parcel in) {
        screenCategory = in.readString();
        allowButtonText = in.readString();
        denyButtonText = in.readString();
        nextButtonText = in.readString();
        previousButtonText = in.readString();
        skipButtonText = in.readString();
        screenType = ScreenType.valueOf(in.readString());
        in.readTypedList(contentPages, ContentPage.CREATOR);
    }

    private ConsentScreenSettings(Builder builder) {
        this.screenCategory = builder.screenCategory;
        this.allowButtonText = builder.allowButtonText;
        this.denyButtonText = builder.denyButtonText;
        this.nextButtonText = builder.nextButtonText;
        this.previousButtonText = builder.previousButtonText;
        this.skipButtonText = builder.skipButtonText;
        this.screenType = builder.screenType;
        // The builder's list is copied, so pages added to the builder later do not change this
        // object.
        this.contentPages.addAll(builder.contentPages);
    }

    public String getScreenCategory() {
        return screenCategory;
    }

    public String getAllowButtonText() {
        return allowButtonText;
    }

    public String getDenyButtonText() {
        return denyButtonText;
    }

    public String getNextButtonText() {
        return nextButtonText;
    }

    public String getPreviousButtonText() {
        return previousButtonText;
    }

    public String getSkipButtonText() {
        return skipButtonText;
    }

    public List<ContentPage> getContentPages() {
        // Only the list is read-only; ContentPage has public fields, so the pages themselves can
        // still be changed.
        return Collections.unmodifiableList(contentPages);
    }

    public ScreenType getScreenType() {
        // The field is null only when setScreenType(null) was called on the builder, because the
        // Parcel constructor always yields a constant.
        if (screenType == null) {
            return ScreenType.REQUIRED;
        }
        return screenType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(screenCategory);
        dest.writeString(allowButtonText);
        dest.writeString(denyButtonText);
        dest.writeString(nextButtonText);
        dest.writeString(previousButtonText);
        dest.writeString(skipButtonText);
        // The type is written as its enum name so the Parcel constructor can restore it with
        // valueOf.
        dest.writeString(screenType.name());
        // Each page is written through its own writeToParcel and read back with readTypedList and
        // ContentPage.CREATOR.
        dest.writeTypedList(contentPages);
    }

    public static ConsentScreenSettings getDefaultSettings(Context context) {
        // The page has a title and body from resources but no learn-more label or URL, so it
        // passes the builder's check; all other fields keep the builder defaults, including
        // REQUIRED.
        ContentPage contentPage = new ContentPage(context.getString(R.string.content_title), context.getString(R.string.content_body), null, null);
        return new Builder().addContentPage(contentPage).build();
    }

    public enum ScreenCategory {
        USAGE_DATA_COLLECTION,
        CRASH_REPORT_UPLOAD
    }

    /**
     * Holds one page of consent text, with an optional learn-more label and URL.
     */
    public static class ContentPage implements Parcelable {
        public String title;
        public String content;
        public String learnMore;
        public String learnMoreUrl;
        public static final Creator<ContentPage> CREATOR = new Creator<ContentPage>() {
            @Override
            public ContentPage createFromParcel(Parcel in) {
                return new ContentPage(in);
            }

            @Override
            public ContentPage[] newArray(int size) {
                return new ContentPage[size];
            }
        };

        public ContentPage(String title, String content, String learnMore, String learnMoreUrl) {
            this.title = title;
            this.content = content;
            this.learnMore = learnMore;
            this.learnMoreUrl = learnMoreUrl;
        }

        protected ContentPage(Parcel in) {
            // Unparcelling fails with NullPointerException if the title or content was written as
            // null, although the public constructor accepts nulls.
            title = Objects.requireNonNull(in.readString());
            content = Objects.requireNonNull(in.readString());
            learnMore = in.readString();
            learnMoreUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(content);
            dest.writeString(learnMore);
            dest.writeString(learnMoreUrl);
        }
    }

    public static class Builder {
        public String screenCategory;
        private String allowButtonText;
        private String denyButtonText;
        private String nextButtonText;
        private String previousButtonText;
        public String skipButtonText;
        /**
         * Stays REQUIRED unless setScreenType changes it.
         */
        private ScreenType screenType = ScreenType.REQUIRED;
        private final List<ContentPage> contentPages = new ArrayList<>();

        public Builder setAllowButtonText(String allowButtonText) {
            this.allowButtonText = allowButtonText;
            return this;
        }

        public Builder setScreenCategory(String screenCategory) {
            this.screenCategory = screenCategory;
            return this;
        }

        public Builder setDenyButtonText(String denyButtonText) {
            this.denyButtonText = denyButtonText;
            return this;
        }

        public Builder setNextButtonText(String nextButtonText) {
            this.nextButtonText = nextButtonText;
            return this;
        }

        public Builder setPreviousButtonText(String previousButtonText) {
            this.previousButtonText = previousButtonText;
            return this;
        }

        /**
         * A label without a URL is rejected, while a URL without a label, or neither, is accepted.
         * Example: new ContentPage("T", "C", "More", null) throws IllegalStateException, but ("T",
         * "C", null, null) is added. A null page fails with NullPointerException when its field is
         * read.
         */
        public Builder addContentPage(ContentPage contentPage) {
            if (contentPage.learnMore != null && contentPage.learnMoreUrl == null)
                throw new IllegalStateException("learn more url must be provided together with learn more label");
            this.contentPages.add(contentPage);
            return this;
        }

        public Builder setSkipButtonText(String skipButtonText) {
            this.skipButtonText = skipButtonText;
            return this;
        }

        public Builder setScreenType(ScreenType screenType) {
            this.screenType = screenType;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current state, so one builder can
         * produce several settings.
         */
        public ConsentScreenSettings build() {
            return new ConsentScreenSettings(this);
        }
    }

    public enum ScreenType {
        REQUIRED,
        OPTIONAL,
        FORCE_READ_ALL,
    }
}
