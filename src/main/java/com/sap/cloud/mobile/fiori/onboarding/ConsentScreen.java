/*
 * Pages through the consent texts from ConsentScreenSettings, keeping the current index in mPage
 * and redrawing every view from it in showPage. The previous, next, skip and learn-more listeners
 * are wired once in the constructor. They read mPages and mPage only when clicked, so they follow
 * whatever initialize last installed. The constructor applies the default settings, so pages exist
 * before any click. Each later initialize replaces the pages, screen type and texts and returns to
 * page 0.
 */
package com.sap.cloud.mobile.fiori.onboarding;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sap.cloud.mobile.fiori.onboarding.ext.ConsentScreenSettings;
import com.sap.cloud.mobile.onboarding.R;

import java.util.List;

/**
 * Shows the consent settings' content pages one at a time (title, body, learn-more link). Next and
 * previous page through them; skip, which a FORCE_READ_ALL screen lacks, goes to the last page. There
 * deny and allow give the user's answer to the caller's click listeners; deny reads "Quit" on a
 * REQUIRED screen unless the settings name it. Settings start as the defaults until initialize()
 * replaces them.
 */
public class ConsentScreen extends FrameLayout implements BaseScreen<ConsentScreenSettings> {

    private final TextView mTitle;
    private final TextView mBody;
    private final TextView mLearnMore;
    private final Button mPreviousButton;
    private final Button mSkipButton;
    private final Button mNextButton;
    private final Button mDenyButton;
    private final Button mAllowButton;
    /**
     * Set only by initialize and must hold at least one page, as showPage(0) reads index 0.
     */
    private List<ConsentScreenSettings.ContentPage> mPages;
    private ConsentScreenSettings.ScreenType mScreenType;
    /**
     * Index into mPages of the page on screen; it stays in range because previous shows only above
     * page 0, and next and skip only before the last page.
     */
    private int mPage;

    public ConsentScreen(Context context) {
        this(context, null);
    }

    public ConsentScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.screen_consent, this);
        mTitle = findViewById(R.id.consent_title);
        mBody = findViewById(R.id.consent_body);
        mLearnMore = findViewById(R.id.consent_learn_more);
        mPreviousButton = findViewById(R.id.consent_previous);
        mSkipButton = findViewById(R.id.consent_skip);
        mNextButton = findViewById(R.id.consent_next);
        mDenyButton = findViewById(R.id.consent_deny);
        mAllowButton = findViewById(R.id.consent_allow);

        mPreviousButton.setOnClickListener(view -> showPage(mPage - 1));
        mNextButton.setOnClickListener(view -> showPage(mPage + 1));
        mSkipButton.setOnClickListener(view -> showPage(mPages.size() - 1));
        // Reachable only when the page has a learn-more URL, since showPage hides the link
        // otherwise.
        mLearnMore.setOnClickListener(view -> getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(mPages.get(mPage).learnMoreUrl))));
        initialize(ConsentScreenSettings.getDefaultSettings(context));
    }

    @Override
    public void initialize(ConsentScreenSettings settings) {
        mPages = settings.getContentPages();
        mScreenType = settings.getScreenType();
        setText(mPreviousButton, settings.getPreviousButtonText());
        setText(mSkipButton, settings.getSkipButtonText());
        setText(mNextButton, settings.getNextButtonText());
        setText(mAllowButton, settings.getAllowButtonText());
        // The type-based default is set first so that a non-null deny text from the settings,
        // applied on the next line, overrides it; swapped, the settings text would always be lost.
        mDenyButton.setText(mScreenType == ConsentScreenSettings.ScreenType.REQUIRED
                ? R.string.fiori_onboarding_consent_quit : R.string.fiori_onboarding_consent_deny);
        setText(mDenyButton, settings.getDenyButtonText());
        // Every initialize resets to the first page, even when the user had paged further.
        showPage(0);
    }

    public void setAllowClickListener(View.OnClickListener allowClickListener) {
        mAllowButton.setOnClickListener(allowClickListener);
    }

    public void setDenyClickListener(View.OnClickListener denyClickListener) {
        mDenyButton.setOnClickListener(denyClickListener);
    }

    /**
     * A null text leaves the button as it is, so it keeps the layout text or, for deny, the
     * type-based default.
     */
    private static void setText(Button button, String text) {
        if (text != null) {
            button.setText(text);
        }
    }

    private void showPage(int page) {
        mPage = page;
        ConsentScreenSettings.ContentPage contentPage = mPages.get(page);
        mTitle.setText(contentPage.title);
        mBody.setText(contentPage.content);
        // The link label falls back to the library string when the page has none, while its
        // visibility depends only on the URL.
        mLearnMore.setText(contentPage.learnMore != null ? contentPage.learnMore : getContext().getString(R.string.fiori_onboarding_consent_learn_more));
        mLearnMore.setVisibility(contentPage.learnMoreUrl != null ? View.VISIBLE : View.GONE);
        // With a single page, page 0 is also the last: previous, skip and next hide, and deny and
        // allow show at once.
        boolean last = page == mPages.size() - 1;
        mPreviousButton.setVisibility(page > 0 ? View.VISIBLE : View.GONE);
        mSkipButton.setVisibility(!last && mScreenType != ConsentScreenSettings.ScreenType.FORCE_READ_ALL ? View.VISIBLE : View.GONE);
        mNextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        mDenyButton.setVisibility(last ? View.VISIBLE : View.GONE);
        mAllowButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }
}
