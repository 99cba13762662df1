/*
 * Starts activities one by one under Robolectric and checks that each one either shows a screen or
 * finishes itself. The test first opens a design in the editor and keeps its project. It then
 * calls declare(), which fills starts with activity class names, each mapped to a function that
 * adds that activity's extras. For each wanted entry, the function's side effects (written files,
 * a clipboard clip) happen just before that start. The test idles the main looper and then checks
 * the content view. Any failure is printed and recorded, and the sweep goes on; the final
 * assertion lists every class that failed.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import app.editor.EditorFlow;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.LimitedOffer;
import com.dorderio.app.model.PrintOrder;
import com.dorderio.app.model.Project;
import com.dorderio.app.model.ShippingMethod;
import com.dorderio.app.utilities.ActiveCompanyKt;
import com.dorderio.app.utilities.CurrentUserKt;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.core.util.HelpersKtKt;
import com.dorderio.presentations.R;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Every activity of the manifest starts from the intent its starters build (their extras) and shows its first screen,
 * or finishes itself at once where its code decides so for these extras (a redirect). Prints "ACTIVITY X: OK/FAIL ...";
 * -Dactivities=A,B limits it to those simple class names.
 */
@RunWith(AppRunner.class)
public class ActivitiesTest {

    /**
     * Used as the Context for explicit intents, as the owner of the external files directory that
     * shared files are written to, and as the source of the clipboard service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A LinkedHashMap keeps insertion order, so activities start in the order declare() adds them;
     * this is what keeps the sign-in screens at the end.
     */
    private final Map<String, Function<Intent, Intent>> starts = new LinkedHashMap<>();
    /**
     * Stays null until the editor opens in everyActivityStarts; the extras functions read it only
     * when they are applied, not when they are registered.
     */
    private Project project;

    /**
     * A second add with the same name replaces the extras function but keeps the entry's first
     * position in the start order.
     */
    private void add(String name, Function<Intent, Intent> extras) {
        starts.put(name, extras);
    }

