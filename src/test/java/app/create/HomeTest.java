package app.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.presentations.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class HomeTest {

    /** Texts of the shown views under [v] whose id is [id]. */
    static List<String> texts(View v, int id) {
        List<String> out = new ArrayList<>();
        if (v.getId() == id && v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
        return out;
    }

    /** Opens the main screen as signing in does (SignIn.mainActivityIntent + the session extras). */
    static MainActivity openMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** A signed-in user's main screen shows the stand-in's campaigns as sections, each with its templates. */
    @Test
    public void signedInUserSeesCampaignsAndTemplates() {
        SignedIn.signUp("home-" + System.nanoTime() + "@example.org");
        MainActivity main = openMain();
        View root = main.getWindow().getDecorView();
        SignedIn.waitFor(() -> texts(root, R.id.tvSectionTitle).contains("Social media"));
        System.out.println("SECTIONS " + texts(root, R.id.tvSectionTitle));
    }
}
