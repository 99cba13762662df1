/*
 * Signs up and lets the app read videos. It adds one gallery video to the media store and gives it
 * a file on disk, then opens an add_video notification. The main screen started from that
 * notification starts the video picker, where the device-video page is selected and its single
 * item is clicked. The test then watches services started on the application until it sees
 * VideoUploadService, and checks that its "item" extra is the gallery file's path.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.recyclerview.widget.RecyclerView;
import app.start.AppRunner;
import com.dorderio.app.Dorderio;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.VideoPickerActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.network.VideoUploadService;
import com.dorderio.presentations.R;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class VideoAssetTest {

    /**
     * A tapped add_video push opens My assets on its videos page, which opens the video picker; a gallery video
     * picked there goes to the upload service for My assets. Faults found: My assets never handed the push's action
     * to its videos page, and the picker's answer carried its brand kit context where that page does not compare it.
     */
    @Test
    public void addVideoPushPicksAGalleryVideoForMyAssets() throws Exception {
        EditorFlow.signUp("video.asset@example.test");
        Application app = RuntimeEnvironment.getApplication();
        // READ_MEDIA_VIDEO covers newer platform levels and READ_EXTERNAL_STORAGE older ones, so
        // the picker can read the gallery at either.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        row.put(MediaStore.Video.Media.DURATION, 3000L);
        Uri video = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        String path;
        // The DATA column holds the file path the media store assigned to the new row.
        try (Cursor c = app.getContentResolver().query(video, new String[] {MediaStore.Video.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        // Inserting the row does not create the file, so the directories and a 64-byte file are
        // written at that path.
        Files.createDirectories(Paths.get(path).getParent());
        Files.write(Paths.get(path), new byte[64]);

        // The JSON stands for the push's data. Its "go" value selects where the app goes.
        Dorderio.Companion.onNotificationOpened(app, new JSONObject().put("go", "add_video"), 0);
        Robolectric.buildActivity(MainActivity.class, EditorFlow.nextStarted(MainActivity.class)).setup();
        Intent pick = EditorFlow.nextStarted(VideoPickerActivity.class);
        VideoPickerActivity picker = Robolectric.buildActivity(VideoPickerActivity.class, pick).setup().get();
        int gallery = picker.indexOfPage(Screen.DEVICE_VIDEO_PICKER);
        picker.selectPage(gallery);
        // A page's fragment slot stays null until the page is created, and its view stays null
        // until it is inflated. Both are checked before the list is looked up.
        EditorFlow.await(() -> picker.getFragments().get(gallery) != null && picker.getFragments().get(gallery).getView() != null);
        RecyclerView list = picker.getFragments().get(gallery).getView().findViewById(R.id.rv);
        // The one inserted video should give the gallery list exactly one row to click.
        EditorFlow.await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();

        // A one-slot array lets the polling lambda hand its result out. A local variable cannot be
        // assigned inside a lambda.
        Intent[] upload = new Intent[1];
        EditorFlow.await(() -> {
            // Each call takes the next recorded service start off the queue, so starts of other
            // services are passed over until the upload service appears.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(VideoUploadService.class.getName())) upload[0] = started;
            return upload[0] != null;
        });
        assertEquals(path, upload[0].getStringExtra("item"));
    }
}
