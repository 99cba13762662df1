package start;

// The device's media retriever (not a test): a Robolectric shadow of android.media.MediaMetadataRetriever that reads
// a video file's duration, width and height from its MP4 header, as a device's retriever reads any file (Robolectric's
// knows only what was added for that path: a picked video's temp copy had nothing). The start host and the tests
// (src/test/resources/robolectric.properties) install it.

import android.media.MediaMetadataRetriever;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        long[] meta = new File(path).isFile() ? StartHost.mp4Metadata(new File(path)) : null;
        if (meta != null) {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(meta[0]));
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(meta[1]));
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(meta[2]));
        }
        super.setDataSource(path);
    }
}
