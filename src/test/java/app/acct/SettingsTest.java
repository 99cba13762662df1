package app.acct;

import static app.acct.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;
import app.create.HomeTest;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.WebContainerActivity;
import com.dorderio.app.activity.main.EditProfileActivity;
import com.dorderio.app.activity.main.LoginActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.SettingsActivity;
import com.dorderio.app.fragments.create.Create;
import com.dorderio.app.utilities.UserChecksKt;
import com.dorderio.presentations.R;
import com.google.android.material.textfield.TextInputLayout;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class SettingsTest {

    @org.junit.Before
    public void online() {
        Accounts.online();
    }

    /** Settings, "Edit profile": the new name is saved to the account and shows when the profile opens again; "Log out" then signs the user out. */
    @Test
    public void profileNameIsSavedThenLogOut() {
        SignedIn.signUp("settings-" + System.nanoTime() + "@example.org");
        SettingsActivity settings = Accounts.settings();
        Accounts.tap(settings, "edit_profile");
        Intent toProfile = shadowOf(settings).getNextStartedActivity();
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, toProfile).setup().get();
        assertEquals("Edit profile", profile.getTitle().toString()); // it was titled with the app's name
        ((TextView) profile.findViewById(R.id.etName)).setText("Ann Example");
        profile.findViewById(R.id.bSave).performClick();
        waitFor(profile::isFinishing);
        EditProfileActivity reopened = Robolectric.buildActivity(EditProfileActivity.class, toProfile).setup().get();
        assertEquals("Ann Example", ((TextView) reopened.findViewById(R.id.etName)).getText().toString());

        Accounts.tap(settings, "log_out");
        waitFor(() -> !UserChecksKt.isUserLoggedIn());
    }

    /** Settings, "Language": the sheet lists the app's languages by their own names (a pick is saved, then the app's process restarts). */
    @Test
    public void languageSheetListsTheLanguages() {
        SignedIn.signUp("language-" + System.nanoTime() + "@example.org");
        Accounts.tap(Accounts.settings(), "language");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && Accounts.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Deutsch") != null
                && Accounts.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Español") != null);
        // Its search field says what it is for; its close sign shows and closes it.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Search", String.valueOf(((TextView) sheet.findViewById(R.id.etSearch)).getHint()));
        assertTrue(sheet.findViewById(R.id.bClose).getHeight() > 0);
        sheet.findViewById(R.id.bClose).performClick();
        waitFor(() -> !sheet.isShowing());
    }

    /** Settings, "Language" after a password sign-in: the row shows the account's language by its own name. */
    @Test
    public void languageRowShowsTheLanguageAfterAPasswordSignIn() {
        Accounts.signIn(Accounts.webAccount("language"));
        waitFor(UserChecksKt::isUserLoggedIn);
        SettingsActivity settings = Accounts.settings();
        waitFor(() -> "English (United States)".equals(String.valueOf(settings.getPreferenceFragment().findPreference("language").getSummary())));
    }

    /** Settings, "Theme" > "Dark": the screens open dark (the theme's dark side, its dark window background). */
    @Test
    public void darkThemeShowsTheAppDark() {
        SignedIn.signUp("dark-" + System.nanoTime() + "@example.org");
        SettingsActivity settings = Accounts.settings();
        waitFor(() -> settings.getPreferenceFragment().findPreference("prefsKeyTheme") != null);
        settings.getPreferenceFragment().findPreference("prefsKeyTheme").callChangeListener("2");
        SettingsActivity dark = Accounts.settings();
        android.util.TypedValue value = new android.util.TypedValue();
        dark.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        assertEquals(0xFF121212, value.data);
    }

    /** Settings, "Theme" > "Dark" makes the main screen again: its format tabs showed their names twice (the tab's own
     *  text written into its layout's badge, text1) and its bottom bar stayed white; now each shows once, the bar dark. */
    @Test
    public void mainScreenMadeAgainInDarkShowsEachTabOnceAndADarkBar() {
        SignedIn.signUp("darkmain-" + System.nanoTime() + "@example.org");
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("argAutoEnter", false)).setup();
        waitFor(() -> HomeTest.texts(main.get().findViewById(R.id.vp)).contains("instagram post"));
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
        main.recreate();
        waitFor(() -> HomeTest.texts(main.get().findViewById(R.id.vp)).contains("instagram post"));
        List<String> texts = HomeTest.texts(main.get().findViewById(R.id.vp));
        int bar = ((ColorDrawable) main.get().findViewById(R.id.bottomNavigation).getBackground()).getColor();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        assertEquals(1, Collections.frequency(texts, "instagram post"));
        assertEquals(0xFF1E1E1E, bar);
    }

    /** Settings, "Theme" > "Dark" after the account got details (a name: a Personalized tab now stands before Social
     *  media): the main screen made again showed Social media's page under the underlined Personalized tab, as its page
     *  fragments were taken back by their saved positions; now the page shown is the underlined tab's (its list of the
     *  app's formats), and a tap on Social media shows its formats. */
    @Test
    public void mainScreenMadeAgainInDarkShowsTheUnderlinedTabsPage() {
        SignedIn.signUp("darktabs-" + System.nanoTime() + "@example.org");
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("argAutoEnter", false)).setup();
        waitFor(() -> HomeTest.texts(main.get().findViewById(R.id.vp)).contains("instagram post"));
        SettingsActivity settings = Accounts.settings();
        Accounts.tap(settings, "edit_profile");
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ((TextView) profile.findViewById(R.id.etName)).setText("Ann Example");
        profile.findViewById(R.id.bSave).performClick();
        waitFor(profile::isFinishing);
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
        main.recreate();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Create create = (Create) androidx.fragment.app.FragmentManager.findFragment(main.get().findViewById(R.id.vp));
        waitFor(() -> tab(create, "create.button.personalized") != null && shownPage(create) != null);
        assertEquals(create.getTabLayout().getSelectedTabPosition(), create.getViewPager().getCurrentItem());
        assertEquals(tab(create, "create.button.personalized").getPosition(), create.getViewPager().getCurrentItem());
        assertFalse(HomeTest.texts(shownPage(create)).contains("instagram post"));
        waitFor(() -> HomeTest.texts(shownPage(create)).contains("presentations")); // its list of the app's formats (it stayed empty)
        tab(create, "create.button.social_media").select();
        waitFor(() -> shownPage(create) != null && HomeTest.texts(shownPage(create)).contains("instagram post"));
    }

    private static com.google.android.material.tabs.TabLayout.Tab tab(Create create, String key) {
        for (int i = 0; i < create.getTabLayout().getTabCount(); i++)
            if (key.equals(String.valueOf(create.getTabLayout().getTabAt(i).view.getContentDescription())))
                return create.getTabLayout().getTabAt(i);
        return null;
    }

    /** The view of the page the pager shows: the page fragment it holds at its current position. */
    private static android.view.View shownPage(Create create) {
        com.dorderio.core.fragment.ScreenFragment page = create.getFragments().get(create.getViewPager().getCurrentItem());
        return page == null ? null : page.getView();
    }

    /** Settings, "Email preferences": the account's page on the server opens in the app's web screen, with the account's e-mail. */
    @Test
    public void emailPreferencesShowTheAccountsEmail() throws java.io.IOException {
        String email = "prefs-" + System.nanoTime() + "@example.org";
        SignedIn.signUp(email);
        SettingsActivity settings = Accounts.settings();
        Accounts.tap(settings, "email_preferences");
        String page = Accounts.started(settings, WebContainerActivity.class).getStringExtra("text");
        String html = new String(new java.net.URL(page).openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(html.contains(email));
    }

    /** Settings, "Cancel subscription": a user with no payment profile is sent to the help centre's billing page in the browser. */
    @Test
    public void cancelSubscriptionOpensTheBillingPage() {
        SignedIn.signUp("billing-" + System.nanoTime() + "@example.org");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        SettingsActivity settings = Accounts.settings();
        Accounts.tap(settings, "cancel_subscription");
        waitFor(() -> {
            Intent opened = shadowOf(settings).getNextStartedActivity();
            return opened != null && String.valueOf(opened.getDataString()).endsWith("plans-billing");
        });
    }

    /** A deactivated account is offered reactivation at its next sign-in ("Yes" lets the user in); a deleted one is not found. */
    @Test
    public void deactivatedAccountComesBackDeletedOneIsGone() {
        String email = Accounts.webAccount("close");
        Accounts.signIn(email);
        waitFor(UserChecksKt::isUserLoggedIn);

        Accounts.tap(Accounts.settings(), "deactivate_account");
        Accounts.press(Accounts.nextDialog(null), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !UserChecksKt.isUserLoggedIn());

        Accounts.signIn(email);
        Dialog reactivate = Accounts.nextDialog(null);
        assertEquals(reactivate.getContext().getString(R.string.your_account_is_currently_deactivated_reactivate_now_q),
                Accounts.text(reactivate));
        Accounts.press(reactivate, DialogInterface.BUTTON_POSITIVE);
        waitFor(UserChecksKt::isUserLoggedIn);

        Accounts.tap(Accounts.settings(), "delete_account");
        Accounts.press(Accounts.nextDialog(reactivate), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !UserChecksKt.isUserLoggedIn());

        LoginActivity login = Accounts.signIn(email);
        TextInputLayout emailLayout = login.findViewById(R.id.tilEmail);
        waitFor(() -> emailLayout.getError() != null);
        assertEquals(login.getString(R.string.email_not_found), emailLayout.getError().toString());
    }
}
