/*
 * Tests the sign-in screen that adds a user search and a create-account entry to an app bar. The
 * first test checks the default texts, the avatar letter and the e-mail, that the passcode cell
 * takes masked text, that OK is enabled only after a passcode is typed, and that an error for
 * remaining attempts disables OK again. The second test inflates the screen's options menu into a
 * MenuBuilder and checks the search hint and the create-account handler. The listeners are Kotlin
 * function types, so the Java lambdas must return Unit.INSTANCE.
 */
package com.sap.cloud.mobile.fiori.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import com.sap.cloud.mobile.fiori.formcell.SimplePropertyFormCell;
import com.sap.cloud.mobile.fiori.onboarding.ext.SignInWithActionBarScreenSettings;
import com.sap.cloud.mobile.fiori.search.FioriSearchView;
import com.sap.cloud.mobile.onboarding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignInWithActionBarScreenTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsTextsAndSignsInWithAPasscode() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SignInWithActionBarScreen screen = new SignInWithActionBarScreen(activity);
        activity.setContentView(screen);
        // setShowSwitchButton(true) makes the switch-account button appear with its default text.
        // The search hint matters only to the menu test.
        screen.initialize(new SignInWithActionBarScreenSettings.Builder().setShowSwitchButton(true)
                .setSearchQueryHint("Find a user").build());
        screen.setUserName("jane", "jane@example.com");

        assertEquals(activity.getString(R.string.basic_auth_title), text(screen, R.id.sign_in_screen_title));
        assertEquals(activity.getString(R.string.passcode_enter_button_text), text(screen, R.id.sign_in_screen_ok_button));
        assertEquals(activity.getString(R.string.sign_in_switch_acct), text(screen, R.id.sign_in_screen_switch_account_button));
        // The biometric update control is hidden when the settings do not ask for it.
        assertEquals(View.GONE, screen.findViewById(R.id.sign_in_update_biometric).getVisibility());
        assertEquals("J", text(screen, R.id.imageAvatar));
        assertEquals("jane@example.com", text(screen, R.id.sign_in_screen_email));

        SimplePropertyFormCell passcodeCell = screen.findViewById(R.id.sign_in_passcode_cell);
        // A text class with the password variation, so the typed passcode is masked.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                passcodeCell.getValueView().getInputType());
        Button ok = screen.findViewById(R.id.sign_in_screen_ok_button);
        // No passcode has been typed yet, so OK starts disabled.
        assertFalse(ok.isEnabled());
        String[] signedIn = new String[1];
        // The listener reads the passcode back through getPasscode when the click arrives, which
        // shows the value the screen hands to a caller.
        screen.setSignInClickListener(v -> {
            signedIn[0] = screen.getPasscode();
            return kotlin.Unit.INSTANCE;
        });
        // Typing into the cell's value view enables OK, and the click then calls the listener with
        // "1234" in the field.
        passcodeCell.getValueView().setText("1234");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals("1234", signedIn[0]);

        // Three attempts left gives the error text with the count filled in, set on the passcode
        // cell. OK is disabled again.
        screen.showError(3);
        assertEquals("Incorrect passcode. 3 attempts left.", passcodeCell.getError().toString());
        assertFalse(ok.isEnabled());
    }

    @Test
    public void contributesSearchAndCreateAccountToTheActionBar() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // This test never attaches the screen to the activity. onCreateOptionsMenu works only on
        // the menu and inflater it is given.
        SignInWithActionBarScreen screen = new SignInWithActionBarScreen(activity);
        screen.initialize(new SignInWithActionBarScreenSettings.Builder().setSearchQueryHint("Find a user").build());
        boolean[] create = new boolean[1];
        screen.setCreateAccountOptionMenuHandler(() -> {
            create[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        // A MenuBuilder gives a real Menu to inflate into without an app bar.
        Menu menu = new MenuBuilder(activity);

        screen.onCreateOptionsMenu(menu, activity.getMenuInflater());

        // The search item's action view is a FioriSearchView carrying the query hint from the
        // settings.
        FioriSearchView search = (FioriSearchView) menu.findItem(R.id.sign_in_user_search_view).getActionView();
        assertEquals("Find a user", search.getQueryHint().toString());
        // Clicking the create-account item returns true, meaning the click was handled, and runs
        // the handler.
        assertTrue(screen.onOptionMenuItemClicked(menu.findItem(R.id.sign_in_screen_crt_account_menu_item)));
        assertTrue(create[0]);
    }
}
