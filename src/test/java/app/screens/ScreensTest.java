package app.screens;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import app.editor.EditorFlow;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.DialogScreen;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.fragments.editor.RestrictedContentType;
import com.dorderio.app.utilities.AccountChecksKt;
import com.dorderio.app.utilities.CurrentUserKt;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.FragmentsKt;
import com.dorderio.presentations.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Pair;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Every Screen and DialogScreen entry opens where the app shows it, and shows its layout: the editor's pull-outs
 * (PULL_OUT_*, its layers) in the design editor's pull-out and its restricted options in its overlay, on an opened
 * design; every other entry in the main screen, with its starter's arguments.
 */
@RunWith(AppRunner.class)
public class ScreensTest {

    static MainActivity openMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argStartSession", true).putExtra("argAutoEnter", false)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The entries named in -Dscreens (comma-separated), or all. */
    static boolean wanted(String name) {
        String only = System.getProperty("screens", "");
        if (only.isEmpty()) return true;
        for (String s : only.split(",")) if (s.trim().equals(name)) return true;
        return false;
    }

    /** What the editor hands its pull-outs (as DoWithCleanProjectPullOut does): the project and its current page. */
    static Bundle pullOutArgs(DesignEditorActivity editor) {
        Bundle args = new Bundle();
        args.putString("argProject", editor.getProject().getCacheKey());
        args.putInt("argEditorCurrentPage", editor.getCurrentPage());
        return args;
    }

    /** What Authenticator.authenticate hands the OAuth2 screen (through ContainerActivity's "item" bundle). */
    static Bundle oAuthArgs() {
        Bundle args = new Bundle();
        args.putString("text", "INSTAGRAM");
        args.putBoolean("argLogOutFlow", false);
        return args;
    }

    /** Entries the design editor shows besides its pull-outs: its layers (in the pull-out) and restricted options. */
    static boolean inEditor(Screen screen) {
        return screen.name().startsWith("PULL_OUT_") || screen == Screen.SIMPLE_EDITOR || screen == Screen.LAYERS
                || screen == Screen.RESTRICTED_PICKER;
    }

    /** The arguments a screen's starter passes beyond the editor's pull-out ones (grep who shows it); null for none. */
    static Bundle starterArgs(Screen screen, DesignEditorActivity editor) {
        Bundle b = new Bundle();
        switch (screen) {
            case RESTRICTED_PICKER: // EditorActivity.showTextEditor: a text element's options, on the text tab
                b.putStringArray("argOptions", new String[] {"Hello", "Welcome"});
                b.putInt("index", RestrictedContentType.text.ordinal());
                return b;
            case EXPORT_OVERVIEW: // ExportActivity.setItems: the project, its index and the selected pages
                b.putString("argProject", editor.getProject().getCacheKey());
                b.putInt("index", 0);
                b.putIntegerArrayList("item", new ArrayList<>(Arrays.asList(0)));
                return b;
            case TEAM_MEMBERS: b.putString("item", "creators"); return b; // no starter; it requires its list's name
            // no starter in the tree; they require the editor's print order (printOrder, handed on as openOrderPrintProof does)
            case PULL_OUT_PRINT_BLEED: case PULL_OUT_PRINT_IMAGES:
                b.putString("argPrintOrder", "{\"project\":{\"encoded_id\":\"" + editor.getProject().getEncodedId()
                        + "\",\"pages\":[" + editor.getProject().getPages().get(0).getId() + "]}}");
                return b;
            case PULL_OUT_MEDIA_LICENSE_PAYMENT: { // DesignEditorActivity.showLicensePaymentIfNeeded: its cart, the paid media placed
                com.dorderio.app.model.Media paid = new com.dorderio.app.model.Media(com.dorderio.app.model.Media.Companion.getTypeAsset());
                paid.setProvider("sstk");
                paid.setModel("oneoff");
                paid.setPurchaseJson("{\"id\":\"9002\"}");
                com.dorderio.core.util.CallFormsKt.putJson(b, "argLicenseables", java.util.List.<com.dorderio.app.model.Licenseable>of(paid),
                        new com.dorderio.app.fragments.editor.LicenseablesListToken());
                return b;
            }
            default: return null;
        }
    }

