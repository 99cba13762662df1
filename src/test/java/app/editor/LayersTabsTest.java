/*
 * Opens a design in the editor, then shows the simple-editor screen in the pull-out, built from
 * the design's cache key and current page. It waits until that screen has added more than one
 * Layers child fragment. Each tab's "page" argument indexes LayerType.values(), so the test checks
 * that every tab's layerType is the constant at its own position. It also checks that one of the
 * tabs is for TEXT.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import app.start.AppRunner;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.main.DesignEditorActivity;
import com.dorderio.app.fragments.editor.Layers;
import com.dorderio.app.model.LayerType;
import com.dorderio.core.fragment.ScreenFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The layers screen in the editor's pull-out has one tab per layer type, each listing its own type. */
@RunWith(AppRunner.class)
public class LayersTabsTest {

    @Test
    public void eachTabListsItsType() throws Exception {
        // The nanoTime suffix makes the address differ on every run.
        DesignEditorActivity editor = EditorFlow.openDesign("layers-" + System.nanoTime() + "@example.org", "Layers");
        EditorFlow.pageLoaded(editor);
        ScreenFragment simpleEditor = Screen.SIMPLE_EDITOR.create();
        Bundle args = new Bundle();
        // The simple editor finds the open design through its cache key and starts on the editor's
        // current page.
        args.putString("argProject", editor.getProject().getCacheKey());
        args.putInt("argEditorCurrentPage", editor.getCurrentPage());
        simpleEditor.setArguments(args);
        editor.loadAndShowInPulloutPicker(simpleEditor, false, null);

        List<Layers> tabs = new ArrayList<>();
        // The condition is polled until it holds, so the list is refilled from scratch each time
        // rather than collecting duplicates.
        EditorFlow.await(() -> {
            tabs.clear();
            // getChildFragmentManager throws on a fragment that is not attached, so children are
            // read only once the screen is added.
            if (simpleEditor.isAdded())
                for (Fragment f : simpleEditor.getChildFragmentManager().getFragments())
                    if (f instanceof Layers) tabs.add((Layers) f);
            return tabs.size() > 1;
        });
        for (Layers tab : tabs)
            assertEquals(LayerType.values()[tab.getArguments().getInt("page")], tab.layerType);
        assertTrue(tabs.stream().anyMatch(t -> t.layerType == LayerType.TEXT));
    }
}
