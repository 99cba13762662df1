package app.editor;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import app.start.AppRunner;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class ExportTest {

    /** Share in the editor opens the export of the design with its page listed; renaming the design there is stored. */
    @Test
    public void exportOpensWithThePageAndRenamesTheDesign() throws Exception {
        DesignEditorActivity editor = EditorFlow.openDesign("export.rename@example.test", "menu card");
        EditorFlow.pageLoaded(editor);
        editor.done();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, EditorFlow.nextStarted(ExportActivity.class)).setup().get();
        assertEquals(1, export.project.getPages().size());
        // The page list shows the design's page (it stayed empty when nothing was left to fetch).
        EditorFlow.await(() -> export.getItems().size() == 1);

        EditText name = export.findViewById(R.id.etProjectName);
        assertEquals("menu card", name.getText().toString());
        name.requestFocus();
        name.setText("Dinner menu");
        name.clearFocus();
        String id = editor.getProject().getEncodedId();
        EditorFlow.await(() -> {
            try {
                return StandIn.design(id).getString("name").equals("Dinner menu");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