    static String describe(Throwable t) {
        StringBuilder b = new StringBuilder(t.toString());
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("com.dorderio")) { b.append(" at ").append(e); break; }
        }
        if (t.getCause() != null && t.getCause() != t) b.append(" / cause: ").append(describe(t.getCause()));
        return b.toString();
    }

    /** What ShowPageOrder hands PageOrderActivity, and that its PAGE_ORDER screen: the editor's project. */
    static Bundle pageOrderArgs(DesignEditorActivity editor) {
        Bundle args = new Bundle();
        args.putString("argProject", editor.getProject().getCacheKey());
        return args;
    }

    /** What ProfileActivity hands its FRIEND_PROJECTS screen: the user's id (TeamMembers.openUserProfile's "item") and its index. */
    static void profileArgs(ScreenFragment fragment) {
        FragmentsKt.setItemIndex(FragmentsKt.setItemName(fragment, CurrentUserKt.getUserId()), -1);
    }

    /** The arguments a dialog's starter passes (grep who shows it); null for none. */
    static Bundle starterArgs(DialogScreen screen) {
        Bundle b = new Bundle();
        switch (screen) {
            case SHARE_YOUR_LOVE: b.putString("argReason", "Download PDF"); return b;
            case PROJECT_PAGES_PICKER: b.putString("item", "screens"); b.putBoolean("argScheduleFlow", true); return b;
            case EXPORT_RAW_PDF: return b; // no starter; it requires an arguments bundle
            case ADDRESS_PICKER: b.putLong("argPreventDeletionOfAddressId", 0L);
                b.putString("argAddresses", "[{\"id\":1,\"name\":\"Ann Lee\",\"line1\":\"1 Main St\",\"city\":\"Springfield\",\"country_code\":\"US\"}]"); return b;
            case CARD_PAYMENT: b.putString("argProduct", "credits.1.1"); b.putString("argReason", "Credits"); return b;
            default: return null;
        }
    }

    /**
     * The setup answers a setup step's starters have saved when it opens (the user-type step saves the user type, the
     * business step its answers), saved as they do.
     */
    static void saveStarterAnswers(MainActivity main, String entry) {
        List<Pair<String, String>> answers = new ArrayList<>();
        if (Arrays.asList("SETUP_EMPLOYEES", "dialog SETUP_BUSINESS", "dialog SETUP_FORMATS").contains(entry))
            answers.add(new Pair<>("dorderio_general_use", "business"));
        if (entry.equals("dialog SETUP_FORMATS")) answers.add(new Pair<>("company_status", "established"));
        if (answers.isEmpty()) return;
        boolean[] saved = {false};
        AccountChecksKt.updateUserDetails(main, answers.toArray(new Pair[0]), new JSONObject(), r -> false,
                () -> { saved[0] = true; return Unit.INSTANCE; });
        SignedIn.waitFor(() -> saved[0]);
    }

    /**
     * Entries that do not open yet (open gaps of the project, not of this machine). The sweep opens every other entry
     * and fails on any that does not open.
     */
    static final List<String> NOT_YET = Arrays.asList(
    );

    /** Runs what a failed entry left queued on the main looper, so it is not blamed on the next one. */
    static void drain() {
        for (int i = 0; i < 20; i++) {
            try {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /** Lets the answers an entry asked for land while it shows, as a user waits for it (not on the next entry). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    @Test
    public void everyScreenOpens() {
        SignedIn.signUp("screens-" + System.nanoTime() + "@example.org");
        List<String> failed = new ArrayList<>();
        MainActivity main = openMain();
        DesignEditorActivity editor = null;
        for (Screen screen : Screen.values()) {
            if (!wanted(screen.name()) || NOT_YET.contains(screen.name())) continue;
            try {
                saveStarterAnswers(main, screen.name());
                ScreenFragment fragment = screen.create();
                if (editor == null && (inEditor(screen) || screen == Screen.EXPORT_OVERVIEW || screen == Screen.PAGE_ORDER)) {
                    editor = EditorFlow.open("Screens");
                    EditorFlow.pageLoaded(editor);
                }
                Bundle args = starterArgs(screen, editor);
                if (screen == Screen.RESTRICTED_PICKER) {
                    fragment.setArguments(args);
                    editor.showFragmentOverlay(fragment);
                } else if (inEditor(screen)) {
                    fragment.setArguments(pullOutArgs(editor));
                    if (args != null) fragment.getArguments().putAll(args);
                    editor.loadAndShowInPulloutPicker(fragment, false, null);
                } else {
                    if (screen == Screen.OAUTH2) fragment.setArguments(oAuthArgs());
                    if (args != null) fragment.setArguments(args);
                    if (screen == Screen.FRIEND_PROJECTS) profileArgs(fragment);
                    if (screen == Screen.PAGE_ORDER) fragment.setArguments(pageOrderArgs(editor));
                    main.showFragment(fragment, R.id.container, null, true, true);
                }
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                settle();
                if (fragment.getView() == null) throw new AssertionError("no view");
                System.out.println("SCREEN " + screen + ": OK");
            } catch (Throwable t) {
                System.out.println("SCREEN " + screen + ": FAIL " + describe(t));
                failed.add(screen.name());
                if (editor != null && inEditor(screen)) {
                    editor.finish();
                    editor = null;
                }
                drain();
                main = openMain();
            }
        }
        for (DialogScreen screen : DialogScreen.values()) {
            if (!wanted(screen.name()) || NOT_YET.contains("dialog " + screen.name())) continue;
            try {
                saveStarterAnswers(main, "dialog " + screen.name());
                DialogScreenFragment dialog = screen.create();
                if (starterArgs(screen) != null) dialog.setArguments(starterArgs(screen));
                main.showDialogFragment(dialog, false);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                settle();
                if (dialog.getDialog() == null && dialog.getView() == null) throw new AssertionError("not shown");
                if (dialog.getFallbackLayout()) throw new AssertionError("fallback layout");
                System.out.println("DIALOG " + screen + ": OK");
                dialog.dismissAllowingStateLoss();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable t) {
                System.out.println("DIALOG " + screen + ": FAIL " + describe(t));
                failed.add(screen.name());
                drain();
                main = openMain();
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
