package app.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.recyclerview.widget.RecyclerView;
import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.PhotoPickerActivity;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Media;
import com.dorderio.presentations.R;
import de.greenrobot.event.EventBus;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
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
        assertEquals(path, ((Media) caller.selected.getItem()).getFileUrl());
        assertEquals("REMOVE_BACKGROUND", String.valueOf(caller.selected.getPickingFlow()));
    }
}
