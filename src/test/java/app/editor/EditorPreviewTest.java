package app.editor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.presentations.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.start.AppRunner;

/** The preview its starter gives (argPreviewUrl) shows while the editor loads; the loaded editor takes its place. */
@RunWith(AppRunner.class)
public class EditorPreviewTest {

    @Test
    public void previewShowsWhileTheEditorLoads() throws Exception {
        EditorFlow.signUp("editor.preview@example.test");
        JSONObject design = StandIn.createDesign("lemonade stand");
        RedirectTarget.OPEN_EDITOR.invoke(RuntimeEnvironment.getApplication(), design.getString("encoded_id"), null);
        Intent intent = EditorFlow.nextStarted(DesignEditorActivity.class)
                .putExtra("argPreviewUrl", System.getProperty("dorderio.server.url") + "marketplace/files/9001.png");
        DesignEditorActivity editor = Robolectric.buildActivity(DesignEditorActivity.class, intent).setup().get();
        ImageView preview = editor.findViewById(R.id.ivPreview);
        EditorFlow.await(() -> preview.getDrawable() != null);
        EditorFlow.pageLoaded(editor);
        assertEquals(View.GONE, editor.findViewById(R.id.rlLoadingScreen).getVisibility());
    }
}
