package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.dorderio.app.activity.main.OrderPrintActivity;
import android.graphics.Bitmap;
import android.webkit.ValueCallback;
import java.io.File;
import java.io.FileOutputStream;
import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.fragments.editor.RestrictedContentType;
import com.dorderio.app.model.EditorElement;
import com.dorderio.app.model.ElementType;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Media;
import com.dorderio.app.model.Size;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.Robolectric;
import android.media.MediaMetadataRetriever;
import com.dorderio.app.network.VideoUploadService;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import androidx.appcompat.app.AlertDialog;

@RunWith(AppRunner.class)
public class DesignEditorTest {

    /**
     * The tests share one process (the app's process-wide state), and Robolectric clears the main thread's queue after
     * each: a picker's search-provider load still running when a test ends could lose its reply there and stay marked
     * running, and every later stock page waits for it (CI: the pull-out's first results never came). A test ends once
     * that load is done, as the app finishes it on a device.
     */
    @org.junit.After
    public void searchProvidersLoaded() {
        EditorFlow.await(() -> !com.dorderio.app.fragments.create.SearchOptions.RolesLoadState.INSTANCE.isLoading());
    }

    /**
     * A design opened from the editor redirect loads in the web editor with its project read from the stand-in;
     * after an edit, Share asks the page to save and, once the page has saved, opens the export of the project.
     */
    @Test
    public void editedDesignIsSavedThenShared() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.share@example.test", "spring poster");
        EditorFlow.pageLoaded(editor);
        assertEquals("spring poster", editor.getProject().getTitle());

        editor.getEventBus().onEvent("editor.history.change", "{}", null, null);
        EditorFlow.await(editor::getHasUnsavedChanges);
        editor.done();
        EditorFlow.await(() -> String.valueOf(shadowOf(editor.getEditorWebView()).getLastEvaluatedJavascript()).contains("AppBridge.page.call('save'"));

