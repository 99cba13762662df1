package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import app.start.AppRunner;
import com.dorderio.app.DrawerItem;
import com.dorderio.app.ImageOverlayRedirectActivity;
import com.dorderio.app.ImageSegmentRedirectActivity;
import com.dorderio.app.VideoSegmentRedirectActivity;
import com.dorderio.app.activity.main.MainActivity;
import com.dorderio.app.model.VideoProject;
import com.dorderio.dynamic.VideoEditorActivity;
import com.dorderio.presentations.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class VideoShareTest {

    /** A video shared to the app becomes a new project, named after the shared file (it took its temporary copy's name) and saved as MP4, and opens in the video editor. */
    @Test
    public void sharedVideoBecomesANewProject() throws Exception {
        EditorFlow.signUp("video.share@example.test");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        File video = new File(app.getExternalFilesDir(null), "Holiday.mp4");
        Files.write(video.toPath(), "mp4".getBytes());

        Robolectric.buildActivity(VideoSegmentRedirectActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video))).setup();
        String id = EditorFlow.nextStarted(VideoEditorActivity.class).getStringExtra("argProjectId");

        VideoProject project = VideoProject.Companion.getAllProjects().stream().filter(p -> p.getId().equals(id)).findFirst().get();
        assertEquals("Holiday", project.getTitle());
        assertEquals("mp4", project.getAssembledFileExtension());

        // A second video shared opens the videos, whose project picked takes it (it opened the templates).
        File second = new File(app.getExternalFilesDir(null), "Beach.mp4");
        Files.write(second.toPath(), "mp4".getBytes());
        Robolectric.buildActivity(VideoSegmentRedirectActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(second))).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, EditorFlow.nextStarted(MainActivity.class)).setup().get();
        EditorFlow.await(() -> main.getCurrentItem() == DrawerItem.VIDEOS
                && String.valueOf(main.getSupportFragmentManager().findFragmentById(R.id.container).requireArguments()
                        .getString("argAddUriToVideoProject")).endsWith("Beach.mp4"));

        // Fault found: a photo shared to the image takers was added as a video ("file seems to be missing"); it goes in as an
        // image, to the overlay taker as a sticker.
        File photo = new File(app.getExternalFilesDir(null), "Sun.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        for (Class<? extends android.app.Activity> taker : java.util.List.of(ImageSegmentRedirectActivity.class, ImageOverlayRedirectActivity.class)) {
            Robolectric.buildActivity(taker, new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))).setup();
            Intent videos = EditorFlow.nextStarted(MainActivity.class);
            assertTrue(videos.getBooleanExtra("argFromImage", false));
            assertEquals(taker == ImageOverlayRedirectActivity.class, videos.getBooleanExtra("argAsSticker", false));
        }
    }
}
