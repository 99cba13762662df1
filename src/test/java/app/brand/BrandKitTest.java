package app.brand;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.GoogleFontsActivity;
import com.dorderio.app.activity.SetupBrandKitActivity;
import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.library.BrandKitColors;
import com.dorderio.app.fragments.library.BrandKitFields;
import com.dorderio.app.model.BrandKitField;
import com.dorderio.app.fragments.library.BrandKitTexts;
import com.dorderio.app.utilities.UserRolesAndSkuDetailsKt;
import com.dorderio.app.widget.FontSources;
import com.dorderio.core.fragment.PagerScreenFragment;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.presentations.R;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class BrandKitTest {

    /** Job 12: the brand kit (the library) comes with a plan: a user without one who saved a colour on the web still
     *  sees no colour on the brand assets tab's colours page, which asks the server for none; the page shows its empty
     *  row (its list drew none and stayed blank). */
    @Test
    public void freeUsersBrandKitStaysLocked() throws Exception {
        SignedIn.signUp("brandkit@example.com");
        Stored.post("brand/companies/1/library/colors", "{\"value\":\"#ff0000\",\"name\":\"Red\"}");
        MainActivity main = main();
        PagerScreenFragment assets = (PagerScreenFragment) Screen.BRAND_ASSETS.create();
        main.showFragment(assets, R.id.container, null, true, true);
        SignedIn.waitFor(() -> colours(assets) != null && colours(assets).getView() != null);
        settle();

        assertEquals(0, colours(assets).getItems().size());
        TextView empty = colours(assets).getView().findViewById(R.id.tvEmpty);
        assertEquals(main.getString(R.string.no_results), empty.getText().toString());
    }

    /** My assets' colours page offered no add (its pages were given no brand kit context, and colours are managed
     *  only in a manager's or the editor's): its header's Add new and Add new palette lead a user without a plan to the upgrade. */
    @Test
    public void coloursAddLeadsToTheUpgrade() throws Exception {
        SignedIn.signUp("colouradd@example.com");
        MainActivity main = main();
        PagerScreenFragment assets = (PagerScreenFragment) Screen.BRAND_ASSETS.create();
        main.showFragment(assets, R.id.container, null, true, true);
        SignedIn.waitFor(() -> colours(assets) != null && colours(assets).getView() != null
                && colours(assets).getView().findViewById(R.id.bAdd) != null && colours(assets).getView().findViewById(R.id.bAddPalette) != null);
        colours(assets).getView().findViewById(R.id.bAdd).performClick();
        assertEquals(UpgradeActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Its Add new palette fetched the palettes, which the locked library never loads, and stopped on their absence
        // (a NullPointerException): it leads to the upgrade too.
        colours(assets).getView().findViewById(R.id.bAddPalette).performClick();
        settle();
        assertEquals(UpgradeActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The fonts page's add, in its header row, never showed (no row was made a header), and the Google Fonts list it
     *  leads to stayed blank (nothing gave it its families): a Google font switched on there joins the brand kit. */
    @Test
    public void fontsAddPutsAGoogleFontInTheBrandKit() throws Exception {
        SignedIn.signUp("fontadd@example.com");
        MainActivity main = main();
        PagerScreenFragment assets = (PagerScreenFragment) Screen.BRAND_ASSETS.create();
        main.showFragment(assets, R.id.container, null, true, true);
        SignedIn.waitFor(() -> assets.getFragments().get(0) != null && assets.getFragments().get(0).getView() != null
                && assets.getFragments().get(0).getView().findViewById(R.id.bAdd) != null);
        assets.getFragments().get(0).getView().findViewById(R.id.bAdd).performClick();
        FontSources[] sources = new FontSources[1];
        SignedIn.waitFor(() -> (sources[0] = fontSources(main)) != null && sources[0].getView() != null);
        sources[0].onItemClick(0, sources[0].getView()); // its first row: Add Google font
        Intent google = Shadows.shadowOf(main).getNextStartedActivity();
        GoogleFontsActivity fonts = Robolectric.buildActivity(GoogleFontsActivity.class, google).setup().get();
        SignedIn.waitFor(() -> fonts.findViewById(R.id.sEnabled) != null);
        fonts.findViewById(R.id.sEnabled).performClick();
        SignedIn.waitFor(() -> Stored.get("brand/companies/1/library/fonts").contains("Liberation Sans"));
    }

    /** The brand kit setup wizard: "Next" goes on a step at a time, each one kept for Back (the step was shown with
     *  true bound to its animation flag, so the back stack never grew and the wizard stayed on its second step). */
    /** My assets > Texts: the add row of its empty page was a blue bar with no words; it says Add new (its add flow). */
    @Test
    public void textsAddRowSaysAddNew() throws Exception {
        SignedIn.signUp("textadd@example.com");
        MainActivity main = main();
        BrandKitTexts texts = (BrandKitTexts) Screen.BRAND_KIT_TEXTS.create();
        main.showFragment(texts, R.id.container, null, true, true);
        SignedIn.waitFor(() -> texts.getView() != null && texts.getView().findViewById(R.id.bMore) != null);
        assertEquals(main.getString(R.string.add_new), ((TextView) texts.getView().findViewById(R.id.bMore)).getText().toString());
    }

    @Test
    public void setupWizardStepsForward() {
        SetupBrandKitActivity setup = Robolectric.buildActivity(SetupBrandKitActivity.class).setup().get();
        setup.findViewById(R.id.bNext).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        setup.findViewById(R.id.bNext).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, setup.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** A brand kit text renamed through its menu's "Edit name" (the text row has no name field, so a dialog asks):
     *  the new name reaches the server (the dialog told the list, whose onItemNamed does nothing but for palettes). */
    @Test
    public void renamedTextReachesTheServer() throws Exception {
        SignedIn.signUp("rename@example.com");
        MainActivity main = main();
        settle();
        String id = new JSONObject(Stored.post("brand/companies/1/library/texts", "{\"data\":{\"name\":\"Slogan\",\"text\":\"Fresh every day\"}}")).get("id").toString();
        // The account answer of a user whose plan holds the library (the stand-in sells none).
        UserRolesAndSkuDetailsKt.updateUserRoles(new JSONObject("{\"roles\":[\"ROLE_LIBRARY\"]}"));
        BrandKitTexts texts = (BrandKitTexts) Screen.BRAND_KIT_TEXTS.create();
        main.showFragment(texts, R.id.container, null, true, true);
        int[] row = {-1};
        SignedIn.waitFor(() -> {
            for (int i = 0; texts.getView() != null && i < texts.getItems().size(); i++)
                if ("Slogan".equals(texts.getItems().get(i).getName())) row[0] = i;
            return row[0] >= 0;
        });
        texts.showEditNameDialog(row[0], texts.getItems().get(row[0]));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.input)).setText("Motto");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.waitFor(() -> Stored.get("brand/companies/1/library/texts/" + id).contains("Motto"));
        SignedIn.waitFor(() -> "Motto".equals(texts.getItems().get(row[0]).getName()));
    }

    /** The fields page lists the details the user saved (on the web: a phone number): its rows are its available
     *  fields (the list read its kept items, which nothing filled, so it stayed blank). */
    @Test
    public void savedDetailIsListedOnTheFieldsPage() throws Exception {
        SignedIn.signUp("fields@example.com");
        Stored.put("business/users/me", "{\"details\":[{\"type\":\"phone\",\"content\":\"555 0100\"}]}");
        MainActivity main = main();
        settle();
        BrandKitFields fields = (BrandKitFields) Screen.BRAND_KIT_FIELDS.create();
        main.showFragment(fields, R.id.container, null, true, true);
        SignedIn.waitFor(() -> fields.getItems().contains(BrandKitField.PHONE));
    }

    /** The main screen, as the app opens it after a sign-in. */
    private static MainActivity main() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Two seconds for the app's requests and their answers. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static FontSources fontSources(MainActivity main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FontSources) return (FontSources) f;
        return null;
    }

    private static BrandKitColors colours(PagerScreenFragment pager) {
        for (int i = 0; i < pager.getFragments().size(); i++) {
            ScreenFragment page = pager.getFragments().valueAt(i);
            if (page instanceof BrandKitColors) return (BrandKitColors) page;
        }
        return null;
    }
}
