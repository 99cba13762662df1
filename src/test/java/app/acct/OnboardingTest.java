/*
 * Drives the onboarding screens of a newly signed-up account and checks, through Accounts.me(),
 * what the account's "details" value holds afterwards. The @Before hook calls Accounts.online()
 * before each test, and each test signs up a fresh address. The screens are built directly with
 * Robolectric: the account set-up activity, or dialogs shown over a main screen built with
 * argAutoEnter false. Every check on a view or on the account is handed to waitFor as a condition,
 * because views and saved details appear only after loading.
 */
package app.acct;

import static app.acct.Accounts.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import androidx.appcompat.app.AlertDialog;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.AccountSetupActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.utilities.AccountChecksKt;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.presentations.R;
import kotlin.Pair;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class OnboardingTest {

    @org.junit.Before
    public void online() {
        Accounts.online();
    }

    /** Account set-up ("Set up your account"): "Personal projects", then Next: the answer is saved to the account and the projects step follows. */
    @Test
    public void welcomeAnswerIsSaved() {
        SignedIn.signUp("setup-" + System.nanoTime() + "@example.org");
        // setup() takes the activity through create, start and resume, but the wait below is still
        // needed before rbPersonal can be clicked.
        AccountSetupActivity setup = Robolectric.buildActivity(AccountSetupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountSetupActivity.class).putExtra("argReason", "Sign up")).setup().get();
        waitFor(() -> setup.findViewById(R.id.rbPersonal) != null);
        setup.findViewById(R.id.rbPersonal).performClick();
        setup.findViewById(R.id.bNext).performClick();
        // The answer is matched as a literal JSON fragment inside the string form of "details", so
        // the key order (type, then content) and the spacing must match exactly.
        waitFor(() -> Accounts.me().get("details").toString().contains("{\"type\":\"dorderio_general_use\",\"content\":\"personal\"}"));
        // The school-and-university checkbox appearing is taken as the sign that the projects step
        // is showing.
        waitFor(() -> setup.findViewById(R.id.cbSchoolAndUniversity) != null);
    }

    /** Business set-up (the dialog that follows the user type "business"): "New business", 1-5 employees, Next:
     *  the answers, with the business owner's preset role, are saved to the account. */
    @Test
    public void businessAnswersAreSaved() {
        SignedIn.signUp("business-" + System.nanoTime() + "@example.org");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).setup().get();
        // A one-element array lets the lambda below set the flag, because a Java lambda can only
        // capture effectively final locals.
        boolean[] saved = {false};
        // Saves the user type "business" before the dialog opens. The last lambda sets saved[0]
        // and returns Unit.INSTANCE, as a Kotlin function type needs, and the next line waits for
        // that flag.
        AccountChecksKt.updateUserDetails(main, new Pair[]{new Pair<>("dorderio_general_use", "business")}, new JSONObject(), r -> false,
                () -> { saved[0] = true; return Unit.INSTANCE; });
        waitFor(() -> saved[0]);
        DialogScreenFragment business = DialogScreen.SETUP_BUSINESS.create();
        main.showDialogFragment(business, false);
        // The dialog and its views exist only some time after showDialogFragment, so getDialog()
        // and bNew are both null-checked before use.
        waitFor(() -> business.getDialog() != null && business.getDialog().findViewById(R.id.bNew) != null);
        Dialog dialog = business.getDialog();
        // After "New business", setSelection(1) picks the spinner's second entry, which the wait
        // below expects to be saved as company_size "1_5".
        dialog.findViewById(R.id.bNew).performClick();
        ((Spinner) dialog.findViewById(R.id.sEmployees)).setSelection(1);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting on company_size first ensures the save has arrived. Status and role are then
        // read together from a single snapshot of details.
        waitFor(() -> Accounts.me().get("details").toString().contains("{\"type\":\"company_size\",\"content\":\"1_5\"}"));
        String details = Accounts.me().get("details").toString();
        // The test never chooses a role, so finding founder_ceo shows that the role is preset
        // along with the other answers.
        assertEquals(true, details.contains("{\"type\":\"company_status\",\"content\":\"new\"}")
                && details.contains("{\"type\":\"role\",\"content\":\"founder_ceo\"}"));
    }

    /** The business category sheet (the business set-up's industry): a category opened to its subcategories, then the
     *  header's back, lists the top-level categories again (back redrew the subcategories). */
    @Test
    public void businessCategoryBackListsTheTopLevelAgain() {
        SignedIn.signUp("category-" + System.nanoTime() + "@example.org");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)).setup().get();
        DialogScreenFragment picker = DialogScreen.BUSINESS_CATEGORY_PICKER.create();
        main.showDialogFragment(picker, false);
        // The wait ends only when a row reading "Food & drink" exists, so the categories have
        // loaded before the expand click.
        waitFor(() -> picker.getDialog() != null && picker.getDialog().findViewById(R.id.rv) != null
                && Accounts.find(picker.getDialog().findViewById(R.id.rv), "Food & drink") != null);
        // The same RecyclerView is kept across the back click, so the final wait checks this list
        // being redrawn. The expand button is found in the parent of the category's text view,
        // which is its row.
        View list = picker.getDialog().findViewById(R.id.rv);
        ((View) Accounts.find(list, "Food & drink").getParent()).findViewById(R.id.bExpand).performClick();
        waitFor(() -> Accounts.find(list, "Café") != null); // its first subcategory
        // Back passes once "Food & drink" is found in the list again.
        picker.getDialog().findViewById(R.id.bBack).performClick();
        waitFor(() -> Accounts.find(list, "Food & drink") != null);
    }
}
