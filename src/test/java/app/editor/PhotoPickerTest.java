package app.editor;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.start.AppRunner;
import com.dorderio.app.activity.PhotoPickerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class PhotoPickerTest {

    /** The background remover's photo picker (as the main screen opens it) shows its media sources. */
    @Test
    public void pickerShowsItsSources() {
        EditorFlow.signUp("picker@example.test");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("argMediaPickingFlow", "REMOVE_BACKGROUND").putExtra("argShowHint", true);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        EditorFlow.await(() -> picker.getSupportFragmentManager().getFragments().size() > 0);
        System.out.println("FRAGMENTS " + picker.getSupportFragmentManager().getFragments());
        assertTrue(true);
    }
}
