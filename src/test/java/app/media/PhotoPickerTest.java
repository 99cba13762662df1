package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.BottomTab;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.PhotoPickerActivity;
import com.dorderio.app.activity.VideoPickerActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.activity.main.MediaLicensePaymentActivity;
import com.dorderio.app.fragments.create.MediaSourcePicker;
import com.dorderio.app.fragments.create.OnlinePhotoPicker;
import com.dorderio.app.fragments.editor.OnlineElementPicker;
import com.dorderio.app.utilities.App;
import com.dorderio.app.fragments.library.Images;
import com.google.android.material.tabs.TabLayout;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Media;
import com.dorderio.presentations.R;
import com.sun.net.httpserver.HttpServer;
import de.greenrobot.event.EventBus;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class PhotoPickerTest {

    /** Receives what the picker hands back, as the screen that started it does. */
    public static class Caller {
        Event selected;

        public void onEventMainThread(Event event) {
            if ("cmdMediaSelected".equals(event.getCommand())) selected = event;
        }
    }

    /** The gallery page lists the device's photo; tapping it closes the picker and hands that photo back. */
    @Test
    public void galleryPhotoPickedReturnsToTheCaller() {
        SignedIn.signUp("picker-" + System.nanoTime() + "@example.org");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES); // what Android 13+ grants for shared photos
        // One photo in the device's MediaStore (Robolectric's media provider).
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.DATE_TAKEN, 1700000000000L);
        row.put(MediaStore.Images.Media.WIDTH, 640);
        row.put(MediaStore.Images.Media.HEIGHT, 480);
        Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        String path;
        try (Cursor c = app.getContentResolver().query(photo, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        Caller caller = new Caller();
        EventBus.getDefault().register(caller);

        // As MainActivity starts it for background removal.
        Intent intent = new Intent(app, PhotoPickerActivity.class)
                .putExtra("argMediaPickingFlow", "REMOVE_BACKGROUND").putExtra("argShowHint", true);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        int gallery = picker.indexOfPage(Screen.DEVICE_PHOTO_PICKER);
        picker.selectPage(gallery);
        SignedIn.waitFor(() -> picker.getFragments().get(gallery) != null && picker.getFragments().get(gallery).getView() != null);
        RecyclerView list = picker.getFragments().get(gallery).getView().findViewById(R.id.rv);
        SignedIn.waitFor(() -> list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        SignedIn.waitFor(picker::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the picker posts its answer after 500 ms
        SignedIn.waitFor(() -> caller.selected != null);
        EventBus.getDefault().unregister(caller);
        assertEquals(path, caller.selected.getMedia().getFileUrl());
        assertEquals("REMOVE_BACKGROUND", String.valueOf(caller.selected.getPickingFlow()));
    }

    /** Searches [query] in the picker's search box until the stock page lists just the results [expected] (their ids). */
    private static void search(PhotoPickerActivity picker, OnlinePhotoPicker stock, String query, String... expected) {
        EditText field = picker.findViewById(R.id.etOnlineSearch);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<String> ids = new ArrayList<>();
        SignedIn.waitFor(() -> {
            ids.clear();
            for (Object m : stock.getItems()) ids.add(((Media) m).getMediaId());
            return query.equals(stock.getLastSearchText()) && ids.equals(Arrays.asList(expected));
        });
    }

    /**
     * Faults found: the stock page never searched (its search options were kept apart from the ids it searches with, and
     * none were preselected), its result rows took the empty row's holder, and pager pages were never told they were
     * shown (so the search box's searches were dropped); two searches give their own results, one gives none (its row says
     * so), and a paid result goes to the licence checkout.
     */
    @Test
    public void stockSearchesGiveTheirOwnResultsAndAPaidOneGoesToTheCheckout() {
        SignedIn.signUp("stock-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("argMediaPickingFlow", "LIBRARY_IMAGE");
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        int page = picker.indexOfPage(Screen.ONLINE_PHOTO_PICKER);
        picker.selectPage(page);
        SignedIn.waitFor(() -> picker.getFragments().get(page) != null && picker.getFragments().get(page).getView() != null);
        OnlinePhotoPicker stock = (OnlinePhotoPicker) picker.getFragments().get(page);

        search(picker, stock, "beach", "pixabay_9001", "sstk_9002");
        // Fault found: each result row was as high as the list, so the list showed its first result only.
        RecyclerView list = stock.getView().findViewById(R.id.rv);
        SignedIn.waitFor(() -> list.getChildCount() == 2);
        search(picker, stock, "mountain", "unsplash_9003", "pixabay_9004");
        search(picker, stock, "zebra");
        // Fault found: a search without results showed an empty page (the paginated list has no empty view, and its
        // empty row was never made).
        SignedIn.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.tvEmpty) != null);
        assertEquals("No results", ((TextView) list.getChildAt(0).findViewById(R.id.tvEmpty)).getText().toString());

        search(picker, stock, "palm", "sstk_9002");
        SignedIn.waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.tvLocked) != null);
        // Fault found: its one-off price showed $0.00 (the marketplace prices of the price codes were read into nothing).
        assertEquals("$2.99", ((TextView) list.getChildAt(0).findViewById(R.id.tvLocked)).getText().toString());
        list.getChildAt(0).performClick();
        Intent[] next = new Intent[1];
        SignedIn.waitFor(() -> (next[0] = shadowOf(picker).getNextStartedActivity()) != null);
        assertEquals(MediaLicensePaymentActivity.class.getName(), next[0].getComponent().getClassName());
        // Fault found: the checkout named the photo but showed no price (read before the cart's price was worked out).
        MediaLicensePaymentActivity checkout = Robolectric.buildActivity(MediaLicensePaymentActivity.class, next[0]).setup().get();
        assertEquals("$2.99", ((TextView) checkout.findViewById(R.id.tvProductPrice)).getText().toString());
    }

    /**
     * The icon picker's stock page, searched again for the text it shows results of, keeps them. Fault found: a repeated
     * search cleared a list with results and loaded it again (while an empty one was never searched again).
     */
    @Test
    public void iconStockSearchRepeatedKeepsItsResults() {
        SignedIn.signUp("icons-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("argMediaPickingFlow", "LIBRARY_ICON");
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        int page = picker.indexOfPage(Screen.ONLINE_ELEMENT_PICKER);
        picker.selectPage(page);
        SignedIn.waitFor(() -> picker.getFragments().get(page) != null && picker.getFragments().get(page).getView() != null);
        OnlineElementPicker stock = (OnlineElementPicker) picker.getFragments().get(page);
        EditText field = picker.findViewById(R.id.etOnlineSearch);
        field.setText("icon");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SignedIn.waitFor(() -> "icon".equals(stock.getSearchQuery()) && !stock.getItems().isEmpty());
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        boolean[] emptied = new boolean[1];
        stock.getRecyclerView().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { if (stock.getItems().isEmpty()) emptied[0] = true; }
            @Override public void onItemRangeRemoved(int start, int count) { onChanged(); }
        });

        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(emptied[0]);
        assertFalse(stock.getItems().isEmpty());
    }

    /**
     * The stock page's search options: the royalty-free box selects the providers offering royalty-free collections.
     * Fault found: a provider's row was no check box, so the dialog never opened (support was offered instead).
     */
    @Test
    public void searchOptionsLicenceBoxSelectsItsProviders() {
        SignedIn.signUp("options-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("argMediaPickingFlow", "LIBRARY_IMAGE");
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        int page = picker.indexOfPage(Screen.ONLINE_PHOTO_PICKER);
        picker.selectPage(page);
        SignedIn.waitFor(() -> picker.getFragments().get(page) != null && picker.getFragments().get(page).getView() != null);
        OnlinePhotoPicker stock = (OnlinePhotoPicker) picker.getFragments().get(page);
        search(picker, stock, "beach", "pixabay_9001", "sstk_9002");
        picker.findViewById(R.id.bSearchSettings).performClick();
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.cbRoyaltyFree) != null);
        CompoundButton royaltyFree = ShadowDialog.getLatestDialog().findViewById(R.id.cbRoyaltyFree);
        royaltyFree.setChecked(true);
        royaltyFree.setChecked(false);
        assertTrue(stock.getProviders().isEmpty());
        royaltyFree.setChecked(true);
        assertEquals(new HashSet<>(Arrays.asList("sstk")), new HashSet<>(stock.getProviders()));
    }

    /** Fault found: the background-removal request reached MainActivity after its first screen had taken the extra, so the picker never started. */
    @Test
    public void removeBackgroundRequestStartsThePicker() {
        SignedIn.signUp("remover-" + System.nanoTime() + "@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("argMediaPickingFlow", "REMOVE_BACKGROUND");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        boolean[] picker = new boolean[1];
        SignedIn.waitFor(() -> {
            Intent started;
            while ((started = shadowOf(main).getNextStartedActivity()) != null)
                if (PhotoPickerActivity.class.getName().equals(started.getComponent().getClassName())
                        && "REMOVE_BACKGROUND".equals(started.getStringExtra("argMediaPickingFlow"))) picker[0] = true;
            return picker[0];
        });
    }

    /** Fault found: the Images tab's pager was no searchable screen, so the toolbar offered no search for its stock page. */
    @Test
    public void imagesTabToolbarSearchSearchesTheStockPage() {
        SignedIn.signUp("toolbar-stock-" + System.nanoTime() + "@example.org");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        main.showTab(BottomTab.IMAGES);
        // The search is typed once the stock page shows (the search item shows on the tab before, Templates, too).
        SignedIn.waitFor(() -> main.getCurrentScreen() instanceof Images
                && ((Images) main.getCurrentScreen()).getFragments().get(0) != null
                && ((Images) main.getCurrentScreen()).getFragments().get(0).getUserVisible()
                && main.getSearchItem() != null && main.getSearchItem().isVisible());
        main.getSearchItem().expandActionView();
        main.getSearchView().setQuery("mountain", true);
        OnlinePhotoPicker stock = (OnlinePhotoPicker) ((Images) main.getCurrentScreen()).getFragments().get(0);
        List<String> ids = new ArrayList<>();
        SignedIn.waitFor(() -> {
            ids.clear();
            for (Object m : stock.getItems()) ids.add(((Media) m).getMediaId());
            return "mountain".equals(stock.getLastSearchText()) && ids.equals(Arrays.asList("unsplash_9003", "pixabay_9004"));
        });
        // Fault found: a tap on a free photo offered nothing (the page took the editor's flow); it offers the image options.
        RecyclerView list = stock.getView().findViewById(R.id.rv);
        list.getChildAt(0).performClick();
        String option = main.getString(R.string.create_design_from_this_image);
        SignedIn.waitFor(() -> {
            ArrayList<View> found = new ArrayList<>();
            for (View root : org.robolectric.util.ReflectionHelpers.<List<View>>getField(org.robolectric.util.ReflectionHelpers.callStaticMethod(
                    View.class.getClassLoader(), "android.view.WindowManagerGlobal", "getInstance"), "mViews"))
                if (root.isAttachedToWindow()) root.findViewsWithText(found, option, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
    }

    /** Fault found: the tabbed main-screen tabs (Images, My assets) had no tab strip in their layout. */
    @Test
    public void imagesAndAssetsTabsShowTheirTabStrips() {
        SignedIn.signUp("tabs-" + System.nanoTime() + "@example.org");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        for (BottomTab tab : new BottomTab[] {BottomTab.IMAGES, BottomTab.BRAND_ASSETS}) {
            main.showTab(tab);
            SignedIn.waitFor(() -> main.findViewById(R.id.tl) != null && ((TabLayout) main.findViewById(R.id.tl)).getTabCount() > 1);
        }
        assertTrue(((TabLayout) main.findViewById(R.id.tl)).getTabCount() > 1);
    }

    /**
     * A photo the More page's camera or gallery hands back (request 99) is fetched into the app's own file and handed back
     * to the caller. Fault found: its media store URI is no document, reading its document id threw, and the pick came back empty.
     * Fault found: a photo whose EXIF has no date took the current time, not the date the media store keeps for it.
     */
    @Test
    public void morePagePhotoIsFetchedAndReturned() throws Exception {
        SignedIn.signUp("more-" + System.nanoTime() + "@example.org");
        Application app = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "camera.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.DATE_TAKEN, 1700000000000L);
        Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        Caller caller = new Caller();
        EventBus.getDefault().register(caller);
        Intent intent = new Intent(app, PhotoPickerActivity.class).putExtra("argMediaPickingFlow", "REMOVE_BACKGROUND");
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        int more = picker.indexOfPage(Screen.MEDIA_SOURCE_PICKER);
        picker.selectPage(more);
        SignedIn.waitFor(() -> picker.getFragments().get(more) != null && picker.getFragments().get(more).getView() != null);
        picker.getFragments().get(more).onActivityResult(99, android.app.Activity.RESULT_OK, new Intent().setData(photo));
        SignedIn.waitFor(picker::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the picker posts its answer after 500 ms
        SignedIn.waitFor(() -> caller.selected != null);
        EventBus.getDefault().unregister(caller);
        String fetched = caller.selected.getMedia().getFileUrl();
        assertTrue(fetched, fetched.startsWith("file:") && fetched.contains("camera.jpg"));
        assertEquals(1700000000000L, caller.selected.getMedia().getEpochDate());
    }

    /** A web link picked for a video on the More page (online sources allowed) is downloaded and handed back. */
    @Test
    public void morePageVideoLinkIsDownloadedAndReturned() throws Exception {
        SignedIn.signUp("link-" + System.nanoTime() + "@example.org");
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, 64);
            exchange.getResponseBody().write(new byte[64]);
            exchange.close();
        });
        site.start();
        try {
            Caller caller = new Caller();
            EventBus.getDefault().register(caller);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPickerActivity.class);
            VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class, intent).setup().get();
            int more = picker.indexOfPage(Screen.MEDIA_SOURCE_PICKER);
            picker.selectPage(more);
            SignedIn.waitFor(() -> picker.getFragments().get(more) != null && picker.getFragments().get(more).getView() != null);
            Uri link = Uri.parse("http://localhost:" + site.getAddress().getPort() + "/clip.mp4");
            picker.getFragments().get(more).onActivityResult(98, android.app.Activity.RESULT_OK, new Intent().setData(link));
            SignedIn.waitFor(picker::isFinishing);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the picker posts its answer after 500 ms
            SignedIn.waitFor(() -> caller.selected != null);
            EventBus.getDefault().unregister(caller);
            String fetched = caller.selected.getMedia().getFileUrl();
            assertTrue(fetched, fetched.startsWith("file:") && fetched.endsWith("/clip.mp4"));
        } finally {
            site.stop(0);
        }
    }

    /** The More page lists its sources (its rows were only kept, never shown: a refresh fetched nothing). */
    @Test
    public void morePageListsItsSources() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        int more = picker.indexOfPage(Screen.MEDIA_SOURCE_PICKER);
        picker.selectPage(more);
        SignedIn.waitFor(() -> picker.getFragments().get(more) != null && picker.getFragments().get(more).getView() != null);
        MediaSourcePicker page = (MediaSourcePicker) picker.getFragments().get(more);
        SignedIn.waitFor(() -> page.getItems().contains(App.CLIPBOARD));
    }
}
