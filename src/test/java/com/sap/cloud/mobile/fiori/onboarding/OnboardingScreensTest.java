/*
 * Exercises four onboarding screens in a Robolectric activity. Each screen is built and set as the
 * content view, checked for its default texts from string resources, then given settings through
 * initialize and checked again through the view ids its layout uses. The text helper casts the
 * found view to TextView, so every id it reads must name a TextView or a subclass of it. Click
 * behaviour is driven with performClick, and started activities and loaded URLs are read back
 * through Robolectric shadows.
 */
package com.sap.cloud.mobile.fiori.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sap.cloud.mobile.fiori.onboarding.ext.ConsentScreenSettings;
import com.sap.cloud.mobile.fiori.onboarding.ext.EulaScreenSettings;
import com.sap.cloud.mobile.fiori.onboarding.ext.OfflineInitSyncScreenSettings;
import com.sap.cloud.mobile.fiori.onboarding.ext.OfflineTransactionIssueScreenSettings;
import com.sap.cloud.mobile.onboarding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OnboardingScreensTest {

    /**
     * setup takes the activity through create, start and resume, so views attached to it
     * afterwards are laid out and accept performClick.
     */
    private Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void initSyncScreenShowsItsTextsAndProgress() {
        Activity activity = newActivity();
        OfflineInitSyncScreen screen = new OfflineInitSyncScreen(activity);
        activity.setContentView(screen);
        // Before initialize, the header already shows the default title resource.
        assertEquals(activity.getString(R.string.fiori_onboarding_offline_init_sync_title), text(screen, R.id.init_offline_label));

        screen.initialize(new OfflineInitSyncScreenSettings.Builder().setHeaderText("Getting ready").build());
        // Progress 3 of a total of 10: the bar's max becomes the total and its progress becomes
        // the current value.
        screen.updateProgressBar(3, 10);

        assertEquals("Getting ready", text(screen, R.id.init_offline_label));
        // The settings gave no description, so the description keeps its resource default.
        assertEquals(activity.getString(R.string.fiori_onboarding_offline_init_sync_description),
                text(screen, R.id.init_offline_description));
        ProgressBar bar = screen.findViewById(R.id.init_offline_progress_bar);
        assertEquals(10, bar.getMax());
        assertEquals(3, bar.getProgress());
        // A current value above the total is refused with IllegalStateException. The bar keeps the
        // earlier progress of 3 and does not move to 11.
        assertThrows(IllegalStateException.class, () -> screen.updateProgressBar(11, 10));
        assertEquals(3, bar.getProgress());
    }

    @Test
    public void transactionIssueScreenShowsItsTextsAndPreviousUser() {
        Activity activity = newActivity();
        OfflineTransactionIssueScreen screen = new OfflineTransactionIssueScreen(activity);
        activity.setContentView(screen);

        screen.initialize(new OfflineTransactionIssueScreenSettings.Builder()
                .setHeaderText("Unsent changes").setInstruction("First").setInstruction2("Second")
                .setButtonText("Go on").build());
        // The previous user's name and mail are set after initialize, and the avatar letter comes
        // from the name.
        screen.setPrevUserName("jane");
        screen.setPrevUserMail("jane@example.com");

        assertEquals("Unsent changes", text(screen, R.id.offline_transaction_issue_label));
        assertEquals("First", text(screen, R.id.offline_transaction_issue_description1));
        assertEquals("Second", text(screen, R.id.offline_transaction_issue_description2));
        assertEquals("Go on", text(screen, R.id.offline_transaction_issue_button));
        // The avatar shows the first letter of the name in upper case: "jane" gives "J".
        assertEquals("J", text(screen, R.id.imageAvatar));
        assertEquals("jane", text(screen, R.id.offline_transaction_issue_previous_username));
        assertEquals("jane@example.com", text(screen, R.id.offline_transaction_issue_previous_usermail));
    }

    @Test
    public void eulaScreenShowsItsTextsAndLoadsTheEula() {
        Activity activity = newActivity();
        EulaScreen screen = new EulaScreen(activity);
        activity.setContentView(screen);
        // The title default is checked before initialize and again after it, because these
        // settings set no title.
        assertEquals(activity.getString(R.string.fiori_onboarding_eula_title), text(screen, R.id.eula_title));

        screen.initialize(new EulaScreenSettings.Builder().setAgreeButtonText("Accept").setRejectButtonText("Decline")
                .setEulaUrl("https://example.com/eula.html").build());
        boolean[] agreed = new boolean[1];
        // The agree listener is set before the confirm click, so the click reaches it and sets the
        // flag.
        screen.setAgreeClickListener(v -> agreed[0] = true);
        screen.findViewById(R.id.eula_confirm).performClick();
        // Loading is a separate call from initialize. It loads the address stored by the settings,
        // and the web view's shadow records that address as the last loaded URL.
        screen.setWebViewClientAndLoad(new WebViewClient());

        assertEquals(activity.getString(R.string.fiori_onboarding_eula_title), text(screen, R.id.eula_title));
        assertEquals("Accept", text(screen, R.id.eula_confirm));
        assertEquals("Decline", text(screen, R.id.eula_reject));
        assertTrue(agreed[0]);
        WebView webView = screen.findViewById(R.id.eula_webview);
        assertEquals("https://example.com/eula.html", shadowOf(webView).getLastLoadedUrl());
        // No page-finished callback has run on the Robolectric web view, so the loading progress
        // bar is still visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void consentScreenPagesToTheAnswer() {
        Activity activity = newActivity();
        ConsentScreen screen = new ConsentScreen(activity);
        activity.setContentView(screen);
        assertEquals(activity.getString(R.string.content_title), text(screen, R.id.consent_title));

        // The first page has no learn-more text or link (both null), and the second has both. Only
        // the second page can start a viewing activity. The builder is kept so it can be rebuilt
        // with another screen type.
        ConsentScreenSettings.Builder settings = new ConsentScreenSettings.Builder()
                .addContentPage(new ConsentScreenSettings.ContentPage("One", "First", null, null))
                .addContentPage(new ConsentScreenSettings.ContentPage("Two", "Second", "Why", "https://example.com/why"));
        // Under FORCE_READ_ALL the skip control is hidden.
        screen.initialize(settings.setScreenType(ConsentScreenSettings.ScreenType.FORCE_READ_ALL).build());
        assertEquals(View.GONE, screen.findViewById(R.id.consent_skip).getVisibility());
        // Initialising the same screen again with REQUIRED replaces the earlier settings. Both
        // builds share the two pages added above.
        screen.initialize(settings.setScreenType(ConsentScreenSettings.ScreenType.REQUIRED).build());
        boolean[] allowed = new boolean[1];
        screen.setAllowClickListener(v -> allowed[0] = true);
        // On the first of two pages the allow button is hidden. The skip click then moves to the
        // second, last page.
        assertEquals(View.GONE, screen.findViewById(R.id.consent_allow).getVisibility());
        screen.findViewById(R.id.consent_skip).performClick();

        assertEquals("Two", text(screen, R.id.consent_title));
        // On the last page the deny button reads "Quit".
        assertEquals("Quit", text(screen, R.id.consent_deny));
        screen.findViewById(R.id.consent_learn_more).performClick();
        // Learn more starts an activity whose data is the page's link. The intent is read from the
        // activity's shadow.
        assertEquals("https://example.com/why", shadowOf(activity).getNextStartedActivity().getDataString());
        // Allow is visible on the last page, so its click reaches the listener set earlier.
        screen.findViewById(R.id.consent_allow).performClick();
        assertTrue(allowed[0]);
        // Previous returns to the first page, whose title is "One".
        screen.findViewById(R.id.consent_previous).performClick();
        assertEquals("One", text(screen, R.id.consent_title));
    }
}
