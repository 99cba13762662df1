package app.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.BrandKitCacheKt;
import com.dorderio.app.model.FontFamily;
import com.dorderio.app.utilities.Fonts;
import com.dorderio.app.widget.GoogleFontPicker;
import com.dorderio.presentations.R;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class TemplateFontsTest {

    /** The templates screen after sign-up loads the fonts its designs use: the user's brand kit fonts and the supported (Google) fonts, each by its handler of the font fetch. */
    @Test
    public void templatesLoadTheFonts() {
        SignedIn.signUp("fonts-" + System.nanoTime() + "@example.org");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("argStartSession", true).putExtra("argAutoEnter", false);
        Robolectric.buildActivity(MainActivity.class, start).setup().get();
        SignedIn.waitFor(() -> !Fonts.INSTANCE.getGoogleFonts().isEmpty() && BrandKitCacheKt.getBrandKitFonts(BrandKitContext.USER_ASSETS) != null);
        assertNotNull(BrandKitCacheKt.getBrandKitFonts(BrandKitContext.USER_ASSETS));
    }

    /** Google fonts (the font picker of the editor and of a brand kit set-up): part of a family's name typed in its
     *  search lists that family (the search found nothing). */
    @Test
    public void searchingGoogleFontsListsTheMatchingFamily() {
        SignedIn.signUp("fontsearch-" + System.nanoTime() + "@example.org");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("argStartSession", true).putExtra("argAutoEnter", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        GoogleFontPicker picker = (GoogleFontPicker) DialogScreen.GOOGLE_FONT_PICKER.create();
        main.showDialogFragment(picker, false);
        SignedIn.waitFor(() -> picker.getItems().size() == 2); // the stand-in's two families
        ((TextView) picker.getDialog().findViewById(R.id.etSearch)).setText("Liber");
        SignedIn.waitFor(() -> picker.getItems().size() != 2);
        assertEquals(List.of("Liberation Sans"), picker.getItems().stream().map(FontFamily::getName).collect(Collectors.toList()));
    }
}
