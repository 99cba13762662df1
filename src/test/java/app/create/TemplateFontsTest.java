package app.create;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.BrandKitCacheKt;
import com.dorderio.app.utilities.Fonts;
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
}