        editor.getEventBus().onEvent("editor.page.saved", "{}", null, null);
        Intent export = EditorFlow.nextStarted(ExportActivity.class);
        assertTrue(export.getStringExtra("argProject").contains(editor.getProject().getEncodedId()));
    }

    /**
     * Back in an edited design asks whether to finish editing; Yes asks the page to close (it saves the design as it
     * closes), and once the page has saved the editor closes.
     */
    @Test
    public void backAfterAnEditClosesThePageThenTheEditor() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.back@example.test", "garden invite");
        EditorFlow.pageLoaded(editor);
        editor.getEventBus().onEvent("editor.history.change", "{}", null, null);
        EditorFlow.await(editor::getHasUnsavedChanges);

        // The device is online (Robolectric's default network claims no internet; offline, leaving offers a discard).
        android.net.ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities online = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        editor.onBackPressed();
        EditorFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(editor.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditorFlow.await(() -> String.valueOf(shadowOf(editor.getEditorWebView()).getLastEvaluatedJavascript()).contains("AppBridge.editor.call('close'"));
        assertFalse(editor.isFinishing());

        editor.getEventBus().onEvent("editor.page.saved", "{}", null, null);
        EditorFlow.await(editor::isFinishing);
    }

    /**
     * A redirect while a design is open (a tapped notification's format): the page is closed first (it saves as it
     * closes), and once it has saved the redirect opens the format's screen.
     */
    @Test
    public void redirectWhileEditingClosesThePageThenGoes() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.redirect@example.test", "fall flyer");
        EditorFlow.pageLoaded(editor);
        com.dorderio.app.utilities.RedirectTarget.FORMAT.invoke(editor, "12", null);
        EditorFlow.await(() -> String.valueOf(shadowOf(editor.getEditorWebView()).getLastEvaluatedJavascript()).contains("AppBridge.editor.call('close'"));

        editor.getEventBus().onEvent("editor.page.saved", "{}", null, null);
        Intent main = EditorFlow.nextStarted(com.dorderio.app.activity.main.MainActivity.class);
        assertEquals("12", main.getStringExtra("argFormatToOpen"));
    }

    /** A page shared to the app's own converter while its design is open: the convert screen is asked for with no action
     *  (an empty one failed the screen as no conversion's name). */
    @Test
    public void redirectToTheConverterWhileEditingAsksForNoAction() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.convert@example.test", "fall flyer");
        EditorFlow.pageLoaded(editor);
        com.dorderio.app.utilities.RedirectTarget.CONVERT.invoke(editor, null, null);
        EditorFlow.await(() -> String.valueOf(shadowOf(editor.getEditorWebView()).getLastEvaluatedJavascript()).contains("AppBridge.editor.call('close'"));
        editor.getEventBus().onEvent("editor.page.saved", "{}", null, null);
        assertFalse(EditorFlow.nextStarted(com.dorderio.app.activity.main.MainActivity.class).hasExtra("argAction"));
    }

    /**
     * The editor page's log-out page tries a silent sign-in; with no stored credentials to sign in with (an e-mail
     * sign-up keeps none), the editor is taken down and the user logged out (it was loaded again, onto the same page).
     */
    @Test
    public void editorLogOutPageWithoutStoredCredentialsLogsOut() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.logout@example.test", "bake sale");
        EditorFlow.pageLoaded(editor);
        WebView page = editor.getEditorWebView();
        android.net.Uri logout = android.net.Uri.parse(shadowOf(page).getLastLoadedUrl() + "&state=%7B%22cmd%22%3A%22logout%22%7D");
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return logout; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request));

        EditorFlow.await(() -> !com.dorderio.app.utilities.UserChecksKt.isUserLoggedIn());
        assertEquals(null, editor.getEditorWebView());
    }

    /** An editor page that fails to load is reported to the user; once the editor has loaded, a failed request is not. */
    @Test
    public void pageLoadFailureIsToldOnlyBeforeTheEditorLoaded() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.offline@example.test", "Flyer");
        WebView page = editor.getEditorWebView();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost/editor");
        EditorFlow.await(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals(editor.getString(R.string.we_could_not_process_your_request_at_this_time), ShadowToast.getTextOfLatestToast());

        EditorFlow.pageLoaded(editor);
        int loadedToasts = ShadowToast.shownToastCount();
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost/font.woff");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loadedToasts, ShadowToast.shownToastCount());
    }

    /**
     * What the user picks in the editor goes onto the page: a photo from the device (as a base64 image), a heading,
     * a shape and a background, each fitted to the canvas the editor tells; undo reaches the page's history.
     */
    @Test
    public void pickedPhotoTextShapeAndBackgroundReachThePage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.picks@example.test", "summer flyer");
        EditorFlow.pageLoaded(editor);
        ShadowWebView page = shadowOf(editor.getEditorWebView());

        File file = new File(editor.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Media photo = new Media(Media.Companion.getTypeAsset());
        photo.setFileUrl(file.getPath());
        new Event("cmdMediaSelected", 0L, photo, null, MediaPickingFlow.EDITOR_IMAGE).postDelayed(0L);
        answerCanvasSize(page);
        awaitJs(page, "AppBridge.image.call('add'");
        assertTrue(page.getLastEvaluatedJavascript().contains("base_64"));

        new Event("cmdElementSelected", new EditorElement("HEADING", ElementType.text)).postDelayed(0L);
        answerCanvasSize(page);
        awaitJs(page, "AppBridge.text.call('add'");
        assertTrue(page.getLastEvaluatedJavascript().contains(editor.getString(R.string.add_heading)));

        EditorElement shape = new EditorElement("circle", ElementType.shape);
        shape.setSvgPath("<svg><circle r='5'/></svg>");
        new Event("cmdElementSelected", shape).postDelayed(0L);
        answerCanvasSize(page);
        awaitJs(page, "AppBridge.shape.call('add'");

        new Event("cmdElementSelected", "http://localhost/bg-web.jpg", null, RestrictedContentType.background).postDelayed(0L);
        awaitJs(page, "AppBridge.design.call('update', 'background'");
        assertTrue(page.getLastEvaluatedJavascript().contains("bg-web.jpg"));

        // A text edited in the layers list reaches the page (nothing handled it in the editor).
        EditorElement heading = new EditorElement("text-1", ElementType.text);
        heading.setText("Summer sale");
        new Event("cmdTextChanged", heading).postDelayed(0L);
        awaitJs(page, "AppBridge.design.call('update', 'text-1', {\"content\":\"Summer sale\"})");

        // Delete in the element actions takes the shape off the page (it did nothing there).
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.Delete, shape, 0),
                0, true, java.util.List.of(shape), () -> kotlin.Unit.INSTANCE);
        awaitJs(page, "AppBridge.design.call('delete', 'circle')");

        editor.undo();
        awaitJs(page, "AppBridge.history.call('undo')");
    }

    /**
     * A text of the brand kit picked in the text picker's My assets goes onto the page in its words and font; the new
     * element's layers follow.
     */
    @Test
    public void brandKitTextReachesThePage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.kittext@example.test", "kit flyer");
        EditorFlow.pageLoaded(editor);
        ShadowWebView page = shadowOf(editor.getEditorWebView());
        new Event("cmdBrandKitElementSelected", 0L, new com.dorderio.app.model.BrandKitText("Our motto"),
                com.dorderio.app.fragments.library.BrandKitContext.EDITOR_USER_ASSETS, null).postDelayed(0L);
        answerCanvasSize(page);
        awaitJs(page, "AppBridge.text.call('add'");
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains("Our motto") && page.getLastEvaluatedJavascript().contains("Nunito"));
        answer(page, "text-7");
        awaitJs(page, "AppBridge.design.get('text-7')");
    }

    /** A text put on the page that the page reads back with bullet points is bulleted, not upper case (upper case was read from "bullet_points"). */
    @Test
    public void bulletedTextIsNotReadAsUpperCase() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.bullets@example.test", "price list");
        EditorFlow.pageLoaded(editor);
        ShadowWebView page = shadowOf(editor.getEditorWebView());
        LayersAdded added = new LayersAdded();
        de.greenrobot.event.EventBus.getDefault().register(added);
        try {
            new Event("cmdBrandKitElementSelected", 0L, new com.dorderio.app.model.BrandKitText("Our prices"),
                    com.dorderio.app.fragments.library.BrandKitContext.EDITOR_USER_ASSETS, null).postDelayed(0L);
            answerCanvasSize(page);
            awaitJs(page, "AppBridge.text.call('add'");
            answer(page, "text-7");
            awaitJs(page, "AppBridge.design.get('text-7')");
            answer(page, new JSONObject().put("id", "text-7").put("type", "text").put("content", "Tea\nCoffee")
                    .put("font", new JSONObject().put("family", "Nunito").put("size", 40)).put("anchor", "start")
                    .put("color", "#000000").put("bullet_points", true).toString());
            EditorFlow.await(() -> added.layers != null);
            com.dorderio.app.model.TextSettings settings = added.layers.get(0).getTextSettings();
            assertTrue(settings.getBullets());
            assertFalse(settings.getUppercase());
        } finally {
            de.greenrobot.event.EventBus.getDefault().unregister(added);
        }
    }

    /** A link typed into the QR code screen is previewed, and Insert puts its code on the page; its layers follow. */
    @Test
    public void insertedQrCodeReachesThePage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.qr@example.test", "menu card");
        EditorFlow.pageLoaded(editor);
        ShadowWebView page = shadowOf(editor.getEditorWebView());
        com.dorderio.app.viewmodel.qrcode.QrViewModel qr = editor.getQrViewModel();
        qr.handle(new com.dorderio.app.viewmodel.qrcode.QrAction.TextChanged(com.dorderio.app.viewmodel.qrcode.QrViewTextField.Url, "https://example.org/menu"));
        awaitJs(page, "\"preview\":true");
        qr.handle(com.dorderio.app.viewmodel.qrcode.QrAction.Insert.INSTANCE);
        EditorFlow.await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("AppBridge.qrcode.call('add'") && !page.getLastEvaluatedJavascript().contains("preview"));
        assertTrue(page.getLastEvaluatedJavascript().contains("{\"type\":\"url\",\"data\":\"https:\\/\\/example.org\\/menu\""));
        answer(page, "qrcode-1");
        awaitJs(page, "AppBridge.design.get('qrcode-1')");
    }

    /** A birthday picked for a contact card on the QR code screen reaches the page year first and padded (it went as "12-5-1990"). */
    @Test
    public void insertedContactCardHasItsBirthdayYearFirst() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.qrcard@example.test", "name card");
        EditorFlow.pageLoaded(editor);
        ShadowWebView page = shadowOf(editor.getEditorWebView());
        com.dorderio.app.viewmodel.qrcode.QrViewModel qr = editor.getQrViewModel();
        qr.handle(new com.dorderio.app.viewmodel.qrcode.QrAction.ModeChanged(com.dorderio.app.viewmodel.qrcode.QrViewMode.ContactCard));
        awaitJs(page, "\"type\":\"vcard\"");
        qr.handle(new com.dorderio.app.viewmodel.qrcode.QrAction.BirthdayChanged(12, 5, 1990));
        awaitJs(page, "1990");
        qr.handle(com.dorderio.app.viewmodel.qrcode.QrAction.Insert.INSTANCE);
        EditorFlow.await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("AppBridge.qrcode.call('add'") && !page.getLastEvaluatedJavascript().contains("preview"));
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains("\"dateOfBirth\":\"1990-05-12\""));
    }

    /** A version of the page kept on the device (left offline without saving) is offered for restoring once the page shows. */
    @Test
    public void storedVersionOfThePageIsOffered() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.restore@example.test", "lost poster");
        EditorFlow.pageLoaded(editor);
        com.dorderio.app.model.Page shown = editor.getProject().getPages().get(0);
        try (FileOutputStream out = new FileOutputStream(shown.getVersionFile())) {
            out.write("<svg/>".getBytes());
        }
        com.dorderio.app.utilities.CurrentUserKt.getUserPreferences().edit().putInt("prefsKeyLatestVersionStoredForId_" + shown.getId(), 3).commit();
        editor.onHasPage(false, false, false, 1, shown.getId());
        ShadowWebView page = shadowOf(editor.getEditorWebView());
        awaitJs(page, "AppBridge.history.call('current')");
        answer(page, "3");
        EditorFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(editor.getString(R.string.this_design_has_unsaved_changes_from_the_last_time_you_worked_on_it_etc),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * A device photo picked for the background (its Replace image) becomes the page's background, as its base64; a
     * stock photo (no file of the device) by its address.
     */
    @Test
    public void galleryPhotoPickedForTheBackgroundBecomesIt() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.bgphoto@example.test", "beach flyer");
        EditorFlow.pageLoaded(editor);
        File file = new File(editor.getCacheDir(), "background.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Media photo = new Media(Media.Companion.getTypeLocalUrl());
        photo.setFileUrl(file.getPath());
        new Event("cmdMediaSelected", 0L, photo, null, MediaPickingFlow.EDITOR_BACKGROUND).postDelayed(0L);
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('update', 'background', {\"base_64\":\"data:image");

        Media stock = new Media(Media.Companion.getTypeOnlineUrl());
        stock.setThumbUrl("http://localhost/9003.png");
        new Event("cmdMediaSelected", 0L, stock, null, MediaPickingFlow.EDITOR_BACKGROUND).postDelayed(0L);
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('update', 'background', {\"url\":\"http:\\/\\/localhost\\/9003.png\"})");
    }

    /** Fault found: the editor's Images pull-out had no search field; a word typed there lists its stock photos. */
    @Test
    public void imagesPullOutSearchesItsStockPage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.search@example.test", "beach flyer");
        EditorFlow.pageLoaded(editor);
        editor.showPhotoPicker(null, false, false, null);
        EditorFlow.await(() -> editor.findViewById(R.id.etOnlineSearch) != null && editor.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.dorderio.app.fragments.editor.PullOutPhotoPicker));
        com.dorderio.app.fragments.editor.PullOutPhotoPicker picker = (com.dorderio.app.fragments.editor.PullOutPhotoPicker) editor.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof com.dorderio.app.fragments.editor.PullOutPhotoPicker).findFirst().get();
        EditorFlow.await(() -> picker.getFragments().get(0) != null && picker.getFragments().get(0).getView() != null);
        com.dorderio.app.fragments.create.OnlinePhotoPicker stock = (com.dorderio.app.fragments.create.OnlinePhotoPicker) picker.getFragments().get(0);
        EditorFlow.await(() -> !stock.getItems().isEmpty());
        android.widget.EditText field = editor.findViewById(R.id.etOnlineSearch);
        field.setText("mountain");
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        EditorFlow.await(() -> "mountain".equals(stock.getLastSearchText()) && stock.getItems().size() == 2
                && "unsplash_9003".equals(((Media) stock.getItems().get(0)).getMediaId()));
    }

    /**
     * Fault found: a design made from a stock photo ("Create design from this image", the photo handed as argLicenseable)
     * opened empty; once loaded, the photo goes onto its page as a picked one does.
     */
    @Test
    public void photoADesignIsMadeFromReachesItsPage() throws Exception {
        EditorFlow.signUp("editor.fromphoto@example.test");
        JSONObject design = StandIn.createDesign("photo design");
        Media stock = new Media(Media.Companion.getTypeOnlineUrl());
        stock.setThumbUrl("http://localhost/9003.png");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DesignEditorActivity.class)
                .putExtra("argProjectId", design.getString("encoded_id"))
                .putExtra("argLicenseable", com.dorderio.core.util.CallFormsKt.toJson(stock));
        org.robolectric.android.controller.ActivityController<DesignEditorActivity> opened = Robolectric.buildActivity(DesignEditorActivity.class, intent).setup();
        try {
            EditorFlow.pageLoaded(opened.get());
            ShadowWebView page = shadowOf(opened.get().getEditorWebView());
            answerCanvasSize(page);
            awaitJs(page, "AppBridge.image.call('add'");
            assertTrue(page.getLastEvaluatedJavascript().contains("9003.png"));
        } finally {
            // Left open, it would take the next tests' events.
            opened.get().finish();
            if (de.greenrobot.event.EventBus.getDefault().isRegistered(opened.get()))
                de.greenrobot.event.EventBus.getDefault().unregister(opened.get());
        }
    }

    /** An image's Replace image: the stock photo picked takes that image's place (it was added as a new image). */
    @Test
    public void photoPickedToReplaceAnImageTakesItsPlace() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.replace@example.test", "beach flyer");
        EditorFlow.pageLoaded(editor);
        EditorElement image = new EditorElement("image-1", ElementType.image);
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.ReplaceImage, image, 0),
                0, true, java.util.List.of(image), () -> kotlin.Unit.INSTANCE);
        EditorFlow.await(() -> "image-1".equals(editor.getEditorText())); // the photo picker is open for it
        Media stock = new Media(Media.Companion.getTypeOnlineUrl());
        stock.setThumbUrl("http://localhost/9003.png");
        new Event("cmdMediaSelected", 0L, stock, null, MediaPickingFlow.EDITOR_IMAGE).postDelayed(0L);
        awaitJs(shadowOf(editor.getEditorWebView()),
                "AppBridge.design.call('update', 'image-1', {\"source\":{\"url\":\"http:\\/\\/localhost\\/9003.png\"},\"keep_box_size\":true})");
    }

    /**
     * An element picked in the Elements panel goes onto the page through its placing chain: a sticker by its sticker id,
     * a free stock image as an image of its address; a paid stock image is placed once the project is saved, and then
     * the licence payment opens (the user has not paid); once licensed, the cart is emptied and the design saved.
     */
    @Test
    public void pickedElementsReachThePageAndAPaidOneAsksForItsLicence() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.elements@example.test", "winter flyer");
        EditorFlow.pageLoaded(editor);
        ShadowWebView page = shadowOf(editor.getEditorWebView());

        EditorElement sticker = new EditorElement("star", ElementType.sticker);
        sticker.setUrl("star");
        sticker.setSize(new Size(50f, 50f));
        new Event("cmdElementSelected", sticker).postDelayed(0L);
        answerCanvasSize(page);
        awaitJs(page, "AppBridge.sticker.call('add', {\"sticker_id\":\"star\"");

        new Event("cmdElementSelected", stock("pixabay_9001", "free")).postDelayed(0L);
        answerCanvasSize(page);
        awaitJs(page, "AppBridge.image.call('add'");
        assertTrue(page.getLastEvaluatedJavascript().contains("pixabay_9001.png"));

        EditorElement paid = stock("sstk_9002", "oneoff");
        paid.setPurchaseJson("{\"id\":\"9002\"}");
        new Event("cmdElementSelected", paid).postDelayed(0L);
        answerCanvasSize(page);
        answerCanvasSize(page);
        awaitJs(page, "AppBridge.image.call('add'");
        assertTrue(page.getLastEvaluatedJavascript().contains("sstk_9002.png"));
        answer(page, "image-3");
        EditorFlow.await(() -> editor.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.dorderio.app.fragments.editor.PullOutMediaLicensePayment));
        // Faults found: the checkout listed nothing (the cart never reached its list) and its pay button opened the workspace
        // setup; it lists the photo, and an empty card is refused.
        android.view.View checkout = editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.dorderio.app.fragments.editor.PullOutMediaLicensePayment).findFirst().get().getView();
        android.view.ViewGroup cart = checkout.findViewById(R.id.rv);
        EditorFlow.await(() -> cart.getChildCount() == 1);
        checkout.findViewById(R.id.bOrder).performClick();
        assertEquals("Please make sure all form fields are valid", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // The licence done (the payment's answer to this editor): the cart is emptied and the design saved.
        new Event("cmdOnLicensed", editor.hashCode()).postDelayed(0L);
        awaitJs(page, "after clearing stale shopping cart");
        assertTrue(editor.getShoppingCart().isEmpty());
    }

    /** A group's Ungroup asks first; its Ungroup explodes the group on the page, then reads the group again for the layers. */
    @Test
    public void ungroupAsksThenExplodesTheGroup() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.ungroup@example.test", "team photo");
        EditorFlow.pageLoaded(editor);
        EditorElement group = new EditorElement("group-1", ElementType.group);
        com.dorderio.app.model.ElementAction ungroup = new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.Ungroup, group, 0);
        assertFalse(editor.handleElementAction(ungroup, 0, true, java.util.Collections.singletonList(group), () -> kotlin.Unit.INSTANCE));

        EditorFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.get('group-1')");
    }

    /** Back while a photo is still uploading asks to wait for it or cancel it; Cancel takes it off the page, then leaves. */
    @Test
    public void backWhileAPhotoUploadsAsksToWaitOrCancel() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.upload@example.test", "autumn card");
        EditorFlow.pageLoaded(editor);
        editor.getActiveUploads().add("transient-photo");
        editor.addLocalPhoto();

        editor.onBackPressed();
        EditorFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(editor.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitJs(shadowOf(editor.getEditorWebView()), "'transient-photo'");
        assertTrue(editor.getActiveUploads().isEmpty());
        EditorFlow.await(editor::isFinishing);
    }

    /**
     * Elements in the editor opens the element picker, whose Icons list shows the stand-in's vector search (a page
     * that comes after it empty keeps it) and takes its categories from the stand-in's sticker categories; an icon
     * tapped there, whose licence the stand-in refuses, ends its "Processing" dialog.
     */
    @Test
    public void elementPickerListsTheStandInsIconsAndCategories() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.icons@example.test", "icon flyer");
        EditorFlow.pageLoaded(editor);
        editor.showElementPicker(null, false);
        com.dorderio.app.fragments.editor.StickerPicker[] icons = new com.dorderio.app.fragments.editor.StickerPicker[1];
        EditorFlow.await(() -> (icons[0] = stickerPicker(editor.getSupportFragmentManager())) != null
                && icons[0].getCategories().contains("Dorderio") && !icons[0].getItems().isEmpty());
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertFalse(icons[0].getItems().isEmpty());
        assertTrue(icons[0].getItems().get(0).getThumbUrl().contains("/marketplace/files/"));

        // An icon tapped there, whose licence the stand-in refuses, leaves no "Processing" dialog behind.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        icons[0].onItemClick(0, icons[0].getRecyclerView());
        EditorFlow.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        EditorFlow.await(() -> !progress.isShowing());
    }

    private static com.dorderio.app.fragments.editor.StickerPicker stickerPicker(androidx.fragment.app.FragmentManager fm) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (f instanceof com.dorderio.app.fragments.editor.StickerPicker) return (com.dorderio.app.fragments.editor.StickerPicker) f;
            com.dorderio.app.fragments.editor.StickerPicker child = f.isAdded() ? stickerPicker(f.getChildFragmentManager()) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static EditorElement stock(String id, String model) {
        EditorElement element = new EditorElement(id, ElementType.sticker);
        element.setProvider(id.substring(0, id.indexOf('_')));
        element.setModel(model);
        element.setUrl("http://localhost/marketplace/files/" + id + ".png");
        element.setThumbUrl(element.getUrl());
        element.setSize(new Size(300f, 200f));
        return element;
    }

    /**
     * A video picked from the device in the editor's video picker is uploaded to the user's brand kit on the
     * stand-in, then goes onto the page (the editor's video add, with the uploaded video), fitted to the canvas.
     */
    @Test
    public void pickedVideoIsUploadedThenReachesThePage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.video@example.test", "video flyer");
        EditorFlow.pageLoaded(editor);
        ShadowWebView page = shadowOf(editor.getEditorWebView());

        File file = new File(editor.getCacheDir(), "beach.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        Media video = new Media(Media.Companion.getTypeAsset());
        video.setFileUrl(file.getPath());
        new Event("cmdMediaSelected", 0L, video, null, MediaPickingFlow.EDITOR_VIDEO).postDelayed(0L);

        Intent[] upload = new Intent[1];
        EditorFlow.await(() -> {
            Intent started = shadowOf(editor.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(VideoUploadService.class.getName())) upload[0] = started;
            return upload[0] != null;
        });
        assertEquals(file.getPath(), upload[0].getStringExtra("item"));
        Robolectric.buildService(VideoUploadService.class, upload[0]).create().startCommand(0, 1);

        answerCanvasSize(page);
        awaitJs(page, "AppBridge.video.call('add'");
        String add = page.getLastEvaluatedJavascript();
        assertTrue(add, add.contains("uploads\\/files") && add.contains(".mp4") && add.contains("\"size\":{\"width\":702,\"height\":394.875}"));
    }

    /**
     * Print on a flyer opens the print order; the order it hands back (with its pages, the page shown) opens the
     * editor's print mode on those pages, whose page field takes only a page of the order; back leaves its proof step,
     * then the editor.
     */
    @Test
    public void printOrderHandedBackOpensPrintMode() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.print@example.test", "party flyer", 201);
        EditorFlow.pageLoaded(editor);
        editor.print();
        Intent print = EditorFlow.nextStarted(OrderPrintActivity.class);

        long pageId = editor.getProject().getPages().get(0).getId();
        Intent order = new Intent().putExtra("argProject", print.getStringExtra("argProject")).putExtra("argEditorCurrentPage", 1)
                .putExtra("argPrintOrder", "{\"id\":\"order-1\",\"project\":{\"pages\":[" + pageId + "]}}").putExtra("argPrintPages", new int[] {0});
        shadowOf(editor).receiveResult(print, Activity.RESULT_OK, order);
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.printing.call('open', { pages: [" + pageId + "] })");
        assertEquals("order-1", editor.getPrintOrder().getId());
        // The review's page field takes only a page of the order (of one page: 5 becomes 1).
        android.widget.EditText selectedPage = editor.findViewById(R.id.etSelectedPage);
        selectedPage.setText("5");
        assertEquals("1", selectedPage.getText().toString());

        // Fault found: the review's Skip showed in the editor from the start (tapped before the review set its listener,
        // it did nothing; the layout gave it no words). Now it shows, as Skip, once the page has opened print mode; it opens the proof pull-out, its PDF is
        // rendered for the order, and once it is there and both boxes are ticked, Continue opens the delivery.
        shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(android.view.View.GONE, editor.findViewById(R.id.bSkip).getVisibility());
        editor.getEventBus().onEvent("editor.printing.opened", "{}", null, null);
        EditorFlow.await(() -> editor.findViewById(R.id.bSkip).getVisibility() == android.view.View.VISIBLE);
        assertEquals("Skip", ((android.widget.TextView) editor.findViewById(R.id.bSkip)).getText().toString());
        editor.findViewById(R.id.bSkip).performClick();
        EditorFlow.await(() -> shadowOf(editor.getApplication()).peekNextStartedService() != null);
        Intent render = shadowOf(editor.getApplication()).getNextStartedService();
        assertEquals(com.dorderio.app.network.DownloadProjectService.class.getName(), render.getComponent().getClassName());
        assertTrue(render.getStringExtra("print_order").contains("order-1"));

        new Event("cmdPrintPdfDownloaded", "http://localhost/proof.pdf", "/sdcard/proof.pdf", editor.getPrintOrder()).postDelayed(0L);
        EditorFlow.await(() -> editor.findViewById(R.id.cbTerms) != null && editor.findViewById(R.id.cbTerms).isEnabled());
        editor.findViewById(R.id.llSatisfied).performClick();
        editor.findViewById(R.id.llTerms).performClick();
        // The proof counts as reviewed once it was opened: the editor stops while the viewer shows it.
        editor.findViewById(R.id.bAction).performClick();
        EditorFlow.shown().pause().stop().restart().start().resume();
        editor.findViewById(R.id.bContinue).performClick();
        Intent delivery = EditorFlow.nextStarted(com.dorderio.app.activity.main.OrderPrintDeliveryActivity.class);
        assertEquals("http://localhost/proof.pdf", delivery.getStringExtra("argUrlString"));
        assertTrue(delivery.getStringExtra("argPrintOrder").contains("order-1"));

        // Fault found: back on the proof step closed the picker but left the proof in it, so every later back did the
        // same and the user could not leave the editor; now back drops the proof, and the next back leaves the editor.
        editor.onBackPressed();
        EditorFlow.await(() -> editor.findViewById(R.id.tvStep) == null);
        editor.onBackPressed();
        EditorFlow.await(editor::isFinishing);
    }

    /**
     * An editor opened with a print order (My projects hands the order screen's answer on to a new editor) opens print
     * mode on the order's pages once it has loaded (it opened without print mode).
     */
    @Test
    public void editorOpenedWithAPrintOrderOpensPrintModeOnceLoaded() throws Exception {
        EditorFlow.signUp("editor.printorder@example.test");
        JSONObject design = StandIn.createDesign("bake sale flyer", 201);
        long pageId = design.getJSONArray("pages").getJSONObject(0).getLong("id");
        com.dorderio.app.utilities.RedirectTarget.OPEN_EDITOR.invoke(org.robolectric.RuntimeEnvironment.getApplication(), design.getString("encoded_id"), null);
        Intent order = EditorFlow.nextStarted(DesignEditorActivity.class).putExtra("argEditorCurrentPage", 1).putExtra("argPrintPages", new int[] {0})
                .putExtra("argPrintOrder", "{\"id\":\"order-2\",\"project\":{\"pages\":[" + pageId + "]}}");
        org.robolectric.android.controller.ActivityController<DesignEditorActivity> opened = Robolectric.buildActivity(DesignEditorActivity.class, order).setup();
        DesignEditorActivity editor = opened.get();
        EditorFlow.pageLoaded(editor);
        // The page answers the print mode the editor asked it to open (printing.open) with its bleed: the review shows.
        editor.getEventBus().onEvent("editor.printing.opened", "{}", null, null);
        EditorFlow.await(() -> editor.getPrintReviewFlow().getValue());
        assertEquals("order-2", editor.getPrintOrder().getId());
        // Its order's print steps must not answer the events of later tests.
        opened.destroy();
    }

    /** More lists the editor's options for the design shown (it listed the project list's: Edit among them). */
    @Test
    public void moreListsTheEditorsOptions() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.more@example.test", "quiz night");
        EditorFlow.pageLoaded(editor);
        editor.showMore();
        EditorFlow.await(() -> editor.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof com.dorderio.app.widget.ProjectOptions));
        com.dorderio.app.widget.ProjectOptions options = (com.dorderio.app.widget.ProjectOptions) editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.dorderio.app.widget.ProjectOptions).findFirst().get();
        EditorFlow.await(() -> !options.getItems().isEmpty());
        assertTrue(options.getItems().contains(com.dorderio.app.widget.Action.SHARE));
        assertFalse(options.getItems().contains(com.dorderio.app.widget.Action.EDIT));
    }

    /** More's Delete asks first; Yes deletes the design on the stand-in and the editor closes. */
    @Test
    public void moreDeleteAsksThenDeletesTheDesignAndClosesTheEditor() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.delete@example.test", "yard sale");
        EditorFlow.pageLoaded(editor);
        editor.showMore();
        EditorFlow.await(() -> editor.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof com.dorderio.app.widget.ProjectOptions));
        com.dorderio.app.widget.ProjectOptions options = (com.dorderio.app.widget.ProjectOptions) editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.dorderio.app.widget.ProjectOptions).findFirst().get();
        EditorFlow.await(() -> options.getItems().contains(com.dorderio.app.widget.Action.DELETE));
        options.onItemClick(options.getItems().indexOf(com.dorderio.app.widget.Action.DELETE), options.requireView());
        EditorFlow.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(editor.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditorFlow.await(editor::isFinishing);
        assertEquals(null, editor.getEditorWebView());
        try {
            StandIn.design(editor.getProject().getEncodedId());
            throw new AssertionError("the design is still on the stand-in");
        } catch (java.io.IOException gone) {
            assertTrue(gone.getMessage(), gone.getMessage().endsWith("404"));
        }
    }

    /**
     * Pages (the bottom bar's) shows the design's pages in the pull-out; its Add hands the editor on top the page add,
     * which reaches the page with the size of the page shown; the page's answer ends the pull-out's progress.
     */
    @Test
    public void pagesPanelAddsAPage() throws Exception {
        DesignEditorActivity editor = pagesShown("editor.pages@example.test", R.id.bAdd);
        pageOrder(editor).getView().findViewById(R.id.bAdd).performClick();

        Intent add = EditorFlow.nextStarted(DesignEditorActivity.class);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(editor, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, add));
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.project.call('design', 'add', { 'page_number': 1, 'size' : {'width': ");

        // the page tells of the added page and hands on the design: the pull-out's progress ends
        android.view.View progress = pageOrder(editor).getView().findViewById(R.id.progressMain);
        assertEquals(android.view.View.VISIBLE, progress.getVisibility());
        editor.getEventBus().onEvent("project.design.added", "{}", null, null);
        editor.getEventBus().onEvent("project.fetched", StandIn.design(editor.getProjectId()).toString(), null, null);
        EditorFlow.await(() -> progress.getVisibility() != android.view.View.VISIBLE);
    }

    /** Pages' Duplicate copies the page shown, on the server too; the pull-out lists the copy, numbering the cells after it anew, and Pages counts it. */
    @Test
    public void pagesPanelDuplicatesAPage() throws Exception {
        DesignEditorActivity editor = pagesShown("editor.duplicate@example.test", R.id.bDuplicate);
        int pages = pageOrder(editor).getProject().getPages().size();
        pageOrder(editor).getView().findViewById(R.id.bDuplicate).performClick();
        EditorFlow.await(() -> pageOrder(editor).getProject().getPages().size() == pages + 1);
        EditorFlow.await(() -> editor.getBottomBarPage().getValue() == pages + 1);
        assertEquals(pages + 1, StandIn.design(editor.getProject().getEncodedId()).getJSONArray("pages").length());

        // the first page's copy goes before the second: the second's cell then shows its new number
        androidx.recyclerview.widget.RecyclerView list = pageOrder(editor).getView().findViewById(R.id.rv);
        pageOrder(editor).onItemClick(0, list.getChildAt(0));
        pageOrder(editor).getView().findViewById(R.id.bDuplicate).performClick();
        EditorFlow.await(() -> pageOrder(editor).getProject().getPages().size() == pages + 2);
        EditorFlow.await(() -> {
            androidx.recyclerview.widget.RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(pages + 1);
            return last != null && ((android.widget.TextView) last.itemView.findViewById(R.id.tvPage)).getText().toString().equals(String.format("%02d", pages + 2));
        });
    }

    /** The animations open, a move to another page shows that page's duration (the first page's stayed). */
    @Test
    public void animationsShowTheDurationOfThePageMovedTo() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.durations@example.test", "story post");
        EditorFlow.pageLoaded(editor);
        java.util.List<com.dorderio.app.model.Page> pages = editor.getProject().getPages();
        pages.get(0).setPageDuration(4000L);
        com.dorderio.app.model.Page second = new com.dorderio.app.model.Page();
        second.setId(pages.get(0).getId() + 1000);
        second.setPageDuration(9000L);
        pages.add(second);
        editor.openAnimations();
        android.widget.TextView[] field = new android.widget.TextView[1];
        EditorFlow.await(() -> {
            androidx.fragment.app.Fragment f = editor.getSupportFragmentManager().findFragmentByTag(com.dorderio.app.Screen.PULL_OUT_ANIMATIONS.name());
            field[0] = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.etPageDuration);
            return field[0] != null && duration(4000L).equals(field[0].getText().toString());
        });

        editor.onHasPage(false, false, false, 2, second.getId());
        EditorFlow.await(() -> duration(9000L).equals(field[0].getText().toString()));
    }

    private static String duration(long ms) {
        return com.dorderio.app.model.TimeFormatter.INSTANCE.format(new long[0], ms, com.dorderio.app.utilities.editor.MsPlacesAccuracy.MS_500.getPlaces());
    }

    /**
     * Text (the bottom bar's) lists the text presets to add (it listed none: the presets were never loaded into the
     * list, and the list had no room under the layout's other views); the panel's own close closes it (it did
     * nothing: the panel was never recorded as shown), and so does back (it closed the editor).
     */
    @Test
    public void textPickerListsThePresets() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.texts@example.test", "autumn flyer");
        EditorFlow.pageLoaded(editor);
        editor.showTextPicker(null, true, false);
        String heading = editor.getString(R.string.add_heading);
        EditorFlow.await(() -> shows(editor.getWindow().getDecorView(), heading));

        editor.findViewById(R.id.bClose).performClick();
        EditorFlow.await(() -> !shows(editor.getWindow().getDecorView(), heading));

        // back closes the panel, not the editor (an open panel is on no back stack)
        editor.showTextPicker(null, true, false);
        EditorFlow.await(() -> shows(editor.getWindow().getDecorView(), heading));
        editor.onBackPressed();
        EditorFlow.await(() -> !shows(editor.getWindow().getDecorView(), heading));
        assertFalse(editor.isFinishing());
    }

    /** A text's colour (its tool action, which did nothing) opens the colour pull-out; the colour picked there reaches the page. */
    @Test
    public void textColourPickedReachesThePage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.colour@example.test", "winter flyer");
        EditorFlow.pageLoaded(editor);
        EditorElement text = new EditorElement("text-1", ElementType.text);
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.TextColor, text, 0),
                0, true, java.util.List.of(text), () -> kotlin.Unit.INSTANCE);
        EditorFlow.await(() -> editor.getCurrentFragment() != null
                && editor.getCurrentFragment().getScreen() == com.dorderio.app.Screen.PULL_OUT_COLOR_PICKER);

        new Event("cmdColorSelected", 0xFFFF0000).postDelayed(0L);
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('update', 'text-1', {'color': '#FF0000'})");
    }

    /**
     * The colour pull-out's row (collapsed, as it opens) holds at most seven of the colours picked lately before the
     * image and default colours (its limit was a copy thrown away: all nine showed).
     */
    @Test
    public void colourRowKeepsSevenRecentColours() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.recent@example.test", "winter flyer");
        EditorFlow.pageLoaded(editor);
        for (int i = 0; i < 9; i++)
            com.dorderio.app.utilities.RecentColorsKt.addToRecentColors(0xFF102030 + i);
        EditorElement text = new EditorElement("text-1", ElementType.text);
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.TextColor, text, 0),
                0, true, java.util.List.of(text), () -> kotlin.Unit.INSTANCE);
        EditorFlow.await(() -> editor.getCurrentFragment() instanceof com.dorderio.app.fragments.editor.PullOutColorPicker);
        com.dorderio.app.fragments.editor.PullOutColorPicker picker = (com.dorderio.app.fragments.editor.PullOutColorPicker) editor.getCurrentFragment();
        new Event("cmdShowColors", new java.util.ArrayList<Integer>()).postDelayed(0L);
        EditorFlow.await(() -> picker.getItems().stream().anyMatch(c -> c.getType() == com.dorderio.app.fragments.editor.ColorsType.RECENT));
        assertEquals(7, picker.getItems().stream().filter(c -> c.getType() == com.dorderio.app.fragments.editor.ColorsType.RECENT).count());
    }

    /**
     * A text's Font opens the font pull-out, whose size slider's size reaches the page's selection (nothing took it in
     * the editor); the background picker's Colour opens the colour pull-out, whose colour becomes the page's background,
     * and its Transparent clears it (both did nothing).
     */
    @Test
    public void textSizeAndBackgroundColourReachThePage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.size@example.test", "spring flyer");
        EditorFlow.pageLoaded(editor);
        ShadowWebView page = shadowOf(editor.getEditorWebView());
        EditorElement text = new EditorElement("text-1", ElementType.text);
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.TextFont, text, 0),
                0, true, java.util.List.of(text), () -> kotlin.Unit.INSTANCE);
        EditorFlow.await(() -> editor.getCurrentFragment() != null
                && editor.getCurrentFragment().getScreen() == com.dorderio.app.Screen.PULL_OUT_FONT_PICKER);
        com.dorderio.app.activity.main.TextSizeChange.INSTANCE.invoke(42, true);
        awaitJs(page, "AppBridge.design.call('update_selection', {'font': {'size': 42.0}})");

        new Event("cmdElementSelected", new EditorElement("id_color", ElementType.background)).postDelayed(0L);
        EditorFlow.await(() -> editor.getCurrentFragment() != null
                && editor.getCurrentFragment().getScreen() == com.dorderio.app.Screen.PULL_OUT_COLOR_PICKER);
        new Event("cmdColorSelected", 0xFF00FF00).postDelayed(0L);
        awaitJs(page, "AppBridge.design.call('update', 'background', {'color' : '#00FF00'})");
        new Event("cmdElementSelected", new EditorElement("id_transparent", ElementType.background)).postDelayed(0L);
        awaitJs(page, "AppBridge.design.call('update', 'background', {'color' : 'none'})");
    }

    /** An element's Opacity (it did nothing) shows its slider in the secondary tools; the opacity typed at it reaches the page; back closes it. */
    @Test
    public void opacitySliderReachesThePage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.opacity@example.test", "winter flyer");
        EditorFlow.pageLoaded(editor);
        EditorElement text = new EditorElement("text-1", ElementType.text);
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.Opacity, text, 0),
                0, true, java.util.List.of(text), () -> kotlin.Unit.INSTANCE);
        EditorFlow.await(() -> editor.findViewById(R.id.etValue) != null);
        ((android.widget.EditText) editor.findViewById(R.id.etValue)).setText("40");
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('update', 'text-1', {'opacity': 0.4})");

        // Fault found: back with the slider open did nothing; it closes the slider, the editor stays.
        editor.onBackPressed();
        EditorFlow.await(() -> editor.getSecondaryToolsView() == null);
        assertFalse(editor.isFinishing());
    }

    /** A text's Text font lists the text's family in the font pull-out; the family picked there reaches the page's selection. */
    @Test
    public void fontPickedReachesThePage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.font@example.test", "summer flyer");
        EditorFlow.pageLoaded(editor);
        EditorElement text = new EditorElement("text-1", ElementType.text);
        text.setTextSettings(new com.dorderio.app.model.TextSettings(new com.dorderio.app.model.FontSelection(
                com.dorderio.app.model.FontFamily.Companion.fromName("Roboto"), "Regular", "Regular", false), 40f));
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.TextFont, text, 0),
                0, true, java.util.List.of(text), () -> kotlin.Unit.INSTANCE);
        EditorFlow.await(() -> shows(editor.getWindow().getDecorView(), "Roboto"));
        ((android.view.View) find(editor.getWindow().getDecorView(), "Roboto").getParent()).performClick();
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('update_selection', {\"font\":{\"family\":\"Roboto\",\"weight\":400}})");
    }

    /** A text's Edit text with no layers list open (it did nothing) opens the text pull-out on its text; what is typed there reaches the page. */
    @Test
    public void editTextOpensTheTextPullOutAndTheTypedTextReachesThePage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.edittext@example.test", "sale flyer");
        EditorFlow.pageLoaded(editor);
        EditorElement text = new EditorElement("text-1", ElementType.text);
        text.setText("Big sale");
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.EditText, text, 0),
                0, true, java.util.List.of(text), () -> kotlin.Unit.INSTANCE);
        EditorFlow.await(() -> shows(editor.getWindow().getDecorView(), "Big sale"));
        ((android.widget.EditText) find(editor.getWindow().getDecorView(), "Big sale")).setText("Bigger sale");
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('update', 'text-1', {\"content\":\"Bigger sale\"})");
    }

    /** A text's Replace text opens the text pull-out; a preset picked there replaces the text's words (it added a new text). */
    @Test
    public void replaceTextPutsThePickedPresetInTheText() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.replacetext@example.test", "winter flyer");
        com.dorderio.app.fragments.editor.Layers all = allLayers(editor, "[{'id':'text-1','type':'text','content':'Winter sale',"
                + "'font':{'family':'Roboto','size':40},'anchor':'start','color':'#000000'},{'id':'background','type':'background','color':'#FFFFFF'}]");
        all.onItemClick(0, new android.view.View(editor));
        EditorElement text = all.getItems().get(0);
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.ReplaceText, text, 0),
                0, true, java.util.List.of(text), () -> kotlin.Unit.INSTANCE);
        String subheading = editor.getString(R.string.add_subheading);
        EditorFlow.await(() -> shows(editor.getWindow().getDecorView(), subheading));
        android.view.View row = find(editor.getWindow().getDecorView(), subheading);
        while (!row.isClickable()) row = (android.view.View) row.getParent();
        row.performClick();
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('update', 'text-1', {\"content\":\"" + subheading + "\"})");
    }

    /** The layers list's "all" tab once it shows the page's two elements, the loaded page's answer ([elements]) to its call. */
    private static com.dorderio.app.fragments.editor.Layers allLayers(DesignEditorActivity editor, String elements) throws Exception {
        EditorFlow.pageLoaded(editor);
        ShadowWebView page = shadowOf(editor.getEditorWebView());
        editor.checkBars();
        awaitJs(page, "AppBridge.page.call('get_elements')");
        answer(page, elements);
        com.dorderio.app.fragments.editor.Layers[] all = new com.dorderio.app.fragments.editor.Layers[1];
        EditorFlow.await(() -> {
            for (androidx.fragment.app.Fragment f : editor.getLayersFragment() == null ? java.util.List.<androidx.fragment.app.Fragment>of()
                    : editor.getLayersFragment().getChildFragmentManager().getFragments())
                if (f instanceof com.dorderio.app.fragments.editor.Layers && ((com.dorderio.app.fragments.editor.Layers) f).layerType
                        == com.dorderio.app.model.LayerType.ALL && ((com.dorderio.app.fragments.editor.Layers) f).getItems().size() == 2)
                    all[0] = (com.dorderio.app.fragments.editor.Layers) f;
            return all[0] != null;
        });
        return all[0];
    }

    /**
     * The top bar's Layers opens the layers list, which shows the page's elements as the page gives them; a layer
     * picked there becomes the page's selection, its Deselect brings the bars back, and the list's close closes it (it stayed open).
     */
    @Test
    public void layersListShowsThePageAndPicksOnIt() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.layers@example.test", "autumn flyer");
        com.dorderio.app.fragments.editor.Layers all = allLayers(editor, "[{'id':'text-1','type':'text','content':'Autumn sale',"
                + "'font':{'family':'Roboto','size':40},'anchor':'start','color':'#000000'},{'id':'background','type':'background','color':'#FFFFFF'}]");
        ShadowWebView page = shadowOf(editor.getEditorWebView());
        assertEquals("Autumn sale", all.getItems().get(0).getText());

        all.onItemClick(0, new android.view.View(editor));
        awaitJs(page, "AppBridge.design.call('select', 'text-1')");
        android.view.View top = editor.findViewById(R.id.cvEditorTopBar), bottom = editor.findViewById(R.id.cvEditorBottomBar);
        EditorFlow.await(() -> top.getVisibility() == android.view.View.GONE);

        // its Deselect drops the selection: the element actions give way to the top and bottom bars (they stayed hidden)
        editor.getLayersFragment().requireView().findViewById(R.id.bSelectAll).performClick();
        EditorFlow.await(() -> top.getVisibility() == android.view.View.VISIBLE && bottom.getVisibility() == android.view.View.VISIBLE);

        // its close (cmdHideLayers) closes it, and the pull-out it stood in (that stayed open and empty)
        editor.getLayersFragment().requireView().findViewById(R.id.bClose).performClick();
        EditorFlow.await(() -> editor.getLayersFragment() == null && !editor.getPullOutState().getShown());
    }

    /** Fault found: back with Layers open and a layer picked folded the pull-out away but kept Layers, and so did every
     *  back after it: the editor could not be left. The layer's actions show in their row; back closes Layers and its
     *  pull-out; the next back leaves the editor. */
    @Test
    public void backClosesLayersThenLeavesTheEditor() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.layersback@example.test", "winter card");
        com.dorderio.app.fragments.editor.Layers all = allLayers(editor, "[{'id':'text-1','type':'text','content':'Winter sale',"
                + "'font':{'family':'Roboto','size':40},'anchor':'start','color':'#000000'},{'id':'background','type':'background','color':'#FFFFFF'}]");
        all.onItemClick(0, new android.view.View(editor));
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('select', 'text-1')");
        // its actions show in the actions row (in portrait the list stood below the row's button, out of the row's sight)
        EditorFlow.await(() -> {
            android.view.View delete = find(editor.findViewById(R.id.rlElementActionsBar), editor.getString(R.string.delete));
            return delete != null && delete.isShown() && delete.getGlobalVisibleRect(new android.graphics.Rect());
        });

        editor.onBackPressed();
        EditorFlow.await(() -> editor.getLayersFragment() == null && !editor.getPullOutState().getShown());
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        EditorFlow.await(editor::isFinishing);
    }

    /** Fault found: Layers' Edit text started editing in each list the Layers pager keeps, the last took the focus and
     *  what was typed in the list shown never reached the page. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-port-xhdpi")
    public void layersEditTextReachesThePage() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.layersedit@example.test", "summer card");
        com.dorderio.app.fragments.editor.Layers all = allLayers(editor, "[{'id':'text-1','type':'text','content':'Summer sale',"
                + "'font':{'family':'Roboto','size':40},'anchor':'start','color':'#000000'},{'id':'background','type':'background','color':'#FFFFFF'}]");
        all.onItemClick(0, new android.view.View(editor));
        android.view.View bar = editor.findViewById(R.id.rlElementActionsBar);
        EditorFlow.await(() -> find(bar, "Edit text") != null);
        ((android.view.View) find(bar, "Edit text").getParent()).performClick();
        android.widget.EditText field = (android.widget.EditText) find(all.getRecyclerView(), "Summer sale");
        EditorFlow.await(field::isFocused);
        field.setText("Big summer sale");
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('update', 'text-1', {\"content\":\"Big summer sale\"})");
    }

    /** Fault found: Opacity picked with Layers open closed the pull-out that holds Layers (Layers stayed, unseen). */
    @Test
    public void opacityFromLayersKeepsLayersShown() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.layersopacity@example.test", "autumn card");
        com.dorderio.app.fragments.editor.Layers all = allLayers(editor, "[{'id':'text-1','type':'text','content':'Autumn sale',"
                + "'font':{'family':'Roboto','size':40},'anchor':'start','color':'#000000'},{'id':'background','type':'background','color':'#FFFFFF'}]");
        all.onItemClick(0, new android.view.View(editor));
        EditorElement text = all.getItems().get(0);
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, com.dorderio.app.model.ElementActionType.Opacity, text, 0),
                0, true, java.util.List.of(text), () -> kotlin.Unit.INSTANCE);
        EditorFlow.await(() -> editor.findViewById(R.id.etValue) != null);
        assertTrue(editor.getPullOutState().getShown() && editor.getLayersFragment() != null);
    }

    /** Fault found: a row a Layers tab filters out (view type -3) was the ordinary layer row, so each tab listed every
     *  layer. Of a text and the background, the Text tab shows one row. The Layers pull-out opens at half the editor's
     *  height, below its search, buttons and tabs: on a phone's screen (./start's) the list has room for its rows, on
     *  Robolectric's default 470dp one it has none. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-port-xhdpi")
    public void layersTextTabShowsTheTextAlone() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("editor.layertabs@example.test", "spring flyer");
        allLayers(editor, "[{'id':'text-1','type':'text','content':'Spring sale',"
                + "'font':{'family':'Roboto','size':40},'anchor':'start','color':'#000000'},{'id':'background','type':'background','color':'#FFFFFF'}]");
        EditorFlow.await(() -> {
            for (androidx.fragment.app.Fragment f : editor.getLayersFragment().getChildFragmentManager().getFragments())
                if (f instanceof com.dorderio.app.fragments.editor.Layers && ((com.dorderio.app.fragments.editor.Layers) f).layerType
                        == com.dorderio.app.model.LayerType.TEXT) {
                    android.view.ViewGroup list = ((com.dorderio.app.fragments.editor.Layers) f).getRecyclerView();
                    int shown = 0;
                    for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).getHeight() > 0) shown++;
                    return list.getChildCount() == 2 && shown == 1;
                }
            return false;
        });
    }

    /**
     * Replace of an image with restricted options (its permissions' source list) opens them; the one picked takes the
     * image's place on the page, and the image is selected again once the page has made its content.
     */
    @Test
    public void restrictedImagePickedReplacesTheImage() throws Exception {
        DesignEditorActivity editor = pickRestrictedOption("editor.restricted@example.test", "brand flyer", "image", "jpg",
                com.dorderio.app.model.ElementActionType.ReplaceImage);
        ShadowWebView page = shadowOf(editor.getEditorWebView());
        awaitJs(page, "AppBridge.design.call('update', 'image-1', {\"source\":{\"url\":\"http:\\/\\/localhost\\/b.jpg\"},\"is_vector\":false,\"keep_box_size\":true})");
        editor.getEventBus().onEvent("design.image.create.content", "{}", null, null);
        awaitJs(page, "AppBridge.design.call('select', 'image-1')");
    }

    /** A logo's Replace (it did nothing) opens its restricted options on the logo tab; the one picked takes the logo's place on the page. */
    @Test
    public void restrictedLogoPickedReplacesTheLogo() throws Exception {
        DesignEditorActivity editor = pickRestrictedOption("editor.replacelogo@example.test", "brand card", "logo", "png",
                com.dorderio.app.model.ElementActionType.ReplaceElement);
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('update', 'logo-1', {\"source\":{\"url\":\"http:\\/\\/localhost\\/b.png\"}");
    }

    /** Opens a design whose [type]-1 has two restricted options (a.[ext], b.[ext]), selects it, runs [action] on it and
     *  picks the second option in the restricted picker that opens. */
    private static DesignEditorActivity pickRestrictedOption(String user, String design, String type, String ext,
            com.dorderio.app.model.ElementActionType action) throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign(user, design);
        com.dorderio.app.fragments.editor.Layers all = allLayers(editor, "[{'id':'" + type + "-1','type':'" + type + "','permissions':[{'source':"
                + "{'list':['http://localhost/a." + ext + "','http://localhost/b." + ext + "']}}]},{'id':'background','type':'background','color':'#FFFFFF'}]");
        all.onItemClick(0, new android.view.View(editor));
        awaitJs(shadowOf(editor.getEditorWebView()), "AppBridge.design.call('select', '" + type + "-1')");
        EditorElement element = all.getItems().get(0);
        editor.handleElementAction(new com.dorderio.app.model.ElementAction(editor, action, element, 0),
                0, true, java.util.List.of(element), () -> kotlin.Unit.INSTANCE);
        com.dorderio.app.fragments.editor.RestrictedPicker[] picker = new com.dorderio.app.fragments.editor.RestrictedPicker[1];
        EditorFlow.await(() -> {
            for (androidx.fragment.app.Fragment f : editor.getSupportFragmentManager().getFragments())
                if (f instanceof com.dorderio.app.fragments.editor.RestrictedPicker) picker[0] = (com.dorderio.app.fragments.editor.RestrictedPicker) f;
            return picker[0] != null && picker[0].getItems().size() == 2;
        });
        picker[0].onItemClick(1, new android.view.View(editor));
        return editor;
    }

    /** A new user's design open with its Pages pull-out listing the pages, [button] shown and the page count kept. */
    private static DesignEditorActivity pagesShown(String email, int button) throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign(email, "menu card");
        EditorFlow.pageLoaded(editor);
        editor.openPagesPanel();
        EditorFlow.await(() -> pageOrder(editor) != null && pageOrder(editor).getView() != null
                && pageOrder(editor).getView().findViewById(button).isShown() && ((androidx.recyclerview.widget.RecyclerView) pageOrder(editor).getView().findViewById(R.id.rv)).getAdapter().getItemCount() > 0
                && editor.getBottomBarPage().getValue() == editor.getProject().getPages().size());
        return editor;
    }

    /** The page order shown in the editor's pull-out. */
    private static com.dorderio.app.fragments.editor.PageOrder pageOrder(DesignEditorActivity editor) {
        for (androidx.fragment.app.Fragment f : editor.getSupportFragmentManager().getFragments())
            if (f instanceof com.dorderio.app.fragments.editor.PageOrder) return (com.dorderio.app.fragments.editor.PageOrder) f;
        return null;
    }

    static boolean shows(android.view.View v, String text) {
        if (!v.isShown()) return false;
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static android.view.View find(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static ValueCallback<?> answered;

    /** Waits for the editor to ask the page (anew) for its canvas (the template's size) and answers 1080 x 1080. */
    private static void answerCanvasSize(ShadowWebView page) throws Exception {
        EditorFlow.await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("AppBridge.design.get('template')")
                && page.getLastEvaluatedJavascriptCallback() != answered);
        answer(page, new JSONObject().put("size", new JSONObject().put("width", 1080).put("height", 1080)).toString());
    }

    /** Answers the page's last call with [result]. */
    private static void answer(ShadowWebView page, String result) throws Exception {
        @SuppressWarnings("unchecked")
        ValueCallback<String> callback = (ValueCallback<String>) page.getLastEvaluatedJavascriptCallback();
        answered = callback;
        callback.onReceiveValue(new JSONObject().put("result", result).toString());
    }

    private static void awaitJs(ShadowWebView page, String call) {
        EditorFlow.await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains(call));
    }

    /** The layers the editor hands to the layers screen ("cmdAddLayers"). */
    public static class LayersAdded {
        volatile java.util.List<EditorElement> layers;

        @SuppressWarnings("unchecked")
        public void onEvent(Event event) {
            if ("cmdAddLayers".equals(event.getCommand()))
                layers = (java.util.List<EditorElement>) event.getPayload();
        }
    }
}