    /**
     * Writes body as bytes in the platform default charset into the app's external files
     * directory, replacing any earlier file of that name, and returns a file: Uri to it.
     */
    private Uri file(String name, String body) {
        File f = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(body.getBytes());
        } catch (java.io.IOException e) {
            // Turns the write error into a failure of the activity whose extras function called
            // this, so the sweep records it and goes on.
            throw new AssertionError(e);
        }
        return Uri.fromFile(f);
    }

    private String project() {
        // Throws a NullPointerException when the editor did not open, so each activity whose
        // extras need the project is then recorded as failed.
        return project.getCacheKey();
    }

    /**
     * Registers every activity to start, each with a function that completes the explicit intent
     * already aimed at that class.
     */
    private void declare() {
        // The print screens pass the whole order on as JSON; the order screen has set its country.
        PrintOrder printOrder = new PrintOrder();
        printOrder.setCountryCode("us");
        String order = HelpersKtKt.toJson(printOrder);
        // Built once and passed as "OFFER" to both upgrade offer screens below.
        String offer = HelpersKtKt.toJson(new LimitedOffer("upgrade", "", 0L));
        // Passed as the enum's ordinal, an int, not as its name.
        int brandKit = BrandKitContext.EDITOR_USER_ASSETS.ordinal();
        // The package prefixes are built by concatenation; for example, main is
        // "com.dorderio.app.activity.main.".
        String a = "com.dorderio.app.", act = a + "activity.", main = act + "main.";
        // Signed in: the screens a user reaches.
        add(main + "MainActivity", i -> i.putExtra("argStartSession", true).putExtra("argAutoEnter", false));
        // The redirect target is passed as an ordinal index, together with the open project's
        // encoded id and its cache key.
        add(a + "RedirectActivity", i -> i.putExtra("index", RedirectTarget.OPEN_EDITOR.ordinal()).putExtra("item", project.getEncodedId()).putExtra("argProject", project()));
        add(a + "OAuth2RedirectActivity", i -> i);
        // The PDF file is written only when this function runs, just before this activity starts.
        add(a + "PdfRedirectActivity", i -> i.setAction(Intent.ACTION_VIEW).setDataAndType(file("a.pdf", "%PDF-1.4\n%%EOF\n"), "application/pdf"));
        // Each shared-file start writes a file under its own name, so one start never replaces the
        // file another start passed.
        add(a + "FileConversionActivity", i -> i.setAction(Intent.ACTION_SEND).setType("application/msword").putExtra(Intent.EXTRA_STREAM, file("b.doc", "doc")));
        add(a + "VideoSegmentRedirectActivity", i -> i.setAction(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, file("c.mp4", "mp4")));
        add(a + "GifSegmentRedirectActivity", i -> i.setAction(Intent.ACTION_SEND).setType("image/gif").putExtra(Intent.EXTRA_STREAM, file("d.gif", "GIF89a")));
        add(a + "ImageSegmentRedirectActivity", i -> i.setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, file("e.png", "png")));
        add(a + "ImageOverlayRedirectActivity", i -> i.setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, file("f.png", "png")));
        add(a + "utilities.FacebookShareActivity", i -> i.putExtra("argUrlString", "https://www.facebook.com/examplebrand/"));
        add(act + "NotificationRedirectActivity", i -> i.putExtra("DATA", "{\"redirect\":\"notifs\"}"));
        add(act + "AppReopenActivity", i -> i.putExtra("argCompanyId", ActiveCompanyKt.getActiveCompanyIdLong()));
        add(a + "ForceUpdateActivity", i -> i);
        add(a + "PleaseUpdateActivity", i -> i);
        // Merges in the extras of the SSO log-in screen's own intent and then adds the title text
        // and an empty Bundle.
        add("com.dorderio.core.activity.ContainerActivity", i -> i.putExtras(Screen.SSO_LOG_IN.getIntent())
                .putExtra("text", "Log in via SSO").putExtra("item", new android.os.Bundle()));
        add("com.dorderio.core.util.UrlFromClipboardActivity", i -> {
            // The user copied a link before picking the clipboard as the source.
            ((ClipboardManager) this.app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "https://example.org/a.png"));
            // The error is passed as a string resource id (an int), not as text.
            return i.putExtra("error", R.string.no_valid_image_url_in_clipboard);
        });
        // Uses a fixed project id string, not the project opened in the editor.
        add("com.dorderio.dynamic.VideoEditorActivity", i -> i.putExtra("argProjectId", "video-1").putExtra("argPart", -1));
        add(act + "AccountSetupActivity", i -> i.putExtra("argSkipWelcome", true));
        add(act + "AudioPickerActivity", i -> i.putExtra("argMediaPickingFlow", "EDITOR_AUDIO").putExtra("argDisableOnlineOptions", true));
        add(act + "AvailableCreditActivity", i -> i.putExtra("argPdfFlow", true).putExtra("argUrlString", "b.doc").putExtra("item", 1));
        add(act + "BusinessOnboardingProgressActivity", i -> i.putExtra("argCompanyId", ActiveCompanyKt.getActiveCompanyIdLong()));
        add(act + "CreditOfferActivity", i -> i.putExtra("argReason", "Test credits").putExtra("OFFER", HelpersKtKt.toJson(new LimitedOffer("credits", "", 0L))));
        add(act + "CreditPacksActivity", i -> i.putExtra("argReason", "Test").putExtra("argRequiredCredit", 1));
        add(act + "CreditRewardActivity", i -> i);
        add(act + "DesktopFeaturesActivity", i -> i.putExtra("argReason", "Create template"));
        add(act + "EventAwareContainerActivity", i -> i);
        add(act + "GoogleFontsActivity", i -> i.putExtra("argBrandKitContext", brandKit));
        add(act + "HelpCenterActivity", i -> i.putExtra("text", "Help"));
        add(act + "MoreAppsActivity", i -> i);
        add(act + "OpenSourceLicensesActivity", i -> i);
        add(act + "PayPalActivity", i -> i.putExtra("argReason", "Test"));
        add(act + "PdfImportActivity", i -> i.putExtra("item", "1"));
        add(act + "PdfPasswordActivity", i -> i.putExtra("item", "1").putExtra("index", 0));
        add(act + "PhotoPickerActivity", i -> i.putExtra("argMediaPickingFlow", "REMOVE_BACKGROUND").putExtra("argShowHint", true));
        add(act + "PickTemplateActivity", i -> i);
        add(act + "ResizeActivity", i -> i.putExtra("argProject", project()).putExtra("argEditorCurrentPage", 1));
        add(act + "ScrollableUpgradeOfferActivity", i -> i.putExtra("argReason", "Test upgradeScrollable").putExtra("OFFER", offer));
        add(act + "SendPdfActivity", i -> i.putExtra("argProjectId", project.getEncodedId()));
        add(act + "SetupBrandKitActivity", i -> i);
        add(act + "SkippableContainerActivity", i -> i);
        add(act + "TemplateAutomationActivity", i -> i.putExtra("argCampaignId", "10").putExtra("text", "Social media"));
        add(act + "UnlockSchedulerActivity", i -> i);
        add(act + "UpdateWorkspaceActivity", i -> i);
        add(act + "UpgradeActivity", i -> i.putExtra("argReason", "Test"));
        add(act + "UpgradeBusinessActivity", i -> i.putExtra("argReason", "Test"));
        add(act + "UpgradeBusinessAsMemberActivity", i -> i);
        add(act + "UpgradeOfferActivity", i -> i.putExtra("argReason", "Test upgrade").putExtra("OFFER", offer));
        add(act + "VideoPickerActivity", i -> i.putExtra("argMediaPickingFlow", "EDITOR_VIDEO").putExtra("argDisableOnlineOptions", true)
                .putExtra("argOfferVideoTransitions", true).putExtra("argOfferSeparateGifOption", true));
        // The page address is the base URL from the system property dorderio.server.url with
        // "status" appended.
        add(act + "WebContainerActivity", i -> i.putExtra("text", System.getProperty("dorderio.server.url") + "status"));
        add(main + "ColorPickerActivity", i -> i.putExtra("argShowBrandKitAndAddToRecent", false).putExtra("item", 0)
                .putExtra("argDisableNoColorOption", true).putExtra("argBrandKitContext", brandKit));
        add(main + "ExportActivity", i -> i.putExtra("argExportFlow", 0).putExtra("argProject", project()).putExtra("text", "Projects"));
        add(main + "FontPickerActivity", i -> i);
        add(main + "FormatOrderActivity", i -> i);
        add(main + "FormatSelectionActivity", i -> i.putExtra("UNITS", new String[] {"px"}));
        // Here "text" carries an int and "argBrandKitContext" carries -1, not an ordinal.
        add(main + "MediaLicensePaymentActivity", i -> i.putExtra("item", "{}").putExtra("text", 0)
                .putExtra("argBrandKitContext", -1).putExtra("argMediaPickingFlow", "EDITOR_IMAGE"));
        add(main + "NotificationsActivity", i -> i);
        // The print screens get the project's cache key and the pages to print, here page 0 only.
        add(main + "OrderPrintActivity", i -> i.putExtra("argProject", project()).putExtra("argPrintPages", new int[] {0}));
        add(main + "OrderPrintProofActivity", i -> i.putExtra("argProject", project()).putExtra("argPrintPages", new int[] {0}).putExtra("argPrintOrder", order));
        add(main + "OrderPrintDeliveryActivity", i -> i.putExtra("argPrintOrder", order).putExtra("argUrlString", "http://localhost/a.pdf"));
        // The shipping method is passed as JSON, the same way as the order.
        add(main + "OrderPrintPaymentActivity", i -> i.putExtra("argPrintOrder", order).putExtra("argPrintAddress", "{}")
                .putExtra("argPrintShippingMethod", HelpersKtKt.toJson(new ShippingMethod("1-1", "Standard", 4.0, 3, 5, null))));
        add(main + "OrderPrintConfirmationActivity", i -> i.putExtra("item", "1").putExtra("argPrintOrder", order).putExtra("argPrintShippingMethod", "{}"));
        add(main + "PageOrderActivity", i -> i.putExtra("argProject", project()));
        // Passes the signed-in user's own id.
        add(main + "ProfileActivity", i -> i.putExtra("item", CurrentUserKt.getUserId()));
        add(main + "ProjectScheduleComparisonActivity", i -> i.putExtra("argProject", project()).putExtra("item", "[]"));
        add(main + "ProjectSettingsActivity", i -> i.putExtra("argProject", project()));
        add(main + "SchedulePostActivity", i -> i.putExtra("argProject", project()).putExtra("index", 0));
        add(main + "SocialTargetPickerActivity", i -> i.putExtra("TARGETS", "[]"));
        add(main + "TeamActivity", i -> i);
        add(main + "SettingsActivity", i -> i);
        add(main + "EditProfileActivity", i -> i);
        add(main + "ViewerActivity", i -> i.putExtra("argProject", project()).putExtra("argRestrictions", "{}"));
        add(act + "DowngradeActivity", i -> i.putExtra("argFromInApp", false));
        add(main + "GuestActivity", i -> i);
        add("com.theartofdev.edmodo.cropper.CropImageActivity", i -> i);
        add("org.rm3l.maoni.ui.MaoniActivity", i -> i);
        // Not here: ProxyBillingActivity and Facebook's FacebookActivity, CustomTabMainActivity and CustomTabActivity;
        // only their libraries start them (a purchase flow, a Facebook log-in), with extras of their own.
        // The sign-in path last: these may sign the user out.
        add(main + "SocialRegisterActivity", i -> i.putExtra("EMAIL", "social@example.org").putExtra("FIRST_NAME", "Ann").putExtra("LAST_NAME", "Lee"));
        // Runs after every screen that needs a signed-in user, because the entries from here on
        // may sign the user out.
        add(main + "LoginActivity", i -> i.putExtra("EMAIL", "login@example.org"));
        add(main + "RegisterActivity", i -> i.putExtra("item", "register@example.org"));
        add(a + "IntroActivity", i -> i);
        // Started like a launcher would start it, with ACTION_MAIN and CATEGORY_LAUNCHER.
        add(a + "LandingActivity", i -> i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The classes named in -Dactivities (simple names, comma-separated), or all. */
    static boolean wanted(String name) {
        // With the property unset, the default "" makes every name wanted.
        String only = System.getProperty("activities", "");
        if (only.isEmpty()) return true;
        // Matches on "." plus the trimmed entry. For example, "-Dactivities=Activity,
        // LoginActivity" matches "com.dorderio.app.activity.main.LoginActivity", while "Activity"
        // alone matches nothing because ".Activity" is not the end of any name.
        for (String s : only.split(",")) if (name.endsWith("." + s.trim())) return true;
        return false;
    }

    /** The failure with its first few frames in the app's code, and its causes. */
    static String describe(Throwable t) {
        // Starts from the throwable's own toString, which carries its class and message.
        StringBuilder b = new StringBuilder(t.toString());
        int frames = 0;
        for (StackTraceElement e : t.getStackTrace()) {
            // Only frames in com.dorderio classes are counted, and the first four of them are
            // appended, so library and framework frames do not crowd the line.
            if (e.getClassName().startsWith("com.dorderio") && frames++ < 4) b.append(" at ").append(e);
        }
        // Appends each cause recursively; the identity check stops a throwable that names itself
        // as its cause.
        if (t.getCause() != null && t.getCause() != t) b.append(" / cause: ").append(describe(t.getCause()));
        return b.toString();
    }

    /**
     * Activities that do not start yet (open gaps of the project, not of this machine). The sweep starts every other
     * activity and fails on any that does not start.
     */
    static final List<String> NOT_YET = Arrays.asList();

    /**
     * The unchecked cast of the Class.forName result to an Activity class happens in this method.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void everyActivityStarts() throws Exception {
        List<String> failed = new ArrayList<>();
        String editor = DesignEditorActivity.class.getName();
        try {
            // The nanoTime suffix makes the e-mail address differ on every run.
            DesignEditorActivity opened = EditorFlow.openDesign("activities-" + System.nanoTime() + "@example.org", "sweep");
            EditorFlow.pageLoaded(opened);
            // Set only when the editor opened; otherwise it stays null, and the editor is already
            // in failed.
            project = opened.getProject();
            // The editor is always opened because its project is needed, but its OK line is
            // printed only when the filter wants it.
            if (wanted(editor)) System.out.println("ACTIVITY " + editor + ": OK");
        } catch (Throwable t) {
            System.out.println("ACTIVITY " + editor + ": FAIL " + describe(t));
            failed.add(editor);
        }
        declare();
        for (Map.Entry<String, Function<Intent, Intent>> start : starts.entrySet()) {
            String name = start.getKey();
            // Names left out by the filter or listed in NOT_YET are skipped without a line of
            // output.
            if (!wanted(name) || NOT_YET.contains(name)) continue;
            try {
                // An unknown class name throws ClassNotFoundException here, which is recorded like
                // any other failed start.
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
                // Applying the function here runs its side effects, such as writing files or
                // setting the clipboard, just before this start.
                Intent intent = start.getValue().apply(new Intent().setClass(app, type));
                // setup() takes the activity through create, start, post-create, resume and
                // visible; the focus change is then delivered as it would be on a device.
                Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
                // Runs what the start posted to the main looper, including tasks delayed by up to
                // 500 ms of simulated time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                ViewGroup content = activity.findViewById(android.R.id.content);
                // An empty content view on an activity that is not finishing means the screen may
                // still be coming, so the test waits before judging.
                if (content != null && content.getChildCount() == 0 && !activity.isFinishing())
                    // Still at work off the main thread (UrlFromClipboardActivity reads the clipboard so): its screen
                    // or its finish comes next.
                    SignedIn.waitFor(() -> activity.isFinishing() || content.getChildCount() > 0);
                // An activity that finished itself counts as a pass even when it shows nothing.
                if (activity.isFinishing()) System.out.println("ACTIVITY " + name + ": OK (finished itself)");
                else if (content == null || content.getChildCount() == 0) throw new AssertionError("no screen shown");
                else System.out.println("ACTIVITY " + name + ": OK");
            } catch (Throwable t) {
                // The failure is printed and recorded here, and the sweep goes on with the next
                // activity.
                System.out.println("ACTIVITY " + name + ": FAIL " + describe(t));
                failed.add(name);
                // What the failed start left queued runs now, not in the next activity's start.
                for (int k = 0; k < 20; k++) {
                    try {
                        // Retries up to 20 times: an error thrown by a queued task stops that idle
                        // run, so the test idles again until a run completes cleanly. Each error
                        // along the way is printed as a later failure.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                        break;
                    } catch (Throwable later) {
                        System.out.println("ACTIVITY " + name + ": FAIL (later) " + describe(later));
                    }
                }
            }
        }
        // Comparing with an empty list makes the assertion message name every activity that
        // failed.
        assertEquals(new ArrayList<String>(), failed);
    }
}
