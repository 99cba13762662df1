package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.start.AppRunner;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.dynamic.VideoEditorActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class VideoEditorTest {

    /** The video redirect opens the sticker-based video editor on its canvas; Done closes it. */
    @Test
    public void videoRedirectOpensTheVideoEditorAndDoneClosesIt() {
        EditorFlow.signUp("video.editor@example.test");
        // The video redirect screens start it from themselves (an activity).
        RedirectTarget.OPEN_VIDEO.invoke(Robolectric.buildActivity(Activity.class).setup().get(), "video-1", null);
        Intent intent = EditorFlow.nextStarted(VideoEditorActivity.class);
        assertEquals(-1, intent.getIntExtra("argPart", 0));

        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, intent).setup().get();
        assertNotNull(editor.findViewById(R.id.stickerView));
        editor.done();
        assertTrue(editor.isFinishing());
    }
}
